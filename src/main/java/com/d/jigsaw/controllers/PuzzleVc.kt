/*
 * Drives the jigsaw screen: it takes a chosen image asset, cuts it into a grid of pieces sized to
 * the reference ImageView and puts the shuffled piece views in the llPieces strip. show() stores
 * the asset and its index, then calls setLevel. setLevel clears the old pieces, sets the
 * container's rows and columns and posts cutToPieces to run later. PuzzleContainer reports each
 * snap through onPieceSnapped; once no piece is movable, prefs are updated, the next image is
 * unlocked and a win dialog opens. setup() must run before show(), because it binds the lateinit
 * views and sets the container callback.
 */
package com.d.jigsaw.controllers

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.PopupMenu
import androidx.lifecycle.lifecycleScope
import com.d.jigsaw.R
import com.d.jigsaw.activities.MainActivity
import com.d.jigsaw.app.Difficulty
import com.d.jigsaw.app.JigsawApp
import com.d.jigsaw.app.RewardedType
import com.d.jigsaw.app.Screen
import com.d.jigsaw.puzzles.PuzzleContainer
import com.d.jigsaw.puzzles.PuzzleCutter
import com.d.jigsaw.puzzles.PuzzleImageView
import com.d.jigsaw.util.AssetPreview
import com.d.jigsaw.util.clickSound
import com.d.jigsaw.util.correctSound
import com.d.jigsaw.util.moreApps
import com.d.jigsaw.util.openAppInGp
import com.d.jigsaw.util.winSound
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

class PuzzleVc(private val mainActivity: MainActivity) : PuzzleContainer.Callback {

    /**
     * Stays -1 until show() sets it; onPieceSnapped writes prefs for this index and for the index
     * after it.
     */
    private var imageIndex = -1
    private lateinit var puzzleContainer: PuzzleContainer
    private lateinit var ivPuzzle: ImageView

    /**
     * Resolves the level to play: when the stored choice is Auto, prefs.autoDifficulty is returned
     * in its place.
     */
    private val difficulty: Difficulty
        get() {
            val curDiff = JigsawApp.prefs.difficulty
            return if (curDiff == Difficulty.Auto) JigsawApp.prefs.autoDifficulty else curDiff
        }
    /**
     * Built on first access, which happens inside the options button click, and reused after that;
     * the listener returns true for every item, so each click counts as handled.
     */
    private val popupMenu by lazy {
        val options = mainActivity.findViewById<ImageButton>(R.id.ibOptionsPuzzle)
        PopupMenu(mainActivity, options).also { popup: PopupMenu ->
            popup.setOnMenuItemClickListener { item: MenuItem ->
                clickSound()
                when (item.itemId) {
                    R.id.menu_ic_level_1 -> changeLevel(Difficulty.Level1)
                    R.id.menu_ic_level_2 -> changeLevel(Difficulty.Level2)
                    R.id.menu_ic_level_3 -> changeLevel(Difficulty.Level3)
                    R.id.menu_ic_level_4 -> changeLevel(Difficulty.Level4)
                    R.id.menu_ic_level_5 -> changeLevel(Difficulty.Level5)
                    R.id.menu_ic_level_6 -> changeLevel(Difficulty.Level6)
                    R.id.menu_ic_level_7 -> changeLevel(Difficulty.Level7)
                    R.id.menu_ic_level_auto -> changeLevel(Difficulty.Auto)
                    R.id.menu_ic_more_apps -> mainActivity.moreApps()
                    R.id.menu_ic_rate -> mainActivity.openAppInGp(mainActivity.packageName)
                    R.id.menu_ic_remove_ads -> mainActivity.openAppInGp(mainActivity.getString(R.string.app_pro_version_bundle))
                    R.id.menu_ic_save_to_gallery -> mainActivity.showOfferDialog(RewardedType.SaveToGallery)
                    R.id.menu_ic_set_as_wallpaper -> mainActivity.showOfferDialog(RewardedType.SetAsWallpaper)
                    else -> {}
                }
                true
            }
            popup.inflate(R.menu.menu_puzzle)
        }
    }

