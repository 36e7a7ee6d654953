// Stand-in for the view properties that Kotlin's Android Extensions plugin generated from
// layout activity_web (the plugin was removed after Kotlin 1.7): each is found by its id.
package kotlinx.android.synthetic.main.activity_web

import android.app.Activity
import android.webkit.WebView
import androidx.constraintlayout.motion.widget.MotionLayout
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.lorrara.android.mct.R

/**
 * Each access calls findViewById afresh, whereas the plugin's generated code cached found views
 * per activity.
 */
val Activity.webView: WebView get() = findViewById(R.id.webView)
val Activity.username: TextInputEditText get() = findViewById(R.id.username)
val Activity.password: TextInputEditText get() = findViewById(R.id.password)
val Activity.usernameLayout: TextInputLayout get() = findViewById(R.id.usernameLayout)
val Activity.passwordLayout: TextInputLayout get() = findViewById(R.id.passwordLayout)
val Activity.loginLayout: MotionLayout get() = findViewById(R.id.loginLayout)
