/*
 * Plays three short feedback sounds from one SoundPool. The first getInstance call builds the
 * single instance, and its init loads the raw resources and stores each pool ID in soundIds at the
 * index constants. The play methods look up those IDs. The pool and the ID table live in the
 * companion, so they exist before any instance does.
 */
package com.lorrara.android.mct

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool

class SoundUtils private constructor(context: Context) {

    private fun playSound(soundId: Int) {
        // Plays at full left and right volume, priority 0, no loop, normal rate. The pool loads
        // sounds asynchronously, so a sound played right after creation may not be heard.
        soundPool.play(soundId, 1f, 1f, 0, 0, 1f)
    }

    fun makeSwipeCardSound() {
        playSound(soundIds[SWIPE_CARD_SOUND])
    }

    fun makeSuccessSound() {
        playSound(soundIds[SUCCESS_SOUND])
    }

    fun makeFailSound() {
        playSound(soundIds[FAIL_SOUND])
    }

    companion object {

        private var sInstance: SoundUtils? = null

        @Synchronized
        fun getInstance(context: Context): SoundUtils {
            sInstance?.let {
                return it
            }
            sInstance = SoundUtils(context)
            return sInstance!!
        }

        private val attributes =
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
        private val soundPool = SoundPool.Builder()
            .setMaxStreams(10)
            .setAudioAttributes(attributes)
            .build()
        private const val SWIPE_CARD_SOUND = 0
        private const val SUCCESS_SOUND = 1
        private const val FAIL_SOUND = 2
        private val soundIds = IntArray(3)
    }

    init {
        soundIds[SWIPE_CARD_SOUND] =
            soundPool.load(context, R.raw.request, 1)
        soundIds[SUCCESS_SOUND] =
            soundPool.load(context, R.raw.successful, 1)
        soundIds[FAIL_SOUND] =
            soundPool.load(context, R.raw.failed, 1)
    }
}
