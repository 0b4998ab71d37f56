/*
 * Runs the jigsaw app's start, gallery and puzzle screens as three view controllers inside one
 * activity, switching between them by showing one and hiding the other two. A screen change first
 * stores `destinationScreen`, then either switches at once or asks `InterAdManager` for an
 * interstitial. The ad callbacks finish the switch through `showNextScreen`, right away or after a
 * delay. Rewarded offers work in a similar way: the offer dialog stores `curRewardedType`, and
 * `onRewarded` turns that stored value into an unlock, a gallery save or a wallpaper change.
 */
package com.d.jigsaw.activities

import android.app.AlertDialog
import android.app.WallpaperManager
import android.os.Bundle
import android.os.Handler
import android.widget.Toast
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.d.jigsaw.R
import com.d.jigsaw.ads.BannerActivity
import com.d.jigsaw.ads.ConsentHelper
import com.d.jigsaw.ads.InterAdManager
import com.d.jigsaw.ads.InterCallback
import com.d.jigsaw.ads.RewardedAdManager
import com.d.jigsaw.ads.RewardedCallback
import com.d.jigsaw.ads.initAds
import com.d.jigsaw.app.Difficulty
import com.d.jigsaw.app.JigsawApp
import com.d.jigsaw.app.RewardedType
import com.d.jigsaw.app.Screen
import com.d.jigsaw.controllers.GalleryVc
import com.d.jigsaw.controllers.PuzzleVc
import com.d.jigsaw.controllers.StartVc
import com.d.jigsaw.util.AssetPreview
import com.d.jigsaw.util.VIEWER_STORAGE_REQUEST_CODE
import com.d.jigsaw.util.clickSound
import com.d.jigsaw.util.hasStoragePermissions
import com.d.jigsaw.util.isStoragePermissionsGranted
import com.d.jigsaw.util.requestStoragePermission
import com.d.jigsaw.viewModel.MainActivityVm
import java.io.IOException

class MainActivity : BannerActivity(), InterCallback, RewardedCallback {
    override var layoutId = R.layout.activity_main
    lateinit var model : MainActivityVm
    private lateinit var interAdManager: InterAdManager
    private lateinit var rewardedAdManager: RewardedAdManager
    private lateinit var startVc : StartVc
    private lateinit var galleryVc : GalleryVc
    private lateinit var puzzleVc : PuzzleVc
    /**
     * The pending target screen. `showNextScreen` reads it and then resets it to `Screen.None`, so
     * every transition needs a fresh value set first.
     */
    private var destinationScreen = Screen.Start
    private var currentScreen = Screen.Start
    /**
     * The reward that was accepted in the offer dialog and is waiting for the rewarded ad to pay
     * out; `None` means nothing is pending.
     */
    private var curRewardedType = RewardedType.None
    /**
     * Created on first use. `onDestroy` clears its queue so a delayed screen switch cannot run
     * after the activity is gone.
     */
    private val handler by lazy { Handler() }

    override fun onCreate(savedInstanceState: Bundle?) {
        initAds(this)
        super.onCreate(savedInstanceState)

        //ViewModel
        model = ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory.getInstance(application)).get(MainActivityVm::class.java)

        //Ads
        interAdManager = InterAdManager(this, this)
        rewardedAdManager = RewardedAdManager(this, this)

        //View Controllers
        startVc = StartVc(this)
        galleryVc = GalleryVc(this)
        puzzleVc = PuzzleVc(this)

        // All three controllers are set up before the first `showNextScreen`. Because
        // `destinationScreen` starts as `Start`, that first call shows the start screen.
        startVc.setup()
        galleryVc.setup()
        puzzleVc.setup()
        showNextScreen()

        model.savedToGalleryEvent.observe(this, Observer {
            // An empty value is shown as an error; any other value is put into the `saved_to`
            // message.
            if(it.isEmpty()){
                Toast.makeText(this, getString(R.string.error_occurred), Toast.LENGTH_SHORT).show()
            }else{
                Toast.makeText(this, getString(R.string.saved_to, it), Toast.LENGTH_SHORT).show()
            }
        })

