/*
 * Shows one title string on a display and lets the title change at any time, even before the
 * layout exists.
 */
package com.lorrara.android.mct.vicescreen

import android.content.Context
import android.os.Bundle
import androidx.appcompat.widget.AppCompatTextView
import android.view.Display
import com.lorrara.android.mct.R

internal class OneTextViewPresentation(
    outerContext: Context?, display: Display?, type: Int,
    title: String
) : AbsPresentation(outerContext, display, type) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.presentation_one_text_view)
        val contentTextView = findViewById<AppCompatTextView>(R.id.titleView)
        contentTextView.text = title
    }

    var title = title
        set(value) {
            field = value
            // If no view is found, for example before onCreate has set the layout, only the field
            // is stored; onCreate reads it later.
            val contentTextView = findViewById<AppCompatTextView>(R.id.titleView) ?: return
            contentTextView.text = title
        }
}
