package com.d.jigsaw.util

import com.d.jigsaw.R
import com.d.jigsaw.app.JigsawApp

/**
 * The game's sounds; SoundPoolManager fills in id and isLoaded.
 */
enum class Sounds(val rawId: Int) {
    Click(R.raw.click),
    Correct(R.raw.correct),
    Win(R.raw.win);

    /**
     * This stays 0 until SoundPoolManager loads the sound.
     */
    var id = 0
    /**
     * Until this is true, the sound is not played, as PuzzleTest checks before any load is
     * reported.
     */
    var isLoaded = false
}

fun clickSound() = JigsawApp.sounds.playSound(Sounds.Click)

fun correctSound() = JigsawApp.sounds.playSound(Sounds.Correct)

fun winSound() = JigsawApp.sounds.playSound(Sounds.Win)
