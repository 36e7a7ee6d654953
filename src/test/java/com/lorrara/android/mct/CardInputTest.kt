package com.lorrara.android.mct

import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Bundle
import android.view.KeyEvent
import com.acs.smartcard.Reader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNfcAdapter

@RunWith(RobolectricTestRunner::class)
class CardInputTest {

    @Test
    fun nfcWithoutAdapterReportsErrorOnEachCall() {
        ShadowNfcAdapter.setNfcHardwareExists(false)
        val page = Page()
        page.android.initNFC()
        page.android.initNFC()
        assertEquals(listOf("javascript:mobileApp.reportNfcError();", "javascript:mobileApp.reportNfcError();"),
            page.sent())
    }

    @Test
    fun nfcReaderModeFollowsPauseAndResumeAndSendsTagIds() {
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        val page = Page()
        page.android.initNFC()
        val adapter = shadowOf(NfcAdapter.getDefaultAdapter(page.activity))
        assertTrue(adapter.isInReaderMode)
        page.controller.pause()
        assertFalse(adapter.isInReaderMode)
        page.controller.resume()
        assertTrue(adapter.isInReaderMode)

        adapter.dispatchTagDiscovered(tag(0x04, 0xA1, 0x0B))
        assertEquals(listOf("javascript:mobileApp.tapCard('04A10B')"), page.sent())
        page.controller.newIntent(Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag(0xFE, 0x01)))
        assertEquals(listOf("javascript:mobileApp.tapCard('FE01')"), page.sent())
    }

    @Test
    fun keyboardWedgeSendsCodeOnEnter() {
        val page = Page()
        page.activity.dispatchKeyEvent(up(KeyEvent.KEYCODE_ENTER, 1))
        assertEquals(listOf<String>(), page.sent())
        for ((key, time) in listOf(KeyEvent.KEYCODE_SHIFT_LEFT to 2L, KeyEvent.KEYCODE_A to 2L,
                KeyEvent.KEYCODE_B to 3L, KeyEvent.KEYCODE_MINUS to 4L, KeyEvent.KEYCODE_7 to 5L)) {
            page.activity.dispatchKeyEvent(KeyEvent(time, time, KeyEvent.ACTION_DOWN, key, 0))
            page.activity.dispatchKeyEvent(up(key, time))
        }
        page.activity.dispatchKeyEvent(up(KeyEvent.KEYCODE_NUMPAD_ENTER, 6))
        assertEquals(listOf("javascript:mobileApp.tapCard(\"Ab7\", '10H10D')"), page.sent())
    }

    @Test
    fun codeReaderTakesShiftFromItsEventTimeOrItsKeyAndCapsLockFromItsKey() {
        val reader = CodeReader()
        reader.enqueue(up(KeyEvent.KEYCODE_SHIFT_RIGHT, 1))
        reader.enqueue(up(KeyEvent.KEYCODE_X, 1))
        reader.enqueue(up(KeyEvent.KEYCODE_Y, 1))
        reader.enqueue(up(KeyEvent.KEYCODE_Z, 2))
        reader.enqueue(KeyEvent(3, 3, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_Q, 0, KeyEvent.META_CAPS_LOCK_ON))
        reader.enqueue(up(KeyEvent.KEYCODE_W, 3))
        reader.enqueue(up(KeyEvent.KEYCODE_SHIFT_LEFT, 4))
        reader.enqueue(KeyEvent(5, 5, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_V, 0, KeyEvent.META_SHIFT_ON))
        assertEquals("XYzQwV", reader.build())
        assertEquals("", reader.build())
    }

    @Test
    fun acsReaderOpensOnGrantReadsCardsAndClosesOnItsDetach() {
        val acs = usbDevice("/dev/bus/usb/001/002", 0x072F)
        val other = usbDevice("/dev/bus/usb/001/003", 0x1234)
        val usb = RuntimeEnvironment.getApplication().getSystemService(UsbManager::class.java)
        shadowOf(usb).addOrUpdateUsbDevice(other, false)
        shadowOf(usb).addOrUpdateUsbDevice(acs, false)
        val page = Page()
        usbBroadcast(page, PERMISSION, acs, granted = false)
        assertEquals(listOf<String>(), controls())

        usbBroadcast(page, PERMISSION, acs, granted = true)
        assertEquals(listOf("FF0064FF00", "E00000210100"), controls())
        Reader.putCard(byteArrayOf(0x04, 0xA1.toByte(), 0xB2.toByte(), 0xC3.toByte()))
        assertEquals(listOf("javascript:mobileApp.tapCard(\"04A1B2C3\")"), page.sent())

        usbBroadcast(page, UsbManager.ACTION_USB_DEVICE_DETACHED, other)
        Reader.putCard(byteArrayOf(0x11))
        assertEquals(listOf("javascript:mobileApp.tapCard(\"11\")"), page.sent())
        usbBroadcast(page, UsbManager.ACTION_USB_DEVICE_DETACHED, acs)
        assertThrows(IllegalStateException::class.java) { Reader.putCard(byteArrayOf(0x22)) }
    }

    @Test
    fun acsResultDropsStatusWordReportsFailedStatusAndIgnoresShortResults() {
        val parse = AcsReaderPresenter::class.java.getDeclaredMethod("parseResult", String::class.java,
            Function1::class.java, Function1::class.java)
        parse.isAccessible = true
        val ids = mutableListOf<String>()
        val errors = mutableListOf<Throwable>()
        val onSuccess: (String) -> Unit = { ids += it }
        val onError: (Throwable) -> Unit = { errors += it }
        for (result in listOf("04A1B2C39000", "6300", "900")) {
            parse.invoke(AcsReaderPresenter, result, onSuccess, onError)
        }
        assertEquals(listOf("04A1B2C3"), ids)
        assertEquals(1, errors.size)
    }

    @Test
    fun acsLcdWritesOneOrTwoPairsAndIgnoresOtherText() {
        val acs = usbDevice("/dev/bus/usb/001/002", 0x072F)
        val page = Page()
        usbBroadcast(page, PERMISSION, acs, granted = true)
        ShadowLog.clear()

        page.android.print("1", """{"name":"Total","value":"12.50"}""")
        assertEquals(listOf("FF00600000", "FF00690005546F74616C", "FF0068400531322E3530"), controls())
        ShadowLog.clear()

        page.android.print("1", """[{"name":"卡号","value":"1234"},{"name":"余额","value":"9.5"}]""")
        assertEquals(listOf("FF00600000", "FF00690004BFA8BAC5", "FF0068400431323334",
            "FF00690604D3E0B6EE", "FF00684D03392E35"), controls())
        ShadowLog.clear()

        page.android.print("1", "hello")
        page.android.print("1", "[1, 2]")
        assertEquals(listOf<String>(), controls())
    }

    private fun tag(vararg id: Int): Tag =
        Tag.createMockTag(ByteArray(id.size) { id[it].toByte() }, intArrayOf(), arrayOf<Bundle>(), 0L)

    private fun up(key: Int, time: Long) = KeyEvent(time, time, KeyEvent.ACTION_UP, key, 0)

    private fun usbDevice(name: String, vendorId: Int): UsbDevice = UsbDevice.Builder(name, vendorId, 0x2200, 0, 0, 0,
        "ACS", "reader", "1.0", arrayOf(), "1", false, false, false, false, false)
        .build(object : IUsbSerialReader.Stub() {
            override fun getSerial(packageName: String) = "1"
        })

    private fun usbBroadcast(page: Page, action: String, device: UsbDevice, granted: Boolean = false) {
        page.activity.sendBroadcast(Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device)
            .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted))
        page.sent()
    }

    /** The commands the ACS reader's controls were given, as the stand-in logs them. */
    private fun controls() = ShadowLog.getLogsForTag("AcsReader").map { it.msg }
        .filter { it.startsWith("control ") }.map { it.substringAfterLast(' ') }

    companion object {
        private const val PERMISSION = "com.android.lorrara.USB_PERMISSION"
    }
}
