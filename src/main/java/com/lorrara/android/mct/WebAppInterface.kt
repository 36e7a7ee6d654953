/*
 * This is the object page script sees under NAMESPACE. Each @JavascriptInterface method forwards
 * straight to HybridPresenter, so the annotation here decides what the page can call. The
 * companion holds the bridge name, the start URL, the preference and JSON keys, and the command
 * templates sent back through runJavascript.
 */
package com.lorrara.android.mct

import android.webkit.JavascriptInterface

class WebAppInterface(private val delegate: HybridPresenter) {

    /**
     * 获取设备信息
     */
    @JavascriptInterface
    fun getDeviceInfo(): String {
        // Bridge methods run on a WebView background thread, so the delegate calls must not touch
        // views directly.
        return delegate.getDeviceInfo()
    }

    /**
     * 读卡声音
     */
    @JavascriptInterface
    fun swipeCardSound() {
        delegate.swipeCardSound()
    }

    @JavascriptInterface
    fun success() {
        delegate.success()
    }

    @JavascriptInterface
    fun fail() {
        delegate.fail()
    }

    @JavascriptInterface
    fun print(code: String, text: String) {
        delegate.print(code, text)
    }

    @JavascriptInterface
    fun printDetail(code: String, json: String) {
        delegate.printDetail(code, json)
    }

    @JavascriptInterface
    fun login(code: String, message: String?) {
        delegate.login(code, message)
    }

    @JavascriptInterface
    fun refresh() {
        delegate.refresh()
    }

    @JavascriptInterface
    fun initNFC() {
        delegate.initNFC()
    }

    @JavascriptInterface
    fun scanCode() {
        delegate.scanCode()
    }

    companion object {

        const val NAMESPACE = "Android"

        const val LOADING_WEB_VIEW_URL = "file:///android_asset/loading.html"

        /**
         * The login code that means success; any other value counts as failure.
         */
        const val CODE_OK = "OK"

        const val KEY_USERNAME = "username"
        const val KEY_PASSWORD = "password"
        const val KEY_NAME = "name"
        const val KEY_VALUE = "value"

        const val KEY_LOGIN = "login"

        /**
         * Sent after every page load, with its argument passed unchanged.
         */
        const val CMD_SET_READER_MODE = "setReader('10H');"

        const val CMD_SWIPE_USB_CARD = "tapCard('%s', '10H10D')"

        const val CMD_SWIPE_NFC_CARD = "tapCard('%s')"

        const val CMD_SWIPE_QR_CODE = "setElectronicCard('%s')"

        const val CMD_REPORT_NFC_ERROR = "reportNfcError();"

        const val CMD_LOGIN = "login('%s', '%s')"

        /**
         * 在需要为 WebView 注入本地 JavaScript 的时机，重定向请求对应的 JS 文件
         */
        const val INJECTION_TOKEN = "**injection**"

    }

}
