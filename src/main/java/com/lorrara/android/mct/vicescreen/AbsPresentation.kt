/*
 * Base class for presentations on a given display that also keeps an integer type, which callers
 * use to tell page kinds apart.
 */
package com.lorrara.android.mct.vicescreen

import android.app.Presentation
import android.content.Context
import android.view.Display

internal abstract class AbsPresentation(outerContext: Context?, display: Display?, val type: Int) :
    Presentation(outerContext, display)
