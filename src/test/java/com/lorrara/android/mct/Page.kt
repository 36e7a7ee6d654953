package com.lorrara.android.mct

import android.os.Looper
import android.webkit.WebView
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Plays the merchant's web page: starts WebViewActivity as Android does, calls the object the app
 * registers as `Android`, and reads the `javascript:` URLs the app loads.
 */
class Page(val controller: ActivityController<WebViewActivity> =
               Robolectric.buildActivity(WebViewActivity::class.java).setup()) {

    val activity: WebViewActivity get() = controller.get()
    val webView: WebView get() = activity.findViewById(R.id.webView)
    val android: WebAppInterface get() = shadowOf(webView).getJavascriptInterface("Android") as WebAppInterface

    /** The text of the snackbar showing, if any. */
    fun snackbar(): String? = activity.findViewById<TextView?>(R.id.snackbar_text)?.text?.toString()

    /** Runs what the app posted to the main thread and gives the `javascript:` URLs it loaded. */
    fun sent(): List<String> {
        val looper = shadowOf(Looper.getMainLooper())
        val urls = mutableListOf<String>()
        var last = shadowOf(webView).lastLoadedUrl
        while (!looper.isIdle) {
            looper.runOneTask()
            val url = shadowOf(webView).lastLoadedUrl
            if (url !== last && url.startsWith("javascript:")) {
                urls += url
            }
            last = url
        }
        return urls
    }
}
