/*
 * Manages one ACS USB smart-card reader as a process-wide singleton. initAcsReader must run first:
 * it sets the UsbManager and the permission PendingIntent, registers usbReceiver, and builds a
 * Reader whose listener reads a card when one becomes present, passing the result through
 * parseResult to the caller's callbacks. Opening is driven by broadcasts: a permission request for
 * the first supported device leads to a permission broadcast, and that broadcast opens the reader
 * and sets up the backlight and buzzer. The print overloads clear the display, then write each
 * text in turn. unregisterUsbReceiver undoes the registration and closes the reader.
 */
package com.lorrara.android.mct

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.util.Log
import androidx.core.content.ContextCompat
import com.acs.smartcard.Reader
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Func2

object AcsReaderPresenter {

    private const val TAG = "AcsReaderPresenter"
    private const val ACTION_USB_PERMISSION = "com.android.lorrara.USB_PERMISSION"

    /**
     * Stays null until initAcsReader runs, and stays null if the system service is unavailable;
     * then no reader is built and every later call does nothing.
     */
    private var usbManager: UsbManager? = null
    /**
     * Only read by requestUsbDevicePermission, which needs a non-null usbManager, and that only
     * happens after initAcsReader has also set this field.
     */
    private lateinit var usbPendingIntent: PendingIntent
    /**
     * Replaced on each initAcsReader call; the previous instance is closed first.
     */
    private var acsReader: Reader? = null

    private val usbIntentFilter: IntentFilter = IntentFilter().apply {
        addAction(ACTION_USB_PERMISSION)
        addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
        addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
    }

    private val usbReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Log.d(TAG, "onReceive: ${intent.action}")
            when (intent.action) {
                ACTION_USB_PERMISSION -> openAcsReader(intent)
                // An attach does nothing until a reader exists. After that it asks for permission
                // again, and the resulting permission broadcast opens the reader.
                UsbManager.ACTION_USB_DEVICE_ATTACHED -> acsReader?.let { requestUsbDevicePermission(it) }
                UsbManager.ACTION_USB_DEVICE_DETACHED -> closeAcsReader(intent)
            }

        }
    }

    /**
     * init acs reader
     *
     * @param context
     * @param onSuccess [(String) -> Unit]
     * @param onError [(Throwable) -> Unit]
     */
    fun initAcsReader(context: Context, onSuccess: (String) -> Unit, onError: (Throwable) -> Unit) {
        usbManager = ContextCompat.getSystemService(context, UsbManager::class.java)
        usbPendingIntent = PendingIntent.getBroadcast(context, 0, Intent(ACTION_USB_PERMISSION), 0)
        context.registerReceiver(usbReceiver, usbIntentFilter)

        usbManager?.let { usb ->
            acsReader?.close()
            val reader = Reader(usb).apply {
                // Reads the card only when the new state is CARD_PRESENT; removals and other
                // transitions are ignored.
                setOnStateChangeListener { slotNum, prevState, currState ->
                    if (currState == Reader.CARD_PRESENT) {
                        AcsReaderUtil.readCard(this, slotNum)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(
                                {
                                    parseResult(it, onSuccess, onError)
                                },
                                {
                                    onError(it)
                                }
                            )
                    }
                }
            }
            requestUsbDevicePermission(reader)
            acsReader = reader
        }
    }

    fun unregisterUsbReceiver(context: Context) {
        context.unregisterReceiver(usbReceiver)
        acsReader?.close()
    }

    private fun parseResult(result: String, success: (String) -> Unit, error: (Throwable) -> Unit) {
        with(result) {
            // The last four characters are the status code and the rest is the id. For example,
            // "123456789000" gives id "12345678" and code "9000". Only code 9000 sends the id to
            // onSuccess; any other code goes to onError. A result shorter than four characters is only
            // logged, so neither onSuccess nor onError is called.
            if (length >= 4) {
                val cardId = substring(0, length - 4)
                val cardCode = substring(length - 4)
                Log.d(TAG, "[AcsReader] card: id[$cardId] code[$cardCode]")
                if (cardCode == "9000") success(cardId) else error(Exception("card status $cardCode"))
            } else {
                Log.d(TAG, "[AcsReader] card info is invalid: [$result]")
            }
        }
    }

    private fun openAcsReader(intent: Intent) {
        val device: UsbDevice? = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)
        // Opens the reader only when a device is attached and permission was granted; a denial is
        // silently ignored.
        if (device != null && intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
            Log.d(TAG, "AcsReader is opening: ${device.deviceName}")
            acsReader?.let { reader ->
                reader.open(device)
                // Emits once both setups have emitted. The combiner discards their values, so
                // success is only logged, and an error from either setup reaches the error log.
                Observable.combineLatest(
                    AcsReaderUtil.initBackLight(reader),
                    AcsReaderUtil.initBuzzer(reader),
                    Func2<String?, String?, Boolean> { _, _ -> true }
                ).subscribe(
                    {
                        Log.d(TAG, "AcsReader open [back light] and [buzzer] success")
                    },
                    {
                        Log.d(TAG, "AcsReader open [back light] and [buzzer] error [${it.message}]")
                    }
                )
            }
        }
    }

    private fun closeAcsReader(intent: Intent) {
        val device: UsbDevice? = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)
        acsReader?.let {
            // Closes only when the detached device is the one this reader holds. acsReader stays
            // set, so a later attach can request permission and reopen it.
            if (device != null && device == it.device) {
                Log.d(TAG, "AcsReader is closing")
                it.close()
            }
        }
    }

    private fun requestUsbDevicePermission(acsReader: Reader) {
        usbManager?.let { usb ->
            val device = usb.deviceList.values.find { acsReader.isSupported(it) }
            device?.let { usb.requestPermission(it, usbPendingIntent) }
        }
    }

    /**
     * Each flatMap starts only after the previous step emits, so the clear comes first, then
     * top-left, bottom-left, top-right and bottom-right. An error at any step skips the remaining
     * steps and is logged.
     */
    fun print(topLeft: String, bottomLeft: String, topRight: String, bottomRight: String) {
        acsReader?.let { reader ->
            AcsReaderUtil.clear(reader)
                .flatMap { AcsReaderUtil.print(reader, topLeft, AcsReaderUtil.LOC_TOP_LEFT) }
                .flatMap { AcsReaderUtil.print(reader, bottomLeft, AcsReaderUtil.LOC_BOTTOM_LEFT) }
                .flatMap { AcsReaderUtil.print(reader, topRight, AcsReaderUtil.LOC_TOP_RIGHT) }
                .flatMap { AcsReaderUtil.print(reader, bottomRight, AcsReaderUtil.LOC_BOTTOM_RIGHT) }
                .subscribe(
                    { Log.d(TAG, "print success [$topLeft]-[$bottomLeft] [$topRight]-[$bottomRight]") },
                    { Log.e(TAG, "error when printing > ${it.message}") }
                )
        }
    }

    /**
     * Same chain as the four-text overload, but it writes only the two left positions after the
     * clear.
     */
    fun print(topLeft: String, bottomLeft: String) {
        acsReader?.let { reader ->
            AcsReaderUtil.clear(reader)
                .flatMap { AcsReaderUtil.print(reader, topLeft, AcsReaderUtil.LOC_TOP_LEFT) }
                .flatMap { AcsReaderUtil.print(reader, bottomLeft, AcsReaderUtil.LOC_BOTTOM_LEFT) }
                .subscribe(
                    { Log.d(TAG, "print success [$topLeft]-[$bottomLeft]") },
                    { Log.e(TAG, "error when printing > ${it.message}") }
                )
        }
    }
}
