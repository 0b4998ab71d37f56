/*
 * Plays puzzles through real touch events on the puzzle screen and checks the cut and the board.
 * The cut must give one piece per cell, with bumps and holes in each bitmap. On the board, a piece
 * snaps on its own cell, stays loose elsewhere, and goes back to the tray when let go there. The
 * tests also cover tray scrolling between its ends, recutting on a level change, the rewards and
 * dialogs that follow a solve, and sounds, which depend on loading and on the sounds setting. Each
 * step that recuts waits until the tray holds the expected number of laid-out pieces before
 * asserting.
 */
package com.d.jigsaw

import android.content.DialogInterface
import android.graphics.Color
import android.media.SoundPool
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import android.widget.GridView
import android.widget.ImageView
import com.d.jigsaw.activities.MainActivity
import com.d.jigsaw.app.Difficulty
import com.d.jigsaw.app.JigsawApp
import com.d.jigsaw.puzzles.Edge
import com.d.jigsaw.puzzles.PuzzleImageView
import com.d.jigsaw.util.SoundPoolManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import kotlin.math.roundToInt

@RunWith(RobolectricTestRunner::class)
class PuzzleTest {
    private val MainActivity.image get() = findViewById<ImageView>(R.id.ivPuzzle)

    /**
     * Item 1 of the puzzle options opens the level list, whose rows are offset by its header
     * views; the wait on the pieces covers the recut done in the background.
     */
    private fun MainActivity.pickLevel(level: Difficulty, pieces: Int) {
        clickRow(openMenu(R.id.ibOptionsPuzzle), 1)
        val levels = latestPopup()
        clickRow(levels, levels.headerViewsCount + level.ordinal)
        awaitPieces(pieces)
    }

    @Test
    fun openingAnImageCutsItIntoTheTrayAndHelpShowsTheImage() {
        val activity = launch().get()
        activity.openPuzzle(0)
        val image = activity.image
        // The full image stays hidden while the puzzle is played, until help is tapped.
        assertEquals(View.INVISIBLE, image.visibility)
        val pieces = activity.trayPieces
        // A 3×3 cut gives exactly one piece per cell.
        assertEquals((0 until 3).flatMap { r -> (0 until 3).map { c -> r to c } }.toSet(),
            pieces.map { it.puzzlePiece.row to it.puzzlePiece.column }.toSet())
        val source = image.bitmap()
        // Cell size is taken in the source bitmap's pixels, not the view's, since the shown image
        // may be scaled.
        val cellW = source.width / 3f
        val cellH = source.height / 3f
        pieces.forEach { view ->
            val piece = view.puzzlePiece
            // A piece view is one cell of the shown image, scaled by the piece's scale factors.
            // For a 300 px image with scaleX 1.4, that is 140 px.
            assertEquals((image.width * piece.scaleX / 3).roundToInt(), view.width)
            assertEquals((image.height * piece.scaleY / 3).roundToInt(), view.height)
            // A left or top bump widens the bitmap by 0.2 of a cell on that side and shifts the
            // cell's contents. With a cell 100 px wide and a left bump, the cell's centre lies at
            // 20 + 50 = 70.
            val left = if (piece.edges.left == Edge.Bump) cellW * 0.2f else 0f
            val top = if (piece.edges.top == Edge.Bump) cellH * 0.2f else 0f
            val inside = piece.bmp.getPixel((left + cellW / 2).toInt(), (top + cellH / 2).toInt())
            // That centre pixel must match the source's pixel at the cell centre, so each piece
            // carries its own part of the image.
            assertEquals(source.getPixel(((piece.column + 0.5f) * cellW).toInt(), ((piece.row + 0.5f) * cellH).toInt()), inside)
            // With a left bump, the top-left corner lies outside the tab and is transparent.
            if (left > 0) assertEquals(Color.TRANSPARENT, piece.bmp.getPixel(0, 0))
            // A right hole is cut out of the cell's body, so at 0.9 of a cell across and at
            // mid-height the alpha is 0.
            if (piece.edges.right == Edge.Hole) {
                val holeX = (left + cellW * 0.9f).toInt()
                assertEquals(0, Color.alpha(piece.bmp.getPixel(holeX, (top + cellH / 2).toInt())))
            }
        }

        // Help shows the full image, and a second tap hides it again.
        activity.click(R.id.ibHelp)
        assertEquals(View.VISIBLE, image.visibility)
        activity.click(R.id.ibHelp)
        assertEquals(View.INVISIBLE, image.visibility)
    }

