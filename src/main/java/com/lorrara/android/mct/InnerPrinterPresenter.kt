/*
 * Keeps one process-wide connection to the built-in printer service. initPrinterService binds with
 * this object as the callback, and onConnected and onDisconnected set or clear printerService.
 * print works only while the service is set and does nothing while it is null. Bind and unbind
 * failures are logged, not thrown.
 */
package com.lorrara.android.mct

import android.content.Context
import android.os.RemoteException
import android.util.Log

import com.sunmi.peripheral.printer.InnerPrinterCallback
import com.sunmi.peripheral.printer.InnerPrinterException
import com.sunmi.peripheral.printer.InnerPrinterManager
import com.sunmi.peripheral.printer.SunmiPrinterService

object InnerPrinterPresenter : InnerPrinterCallback() {

    /**
     * Null until binding completes, and null again after a disconnect. Every caller shares this
     * value.
     */
    private var printerService: SunmiPrinterService? = null

    fun initPrinterService(context: Context) {
        try {
            InnerPrinterManager.getInstance().bindService(context, this)
        } catch (e: InnerPrinterException) {
            Log.e(TAG, e.message)
        }
    }

    fun closePrinter(context: Context) {
        try {
            InnerPrinterManager.getInstance().unBindService(context, this)
        } catch (e: InnerPrinterException) {
            Log.e(TAG, e.message)
        }
    }

    fun print(content: String) {
        try {
            // The font name and size are passed as given, and the null callback means no print
            // result comes back.
            printerService?.printTextWithFont(content, "gh", 28f, null)
        } catch (e: RemoteException) {
            Log.e(TAG, e.message)
        }
    }

    override fun onConnected(service: SunmiPrinterService?) {
        Log.d(TAG, "Printer Service onServiceConnected")
        this.printerService = service
    }

    override fun onDisconnected() {
        Log.d(TAG, "Printer Service onDisconnected")
        this.printerService = null
    }

    private const val TAG = "InnerPrinterPresenter"
}
