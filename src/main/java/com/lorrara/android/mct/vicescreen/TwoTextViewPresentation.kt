/*
 * Shows a title and a content string on a display. Either text can change at any time, and changes
 * made before the layout exists are applied in onCreate.
 */
package com.lorrara.android.mct.vicescreen

import android.content.Context
import android.os.Bundle
import androidx.appcompat.widget.AppCompatTextView
import android.view.Display
import com.lorrara.android.mct.R

internal class TwoTextViewPresentation(
    outerContext: Context?, display: Display?, type: Int,
    title: String, content: String
) : AbsPresentation(outerContext, display, type) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.presentation_two_text_view)
        val titleView = findViewById<AppCompatTextView>(R.id.titleView)
        titleView.text = title
        val contentView = findViewById<AppCompatTextView>(R.id.contentView)
        contentView.text = content
    }

    var title = title
        set(value) {
            field = value
            // If no view is found, for example before onCreate, the new title is kept only in the
            // field and onCreate puts it on screen.
            val titleView = findViewById<AppCompatTextView>(R.id.titleView) ?: return
            titleView.text = title
        }

    var content = content
        set(value) {
            field = value
            // Same rule as title: when the view is missing, the new value waits in the field until
            // onCreate applies it.
            val contentView = findViewById<AppCompatTextView>(R.id.contentView) ?: return
            contentView.text = content
        }
}
