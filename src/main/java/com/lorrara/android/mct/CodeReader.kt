/*
 * Builds a code string from the key events of a keyboard-like reader, keeping only letters and
 * digits. enqueue takes one event at a time and records a Shift press in metaState. build returns
 * the collected text and empties the buffer, so each call yields one code.
 */
package com.lorrara.android.mct

import android.view.KeyEvent

/**
 * 将码枪发出的按键事件拼接为字符串，只保留字母和数字。
 */
class CodeReader {

    private val input = StringBuilder()
    private var eventTime = 0L
    private var metaState = 0

    /**
     * Any Shift state is dropped when the eventTime changes. For example, Shift at time 100
     * followed by 'a' at 100 gives 'A', but 'a' at 101 gives 'a' unless that event itself reports
     * Shift or Caps Lock.
     */
    private fun resetStateIfNeed(event: KeyEvent) {
        if (event.eventTime != eventTime) {
            eventTime = event.eventTime
            metaState = 0
        }
    }

    private fun handleModifierKey(event: KeyEvent) {
        when (event.keyCode) {
            KeyEvent.KEYCODE_SHIFT_LEFT, KeyEvent.KEYCODE_SHIFT_RIGHT -> metaState =
                metaState or KeyEvent.META_SHIFT_ON
        }
    }

    private fun handleNormalKey(event: KeyEvent) {
        val char = event.displayLabel
        if (char.isLetterOrDigit()) {
            if (isShiftPressed() || event.isShiftPressed || event.isCapsLockOn)
                input.append(char.uppercaseChar())
            else
                input.append(char.lowercaseChar())
        }
    }

    private fun isShiftPressed() = (metaState and KeyEvent.META_SHIFT_ON) != 0

    fun enqueue(event: KeyEvent) {
        resetStateIfNeed(event)

        if (KeyEvent.isModifierKey(event.keyCode)) {
            handleModifierKey(event)
        } else {
            handleNormalKey(event)
        }
    }

    fun build(): String {
        val text = input.toString()
        input.clear()
        return text
    }

}
