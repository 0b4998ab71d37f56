package com.d.jigsaw

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.AdapterView
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import androidx.core.view.children
import com.d.jigsaw.activities.MainActivity
import com.d.jigsaw.puzzles.PuzzleImageView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

/** Starts MainActivity as Android does, under the manifest's JigsawApp, once the gallery is listed. */
fun launch(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()
    .also { controller -> idleUntil { controller.get().findViewById<GridView>(R.id.gvGallery).count > 0 } }

/** Runs what is due on the main looper, giving the coroutines that post back to it time to run. */
fun idle() {
    // Three rounds. Each idle runs what is posted, and the sleep lets background coroutines finish
    // and post back before the next round.
    repeat(3) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    // A last idle runs whatever the final sleep let through.
    shadowOf(Looper.getMainLooper()).idle()
}

/** Idles until the background work that the condition waits for has come back. */
fun idleUntil(condition: () -> Boolean) {
    // The wait is capped at 20 s. Past that, the caller's assertions fail instead of the test
    // hanging.
    val end = System.currentTimeMillis() + 20_000
    // The do-while idles at least once, even when the condition already holds.
    do idle() while (!condition() && System.currentTimeMillis() < end)
}

/** Waits until the tray holds all the pieces of the cut, laid out. */
fun MainActivity.awaitPieces(count: Int) = idleUntil { trayPieces.size == count && trayPieces.all { it.width > 0 } }

fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/** Taps the row or cell at position, as a user would, and lets the app settle. */
fun clickRow(list: AdapterView<*>, position: Int) {
    // getChildAt counts only visible children, so the position is offset by firstVisiblePosition.
    list.performItemClick(list.getChildAt(position - list.firstVisiblePosition), position, list.getItemIdAtPosition(position))
    idle()
}

fun MainActivity.click(id: Int) {
    findViewById<View>(id).performClick()
    idle()
}

fun MainActivity.isShown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

fun MainActivity.nextStarted(): Intent? = shadowOf(this).nextStartedActivity

/** Taps the options button and returns the popup menu's list. */
fun MainActivity.openMenu(buttonId: Int): ListView {
    click(buttonId)
    return latestPopup()
}

/**
 * This is the most recent popup: the menu just opened, or the submenu that one of its items
 * opened.
 */
fun latestPopup() = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView as ListView

fun ImageView.bitmap(): Bitmap = (drawable as BitmapDrawable).bitmap

fun MainActivity.asset(path: String): Bitmap = BitmapFactory.decodeStream(assets.open(path))

/** Start → Puzzles: the gallery. */
fun MainActivity.openGallery() = clickRow(findViewById(R.id.lvApps), 0)

/** Start → Puzzles → the image at position: its puzzle, cut and in the tray. */
fun MainActivity.openPuzzle(position: Int) {
    openGallery()
    clickRow(findViewById(R.id.gvGallery), position)
    // Nine pieces is a 3 by 3 cut, which every caller expects under Auto.
    awaitPieces(9)
}

val MainActivity.tray: LinearLayout get() = findViewById(R.id.llPieces)

val MainActivity.trayPieces get() = tray.children.map { it as PuzzleImageView }.toList()

/**
 * This is shared by every test in the run and never reset, so event times always rise.
 */
private var touchTime = 0L

fun MainActivity.touch(action: Int, x: Float, y: Float) {
    touchTime += 50
    // The down time is 0 for every event; only the event time advances by 50 ms.
    val event = MotionEvent.obtain(0, touchTime, action, x, y, 0)
    // The event goes to the whole puzzle screen, so x and y are in its space, as cellCentre gives
    // them.
    findViewById<View>(R.id.puzzleScreen).dispatchTouchEvent(event)
    event.recycle()
}

/** A finger takes the piece by its centre, lifts it up out of the tray, and lets go at (x, y). */
fun MainActivity.drag(piece: PuzzleImageView, x: Float, y: Float) {
    val inTray = piece.parent == tray
    // A tray child's x is relative to the tray. Adding the tray's offset less its scroll gives
    // screen coordinates.
    val startX = piece.x + piece.width / 2f + if (inTray) tray.x - tray.scrollX else 0f
    val startY = piece.y + piece.height / 2f + if (inTray) tray.y else 0f
    touch(MotionEvent.ACTION_DOWN, startX, startY)
    // The piece is first moved straight up by 60 px. A sideways start would scroll the tray
    // instead, as aSidewaysDragScrollsTheTrayWithinItsEnds shows.
    touch(MotionEvent.ACTION_MOVE, startX, startY - 60)
    touch(MotionEvent.ACTION_MOVE, x, y)
    touch(MotionEvent.ACTION_UP, x, y)
    idle()
}

/** The centre of the board's cell (row, column), in the puzzle screen's coordinates. */
fun MainActivity.cellCentre(row: Int, column: Int, rows: Int, columns: Int): Pair<Float, Float> {
    val image = findViewById<View>(R.id.ivPuzzle)
    val frame = findViewById<View>(R.id.puzzleFrame)
    // For example, a 300 px wide image at column 1 of 3 gives 300 × 1.5 / 3 = 150 past the image's
    // left.
    return frame.x + image.x + image.width * (column + 0.5f) / columns to
        frame.y + image.y + image.height * (row + 0.5f) / rows
}

/** Drags every piece of the tray onto its own cell. */
fun MainActivity.solve(rows: Int, columns: Int) {
    while (tray.childCount > 0) {
        // Always take child 0: a piece dropped on its own cell leaves the tray, so the next piece
        // becomes child 0.
        val piece = tray.getChildAt(0) as PuzzleImageView
        val (x, y) = cellCentre(piece.puzzlePiece.row, piece.puzzlePiece.column, rows, columns)
        drag(piece, x, y)
    }
}

/**
 * This sees framework AlertDialogs only. Other dialogs are read through
 * ShadowDialog.getLatestDialog.
 */
fun latestDialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

/** Taps the dialog's button, as a user would, and lets the app settle. */
fun Dialog.press(which: Int) {
    ((this as? AlertDialog)?.getButton(which) ?: (this as androidx.appcompat.app.AlertDialog).getButton(which)).performClick()
    idle()
}
