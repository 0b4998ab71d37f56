/*
 * An image view that carries the puzzle piece it shows and a movable flag, both set after
 * construction.
 */
package com.d.jigsaw.puzzles

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

class PuzzleImageView : AppCompatImageView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    /**
     * Must be assigned before it is read, or access throws.
     */
    lateinit var puzzlePiece: PuzzlePiece
    var isMovable = true
}
