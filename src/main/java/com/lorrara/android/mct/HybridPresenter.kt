/*
 * Drives a WebView that shows the hosted pages and links them to the device. init sets up the
 * view, registers WebAppInterface under NAMESPACE so page script can call into this class, and
 * loads the local loading page. runJavascript sends calls back to the page's mobileApp object. As
 * the WebViewClient, it limits which links are followed, sends the reader mode again after each
 * page load, and serves asset scripts for URLs that contain INJECTION_TOKEN. The bridged calls
 * pass sounds and printing to the helper singletons and login results to the ViewModel, and the
 * login state is stored in shared preferences.
 */
package com.lorrara.android.mct

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import com.lorrara.android.mct.WebAppInterface.Companion.CMD_SET_READER_MODE
import com.lorrara.android.mct.WebAppInterface.Companion.CODE_OK
import com.lorrara.android.mct.WebAppInterface.Companion.INJECTION_TOKEN
import com.lorrara.android.mct.WebAppInterface.Companion.KEY_LOGIN
import com.lorrara.android.mct.WebAppInterface.Companion.KEY_NAME
import com.lorrara.android.mct.WebAppInterface.Companion.KEY_PASSWORD
import com.lorrara.android.mct.WebAppInterface.Companion.KEY_VALUE
import com.lorrara.android.mct.WebAppInterface.Companion.LOADING_WEB_VIEW_URL
import com.lorrara.android.mct.WebAppInterface.Companion.NAMESPACE

