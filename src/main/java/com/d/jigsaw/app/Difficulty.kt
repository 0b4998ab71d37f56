package com.d.jigsaw.app

/**
 * Puzzle sizes, each level with more pieces than the one before it. The menus check the item at
 * the ordinal, so the order is the menus' order, with Auto last. Auto has no size of its own: it is
 * resolved through Prefs.autoDifficulty before a cut.
 */
enum class Difficulty(val rows: Int, val columns: Int) {
    /**
     * A level cuts rows × columns pieces, so Level1 gives 9 and Level2 gives 16.
     */
    Level1(3, 3),
    Level2(4, 4),
    Level3(5, 5),
    Level4(6, 6),
    Level5(7, 7),
    Level6(8, 8),
    Level7(9, 9),
    Auto(0, 0)
}
