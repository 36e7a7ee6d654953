package com.lorrara.android.mct

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebViewActivityTest {

    @Test
    fun startShowsLoginFormAndLoadsLoadingPage() {
        val page = Page()
        assertEquals(View.VISIBLE, page.activity.findViewById<View>(R.id.loginLayout).visibility)
        assertNotNull(page.android)
        assertEquals("file:///android_asset/loading.html", shadowOf(page.webView).lastLoadedUrl)
    }
}
