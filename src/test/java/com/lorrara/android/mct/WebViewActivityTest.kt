package com.lorrara.android.mct

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class WebViewActivityTest {

    private var server: HttpServer? = null

    @Before
    fun forgetFileProviderRoots() {
        // FileProvider keeps the storage roots of the first test's sandbox in a static cache.
        ReflectionHelpers.getStaticField<MutableMap<*, *>>(FileProvider::class.java, "sCache").clear()
    }

    @After
    fun stopServer() {
        server?.stop(0)
    }

    @Test
    fun startShowsLoginFormAndLoadsLoadingPage() {
        val page = Page()
        assertEquals(View.VISIBLE, page.activity.findViewById<View>(R.id.loginLayout).visibility)
        assertTrue(page.android is WebAppInterface)
        assertEquals(LOADING, shadowOf(page.webView).lastLoadedUrl)
    }

    @Test
    fun signInChecksEachFieldThenSendsQuotedCredentials() {
        val page = Page()
        val empty = page.activity.getString(R.string.ERROR_INPUT_EMPTY)
        page.activity.findViewById<View>(R.id.start).performClick()
        assertEquals(empty, layout(page, R.id.usernameLayout).error)
        assertEquals(listOf<String>(), page.sent())

        field(page, R.id.username).setText("a\"b\\c")
        page.activity.findViewById<View>(R.id.start).performClick()
        assertNull(layout(page, R.id.usernameLayout).error)
        assertEquals(empty, layout(page, R.id.passwordLayout).error)
        assertEquals(listOf<String>(), page.sent())

        field(page, R.id.password).setText("p'w")
        field(page, R.id.password).onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertNull(layout(page, R.id.passwordLayout).error)
        assertEquals(listOf("javascript:mobileApp.login(\"a\\\"b\\\\c\", \"p'w\")"), page.sent())
    }

    @Test
    fun pageLoginAnswerShowsPageOrForm() {
        val page = Page()
        val pref = page.activity.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        field(page, R.id.password).setText("secret")
        page.android.login("DENIED", "")
        page.sent()
        assertFalse(pref.getBoolean("login", true))
        assertEquals("", pref.getString("password", null))
        assertEquals("", field(page, R.id.password).text.toString())
        assertNull(page.snackbar())

        page.android.login("DENIED", "wrong password")
        page.sent()
        assertEquals("wrong password", page.snackbar())
        assertEquals(View.VISIBLE, page.activity.findViewById<View>(R.id.loginLayout).visibility)

        page.android.login("OK", null)
        page.sent()
        assertTrue(pref.getBoolean("login", false))
        assertEquals(View.GONE, page.activity.findViewById<View>(R.id.loginLayout).visibility)
        assertEquals(View.VISIBLE, page.webView.visibility)
        val asked = shadowOf(page.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), asked.requestedPermissions.toList())
    }

    @Test
    fun pageBridgeRefreshesAndGivesDeviceInfoAndReaderMode() {
        val page = Page()
        page.webView.loadUrl("https://merchant.test/app")
        page.android.refresh()
        page.sent()
        assertEquals(LOADING, shadowOf(page.webView).lastLoadedUrl)
        assertEquals(View.VISIBLE, page.webView.visibility)
        assertEquals(View.GONE, page.activity.findViewById<View>(R.id.loginLayout).visibility)

        assertEquals(1, JSONObject(page.android.getDeviceInfo()).getInt("versionCode"))

        shadowOf(page.webView).webViewClient.onPageFinished(page.webView, LOADING)
        assertEquals(listOf("javascript:mobileApp.setReader('10H');"), page.sent())
    }

    @Test
    fun pageBridgeFollowsOwnSiteInjectsAssetsAndToastsLoadErrors() {
        val page = Page()
        val client = shadowOf(page.webView).webViewClient
        for (link in listOf("https://merchant.test/", "https://merchant.test/pay", "https://elsewhere.test/")) {
            assertTrue(client.shouldOverrideUrlLoading(page.webView, link))
        }
        assertEquals("https://merchant.test/pay", shadowOf(page.webView).lastLoadedUrl)
        val url = "https://merchant.test/**injection**/loading.html"
        val asset = page.activity.assets.open("loading.html").readBytes().toList()
        for (response in listOf(client.shouldInterceptRequest(page.webView, request(url)),
                client.shouldInterceptRequest(page.webView, url))) {
            assertEquals("text/javascript", response!!.mimeType)
            assertEquals(asset, response.data.readBytes().toList())
        }

        client.onReceivedError(page.webView, request(url), object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        })
        assertEquals("网络状态不好，请检查后重试。", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun updateCheckAfterSignInOffersNewerVersion() {
        serve(File("stubs/update/version.json").readBytes())
        val page = Page()
        page.android.login("OK", "")
        page.activity.onRequestPermissionsResult(10001, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
            intArrayOf(PackageManager.PERMISSION_DENIED))
        page.sent()
        assertEquals(page.activity.getString(R.string.ALERT_WITHOUT_SDCARD_PERMISSION), page.snackbar())

        shadowOf(page.activity.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        page.android.login("OK", "")
        val dialog = waitForDialog()
        assertEquals(page.activity.getString(R.string.ALERT_NEW_VERSION),
            dialog.findViewById<TextView>(R.id.alertTitle)!!.text.toString())
        assertEquals(page.activity.getString(R.string.ACTION_UPDATE), dialog.getButton(DialogInterface.BUTTON_POSITIVE).text)
        shadowOf(page.activity).clearNextStartedActivities()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val install = shadowOf(page.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        val apk = page.activity.contentResolver.openInputStream(install.data!!)!!.readBytes()
        assertEquals(File("stubs/update/mct.apk").readBytes().toList(), apk.toList())

        page.android.login("OK", "")
        val again = waitForDialog(dialog)
        again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(again.isShowing)
        assertNull(shadowOf(page.activity).nextStartedActivity)
    }

    @Test
    fun updateCheckOpensNothingForSameOrOlderVersionOrNoServer() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val page = Page()
        for (code in listOf(1, 0)) {
            serve("""{"versionCode": $code, "url": "http://127.0.0.1:18080/mct.apk"}""".toByteArray())
            page.android.login("OK", "")
            assertTrue(waitFor { ShadowLog.getLogsForTag("UpdatePresenter").isNotEmpty() })
            server!!.stop(0)
            ShadowLog.clear()
        }
        page.android.login("OK", "")
        assertTrue(waitFor { ShadowLog.getLogsForTag("UpdatePresenter").any { it.msg.startsWith("update check failed") } })
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun stopDisposesAndReleasesEverything() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val asked = CountDownLatch(1)
        val answer = CountDownLatch(1)
        serve(File("stubs/update/version.json").readBytes()) {
            asked.countDown()
            answer.await(5, TimeUnit.SECONDS)
        }
        val page = Page()
        field(page, R.id.username).setText("user")
        field(page, R.id.password).setText("pw")
        page.android.login("OK", "")
        assertTrue(asked.await(5, TimeUnit.SECONDS))

        page.controller.pause().stop().destroy()
        answer.countDown()
        assertTrue(ShadowLog.getLogsForTag("InnerPrinterPresenter").any { it.msg.contains("onDisconnected") })
        ShadowLog.clear()
        page.activity.findViewById<View>(R.id.start).performClick()
        KeyboardHelper.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A, 0))
        KeyboardHelper.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER, 0))
        // A destroyed activity's WebView runs nothing posted to it, so the commands are read from the log.
        assertEquals(listOf<String>(), ShadowLog.getLogsForTag(HybridPresenter.TAG).map { it.msg }.filter { it.startsWith("JS CMD") })
        assertTrue(shadowOf(page.activity.application).registeredReceivers.isEmpty())
        assertFalse(waitFor { ShadowDialog.getLatestDialog() != null })
    }

    private fun layout(page: Page, id: Int) = page.activity.findViewById<TextInputLayout>(id)

    private fun field(page: Page, id: Int) = page.activity.findViewById<TextInputEditText>(id)

    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = mapOf<String, String>()
    }

    /** Serves the update address on loopback: this version file, and the APK from stubs/update. */
    private fun serve(version: ByteArray, beforeAnswer: () -> Unit = {}) {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 18080), 0).apply {
            createContext("/version.json") {
                beforeAnswer()
                it.sendResponseHeaders(200, version.size.toLong())
                it.responseBody.use { body -> body.write(version) }
            }
            createContext("/mct.apk") {
                val apk = File("stubs/update/mct.apk").readBytes()
                it.sendResponseHeaders(200, apk.size.toLong())
                it.responseBody.use { body -> body.write(apk) }
            }
            start()
        }
    }

    /** Waits up to five seconds for work on other threads, running what they post to the main thread. */
    private fun waitFor(condition: () -> Boolean): Boolean {
        repeat(100) {
            if (condition()) {
                shadowOf(Looper.getMainLooper()).idle()
                return true
            }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        return false
    }

    private fun waitForDialog(previous: Any? = null): AlertDialog {
        assertTrue(waitFor { ShadowDialog.getLatestDialog().let { it != null && it !== previous } })
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    companion object {
        private const val LOADING = "file:///android_asset/loading.html"
    }
}