    fun setup() {
        puzzleContainer = mainActivity.findViewById(R.id.puzzleScreen)
        ivPuzzle = mainActivity.findViewById(R.id.ivPuzzle)
        puzzleContainer.callback = this
        mainActivity.findViewById<ImageButton>(R.id.ibOptionsPuzzle).setOnClickListener {
            clickSound()

            popupMenu.menu.run {
                // Index 1 is taken as the difficulty submenu. The item checked is at the stored
                // difficulty's ordinal, so the submenu's item order must match the Difficulty enum
                // order, Auto included.
                with (getItem(1)) {
                    subMenu.getItem(JigsawApp.prefs.difficulty.ordinal).isChecked = true
                }

                getItem(0).isVisible = true
            }
            popupMenu.show()
        }

        mainActivity.findViewById<ImageButton>(R.id.ibHelp).setOnClickListener {
            clickSound()
            // Toggles the full reference image on and off as a hint.
            if (ivPuzzle.visibility == View.VISIBLE) ivPuzzle.visibility = View.INVISIBLE
            else ivPuzzle.visibility = View.VISIBLE
        }
    }
    /**
     * Set only by show(); reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var curAsset: AssetPreview
        private set


    private val cutter = PuzzleCutter()
    private val puzzleImageViews = ArrayList<PuzzleImageView>()

    fun show(assetIndex: Int, asset: AssetPreview) {
        curAsset = asset
        imageIndex = assetIndex

        // The reference view is hidden and its old bitmap cleared so the previous image does not
        // show while the new one loads; cutToPieces sets the new bitmap.
        ivPuzzle.visibility = View.INVISIBLE
        ivPuzzle.setImageBitmap(null)
        puzzleContainer.visibility = View.VISIBLE

        setLevel(difficulty)
    }

    fun hide() {
        puzzleContainer.visibility = View.GONE
    }
    /**
     * True when no piece view is still movable, which is also the result for an empty list.
     */
    private fun isPuzzleFinished(): Boolean {
        puzzleImageViews.forEach {
            if (it.isMovable) return false
        }
        return true
    }

    override fun onPieceSnapped() {
        if (isPuzzleFinished()) {
            winSound()
            // Marks this image solved and unlocks the next index. solvedCount grows only while the
            // stored difficulty is Auto.
            JigsawApp.prefs.setImageSolved(imageIndex, true)
            JigsawApp.prefs.setImageLocked(imageIndex + 1, false)
            if (JigsawApp.prefs.difficulty == Difficulty.Auto) JigsawApp.prefs.solvedCount = JigsawApp.prefs.solvedCount + 1
            showWinDialog()
            mainActivity.unlockNextImage()
        } else correctSound()
    }

    private fun showWinDialog() {
        // Falls back to 0 when the model has no image list yet, which always leads to the
        // single-puzzle dialog.
        val imagesCount = mainActivity.model.images.value?.size ?: 0
        if (imagesCount > 0 && JigsawApp.prefs.areAllImagesSolved(imagesCount)) {
            // Whole gallery solved
            AlertDialog.Builder(mainActivity)
                .setTitle(R.string.win_dialog_title)
                .setMessage(R.string.congrats_dialog_msg)
                .setPositiveButton(R.string.congrats_dialog_more) { di: DialogInterface, _: Int ->
                    clickSound()
                    di.dismiss()

                    mainActivity.openAppInGp(mainActivity.getString(R.string.congrats_app_bundle))
                }
                .setNeutralButton(R.string.win_dialog_cancel) { di: DialogInterface, _: Int ->
                    clickSound()
                    di.dismiss()
                    mainActivity.show(Screen.Gallery, false)
                }
                .show()
        } else {
            // Just a single puzzle solved but not gallery yet!
            AlertDialog.Builder(mainActivity)
                .setTitle(R.string.win_dialog_title)
                .setMessage(R.string.win_dialog_msg)
                .setPositiveButton(R.string.set_as_wallpaper) { di: DialogInterface, _: Int ->
                    clickSound()
                    di.dismiss()
                    mainActivity.showOfferDialog(RewardedType.SetAsWallpaperAndReturnToGallery)
                }
                .setNegativeButton(R.string.save_to_gallery) { di: DialogInterface, _: Int ->
                    clickSound()
                    di.dismiss()
                    mainActivity.showOfferDialog(RewardedType.SaveToGalleryAndReturnToGallery)
                }
                .setNeutralButton(R.string.win_dialog_cancel) { di: DialogInterface, _: Int ->
                    clickSound()
                    di.dismiss()
                    mainActivity.show(Screen.Gallery, false)
                }.show()
        }
    }

