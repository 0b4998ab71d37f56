/*
 * Cuts a bitmap into a rows-by-cols grid of jigsaw pieces on a background dispatcher. Tab shapes
 * are drawn at random once per shared boundary and stored in two grids, so a piece and its
 * neighbour read the same entry. For every cell, a padded region is cropped, masked by a path of
 * straight lines and cubic tabs, stroked, and wrapped in a PuzzlePiece. The getSign helpers turn
 * an edge into the direction its tab curves, which depends on the side of the piece it sits on.
 */
package com.d.jigsaw.puzzles

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.random.Random

class PuzzleCutter {

    /**
     * Returns the pieces in row-major order; with rows or cols of zero the loops never run and the
     * list is empty.
     */
    suspend fun splitImage(
        bitmap: Bitmap,
        rows: Int,
        cols: Int,
    ) = withContext(Dispatchers.Default) {
        val list = mutableListOf<PuzzlePiece>()

        val w = bitmap.width / cols.toFloat()
        val h = bitmap.height / rows.toFloat()
        // Tab depth is a quarter of a cell and padding a fifth: for a 400px-wide image in 4
        // columns, w is 100, edgeHStep 25 and offsetX 20.
        val edgeHStep = w * BUMP_PERCENT
        val edgeVStep = h * BUMP_PERCENT
        val offsetX = w * OFFSET_PERCENT_DELTA
        val offsetY = h * OFFSET_PERCENT_DELTA

        // horizontal edges: one list per row boundary, the top and bottom boundaries are plain
        val hEdges = List(rows + 1) { line ->
            (0 until cols).mapTo(mutableListOf()) {
                if (line == 0 || line == rows) Edge.Plain
                else getRandomEdge()
            }
        }

        // vertical edges: one list per column boundary, the left and right boundaries are plain
        val vEdges = List(cols + 1) { line ->
            (0 until rows).mapTo(mutableListOf()) {
                if (line == 0 || line == cols) Edge.Plain
                else getRandomEdge()
            }
        }

        // fill paint for the piece shape
        val toTransPaint = Paint().also {
            it.color = Color.BLACK
            it.style = Paint.Style.FILL
        }

        // outer stroke paint
        val outerPaint = Paint().also {
            it.color = -0x7F000001
            it.style = Paint.Style.STROKE
            it.strokeWidth = 8f
        }

        //draw inner stroke paint
        val innerPaint = Paint().also {
            it.color = -0x80000000
            it.style = Paint.Style.STROKE
            it.strokeWidth = 3f
        }

        //paint bitmap to use
        val bitmapPaint = Paint().also {
            // SRC_IN keeps bitmap pixels only where the canvas already holds the opaque fill, so
            // the shape must be drawn before the bitmap and the strokes after it.
            it.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        }

        var y = 0f
        (0 until rows).forEach { row ->
            var x = 0f
            (0 until cols).forEach { col ->
                val leftEdge = vEdges[col][row].reversed()
                val rightEdge = vEdges[col + 1][row]
                // Both grids are indexed by boundary, then position, so this piece's bottom entry
                // is the next row's top entry and its right entry is the next column's left entry;
                // left and top are read through reversed() because they are seen from the
                // neighbour's side.
                val topEdge = hEdges[row][col].reversed()
                val bottomEdge = hEdges[row + 1][col]
                // Left/top and right/bottom use opposite sign tables because outward is the
                // negative direction on the left and top sides and the positive direction on the
                // right and bottom.
                val leftChange = getSignLeftOrTop(leftEdge)
                val rightChange = getSignRightOrBottom(rightEdge)
                val topChange = getSignLeftOrTop(topEdge)
                val bottomChange = getSignRightOrBottom(bottomEdge)
                // extra room for bumps sticking out of the piece
                val moveLeft = when (leftEdge) {
                    Edge.Bump -> offsetX
                    else -> 0f
                }
                val moveRight = when (rightEdge) {
                    Edge.Bump -> offsetX
                    else -> 0f
                }
                val moveTop = when (topEdge) {
                    Edge.Bump -> offsetY
                    else -> 0f
                }
                val moveBottom = when (bottomEdge) {
                    Edge.Bump -> offsetY
                    else -> 0f
                }
                // A bump on either side widens the crop by offsetX; with bumps on the left and
                // right and a w of 100, pieceWidth is 140 and the crop starts 20px left of x.
                val w2 = w + moveLeft
                val h2 = h + moveTop
                val pieceWidth = (moveRight + w2).toInt()
                val pieceHeight = (moveBottom + h2).toInt()
                // The crop rectangle is truncated to whole pixels and must lie inside the source
                // bitmap, or createBitmap throws.
                val bitmapToCrop = Bitmap.createBitmap(
                    bitmap,
                    (x - moveLeft).toInt(),
                    (y - moveTop).toInt(),
                    pieceWidth,
                    pieceHeight
                )
                val pieceBitmap = Bitmap.createBitmap(pieceWidth, pieceHeight, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(pieceBitmap)
                // The outline runs clockwise from the padded top-left corner: top, right, bottom,
                // left, with each tab spanning the middle third of its side.
                val clip = Path().also {
                    it.moveTo(moveLeft, moveTop)
                    if (row == 0) it.lineTo(w2, moveTop)
                    else    // top bump/hole
                    {
                        it.lineTo(moveLeft + w / 3, moveTop)
                        // Both control points sit edgeVStep from the line, so the curve peaks at
                        // three quarters of that, 18.75px for a 100px cell, inside the 20px
                        // padding; a positive topChange bends it down into the piece as a hole.
                        it.cubicTo(
                            moveLeft + w / 6,
                            moveTop + topChange * edgeVStep,
                            moveLeft + w / 6 * 5,
                            moveTop + topChange * edgeVStep,
                            moveLeft + w / 3 * 2,
                            moveTop
                        )
                        it.lineTo(w2, moveTop)
                    }
                    if (col == cols - 1) it.lineTo(w2, h2)
                    else    // right bump/hole
                    {
                        it.lineTo(w2, moveTop + h / 3)
                        // A positive rightChange pushes the tab out past w2 as a bump.
                        it.cubicTo(
                            w2 + rightChange * edgeHStep,
                            moveTop + h / 6,
                            w2 + rightChange * edgeHStep,
                            moveTop + h / 6 * 5,
                            w2,
                            moveTop + h / 3 * 2
                        )
                        it.lineTo(w2, h2)
                    }
                    if (row == rows - 1) it.lineTo(moveLeft, h2)
                    else    // bottom bump/hole
                    {
                        it.lineTo(moveLeft + 2 * w / 3, h2)
                        // Drawn right to left to keep the outline clockwise.
                        it.cubicTo(
                            moveLeft + 5 * (w / 6),
                            h2 + bottomChange * edgeVStep,
                            moveLeft + w / 6,
                            h2 + bottomChange * edgeVStep,
                            moveLeft + w / 3,
                            h2
                        )
                        it.lineTo(moveLeft, h2)
                    }
                    if (col == 0) it.close()
                    else    // left bump/hole
                    {
                        it.lineTo(moveLeft, moveTop + 2 * h / 3)
                        // Drawn bottom to top; a positive leftChange bends the tab inward as a
                        // hole.
                        it.cubicTo(
                            moveLeft + leftChange * edgeHStep,
                            moveTop + 5 * (h / 6),
                            moveLeft + leftChange * edgeHStep,
                            moveTop + h / 6,
                            moveLeft,
                            moveTop + h / 3
                        )
                        it.close()
                    }
                }
                //draw path
                canvas.drawPath(clip, toTransPaint);
                // crop the bitmap to the shape of the puzzle piece
                canvas.drawBitmap(bitmapToCrop, 0f, 0f, bitmapPaint);
                //outer and inner strokes
                canvas.drawPath(clip, outerPaint);
                canvas.drawPath(clip, innerPaint);
                list.add(
                    PuzzlePiece(
                        row,
                        col,
                        Edges(topEdge,
                            rightEdge,
                            bottomEdge,
                            leftEdge),
                        pieceBitmap
                    )
                )
                // x and y stay fractional and are only truncated at the crop, so rounding does not
                // build up along a row.
                x += w
            }
            y += h
        }
        list
    }

    /**
     * Each inner boundary is a bump or a hole with even odds.
     */
    private fun getRandomEdge() = if (Random.nextBoolean()) Edge.Bump else Edge.Hole

    private fun getSignLeftOrTop(e: Edge): Float {
        return when (e) {
            Edge.Hole -> 1f
            Edge.Bump -> -1f
            Edge.Plain -> 0f
        }
    }

    private fun getSignRightOrBottom(e: Edge): Float {
        return when (e) {
            Edge.Hole -> -1f
            Edge.Bump -> 1f
            Edge.Plain -> 0f
        }
    }

    companion object {
        private const val BUMP_PERCENT = 0.25f
        /**
         * Public so PuzzlePiece can work out each piece's padded size from its edges.
         */
        const val OFFSET_PERCENT_DELTA = .2f
    }

}
