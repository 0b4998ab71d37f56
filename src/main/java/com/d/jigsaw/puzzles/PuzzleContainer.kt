/*
 * Lets the user drag puzzle pieces out of a horizontally scrolling strip and drop them on the
 * board, where a piece locks into its grid cell if its center lands inside that cell. Every touch
 * goes first to a GestureDetectorCompat: onDown finds the piece under the finger and records
 * offsets, onScroll scrolls the strip, and onFling starts a FlingAnimation on the strip's scrollX.
 * ACTION_MOVE and ACTION_UP events the detector does not consume are handled in onTouchEvent,
 * which drags the piece and, on release, either puts it back in the strip or moves it into this
 * layout and posts snapIntoPlace. The handlers share movingPuzzlePiece, the touch offsets and the
 * isScrolling and isMovingPuzzlePiece flags. onFinishInflate must bind the three child views
 * before any layout or touch code runs.
 */
package com.d.jigsaw.puzzles

import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.GestureDetectorCompat
import androidx.core.view.children
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.FlingAnimation
import com.d.jigsaw.R
import kotlin.math.abs

class PuzzleContainer : ConstraintLayout, GestureDetector.OnGestureListener {

    /**
     * Strip holding unplaced pieces; a child's strip-local position converts to this layout's
     * coordinates by adding llPieces.x - scrollX and llPieces.y.
     */
    private lateinit var llPieces: LinearLayout
    /**
     * Last seen puzzleFrame.y; 0 counts as not yet recorded.
     */
    private var initContainerY = 0f
    private var touchSlop: Int
    private lateinit var detector: GestureDetectorCompat
    private var isScrolling = false
    /**
     * Set as a side effect of the hit test in onDown; cleared on ACTION_UP and when a fling
     * starts.
     */
    private var movingPuzzlePiece: PuzzleImageView? = null
    /**
     * Number of grid rows and columns that snapIntoPlace divides ivPuzzle into.
     */
    var rows = 1
    var columns = 1
    /**
     * Offset of the touch point inside the grabbed piece, kept so the piece does not jump to the
     * finger.
     */
    private var initTouchX = 0f
    private var initTouchY = 0f
    /**
     * Strip-local position of a piece grabbed in the strip, used to put it back if it is released
     * inside the strip.
     */
    private var pieceInitX = 0f
    private var pieceInitY = 0f
    /**
     * Becomes true on the first move that drags a piece, and then blocks strip scrolling and
     * flinging until ACTION_UP.
     */
    private var isMovingPuzzlePiece = false
    private lateinit var ivPuzzle: ImageView
    private lateinit var puzzleFrame: FrameLayout
    /**
     * Set when ACTION_DOWN hits no movable piece, so ACTION_UP calls performClick.
     */
    private var isClick = false
    private var flingAnimation: FlingAnimation? = null
    var callback: Callback? = null
    private var eventStartX = 0f
    private var eventStartY = 0f