    /**
     * Compares resolved levels before and after saving. Picking Auto when autoDifficulty equals
     * the current level, for example, saves the choice but does not cut the puzzle again.
     */
    private fun changeLevel(diff: Difficulty) {
        val oldLevel = difficulty
        JigsawApp.prefs.difficulty = diff
        val newLevel = difficulty
        if (oldLevel != newLevel) setLevel(newLevel)
    }

    private fun setLevel(diff: Difficulty) {
        val rows = diff.rows
        val cols = diff.columns

        // Remove all pieces views now
        mainActivity.findViewById<LinearLayout>(R.id.llPieces).removeAllViews()
        // Old piece views are removed from both the strip and the container before the list is
        // cleared, so no stale piece stays on screen.
        puzzleContainer.removePuzzlePieces(puzzleImageViews)
        puzzleImageViews.clear()

        // Configure puzzle rows/columns
        puzzleContainer.rows = rows
        puzzleContainer.columns = cols

        // Now we cut image into puzzle pieces asynchronously
        ivPuzzle.post {
            cutToPieces(rows, cols)
        }
    }

    private fun cutToPieces(rows: Int, cols: Int) {
        // Load scaled image
        mainActivity.lifecycleScope.launch(Dispatchers.Main) {
            // The bitmap is loaded at ivPuzzle's current width; if it comes back null, the
            // coroutine returns and no pieces are created.
            val imgBitmap = curAsset.getImageBitmap(
                    ivPuzzle.width
                ) ?: return@launch
            ivPuzzle.setImageBitmap(imgBitmap)

            // Cut image into pieces
            val pieces = cutter.splitImage(imgBitmap, rows, cols)

            // Create piece views now
            pieces.forEach {
                val pieceView = PuzzleImageView(mainActivity)
                pieceView.puzzlePiece = it

                // A piece's size is its grid cell scaled by the piece's scale factors. Example: a
                // 900 px wide view, 3 columns and scaleX 1.4 give 900 × 1.4 / 3 = 420 px.
                val w = (ivPuzzle.width * it.scaleX / cols).roundToInt()
                val h = (ivPuzzle.height * it.scaleY / rows).roundToInt()
                val params = LinearLayout.LayoutParams(w, h)
                // Both horizontal margins use the same _4sdp dimension, which spaces the pieces
                // evenly in the strip.
                params.marginStart = mainActivity.resources.getDimension(R.dimen._4sdp).toInt()
                params.marginEnd = mainActivity.resources.getDimension(R.dimen._4sdp).toInt()
                pieceView.layoutParams = params
                pieceView.scaleType = ImageView.ScaleType.FIT_CENTER
                pieceView.setImageBitmap(it.bmp)

                // The list keeps cut order; only the order of views added to the strip is
                // shuffled.
                puzzleImageViews.add(pieceView)
            }

            // Shuffle pieces now
            puzzleImageViews.shuffled().forEach { mainActivity.findViewById<LinearLayout>(R.id.llPieces).addView(it) }

            // After the strip is laid out, its minimum height is pinned to its measured height, so
            // it keeps that height even if it later loses children.
            mainActivity.findViewById<LinearLayout>(R.id.llPieces).post {
                mainActivity.findViewById<LinearLayout>(R.id.llPieces).minimumHeight = mainActivity.findViewById<LinearLayout>(R.id.llPieces).height
            }
        }
    }
}
