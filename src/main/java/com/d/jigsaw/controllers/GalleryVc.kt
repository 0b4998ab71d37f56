/*
 * Runs the gallery screen: a grid filled from the model's previews, a tap handler that sends each
 * tapped image either to an unlock offer or to the puzzle screen, and a popup menu for difficulty
 * and store links. setup must run before the grid or the options button respond, because it wires
 * both, registers the preview observer and starts image loading. positionToUnlock and indexToSolve
 * carry the tapped image's position from a grid tap to later calls. unlockImage clears the lock at
 * positionToUnlock, and selectedImage reads indexToSolve. show and hide only switch the gallery
 * container's visibility.
 */
package com.d.jigsaw.controllers

import android.view.View
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.ImageButton
import androidx.appcompat.widget.PopupMenu
import com.d.jigsaw.R
import com.d.jigsaw.activities.MainActivity
import com.d.jigsaw.adapters.GalleryAdapter
import com.d.jigsaw.app.Difficulty
import com.d.jigsaw.app.JigsawApp
import com.d.jigsaw.app.RewardedType
import com.d.jigsaw.app.Screen
import com.d.jigsaw.util.AssetPreview
import com.d.jigsaw.util.clickSound
import com.d.jigsaw.util.moreApps
import com.d.jigsaw.util.openAppInGp

class GalleryVc(private val mainActivity: MainActivity) {
    private val galleryAdapter: GalleryAdapter by lazy { GalleryAdapter(mainActivity) }
    /**
     * Built on first use and anchored to the options button; the listener returns true for every
     * item, including ids with no branch, so each click counts as handled.
     */
    private val popupMenu: PopupMenu by lazy {
        PopupMenu(mainActivity, mainActivity.findViewById(R.id.ibOptionsGallery)).apply {
            setOnMenuItemClickListener { menuItem ->
                clickSound()
                when (menuItem.itemId) {
                    R.id.menu_ic_level_auto -> changeLevel(Difficulty.Auto)
                    R.id.menu_ic_level_1 -> changeLevel(Difficulty.Level1)
                    R.id.menu_ic_level_2 -> changeLevel(Difficulty.Level2)
                    R.id.menu_ic_level_3 -> changeLevel(Difficulty.Level3)
                    R.id.menu_ic_level_4 -> changeLevel(Difficulty.Level4)
                    R.id.menu_ic_level_5 -> changeLevel(Difficulty.Level5)
                    R.id.menu_ic_level_6 -> changeLevel(Difficulty.Level6)
                    R.id.menu_ic_level_7 -> changeLevel(Difficulty.Level7)
                    R.id.menu_ic_rate -> mainActivity.openAppInGp(mainActivity.packageName)
                    R.id.menu_ic_more_apps -> mainActivity.moreApps()
                    R.id.menu_ic_remove_ads -> mainActivity.openAppInGp(mainActivity.getString(R.string.app_pro_version_bundle))
                }
                true
            }
            inflate(R.menu.menu_gallery)
        }
    }
    /**
     * Set only when a locked image is tapped; unlockImage reads it, so it keeps the last locked
     * tap until another one replaces it.
     */
    private var positionToUnlock = 0

    // Falls back to the adapter while the full image list is not loaded yet
    val selectedImage: AssetPreview
        get() {
            // indexToSolve indexes whichever list is used, so it must be in range for the adapter
            // when the model's image list is null or empty.
            val previews = mainActivity.model.images.value
            return if (previews.isNullOrEmpty()) {
                galleryAdapter.getItemWithIndex(indexToSolve)
            } else {
                previews[indexToSolve]
            }
        }

    var indexToSolve = 0
    private fun changeLevel(diff: Difficulty) {
        JigsawApp.prefs.difficulty = diff
    }

    fun setup() {
        mainActivity.findViewById<GridView>(R.id.gvGallery).apply {
            adapter = galleryAdapter
            setOnItemClickListener { _, _, position, _ ->
                clickSound()
                // The lock check, the stored unlock position and indexToSolve all use the
                // adapter's mapped position, not the raw grid position.
                if (JigsawApp.prefs.isImageLocked(galleryAdapter.getItemPosition(position))) {
                    positionToUnlock = galleryAdapter.getItemPosition(position)
                    mainActivity.showOfferDialog(RewardedType.UnlockImage)
                } else {
                    indexToSolve = galleryAdapter.getItemPosition(position)
                    mainActivity.show(Screen.Puzzle)
                }
            }
        }
        mainActivity.findViewById<ImageButton>(R.id.ibOptionsGallery).setOnClickListener {
            clickSound()
            popupMenu.menu.run {
                // The submenu entry to check is picked by the difficulty's ordinal, so the order
                // of the Difficulty constants must match the submenu's item order; Auto, ordinal
                // 0, checks the first entry.
                getItem(1).subMenu.getItem(JigsawApp.prefs.difficulty.ordinal).isChecked = true
                getItem(0).isVisible = true
            }
            popupMenu.show()
        }
        // Observed with the activity as lifecycle owner; each emission hands the new previews to
        // the adapter.
        mainActivity.model.previews.observe(mainActivity) {
            galleryAdapter.setPreviews(it)
        }
        // Called after the observer is registered, so the previews it produces reach the adapter.
        mainActivity.model.loadImages()
    }

    fun show() {
        mainActivity.findViewById<FrameLayout>(R.id.galleryScreen).visibility = View.VISIBLE
    }

    fun unlockImage() {
        JigsawApp.prefs.setImageLocked(positionToUnlock, false)
        // The grid redraws so the newly unlocked cell shows its new state.
        refreshGallery()
    }

    fun hide() {
        mainActivity.findViewById<FrameLayout>(R.id.galleryScreen).visibility = View.GONE
    }

    fun refreshGallery() {
        galleryAdapter.notifyDataSetChanged()
    }
}
