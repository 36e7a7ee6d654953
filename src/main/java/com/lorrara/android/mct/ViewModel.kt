/*
 * Actions the hosted page asks the screen to perform. HybridPresenter forwards them here from the
 * bridge.
 */
package com.lorrara.android.mct

interface ViewModel {

    fun scanCode()

    fun onLoginSuccess()

    fun onLoginError(message: String?)

    fun refresh()

    fun initNFC()
}
