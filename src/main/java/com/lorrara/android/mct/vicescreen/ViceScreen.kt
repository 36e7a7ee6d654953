/*
 * Contract for a page stack on a secondary screen: show welcome or text pages, pop the top one, or
 * clear all.
 */
package com.lorrara.android.mct.vicescreen

import android.content.Context

interface ViceScreen {

    fun setPageContext(context: Context?)

    fun showWelcomePage(context: Context? = null)

    fun showTextPage(title: String, content: String = "", context: Context? = null)

    fun popPage()

    fun clear()
}
