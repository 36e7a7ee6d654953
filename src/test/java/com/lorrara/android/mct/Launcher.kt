package com.lorrara.android.mct

import android.view.View
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * Starts the app under Robolectric as Android does (create, start, resume, visible) and prints what
 * shows: `mvn -q test -Dtest=Launcher`. Not a test: its name keeps it out of the default run.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {

    @Test
    fun start() {
        ShadowLog.stream = System.out
        val page = Page()
        page.sent()
        val activity = page.activity
        fun shows(id: Int) = if (activity.findViewById<View>(id).isShown) "showing" else "hidden"
        println("== login form: ${shows(R.id.loginLayout)}")
        for (id in intArrayOf(R.id.usernameLayout, R.id.passwordLayout)) {
            println("   field: ${activity.findViewById<TextInputLayout>(id).hint}")
        }
        println("   button: ${activity.findViewById<TextView>(R.id.start).text}")
        println("== web view: ${shows(R.id.webView)}, page ${shadowOf(page.webView).lastLoadedUrl}")
    }
}
