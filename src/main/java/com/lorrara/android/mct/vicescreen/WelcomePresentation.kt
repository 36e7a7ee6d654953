package com.lorrara.android.mct.vicescreen

import android.content.Context
import android.os.Bundle
import android.view.Display
import com.lorrara.android.mct.R

internal class WelcomePresentation(outerContext: Context?, display: Display?, type: Int) :
    AbsPresentation(outerContext, display, type) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.presentation_welcome)
    }
}