    /**
     * touchSlop has no initializer, so each constructor must assign it.
     */
    constructor(context: Context) : super(context) {
        touchSlop = ViewConfiguration.get(context).scaledTouchSlop
        initialize(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        touchSlop = ViewConfiguration.get(context).scaledTouchSlop
        initialize(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        touchSlop = ViewConfiguration.get(context).scaledTouchSlop
        initialize(context)
    }

    /**
     * Right edge of the last strip child plus a small margin, minus the strip width; e.g. last
     * child at x 500 with width 100, margin 8 and strip width 400 give 208. Zero or less means
     * every piece fits and the strip does not scroll.
     */
    private fun getMaxScroll() = if (llPieces.childCount == 0) 0f else {
        val lastChild = llPieces.getChildAt(llPieces.childCount - 1)
        (lastChild.x + lastChild.width + context.resources.getDimension(R.dimen._4sdp)) - llPieces.width
    }

    private fun initialize(context: Context) {
        detector = GestureDetectorCompat(context, this)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        llPieces = findViewById(R.id.llPieces)
        ivPuzzle = findViewById(R.id.ivPuzzle)
        puzzleFrame = findViewById(R.id.puzzleFrame)
    }

    /**
     * When puzzleFrame moves vertically, the children at indices 1 to childCount - 3 are shifted
     * by the same amount; e.g. y going from 200 to 150 gives diff 50 and moves each of them up 50.
     * Dropped pieces are inserted at childCount - 2, so they fall in that range.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        if (initContainerY == 0f) {
            initContainerY = puzzleFrame.y
        } else if (puzzleFrame.y != initContainerY && childCount > 3) {
            val diff = initContainerY - puzzleFrame.y
            initContainerY = puzzleFrame.y
            for (i in 1 until childCount - 2) {
                getChildAt(i).apply {
                    y -= diff
                }
            }
        }

    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // onDown always returns true, and onScroll or onFling return true when they handle the
        // strip; a consumed event stops here.
        if (detector.onTouchEvent(event)) {
            return true
        }
        return when (event.action) {
            MotionEvent.ACTION_MOVE -> {
                if (isScrolling)
                    return false
                // Inside the strip, a move stays below the touch slop until the finger has moved
                // vertically by more than the slop. Until then the event is not handled, so
                // horizontal motion there is left to scrolling and does not lift a piece.
                if (isTouchInsideView(event, llPieces) && abs(eventStartY - event.y) < touchSlop)
                    return false
                movingPuzzlePiece?.let { movingPuzzlePiece ->
                    isMovingPuzzlePiece = true
                    cancelFling()

                    // offset by the pieces strip while the piece is still inside it
                    var pX = 0f
                    var pY = 0f
                    if (movingPuzzlePiece.parent == llPieces) {
                        pX = llPieces.x - llPieces.scrollX
                        pY = llPieces.y
                    }
                    val x = event.x - pX - initTouchX
                    val y = event.y - pY - initTouchY
                    movingPuzzlePiece.x = x
                    movingPuzzlePiece.y = y
                }
                true
            }
            MotionEvent.ACTION_UP -> {
                if (isClick) {
                    performClick()
                    isClick = false
                }
                if (!isScrolling) {
                    movingPuzzlePiece?.let { movingPuzzlePiece ->
                        if (movingPuzzlePiece.parent == llPieces) {
                            // Released over the strip: the piece goes back to the slot it was
                            // grabbed from.
                            if (isTouchInsideView(event, llPieces)) {
                                movingPuzzlePiece.apply {
                                    x = pieceInitX
                                    y = pieceInitY
                                }
                            } else {
                                // The piece moves into this layout ahead of its last two children,
                                // with its strip margins cleared.
                                llPieces.removeView(movingPuzzlePiece)
                                addView(movingPuzzlePiece, childCount - 2)
                                val params = (movingPuzzlePiece.layoutParams as LayoutParams).apply {
                                    marginStart = 0
                                    marginEnd = 0
                                }
                                movingPuzzlePiece.layoutParams = params

                                movingPuzzlePiece.apply {
                                    x = event.x + pieceInitX - initTouchX
                                    y = event.y + pieceInitY - initTouchY
                                }
                                // Removing a piece shortens the strip, so after layout the scroll
                                // is clamped to the new maximum; e.g. scrollX 300 with a new
                                // maximum of 200 becomes 200.
                                llPieces.post {
                                    if (getMaxScroll() <= 0f)
                                        llPieces.scrollTo(0, 0)
                                    else if (llPieces.scrollX > getMaxScroll())
                                        llPieces.scrollTo(getMaxScroll().toInt(), 0)
                                }
                            }
                        }
                        // This is posted so snapping reads the piece's size and position after the
                        // reparenting above has been laid out. A piece back in the strip has
                        // strip-local coordinates and is not snapped.
                        if (movingPuzzlePiece.parent != llPieces) movingPuzzlePiece.post {
                            snapIntoPlace(movingPuzzlePiece)
                        }
                    }
                }
                // Gesture state is reset on every release, whether or not a piece was dragged.
                movingPuzzlePiece = null
                isMovingPuzzlePiece = false
                isScrolling = false
                true
            }
            else -> super.onTouchEvent(event)
        }
    }

    /**
     * The hit test also sets movingPuzzlePiece and the touch offsets. Returning true in both
     * branches makes the detector keep receiving the rest of the gesture.
     */
    override fun onDown(event: MotionEvent): Boolean {
        if (isInsidePuzzlePiece(event)) {
            isClick = false
            eventStartX = event.x
            eventStartY = event.y
            movingPuzzlePiece?.let { movingPuzzlePiece ->
                if (movingPuzzlePiece.parent == llPieces) {
                    pieceInitX = movingPuzzlePiece.x
                    pieceInitY = movingPuzzlePiece.y
                }
            }
            return true
        }
        isClick = true
        return true
    }

    override fun onShowPress(e: MotionEvent?) {
    }

    override fun onSingleTapUp(e: MotionEvent?): Boolean {
        return false
    }

    /**
     * distanceX is the previous x minus the current x, so a leftward drag raises scrollX; e.g.
     * scrollX 50 and distanceX -80 give -30, which is clamped to 0. Vertically dominant motion
     * returns false so onTouchEvent can drag the piece instead.
     */
    override fun onScroll(
        e1: MotionEvent,
        event: MotionEvent,
        distanceX: Float,
        distanceY: Float
    ): Boolean {
        if (isScrolling || isTouchInsideView(event, llPieces)) {
            if (abs(distanceY) > abs(distanceX))
                return false
            if (isMovingPuzzlePiece)
                return false
            if (getMaxScroll() <= 0f)
                return false
            isScrolling = true
            cancelFling()
            var newScroll = llPieces.scrollX + distanceX
            if (newScroll < 0)
                newScroll = 0f
            if (newScroll > getMaxScroll())
                newScroll = getMaxScroll()
            llPieces.scrollX = newScroll.toInt()
            return true
        }
        return false
    }

    override fun onLongPress(e: MotionEvent?) {
    }

    override fun onFling(
        e1: MotionEvent,
        event: MotionEvent,
        velocityX: Float,
        velocityY: Float
    ): Boolean {
        if (abs(velocityY) > abs(velocityX))
            return false
        if (isMovingPuzzlePiece)
            return false
        // A fling is turned into a strip scroll only when a horizontal onScroll has already
        // started scrolling. Handling the fling skips ACTION_UP, so the gesture state is reset
        // here and the piece under the fling's start is let go.
        if (isScrolling) {
            isScrolling = false
            movingPuzzlePiece = null
            cancelFling()
            // The velocity is negated because scrollX grows as the finger moves left. The fling is
            // bounded to [0, getMaxScroll()] and kept so a later scroll or drag can cancel it.
            val fling = FlingAnimation(llPieces, DynamicAnimation.SCROLL_X).apply {
                setMinValue(0f)
                setMaxValue(getMaxScroll())
                setStartVelocity(-velocityX)
                setFriction(0.5f)
            }
            fling.start()
            flingAnimation = fling
            return true
        }
        return false
    }

    private fun cancelFling() = flingAnimation?.cancel()

    /**
     * Pieces already in this layout are tested before strip pieces, and the first hit becomes the
     * moving piece. Every strip child is cast to PuzzleImageView.
     */
    private fun isInsidePuzzlePiece(event: MotionEvent) =
        children.any {
            it is PuzzleImageView && checkTouchInsidePuzzleView(event, it)
        } || llPieces.children.any {
            checkTouchInsidePuzzleView(
                event,
                it as PuzzleImageView,
                llPieces.x - llPieces.scrollX,
                llPieces.y
            )
        }

    /**
     * pX and pY add the parent's offset for strip pieces. Snapped pieces are not movable, so they
     * are never hit. Bounds are inclusive on all four sides.
     */
    private fun checkTouchInsidePuzzleView(
        event: MotionEvent,
        iv: PuzzleImageView,
        pX: Float = 0f,
        pY: Float = 0f
    ): Boolean {
        if (!iv.isMovable)
            return false
        val x = iv.x + pX
        val y = iv.y + pY
        if (x <= event.x && event.x <= x + iv.width && y <= event.y && event.y <= y + iv.height) {
            movingPuzzlePiece = iv
            initTouchX = event.x - x
            initTouchY = event.y - y
            return true
        }
        return false
    }

    /**
     * Uses v.x and v.y, which are relative to v's parent, so this is only correct for direct
     * children of this layout such as llPieces.
     */
    private fun isTouchInsideView(event: MotionEvent, v: View): Boolean {
        val x = v.x
        val y = v.y

        if (x <= event.x && event.x <= x + v.width && y <= event.y && event.y <= y + v.height) {
            return true
        }
        return false
    }

    /**
     * The piece's cell is computed in this layout's coordinates from ivPuzzle and puzzleFrame
     * positions; e.g. a 600x400 image with 3 columns and 2 rows gives 200x200 cells, so column 1
     * and row 0 with frame at (20, 100) span x 220 to 420 and y 100 to 300. The piece snaps only
     * if its center lies in that range; otherwise it stays where it was dropped and remains
     * movable.
     */
    internal fun snapIntoPlace(iv: PuzzleImageView) {
        val puzzlePiece = iv.puzzlePiece

        val x = iv.x + iv.width / 2f
        val y = iv.y + iv.height / 2f
        val eachPieceWidth = ivPuzzle.width.toFloat() / columns
        val eachPieceHeight = ivPuzzle.height.toFloat() / rows
        val left = (eachPieceWidth * puzzlePiece.column) + ivPuzzle.x + puzzleFrame.x
        val top = (eachPieceHeight * puzzlePiece.row) + ivPuzzle.y + puzzleFrame.y
        val right = (eachPieceWidth * (puzzlePiece.column + 1)) + ivPuzzle.x + puzzleFrame.x
        val bottom = (eachPieceHeight * (puzzlePiece.row + 1)) + ivPuzzle.y + puzzleFrame.y

        if (x >= left
            && x <= right
            && y >= top
            && y <= bottom
        ) {
            var bumpExtraWidth = 0f
            var bumpExtraHeight = 0f

            // A bump on the left or top edge makes the piece image reach past its cell on that
            // side, so it is shifted back by that fraction of a cell.
            if (puzzlePiece.edges.left == Edge.Bump)
                bumpExtraWidth = -(eachPieceWidth * PuzzleCutter.OFFSET_PERCENT_DELTA)
            if (puzzlePiece.edges.top == Edge.Bump)
                bumpExtraHeight = -(eachPieceHeight * PuzzleCutter.OFFSET_PERCENT_DELTA)

            iv.apply {
                this.x = left + bumpExtraWidth
                this.y = top + bumpExtraHeight
                // Clearing isMovable excludes the piece from later hit tests, so it stays locked
                // in place.
                this.isMovable = false
            }
            callback?.onPieceSnapped()
        }
    }

    interface Callback {
        fun onPieceSnapped()
    }

    /**
     * Removes the given views from this layout and scrolls the strip back to its start.
     */
    fun removePuzzlePieces(puzzleImageViews: List<PuzzleImageView>) {
        puzzleImageViews.forEach {
            removeView(it)
        }
        llPieces.scrollX = 0
    }
}