    @Test
    fun aDroppedPieceSnapsOnItsOwnCellStaysOnAnotherAndReturnsToTheTray() {
        val activity = launch().get()
        activity.openPuzzle(0)
        val board = activity.findViewById<View>(R.id.puzzleScreen)
        // Width of one board cell in view pixels for the 3×3 cut.
        val cell = activity.image.width / 3f
        // A drop on the cell below, where row 2 wraps to row 0, leaves the piece loose on the
        // board and centred where it was let go.
        fun PuzzleImageView.dropOnTheNextRow() {
            val (x, y) = activity.cellCentre((puzzlePiece.row + 1) % 3, puzzlePiece.column, 3, 3)
            activity.drag(this, x, y)
            assertSame(board, parent)
            assertTrue(isMovable)
            assertEquals(x - width / 2f, this.x, 1f)
            assertEquals(y - height / 2f, this.y, 1f)
        }
        // A drop on a piece's own cell fixes it there. Its top-left is pulled back by any bump so
        // that the body lines up with the cell; for example, column 1 with 100 px cells and a left
        // bump sits at x 80.
        fun PuzzleImageView.dropOnItsCell() {
            val (x, y) = activity.cellCentre(puzzlePiece.row, puzzlePiece.column, 3, 3)
            activity.drag(this, x, y)
            assertFalse(isMovable)
            val bumpX = if (puzzlePiece.edges.left == Edge.Bump) cell * 0.2f else 0f
            val bumpY = if (puzzlePiece.edges.top == Edge.Bump) cell * 0.2f else 0f
            assertEquals(cell * puzzlePiece.column - bumpX, this.x, 1f)
            assertEquals(cell * puzzlePiece.row - bumpY, this.y, 1f)
        }

        // The first piece's cell lies behind the tray's start, where a piece let go in the tray sits.
        val first = activity.trayPieces.first { it.puzzlePiece.row == 0 && it.puzzlePiece.column == 0 }
        // Pieces ahead of the first one are moved out until it heads the tray, so that a drop back
        // into the tray lands it at the start.
        while (activity.tray.getChildAt(0) != first) activity.trayPieces.first().dropOnTheNextRow()
        // When let go inside the tray's band, the piece returns to the tray, still movable, at the
        // tray's start offset (4, 0).
        activity.drag(first, 160f, activity.tray.y + 80)
        assertSame(activity.tray, first.parent)
        assertTrue(first.isMovable)
        assertEquals(4f, first.x)
        assertEquals(0f, first.y)

        first.dropOnItsCell()
        val snappedX = first.x
        // A snapped piece is fixed, so a later drag leaves it where it is.
        activity.drag(first, 160f, 160f)
        assertEquals(snappedX, first.x)

        // The touch takes the loose piece that came to the board first, so that one is the other.
        activity.trayPieces.firstOrNull()?.dropOnTheNextRow()
        // Snapping this loose board piece too checks snapping from the board, not only from the
        // tray.
        val other = (board as ViewGroup).children.first { it is PuzzleImageView && it.isMovable } as PuzzleImageView
        other.dropOnItsCell()
    }

    @Test
    fun aSidewaysDragScrollsTheTrayWithinItsEnds() {
        val activity = launch().get()
        activity.openPuzzle(0)
        val tray = activity.tray
        val last = tray.getChildAt(tray.childCount - 1)
        // The furthest scroll is the last child's right edge plus the 4sdp end margin, minus the
        // tray's width.
        val end = (last.x + last.width + activity.resources.getDimension(R.dimen._4sdp) - tray.width).toInt()
        val y = tray.y + 20
        fun swipe(fromX: Float, toX: Float) {
            activity.touch(MotionEvent.ACTION_DOWN, fromX, y)
            activity.touch(MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y)
            activity.touch(MotionEvent.ACTION_MOVE, toX, y)
            activity.touch(MotionEvent.ACTION_UP, toX, y)
            idle()
        }
        // A 100 px swipe to the left scrolls part way, short of either end.
        swipe(250f, 150f)
        assertTrue(tray.scrollX in 1 until end)
        // Four 300 px swipes overshoot and stop at the end; five swipes back stop at 0.
        swipe(310f, 10f)
        swipe(310f, 10f)
        swipe(310f, 10f)
        swipe(310f, 10f)
        assertEquals(end, tray.scrollX)
        repeat(5) { swipe(10f, 310f) }
        assertEquals(0, tray.scrollX)

        // The fling that ended the swipes let go of the piece it started on: a drag on the empty
        // board moves nothing.
        activity.touch(MotionEvent.ACTION_DOWN, 5f, 5f)
        activity.touch(MotionEvent.ACTION_MOVE, 5f, 100f)
        activity.touch(MotionEvent.ACTION_UP, 5f, 100f)
        // All nine pieces are still in the tray after the drag across the empty board.
        assertEquals(9, tray.childCount)
    }

    @Test
    fun changingTheLevelRecutsTheImageButAutoAtTheSameLevelKeepsIt() {
        val activity = launch().get()
        activity.openPuzzle(0)
        // Level 2 recuts the image into 4×4 = 16 pieces and stores the choice.
        activity.pickLevel(Difficulty.Level2, 16)
        assertEquals(Difficulty.Level2, JigsawApp.prefs.difficulty)
        assertEquals(16, activity.tray.childCount)
        activity.pickLevel(Difficulty.Level1, 9)
        val pieces = activity.trayPieces
        // Auto here resolves to the 3×3 level just in use, so the cut is kept and the tray holds
        // the same piece views in the same order.
        activity.pickLevel(Difficulty.Auto, 9)
        assertEquals(pieces, activity.trayPieces)
    }