        // Overwrites any stored difficulty with `Auto` every time the activity is created.
        JigsawApp.prefs.difficulty = Difficulty.Auto
        ConsentHelper(this).checkConsent()
    }

    override fun onPause() {
        super.onPause()
        rewardedAdManager.onActivityPause()
    }

    override fun onResume() {
        super.onResume()
        // Reloads an interstitial on every resume so one can be ready for the next `show` call
        // that uses an ad.
        interAdManager.loadInterstitial()
        rewardedAdManager.onActivityResume()
    }

    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacksAndMessages(null)
        rewardedAdManager.onActivityDestroy()
    }

    /**
     * Back goes from Puzzle to Gallery and from Gallery to Start with no interstitial; from any
     * other screen the default back behaviour runs.
     */
    override fun onBackPressed() {
        when (currentScreen) {
            Screen.Puzzle -> {
                destinationScreen = Screen.Gallery
                showNextScreen()
            }
            Screen.Gallery -> {
                destinationScreen = Screen.Start
                showNextScreen()
            }
            else -> super.onBackPressed()
        }
    }

    /**
     * With `withInter` true the switch is left to the interstitial callbacks; with false it
     * happens immediately.
     */
    fun show(screen: Screen, withInter: Boolean = true){
        destinationScreen = screen
        if(withInter){
            showInter()
        }else {
            showNextScreen()
        }
    }

    fun unlockNextImage(){
        galleryVc.refreshGallery()
    }

    private fun showNextScreenWithDelay(){
        // Waits 1000 ms after the interstitial reports it is ready before swapping screens.
        handler.postDelayed({
            showNextScreen()
        }, 1000)
    }

    private fun showNextScreen(){
        when (destinationScreen) {
            Screen.Start -> {
                startVc.show()
                galleryVc.hide()
                puzzleVc.hide()
                currentScreen = Screen.Start
            }
            Screen.Gallery -> {
                galleryVc.show()
                startVc.hide()
                puzzleVc.hide()
                currentScreen = Screen.Gallery
            }
            Screen.Puzzle -> {
                // Takes the index and image from the gallery controller, so a gallery selection
                // has to exist before `Puzzle` is requested.
                puzzleVc.show(galleryVc.indexToSolve, galleryVc.selectedImage)
                startVc.hide()
                galleryVc.hide()
                currentScreen = Screen.Puzzle
            }
            else -> currentScreen = Screen.None
        }
        destinationScreen = Screen.None
    }

    private fun showInter(){
        interAdManager.showInterstitial()
    }

    /**
     * Left empty because the switch was already scheduled in `onInterReadyToShow` or
     * `onInterFailedToLoad`.
     */
    override fun onInterClosed() {

    }

    override fun onInterReadyToShow() {
        showNextScreenWithDelay()
    }

    override fun onInterFailedToLoad() {
        showNextScreen()
    }

    fun showOfferDialog(rewardedType: RewardedType){
        // Both save rewards need storage access. If it is missing, the type is remembered and
        // permission is requested instead of opening the dialog; `onRequestPermissionsResult`
        // calls this method again afterwards.
        if((rewardedType == RewardedType.SaveToGallery || rewardedType == RewardedType.SaveToGalleryAndReturnToGallery) && !hasStoragePermissions(this)){
            curRewardedType = rewardedType
            requestStoragePermission(this, VIEWER_STORAGE_REQUEST_CODE)
            return
        }

        AlertDialog.Builder(this).let {
            it.setTitle(rewardedType.titleResId)
            it.setMessage(rewardedType.msgResId)
            it.setPositiveButton(R.string.ok){d,_ ->
                clickSound()
                d.dismiss()
                curRewardedType = rewardedType
                // If the ad is not ready the pending reward is cleared right away, so a later
                // `onRewarded` does nothing for this offer.
                if(!rewardedAdManager.isRewardedReady()){
                    Toast.makeText(this, R.string.rewarded_not_ready, Toast.LENGTH_SHORT).show()
                    curRewardedType = RewardedType.None
                }else {
                    rewardedAdManager.showRewarded()
                }
            }
            it.setNegativeButton(R.string.no){d,_ ->
                clickSound()
                // Saying no to an "AndReturnToGallery" offer still goes back to the gallery, with
                // no interstitial.
                when(rewardedType){
                    RewardedType.SaveToGalleryAndReturnToGallery,
                    RewardedType.SetAsWallpaperAndReturnToGallery -> show(Screen.Gallery, false)
                    else -> {}
                }
                curRewardedType = RewardedType.None
                d.dismiss()
            }
            it.show()
        }
    }

    override fun onRewardedFailedToLoad() {

    }

    override fun onRewardedReadyToShow() {

    }

    override fun onRewarded() {
        reward()
    }

    /**
     * Dispatches on the type stored before the ad was shown. The save and wallpaper cases act on
     * the puzzle controller's current asset.
     */
    private fun reward(){
        when(curRewardedType){
            RewardedType.UnlockImage -> galleryVc.unlockImage()
            RewardedType.SaveToGallery -> saveToGallery(puzzleVc.curAsset)
            RewardedType.SaveToGalleryAndReturnToGallery ->{
                saveToGallery(puzzleVc.curAsset)
                // The save starts through the view model, and the screen switches to the gallery
                // without waiting for the result.
                show(Screen.Gallery, false)
            }
            RewardedType.SetAsWallpaper -> setAsWallpaper(puzzleVc.curAsset)
            RewardedType.SetAsWallpaperAndReturnToGallery -> {
                setAsWallpaper(puzzleVc.curAsset)
                show(Screen.Gallery, false)
            }
            else -> {}
        }
    }

    private fun setAsWallpaper(asset: AssetPreview){
        WallpaperManager.getInstance(applicationContext).let {
            try{
                // Streams the bundled asset file straight into the wallpaper manager; `use` closes
                // the stream whether or not `setStream` succeeds.
                assets.open(asset.filePath).use { stream -> it.setStream(stream) }
                Toast.makeText(this, R.string.set_as_wallpaper_success, Toast.LENGTH_SHORT).show()
            }catch (e: IOException){
                e.printStackTrace()
                Toast.makeText(this, getString(R.string.error_occurred) + " " + e.message, Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun saveToGallery(asset: AssetPreview){
        // The result comes back through `savedToGalleryEvent`, which is observed in `onCreate` and
        // turned into a toast there.
        model.saveAssetToGallery(this, asset)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // showOfferDialog passes VIEWER_STORAGE_REQUEST_CODE to requestStoragePermission; on grant
        // the offer dialog is shown again for the remembered curRewardedType, and on denial the
        // pending reward is cleared.
        if(requestCode == VIEWER_STORAGE_REQUEST_CODE){
            // When permission is granted, `showOfferDialog` now passes its storage check and opens
            // the dialog itself.
            if (isStoragePermissionsGranted(requestCode, grantResults)) {
                showOfferDialog(curRewardedType)
            } else {
                curRewardedType = RewardedType.None
            }
        }
    }
}
