package com.lorrara.android.mct

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.display.DisplayManager
import android.media.SoundPool
import android.widget.TextView
import com.lorrara.android.mct.vicescreen.ViceScreen
import com.lorrara.android.mct.vicescreen.ViceScreenForT2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class PeripheralsTest {

    @Test
    fun receiptPrintsDataOnInnerPrinter() {
        val page = Page()
        page.android.printDetail("1", """{"data":"MCT\nTotal 12.50"}""")
        page.android.printDetail("1", """{"total":"12.50"}""")
        val printed = ShadowLog.getLogsForTag("SunmiPrinter").map { it.msg }.filter { it.startsWith("print ") }
        assertEquals(listOf("print [font gh, size 28.0]\nMCT\nTotal 12.50"), printed)
    }

    @Test
    fun soundsPlayEachItsOwnRawSound() {
        val page = Page()
        val pool = shadowOf(ReflectionHelpers.getStaticField<SoundPool>(SoundUtils::class.java, "soundPool"))
        val sounds = listOf(R.raw.request, R.raw.successful, R.raw.failed)
        for ((call, sound) in listOf(page.android::swipeCardSound, page.android::success, page.android::fail).zip(sounds)) {
            pool.clearPlayed()
            call()
            assertEquals(sounds.map { it == sound }, sounds.map { pool.wasResourcePlayed(it) })
        }
    }

    @Test
    fun scanWithoutCameraPermissionAsksAndShowsDenial() {
        val page = Page()
        page.android.scanCode()
        val asked = shadowOf(page.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), asked.requestedPermissions.toList())
        page.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED))
        page.sent()
        assertEquals(page.activity.getString(R.string.ALERT_WITHOUT_CAMERA_PERMISSION), page.snackbar())
    }

    @Test
    fun scanStartsScannerAndSendsEachScannedValue() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val page = Page()
        page.android.scanCode()
        val scan = shadowOf(page.activity).nextStartedActivityForResult
        assertEquals("com.summi.scan", scan.intent.action)
        assertEquals("com.sunmi.sunmiqrcodescanner", scan.intent.`package`)
        assertFalse(scan.intent.getBooleanExtra("IS_SHOW_SETTING", true))
        assertFalse(scan.intent.getBooleanExtra("IS_SHOW_ALBUM", true))

        val result = arrayListOf(hashMapOf("VALUE" to "E-\"1\""), hashMapOf("VALUE" to "E2"))
        shadowOf(page.activity).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("data", result))
        assertEquals(listOf("javascript:mobileApp.setElectronicCard(\"E-\\\"1\\\"\")",
            "javascript:mobileApp.setElectronicCard(\"E2\")"), page.sent())
    }

    @Test
    fun customerDisplayStacksPagesAndReusesEachKind() {
        val app = RuntimeEnvironment.getApplication()
        val display = app.getSystemService(DisplayManager::class.java)
            .getDisplay(ShadowDisplayManager.addDisplay("w480dp-h272dp"))
        val screen: ViceScreen = ViceScreenForT2(display)
        assertThrows(IllegalArgumentException::class.java) { screen.showWelcomePage() }

        screen.setPageContext(Page().activity)
        screen.showWelcomePage()
        val welcome = ShadowDialog.getLatestDialog()
        screen.showTextPage("Total")
        val one = ShadowDialog.getLatestDialog()
        assertEquals("Total", text(one, R.id.titleView))
        screen.showTextPage("Total", "12.50")
        val two = ShadowDialog.getLatestDialog()
        assertEquals("12.50", text(two, R.id.contentView))

        screen.showTextPage("Paid")
        assertFalse(two.isShowing)
        assertSame(two, ShadowDialog.getLatestDialog())
        assertEquals("Paid", text(one, R.id.titleView))
        screen.showWelcomePage()
        assertFalse(one.isShowing)
        screen.showTextPage("Again", "1.00", app)
        assertNotSame(two, ShadowDialog.getLatestDialog())
        assertTrue(welcome.isShowing)

        screen.popPage()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertTrue(welcome.isShowing)
        screen.clear()
        assertFalse(welcome.isShowing)
    }

    private fun text(dialog: Dialog, id: Int) = dialog.findViewById<TextView>(id).text.toString()
}
