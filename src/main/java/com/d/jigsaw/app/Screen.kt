/*
 * Identifies one of the three app screens, or None for none of them.
 */
package com.d.jigsaw.app

enum class Screen {
    Start,
    Gallery,
    Puzzle,
    None
}
