/*
 * Checks game rules under Robolectric: how a 500 by 400 bitmap is cut into pieces, how the
 * automatic difficulty follows the solved count, and when the gallery counts as solved.
 */
package com.d.jigsaw

import android.graphics.Bitmap
import com.d.jigsaw.app.Difficulty
import com.d.jigsaw.app.JigsawApp
import com.d.jigsaw.puzzles.Edge
import com.d.jigsaw.puzzles.PuzzleCutter
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test
    fun neighbouringPiecesFitBumpIntoHoleAndTheBorderIsPlain() {
        // 5 columns of 500 px and 4 rows of 400 px give 100 px cells, so each piece bitmap is 100
        // times its scale on each axis.
        val pieces = runBlocking { PuzzleCutter().splitImage(Bitmap.createBitmap(500, 400, Bitmap.Config.ARGB_8888), 4, 5) }
            .associateBy { it.row to it.column }
        assertEquals(20, pieces.size)
        pieces.values.forEach { piece ->
            val (row, column) = piece.row to piece.column
            assertEquals(row == 0, piece.edges.top == Edge.Plain)
            assertEquals(row == 3, piece.edges.bottom == Edge.Plain)
            assertEquals(column == 0, piece.edges.left == Edge.Plain)
            assertEquals(column == 4, piece.edges.right == Edge.Plain)
            val bumpAndHole = setOf(Edge.Bump, Edge.Hole)
            // A two-element set equals {Bump, Hole} only when one side bumps and the other has the
            // hole, so two bumps or two holes fail.
            pieces[row to column + 1]?.let { assertEquals(bumpAndHole, setOf(piece.edges.right, it.edges.left)) }
            pieces[row + 1 to column]?.let { assertEquals(bumpAndHole, setOf(piece.edges.bottom, it.edges.top)) }
            assertEquals((100 * piece.scaleX).toInt(), piece.bmp.width)
            assertEquals((100 * piece.scaleY).toInt(), piece.bmp.height)
        }
    }

    @Test
    fun theAutoLevelRisesEveryTwoSolvesUpToLevelSeven() {
        val prefs = JigsawApp.prefs
        // Each count is written, then the level is read back: 5 gives Level3 and 12 gives Level7,
        // and 40 stays capped at Level7.
        val levels = listOf(0, 1, 2, 5, 11, 12, 40).map { prefs.solvedCount = it; prefs.autoDifficulty }
        assertEquals(listOf(Difficulty.Level1, Difficulty.Level1, Difficulty.Level2, Difficulty.Level3,
            Difficulty.Level6, Difficulty.Level7, Difficulty.Level7), levels)
        val pieces = Difficulty.values().filter { it != Difficulty.Auto }.map { it.rows * it.columns }
        // Only a strictly rising list of piece counts equals its own sorted, distinct copy.
        assertEquals(pieces.sorted().distinct(), pieces)
    }

    @Test
    fun theGalleryIsSolvedOnlyWithItsLastImage() {
        val prefs = JigsawApp.prefs
        (1..6).forEach { prefs.setImageSolved(it, true) }
        // For a count of 8, the test expects images 1 to 6 alone to leave the gallery unsolved and
        // image 7 to complete it.
        assertFalse(prefs.areAllImagesSolved(8))
        prefs.setImageSolved(7, true)
        assertTrue(prefs.areAllImagesSolved(8))
    }
}