    @Test
    fun solvingMarksTheImageUnlocksTheNextAndShowsTheWinDialog() {
        // Storage access is granted up front, so the win dialog's save choice goes straight to its
        // offer instead of through the permission flow.
        shadowOf(JigsawApp.app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val activity = launch().get()
        activity.openPuzzle(0)
        activity.solve(3, 3)
        // Solving marks image 0 solved, unlocks image 1 and counts one solve.
        assertTrue(JigsawApp.prefs.isImageSolved(0))
        assertFalse(JigsawApp.prefs.isImageLocked(1))
        assertEquals(1, JigsawApp.prefs.solvedCount)

        val win = latestDialog()
        assertEquals(activity.getString(R.string.win_dialog_msg), shadowOf(win).message)
        // Positive on the win dialog leads to the wallpaper offer; declining that offer returns to
        // the gallery, where image 1's lock is gone.
        win.press(DialogInterface.BUTTON_POSITIVE)
        var offer = latestDialog()
        assertEquals(activity.getString(R.string.set_as_wallpaper_msg), shadowOf(offer).message)
        offer.press(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(activity.isShown(R.id.galleryScreen))
        val lock = activity.findViewById<GridView>(R.id.gvGallery).getChildAt(1).findViewById<View>(R.id.ivLock)
        assertEquals(View.GONE, lock.visibility)

        clickRow(activity.findViewById(R.id.gvGallery), 1)
        activity.awaitPieces(9)
        // Level 1 is picked explicitly so that the cut matches solve(3, 3), whatever Auto would
        // choose after a solve.
        activity.pickLevel(Difficulty.Level1, 9)
        activity.solve(3, 3)
        assertTrue(JigsawApp.prefs.isImageSolved(1))
        assertEquals(1, JigsawApp.prefs.solvedCount)
        val win2 = latestDialog()
        // Each win shows a new dialog.
        assertNotEquals(win, win2)
        // Negative on the win dialog leads to the save offer instead, and neutral returns to the
        // gallery.
        win2.press(DialogInterface.BUTTON_NEGATIVE)
        offer = latestDialog()
        assertEquals(activity.getString(R.string.save_to_gallery_msg), shadowOf(offer).message)
        offer.dismiss()
        win2.press(DialogInterface.BUTTON_NEUTRAL)
        assertTrue(activity.isShown(R.id.galleryScreen))
    }

    @Test
    fun solvingTheWholeGalleryShowsTheCongratulations() {
        (1..7).forEach { JigsawApp.prefs.setImageLocked(it, false) }
        (1..6).forEach { JigsawApp.prefs.setImageSolved(it, true) }
        // With images 1 to 7 opened and 1 to 6 solved before launch, solving image 7 brings the
        // congratulations dialog instead of the win dialog.
        val activity = launch().get()
        activity.openPuzzle(7)
        activity.solve(3, 3)
        val congrats = latestDialog()
        assertEquals(activity.getString(R.string.congrats_dialog_msg), shadowOf(congrats).message)
        // Positive opens the store page of com.d.jigsaw2, and neutral then returns to the gallery.
        congrats.press(DialogInterface.BUTTON_POSITIVE)
        assertEquals("https://play.google.com/store/apps/details?id=com.d.jigsaw2", activity.nextStarted()?.dataString)
        congrats.press(DialogInterface.BUTTON_NEUTRAL)
        assertTrue(activity.isShown(R.id.galleryScreen))
    }

    @Test
    fun tapsSnapsAndSolvesPlayTheirSoundsOnceLoadedAndWhileSoundsAreOn() {
        val activity = launch().get()
        // soundPool is private, so reflection reaches the manager's pool to read its recorded
        // plays.
        val field = SoundPoolManager::class.java.getDeclaredField("soundPool").apply { isAccessible = true }
        val pool = shadowOf(field.get(JigsawApp.sounds) as SoundPool)
        activity.openPuzzle(0)
        // Taps made before the pool reports the sounds as loaded play nothing.
        assertFalse(pool.wasResourcePlayed(R.raw.click))

        // Marks each raw sound as loaded, which the app waits for before it plays one.
        listOf(R.raw.click, R.raw.correct, R.raw.win).forEach { pool.notifyResourceLoaded(it, true) }
        activity.click(R.id.ibHelp)
        assertTrue(pool.wasResourcePlayed(R.raw.click))
        val piece = activity.trayPieces.first()
        val (x, y) = activity.cellCentre(piece.puzzlePiece.row, piece.puzzlePiece.column, 3, 3)
        activity.drag(piece, x, y)
        // A snap plays the correct sound, while the win sound waits for the last piece.
        assertTrue(pool.wasResourcePlayed(R.raw.correct))
        assertFalse(pool.wasResourcePlayed(R.raw.win))
        activity.solve(3, 3)
        assertTrue(pool.wasResourcePlayed(R.raw.win))

        // With sounds off, a tap plays nothing even though the sounds are loaded; clearPlayed
        // first empties the record.
        JigsawApp.prefs.areSoundsOn = false
        pool.clearPlayed()
        activity.click(R.id.ibHelp)
        assertFalse(pool.wasResourcePlayed(R.raw.click))
    }
}
