/*
 * Receives each non-empty code that KeyboardHelper completes on Enter.
 */
package com.lorrara.android.mct

interface KeyboardInputListener {

    fun onKeyboardInput(code: String)

}
