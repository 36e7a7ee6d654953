/*
 * Passes hardware key events to one shared CodeReader and sends each finished code to the
 * registered listeners. Only key-up events count. Enter or numpad Enter ends a code, and any other
 * key is added to it.
 */
package com.lorrara.android.mct

import android.util.Log
import android.view.KeyEvent

import java.util.Collections

object KeyboardHelper {

    private val listeners = Collections.synchronizedList(arrayListOf<KeyboardInputListener>())
    private val codeReader = CodeReader()

    fun dispatchKeyEvent(event: KeyEvent) {
        if (event.action != KeyEvent.ACTION_UP) {
            return
        }
        when (event.keyCode) {
            KeyEvent.KEYCODE_ENTER,
            KeyEvent.KEYCODE_NUMPAD_ENTER -> handleConfirmEvent()
            else -> codeReader.enqueue(event)
        }
    }

    fun addListener(listener: KeyboardInputListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: KeyboardInputListener) {
        listeners.remove(listener)
    }

    fun removeAllListeners() {
        listeners.clear()
    }

    private fun handleConfirmEvent() {
        val code = codeReader.build()
        // An Enter with nothing collected, or with only filtered-out keys, notifies no one.
        if (code.isEmpty()) {
            return
        }
        notify(code)
        Log.d(TAG, "code reader input : $code")
    }

    private fun notify(code: String) {
        // Iterating a synchronized list requires holding its lock. A listener that adds or removes
        // listeners inside onKeyboardInput would modify the list during this forEach.
        synchronized(listeners) {
            listeners.forEach {
                it.onKeyboardInput(code)
            }
        }
    }

    private const val TAG = "KeyboardHelper"
}
