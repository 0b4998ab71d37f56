package com.d.jigsaw.puzzles

enum class Edge {
    Plain,
    Bump,
    Hole;

    /**
     * The same border seen from the neighbouring piece: its bump is this piece's hole.
     */
    fun reversed() = when (this) {
        Bump -> Hole
        Hole -> Bump
        // A plain border only ever meets a plain border.
        Plain -> Plain
    }
}
