/*
 * Drives the start screen, the gallery and the options menus with taps, as a user would, and
 * checks where each leads. Outcomes are store links started as intents, screen visibility, gallery
 * cells with their locks, solved marks and a native-ad cell, the rewarded unlock offer, the choice
 * of difficulty, and the order the back key takes. Ad loads are made to fill by setting
 * fillNextLoad on the ads classes before launch, so the loads made at start-up see it. Most tests
 * begin with launch() and openGallery().
 */
package com.d.jigsaw

import android.content.DialogInterface
import android.view.MenuItem
import android.view.View
import android.widget.GridView
import android.widget.ImageView
import android.widget.ListView
import com.d.jigsaw.ads.TemplateView
import com.d.jigsaw.app.Difficulty
import com.d.jigsaw.app.JigsawApp
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.reward.RewardedVideoAd
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    /**
     * Prefix of every store link the app opens: details?id= for one package, developer?id= for the
     * maker's page.
     */
    private val store = "https://play.google.com/store/apps/"

    /**
     * The grid's children exist only for visible positions, so a position becomes a child index by
     * subtracting firstVisiblePosition. For example, position 8 with 0 first visible is child 8.
     */
    private fun GridView.cell(position: Int) = getChildAt(position - firstVisiblePosition)

    /**
     * The lock icon of a cell. It shows ic_lock or ic_solved, and it is gone once the image is
     * unlocked.
     */
    private fun GridView.lock(position: Int) = cell(position).findViewById<ImageView>(R.id.ivLock)

    @Test
    fun startScreenRowsOpenTheGalleryAndTheStorePages() {
        val activity = launch().get()
        val rows = activity.findViewById<ListView>(R.id.lvApps)
        // Rows 1 and 2 open no screen of the app but start an intent whose data is a store link,
        // read back with nextStarted().
        clickRow(rows, 1)
        assertEquals(store + "details?id=com.d.jigsaw", activity.nextStarted()?.dataString)
        clickRow(rows, 2)
        assertEquals(store + "developer?id=D", activity.nextStarted()?.dataString)
        // Row 0 leads to the gallery, which takes the start screen's place.
        activity.openGallery()
        assertTrue(activity.isShown(R.id.galleryScreen))
        assertFalse(activity.isShown(R.id.startScreen))
    }

    @Test
    fun withAnInterstitialTheGalleryShowsOneSecondAfterItOpens() {
        // Set before launch so the interstitial load made at start-up fills.
        InterstitialAd.fillNextLoad = true
        val activity = launch().get()
        activity.openGallery()
        // At 900 ms the start screen still shows and by 1100 ms the gallery does, so the switch
        // falls in that span.
        idleFor(900)
        assertTrue(activity.isShown(R.id.startScreen))
        assertFalse(activity.isShown(R.id.galleryScreen))
        idleFor(200)
        assertTrue(activity.isShown(R.id.galleryScreen))
        assertFalse(activity.isShown(R.id.startScreen))
    }

    @Test
    fun galleryShowsThePreviewsWithLocksAndSolvedMarks() {
        // Stored before launch so the gallery reads it; image 0 is then drawn as solved.
        JigsawApp.prefs.setImageSolved(0, true)
        val activity = launch().get()
        activity.openGallery()
        val grid = activity.findViewById<GridView>(R.id.gvGallery)
        val names = activity.assets.list("smallsize")!!
        // With no native ad, the grid has one cell per small-size asset, eight here.
        assertEquals(8, grid.count)
        // Previews load in the background, so the test waits until every cell has a drawable
        // before comparing pixels.
        idleUntil { (0 until 8).all { grid.cell(it).findViewById<ImageView>(R.id.ivPreview).drawable != null } }
        names.forEachIndexed { i, name ->
            val preview = grid.cell(i).findViewById<ImageView>(R.id.ivPreview).bitmap()
            // One pixel at (90, 90) per cell shows that cell i holds the i-th asset, in the order
            // assets.list returns them.
            assertEquals(activity.asset("smallsize/$name").getPixel(90, 90), preview.getPixel(90, 90))
        }
        // Image 0 is open and solved: it has no dimming background and shows the solved icon,
        // while images 1 to 7 start locked.
        assertEquals(R.drawable.ic_solved, shadowOf(grid.lock(0).drawable).createdFromResId)
        assertEquals(View.GONE, grid.cell(0).findViewById<View>(R.id.vLockBg).visibility)
        for (i in 1 until 8) {
            assertEquals(View.VISIBLE, grid.cell(i).findViewById<View>(R.id.vLockBg).visibility)
            assertEquals(R.drawable.ic_lock, shadowOf(grid.lock(i).drawable).createdFromResId)
        }
    }

    @Test
    fun withANativeAdCellSevenIsTheAdAndCellEightOpensImageSeven() {
        // With a native ad loaded, the grid gains a ninth cell.
        AdLoader.fillNextLoad = true
        // Image 7 is unlocked so that tapping its cell opens the puzzle rather than the unlock
        // offer.
        JigsawApp.prefs.setImageLocked(7, false)
        val activity = launch().get()
        activity.openGallery()
        val grid = activity.findViewById<GridView>(R.id.gvGallery)
        assertEquals(9, grid.count)
        // The ad takes cell 7 and moves each image from there up by one, so cell 8 shows image 7.
        // Its file is puzzle_08.jpg, because image files are numbered from 1.
        assertTrue(grid.cell(7) is TemplateView)
        clickRow(grid, 8)
        activity.awaitPieces(9)
        assertTrue(activity.isShown(R.id.puzzleScreen))
        val shown = activity.findViewById<ImageView>(R.id.ivPuzzle).bitmap()
        assertEquals(activity.asset("fullsize/puzzle_08.jpg").getPixel(0, 0), shown.getPixel(0, 0))

        // Fewer previews than the ad's slot needs: the ad is left out, and no cell lies past them.
        activity.onBackPressed()
        // Five previews leave the ad's slot 7 past the end, so the grid holds only the five
        // images.
        activity.model.previews.value = activity.model.previews.value!!.take(5)
        idle()
        assertEquals(5, grid.count)
    }

    @Test
    fun tappingAnImageOpensItsPuzzleOrTheUnlockOffer() {
        // Only one rewarded ad is available here: the first accepted offer unlocks its image, and
        // the next finds no ad ready.
        RewardedVideoAd.fillNextLoad = true
        val activity = launch().get()
        activity.openGallery()
        val grid = activity.findViewById<GridView>(R.id.gvGallery)

        clickRow(grid, 2)
        var offer = latestDialog()
        assertEquals(activity.getString(R.string.unlock_image_title), shadowOf(offer).title)
        // Declining closes the offer and keeps image 2 locked.
        offer.press(DialogInterface.BUTTON_NEGATIVE)
        assertFalse(offer.isShowing)
        assertTrue(JigsawApp.prefs.isImageLocked(2))

        clickRow(grid, 2)
        offer = latestDialog()
        // Accepting plays the ad, and its reward unlocks image 2 and hides its lock icon.
        offer.press(DialogInterface.BUTTON_POSITIVE)
        assertFalse(JigsawApp.prefs.isImageLocked(2))
        assertEquals(View.GONE, grid.lock(2).visibility)

        clickRow(grid, 3)
        offer = latestDialog()
        offer.press(DialogInterface.BUTTON_POSITIVE)
        // With no ad left, accepting shows the not-ready toast and image 3 stays locked.
        assertEquals(activity.getString(R.string.rewarded_not_ready), ShadowToast.getTextOfLatestToast())
        assertTrue(JigsawApp.prefs.isImageLocked(3))

        // Image 2, now open, goes straight to its puzzle, which uses file puzzle_03.jpg.
        clickRow(grid, 2)
        activity.awaitPieces(9)
        assertTrue(activity.isShown(R.id.puzzleScreen))
        assertFalse(activity.isShown(R.id.galleryScreen))
        val shown = activity.findViewById<ImageView>(R.id.ivPuzzle).bitmap()
        assertEquals(activity.asset("fullsize/puzzle_03.jpg").getPixel(0, 0), shown.getPixel(0, 0))
    }

    @Test
    fun optionsMenusCheckTheDifficultyStoreItAndOpenTheStorePages() {
        val activity = launch().get()
        activity.openGallery()
        // The same checks run for the gallery's options button and the puzzle's; the puzzle button
        // needs a puzzle open first, here image 0.
        for (button in listOf(R.id.ibOptionsGallery, R.id.ibOptionsPuzzle)) {
            if (button == R.id.ibOptionsPuzzle) clickRow(activity.findViewById(R.id.gvGallery), 0)
            // Item 1 opens a second popup that lists the levels.
            clickRow(activity.openMenu(button), 1)
            val levels = latestPopup()
            val header = levels.headerViewsCount
            // The level list may carry header views, so each level sits at headerViewsCount plus
            // its ordinal.
            val checked = (header until levels.count).filter { (levels.adapter.getItem(it) as MenuItem).isChecked }
            // After launch, Auto is the only checked level.
            assertEquals(listOf(header + Difficulty.Auto.ordinal), checked)
            clickRow(levels, header + Difficulty.Level3.ordinal)
            assertEquals(Difficulty.Level3, JigsawApp.prefs.difficulty)
            // Reset so the second button's pass again finds Auto checked.
            JigsawApp.prefs.difficulty = Difficulty.Auto

            // Items 0, 2 and 3 open store links: the com.d.jigsaw.pro page, the app's own page and
            // the maker's page.
            clickRow(activity.openMenu(button), 0)
            assertEquals(store + "details?id=com.d.jigsaw.pro", activity.nextStarted()?.dataString)
            clickRow(activity.openMenu(button), 2)
            assertEquals(store + "details?id=com.d.jigsaw", activity.nextStarted()?.dataString)
            clickRow(activity.openMenu(button), 3)
            assertEquals(store + "developer?id=D", activity.nextStarted()?.dataString)
        }
    }

    @Test
    fun backStepsFromThePuzzleToTheGalleryToStartThenFinishes() {
        val activity = launch().get()
        activity.openGallery()
        clickRow(activity.findViewById(R.id.gvGallery), 0)
        assertTrue(activity.isShown(R.id.puzzleScreen))
        // Back pops one screen at a time, from puzzle to gallery to start; only from the start
        // screen does it finish the activity.
        activity.onBackPressed()
        assertTrue(activity.isShown(R.id.galleryScreen))
        assertFalse(activity.isShown(R.id.puzzleScreen))
        activity.onBackPressed()
        assertTrue(activity.isShown(R.id.startScreen))
        assertFalse(activity.isShown(R.id.galleryScreen))
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
