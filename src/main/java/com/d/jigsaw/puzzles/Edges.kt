/*
 * Groups four Edge values, one for each side, clockwise from the top.
 */
package com.d.jigsaw.puzzles

data class Edges(
    val top: Edge,
    val right: Edge,
    val bottom: Edge,
    val left: Edge
)