import java.io.IOException

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class HybridPresenter(
    private val context: Context,
    private val viewModel: ViewModel
) :
    WebViewClient() {

    /**
     * onReceivedError calls this through ?.invoke, so setting it to null stops the error toasts.
     */
    private var toastHelper: ((String) -> Unit)? = { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() }
    /**
     * This is the same PREF_NAME file the activity declares; login writes KEY_LOGIN and
     * KEY_PASSWORD into it.
     */
    private val pref: SharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    /**
     * This presenter becomes the client before the first load, so even the loading page goes
     * through onPageFinished and the request interception below.
     */
    fun init(webView: WebView) {
        webView.webViewClient = this
        webView.isHorizontalScrollBarEnabled = false
        webView.isVerticalScrollBarEnabled = false

        webView.settings.apply {
            javaScriptEnabled = true
            javaScriptCanOpenWindowsAutomatically = true
            domStorageEnabled = true
            allowFileAccess = true
            allowContentAccess = true
            databaseEnabled = true
            cacheMode = WebSettings.LOAD_DEFAULT
            allowFileAccessFromFileURLs = true
            allowUniversalAccessFromFileURLs = true
        }

        // Page script reaches the bridge as window.Android. Only the @JavascriptInterface methods
        // of WebAppInterface can be called, and each one forwards here.
        webView.addJavascriptInterface(WebAppInterface(this), NAMESPACE)

        webView.loadUrl(LOADING_WEB_VIEW_URL)

        Log.d(TAG, Utils.buildDeviceInfo(context))
    }

    /**
     * Reloads the local loading page, not the page currently shown.
     */
    fun refresh(webView: WebView) {
        webView.loadUrl(LOADING_WEB_VIEW_URL)
    }

    /**
     * script must be a call on the page's mobileApp object. For example, "setReader('10H');"
     * becomes "javascript:mobileApp.setReader('10H');". The load is posted to the view, so callers
     * on any thread can use this.
     */
    fun runJavascript(webView: WebView, script: String) {
        val cmd = "javascript:mobileApp.$script"
        Log.d(TAG, "JS CMD : $cmd")
        webView.post { webView.loadUrl(cmd) }
    }

    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        // The app's own file pages lead on to the merchant's site; from there only links within that
        // site are followed, so no outside page gets the bridge. True: the link is loaded here only.
        val page = Uri.parse(view.url ?: LOADING_WEB_VIEW_URL)
        // A null view.url, meaning nothing has loaded yet, falls back to the loading page, and its
        // file scheme lets the link through.
        if (page.scheme == "file" || Uri.parse(url).host == page.host) {
            view.loadUrl(url)
        }
        return true
    }

    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)

        // Sent after every finished load, including the loading page, so each new page receives
        // the reader mode again.
        runJavascript(view, CMD_SET_READER_MODE)
    }

    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceError
    ) {
        super.onReceivedError(view, request, error)
        // This callback fires for failed subresources as well as the main page, so one broken
        // resource is enough to show the toast.
        toastHelper?.invoke("网络状态不好，请检查后重试。")
    }

    override fun shouldInterceptRequest(
        view: WebView,
        webResourceRequest: WebResourceRequest
    ): WebResourceResponse? {
        val url = webResourceRequest.url.toString()
        if (url.contains(INJECTION_TOKEN)) {
            val fileName = url.substring(url.indexOf(INJECTION_TOKEN) + INJECTION_TOKEN.length + 1)
            try {
                val inputStream = view.resources.assets.open(fileName)
                return WebResourceResponse("text/javascript", "utf-8", inputStream)
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }
        return super.shouldInterceptRequest(view, webResourceRequest)
    }

    /**
     * Same lookup for the String-URL form of the callback. Both overloads must stay in step.
     */
    override fun shouldInterceptRequest(view: WebView, url: String): WebResourceResponse? {
        if (url.contains(INJECTION_TOKEN)) {
            val fileName = url.substring(url.indexOf(INJECTION_TOKEN) + INJECTION_TOKEN.length + 1)
            try {
                val inputStream = view.resources.assets.open(fileName)
                return WebResourceResponse("text/javascript", "utf-8", inputStream)
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }
        return super.shouldInterceptRequest(view, url)
    }

    /* javascript calls */

    @JavascriptInterface
    fun getDeviceInfo(): String {
        return Utils.buildDeviceInfo(context)
    }

    /**
     * These run on the bridge's thread and use the SoundUtils singleton, which is built with this
     * context on first use.
     */
    fun swipeCardSound() {
        Log.d(TAG, "swipeCardSound")
        SoundUtils.getInstance(context).makeSwipeCardSound()
    }

    fun success() {
        Log.d(TAG, "success")
        SoundUtils.getInstance(context).makeSuccessSound()
    }

    fun fail() {
        Log.d(TAG, "fail")
        SoundUtils.getInstance(context).makeFailSound()
    }

    /**
     * Text containing '[' is read as an array of two {name, value} objects and printed as two
     * label/value pairs through AcsReaderPresenter. Any other text is read as one such object. An
     * array whose length is not 2 prints nothing. Malformed JSON or a missing key is only logged,
     * and code is only logged.
     */
    fun print(code: String, text: String) {
        Log.d(TAG, "print >>>> $code $text")
        if (text.contains("[")) {// 两项键值信息
            try {
                val jsonArray = JSONArray(text)
                if (jsonArray.length() == 2) {
                    val first = jsonArray.getJSONObject(0)
                    val firstLabel = first.getString(KEY_NAME)
                    val firstValue = first.getString(KEY_VALUE)
                    val second = jsonArray.getJSONObject(1)
                    val secondLabel = second.getString(KEY_NAME)
                    val secondValue = second.getString(KEY_VALUE)

                    AcsReaderPresenter.print(firstLabel, firstValue, secondLabel, secondValue)
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        } else {// 只有一项键值信息
            try {
                val jsonObject = JSONObject(text)
                val label = jsonObject.getString(KEY_NAME)
                val value = jsonObject.getString(KEY_VALUE)

                AcsReaderPresenter.print(label, value)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    fun printDetail(code: String, json: String) {
        try {
            // A missing "data" key throws JSONException and is only logged. Otherwise the text
            // goes to the built-in printer.
            val data = JSONObject(json).getString("data")
            Log.d(TAG, "printDetail: \n $data")
            if (data != null) {
                InnerPrinterPresenter.print(data)
            }
        } catch (e: JSONException) {
            Log.d(TAG, "printDetail error $e")
        }
    }

    /**
     * A code of CODE_OK counts as success, and any other code counts as failure. On failure, the
     * saved password and the login flag are cleared before message is reported, so a failed login
     * leaves no saved credentials.
     */
    fun login(code: String, message: String?) {
        Log.d(TAG, "login result : $code | $message")
        if (CODE_OK == code) {
            // apply writes in the background, so the view model is told the result before the
            // write finishes.
            with(pref.edit()) {
                putBoolean(KEY_LOGIN, true)
                apply()
            }
            viewModel.onLoginSuccess()
        } else {
            with(pref.edit()) {
                putString(KEY_PASSWORD, "")
                putBoolean(KEY_LOGIN, false)
                apply()
            }
            viewModel.onLoginError(message)
        }
    }

    /**
     * The page's refresh request goes to the view model, which calls refresh(webView) above to
     * reload the loading page.
     */
    fun refresh() {
        viewModel.refresh()
    }

    /**
     * NFC setup and scanning are left to the view model, which owns the adapter and the camera
     * permission.
     */
    fun initNFC() {
        viewModel.initNFC()
    }

    fun scanCode() {
        viewModel.scanCode()
    }

    companion object {

        const val TAG = "HybridPresenter"
    }
}
