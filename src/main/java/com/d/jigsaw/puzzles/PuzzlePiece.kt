/*
 * Holds one cut piece: its grid position, its edge shapes and its masked bitmap.
 */
package com.d.jigsaw.puzzles

import android.graphics.Bitmap

data class PuzzlePiece(
    val row: Int,
    val column: Int,
    val edges: Edges,
    val bmp: Bitmap,
) {
    /**
     * Ratio of the bitmap size to the bare cell size: each bump side adds OFFSET_PERCENT_DELTA, so
     * bumps on both the left and right give 1.4, while holes and plain sides add nothing.
     */
    val scaleX get() = 1f + when (edges.left) {
        Edge.Plain -> 0f
        Edge.Hole -> 0f
        Edge.Bump -> PuzzleCutter.OFFSET_PERCENT_DELTA
    } + when (edges.right) {
        Edge.Plain -> 0f
        Edge.Hole -> 0f
        Edge.Bump -> PuzzleCutter.OFFSET_PERCENT_DELTA
    }

    val scaleY get() = 1f + when (edges.top) {
        Edge.Plain -> 0f
        Edge.Hole -> 0f
        Edge.Bump -> PuzzleCutter.OFFSET_PERCENT_DELTA
    } + when (edges.bottom) {
        Edge.Plain -> 0f
        Edge.Hole -> 0f
        Edge.Bump -> PuzzleCutter.OFFSET_PERCENT_DELTA
    }
}
