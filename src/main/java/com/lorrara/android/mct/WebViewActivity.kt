/*
 * Hosts the hybrid page and connects the device's input channels to it. onCreate builds
 * HybridPresenter on the webView, wires up the login form, the printer and the card reader, and
 * registers with KeyboardHelper. NFC tags, USB keyboard codes, QR scan results and reader
 * callbacks all end up as page calls through runJavascript. As the ViewModel, the activity
 * switches between the login form and the page and handles permission and scan requests. onDestroy
 * disposes the subscriptions and releases the update, reader and printer helpers.
 */
package com.lorrara.android.mct

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.jakewharton.rxbinding3.view.clicks
import com.jakewharton.rxbinding3.widget.editorActionEvents
import io.reactivex.disposables.CompositeDisposable
import kotlinx.android.synthetic.main.activity_web.*
import org.json.JSONObject

/**
 * The same preferences file name is used by HybridPresenter for the login flag and the password.
 */
const val PREF_NAME = "MCT"

class WebViewActivity : AppCompatActivity(), ViewModel, NfcAdapter.ReaderCallback, KeyboardInputListener {

    /**
     * Set in start(). Any use before onCreate finishes throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var hybridPresenter: HybridPresenter
    /**
     * Holds the login form's subscriptions, which stop() disposes.
     */
    private val subscription = CompositeDisposable()
    /**
     * Stays null until the page calls initNFC and the device has an adapter.
     */
    private var nfcAdapter: NfcAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the display on for as long as this activity is in the foreground.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_web)
        // Must come after setContentView, because start() looks up webView, password and start in
        // this layout.
        start()
        // From here on, every Enter-terminated code from a USB keyboard device reaches
        // onKeyboardInput.
        KeyboardHelper.addListener(this)
    }

    override fun onResume() {
        super.onResume()
        // This does nothing until initNFC has stored an adapter.
        nfcAdapter?.enableReaderMode(this, this,
            NfcAdapter.FLAG_READER_NFC_A or
                NfcAdapter.FLAG_READER_NFC_B or
                NfcAdapter.FLAG_READER_NFC_F or
                NfcAdapter.FLAG_READER_NFC_V or
                NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS, null)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Tags delivered by intent dispatch take the same path as reader-mode callbacks.
        intent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)?.let {
            this.onCardSwiped(it)
        }
    }

    /**
     * Reader mode calls this off the main thread, which is fine here because runJavascript posts
     * its work to the view.
     */
    override fun onTagDiscovered(tag: Tag) {
        onCardSwiped(tag)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            PERMISSION_CAMERA -> {
                // An empty grantResults (an interrupted request) is treated the same as a denial.
                if (grantResults.isNotEmpty() && grantResults.first() == PackageManager.PERMISSION_GRANTED) {
                    scanCode()
                } else {
                    makeSnackMessage(webView, getString(R.string.ALERT_WITHOUT_CAMERA_PERMISSION))
                }
            }
            PERMISSION_WRITE_SDCARD -> {
                if (grantResults.isNotEmpty() && grantResults.first() == PackageManager.PERMISSION_GRANTED) {
                    checkUpdate()
                } else {
                    makeSnackMessage(webView, getString(R.string.ALERT_WITHOUT_SDCARD_PERMISSION))
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The QR payload is handled before super, regardless of resultCode.
        handleQrResult(requestCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onPause() {
        super.onPause()
        // Reader mode is off while the activity is paused and is turned back on in onResume.
        nfcAdapter?.disableReaderMode(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        stop()
        // This clears every KeyboardHelper listener, not only this activity.
        KeyboardHelper.removeAllListeners()
    }

    private fun start() {
        // HybridPresenter gets this activity both as Context and as ViewModel, so bridge calls
        // land in the overrides below.
        hybridPresenter = HybridPresenter(this, this).apply {
            init(findViewById(R.id.webView))
        }

        // Pressing Done on the password keyboard and tapping the start button both lead to the
        // same login().
        subscription.add(findViewById<TextInputEditText>(R.id.password)
            .editorActionEvents {
                it.actionId == EditorInfo.IME_ACTION_DONE
            }
            .subscribe {
                login()
            })
        subscription.add(findViewById<MaterialButton>(R.id.start).clicks().subscribe {
            login()
        })

        // Binding is asynchronous, so print requests made before onConnected are dropped.
        InnerPrinterPresenter.initPrinterService(this)

        // The first lambda gets each code read through AcsReaderPresenter and sends it as tapCard
        // with one quoted argument. The second lambda only logs setup errors.
        AcsReaderPresenter.initAcsReader(this, {
            hybridPresenter.runJavascript(webView, String.format("tapCard(%s)", quoteJs(it)))
        }, {
            Log.d(TAG, "init acs reader error " + it.message)
        })
    }

    private fun checkUpdate() {
        // Without the permission, this only asks for it. On a grant, onRequestPermissionsResult
        // calls checkUpdate again, which then runs the update check.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                PERMISSION_WRITE_SDCARD)
        } else {
            // The Intent passed to the callback is what the dialog's update button starts.
            UpdatePresenter.checkUpdate(this) {
                // Switches to the UI thread before building the dialog, so the callback may arrive
                // on any thread.
                runOnUiThread {
                    showUpdateDialog(it)
                }
            }
        }
    }

    private fun stop() {
        // A disposed CompositeDisposable disposes anything added later, so start() must not run
        // again on this instance.
        subscription.dispose()
        UpdatePresenter.destroy(this)
        AcsReaderPresenter.unregisterUsbReceiver(this)
        InnerPrinterPresenter.closePrinter(this)
    }

    private fun onCardSwiped(tag: Tag) {
        val serialNumber = Utils.byteArrayToHexString(tag.id)
        // Both reader-mode tags and intent tags end up here. The hex text goes inside plain single
        // quotes, without quoteJs.
        hybridPresenter.runJavascript(webView, String.format("tapCard('%s')", serialNumber))
    }

    private fun closeKeyboard() {
        ContextCompat.getSystemService(this, InputMethodManager::class.java)?.apply {
            // Any view's window token would work here, because the keyboard is hidden for the
            // whole window.
            hideSoftInputFromWindow(webView?.windowToken, 0)
        }
    }

    private fun login() {
        // Fields are checked in order and the method stops at the first empty one. An error is
        // cleared only once its field passes.
        if (username.text.isNullOrEmpty()) {
            usernameLayout.error = getString(R.string.ERROR_INPUT_EMPTY)
            return
        }
        usernameLayout.error = null

        if (password.text.isNullOrEmpty()) {
            passwordLayout.error = getString(R.string.ERROR_INPUT_EMPTY)
            return
        }
        passwordLayout.error = null
        // Both credentials go through quoteJs, so quotes, backslashes or newlines in them cannot
        // break out of the login(...) call string.
        hybridPresenter.runJavascript(webView, String.format("login(%s, %s)", quoteJs(username.text), quoteJs(password.text)))
    }

    // Quotes a value as an escaped JavaScript string literal.
    private fun quoteJs(value: Any?): String = JSONObject.quote(value.toString())

    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        // A null event throws here before KeyboardHelper sees it.
        KeyboardHelper.dispatchKeyEvent(event!!)
        // The event still goes through normal dispatch, so a focused field also receives the
        // reader's keys.
        return super.dispatchKeyEvent(event)
    }

    override fun onKeyboardInput(code: String) {
        Log.d(TAG, "usb read card > $code")
        // The code holds only the letters and digits that CodeReader keeps. '10H10D' is passed
        // unchanged as the second argument.
        hybridPresenter.runJavascript(webView, String.format("tapCard(%s, '10H10D')", quoteJs(code)))
    }

    private fun showUpdateDialog(intent: Intent) {
        // Cancel or a tap outside the dialog dismisses it without starting anything. Only the
        // update button launches intent.
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.ALERT_NEW_VERSION))
            .setPositiveButton(getString(R.string.ACTION_UPDATE)) { _, _ ->
                startActivity(intent)
            }
            .setNegativeButton(getString(R.string.ACTION_CANCEL)) { dialog, _ ->
                dialog.dismiss()
            }
            .setCancelable(true)
            .create()
            .show()
    }

    private fun handleQrResult(requestCode: Int, data: Intent?) {
        // Any other request code, or a null data Intent, is ignored.
        if (REQUEST_SCAN_CODE == requestCode && data != null) {
            (data.extras?.getSerializable("data") as? ArrayList<*>)?.let {
                for (item in it) {
                    // Each list item is cast unchecked to a string map. An item of another type
                    // throws ClassCastException, and a missing VALUE key is sent as the quoted
                    // text "null".
                    val map = item as HashMap<String, String>
                    // One setElectronicCard call is sent for each scanned item, in list order.
                    hybridPresenter.runJavascript(webView, String.format("setElectronicCard(%s)", quoteJs(map["VALUE"])))
                }
            }
        }
    }

    override fun onLoginError(message: String?) {
        // UI changes are posted with runOnUiThread, so this callback may be invoked from any
        // thread. The same applies to onLoginSuccess and refresh.
        runOnUiThread {
            // The password field is cleared on every failure, in line with the preference reset in
            // HybridPresenter.login.
            password.text?.clear()
            webView.visibility = View.GONE
            loginLayout.visibility = View.VISIBLE
            // Each time the form is shown again, its motion transition runs to the end state.
            loginLayout.transitionToEnd()
            if (!message.isNullOrEmpty()) {
                makeSnackMessage(webView, message)
            }
        }
    }

    override fun onLoginSuccess() {
        runOnUiThread {
            closeKeyboard()
            loginLayout.visibility = View.GONE
            webView.visibility = View.VISIBLE
            // The update check starts only after a successful login and may first ask for storage
            // permission.
            checkUpdate()
        }
    }

    override fun refresh() {
        runOnUiThread {
            // Reloads the loading page rather than the current page, then shows the page in place
            // of the login form.
            hybridPresenter.refresh(webView)
            webView.visibility = View.VISIBLE
            loginLayout.visibility = View.GONE
        }
    }

    override fun initNFC() {
        if (nfcAdapter == null) {
            val adapter: NfcAdapter? = NfcAdapter.getDefaultAdapter(this)
            // Reader mode is enabled here directly because onResume may already have run while
            // nfcAdapter was still null. From now on, onResume and onPause toggle it.
            adapter?.enableReaderMode(this, this,
                NfcAdapter.FLAG_READER_NFC_A or
                    NfcAdapter.FLAG_READER_NFC_B or
                    NfcAdapter.FLAG_READER_NFC_F or
                    NfcAdapter.FLAG_READER_NFC_V or
                    NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS, null)
            nfcAdapter = adapter
        }
        // This is also reached on later calls when the device has no NFC adapter, so the page is
        // told again each time. The findViewById check skips the report if the layout has no
        // webView.
        if (nfcAdapter == null && findViewById<WebView?>(R.id.webView) != null) {
            hybridPresenter.runJavascript(webView, "reportNfcError();")
        }
    }

    override fun scanCode() {
        // Without camera permission, this only asks for it. On a grant, onRequestPermissionsResult
        // calls scanCode again.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA),
                PERMISSION_CAMERA)
        } else {
            // Both extras are set to false, and the scan result comes back in onActivityResult
            // under REQUEST_SCAN_CODE.
            val intent = Intent(ACTION_SCAN_CODE).apply {
                setPackage(PACKAGE_NAME_SCAN_CODE)
                putExtra(EXTRA_IS_SHOW_SETTING, false)
                putExtra(EXTRA_IS_SHOW_ALBUM, false)
            }
            // The intent is bound to one package. If that package is absent,
            // startActivityForResult throws ActivityNotFoundException.
            startActivityForResult(intent, REQUEST_SCAN_CODE)
        }
    }

    companion object {
        /**
         * Request codes must stay distinct, because onRequestPermissionsResult and
         * onActivityResult route on them.
         */
        private const val PERMISSION_CAMERA = 1000
        private const val PERMISSION_WRITE_SDCARD = 10001
        private const val ACTION_SCAN_CODE = "com.summi.scan"
        private const val PACKAGE_NAME_SCAN_CODE = "com.sunmi.sunmiqrcodescanner"
        private const val EXTRA_IS_SHOW_SETTING = "IS_SHOW_SETTING"
        private const val EXTRA_IS_SHOW_ALBUM = "IS_SHOW_ALBUM"
        private const val REQUEST_SCAN_CODE = 1001
        private const val TAG = "MCT-Home"

        private fun makeSnackMessage(view: View, message: String) {
            // Snackbar.make walks up from view to a suitable parent, so any view in the activity
            // can be passed in.
            val snackbar = Snackbar.make(view, message, Snackbar.LENGTH_LONG)
            snackbar.view.setBackgroundColor(ContextCompat.getColor(view.context, R.color.venetian_red))
            snackbar.view.findViewById<TextView>(R.id.snackbar_text).setTextColor(
                ContextCompat.getColor(view.context, R.color.white))
            // Assumes the snackbar view sits in a FrameLayout. Gravity TOP moves it from its
            // default bottom position.
            val params = snackbar.view.layoutParams as FrameLayout.LayoutParams
            params.gravity = Gravity.TOP
            snackbar.view.layoutParams = params
            snackbar.show()
        }
    }
}
