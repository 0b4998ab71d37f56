/*
 * Plays short interface sounds from a SoundPool, but only while the app's sound preference is on.
 * Each Sounds entry is loaded whenever a pool is built, and the id returned by load is stored on
 * that enum entry. onLoadComplete marks the entry as loaded, so playSound can skip sounds that are
 * still loading. onPause releases the pool, and onResume builds a replacement that reloads every
 * sound.
 */
package com.d.jigsaw.util

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool
import android.os.Build

import com.d.jigsaw.app.JigsawApp

class SoundPoolManager(private val context: Context) : SoundPool.OnLoadCompleteListener {
    private lateinit var soundPool: SoundPool

    init {
        createSoundPool()
    }

    private fun createSoundPool() {
        soundPool = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            SoundPool.Builder()
                .setAudioAttributes(AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION).build()).build()
        } else {
            // The Builder branch above leaves the maximum stream count at the Builder's default;
            // only this pre-Lollipop constructor uses MAX_NUM_STREAMS.
            SoundPool(MAX_NUM_STREAMS, AudioManager.STREAM_MUSIC, STREAM_PRIORITY)
        }
        soundPool.setOnLoadCompleteListener(this)
        loadSounds()
    }

    private fun loadSounds() {
        // Sound ids live on the shared enum entries, so each rebuild overwrites them with ids from
        // the new pool.
        Sounds.values().forEach { sound ->
            sound.id = soundPool.load(context, sound.rawId, SOUND_PRIORITY)
        }
    }

    fun onResume() {
        // A new pool is made on each resume; the one it replaces, made in init or already
        // released by onPause, is released first.
        soundPool.release()
        createSoundPool()
    }

    fun onPause() {
        soundPool.release()
    }

    override fun onLoadComplete(soundPool: SoundPool, sampleId: Int, status: Int) {
        // Maps the sample id back to its enum entry; an id that matches no entry is ignored.
        Sounds.values().find { it.id == sampleId }?.isLoaded = true
    }

    fun playSound(sound: Sounds) {
        if (!JigsawApp.prefs.areSoundsOn) return
        // A sound whose load has not yet completed is skipped silently rather than queued.
        if (sound.isLoaded) playSound(sound.id)
    }

    private fun playSound(soundId: Int) {
        // Plays at full volume on both channels, with loop mode 0, which plays the sound once, at
        // normal rate.
        soundPool.play(soundId, DEFAULT_VOLUME, DEFAULT_VOLUME, STREAM_PRIORITY,
            LOOP_MODE, PLAYBACK_RATE)
    }

    companion object {
        private const val LOOP_MODE = 0
        private const val SOUND_PRIORITY = 1
        private const val PLAYBACK_RATE = 1f
        private const val MAX_NUM_STREAMS = 2
        private const val STREAM_PRIORITY = 0
        private const val LOAD_STATUS_SUCCESS = 0
        const val DEFAULT_VOLUME = 1f
    }
}
