/*
 * Base activity that inflates a layout supplied by a subclass and fills its adBanner container
 * with a single anchored adaptive banner. onCreate sets the content view, reuses or adds the
 * AdView, sizes it, and loads a request marked non-personalized when the stored consent flag is
 * false. onDestroy destroys that same AdView. Subclasses can hide the container or toggle it at
 * any time.
 */
package com.d.jigsaw.ads

import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.d.jigsaw.R
import com.d.jigsaw.app.JigsawApp
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView

abstract class BannerActivity : AppCompatActivity() {

    /**
     * onCreate passes this to setContentView, so the layout it names must contain a view with the
     * adBanner id.
     */
    abstract var layoutId: Int

    private val adBanner: FrameLayout
        get() = findViewById(R.id.adBanner)

    /**
     * This is computed once, on first use. For example, a width of 1080 px at density 2.75 gives
     * 392.7 dp, which toInt cuts to 392.
     */
    private val adSize: AdSize by lazy {
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        val density = displayMetrics.density
        // Fall back to the screen width while the banner container is not laid out yet
        val adWidthDp =
            (if (adBanner.width == 0) displayMetrics.widthPixels.toFloat() else adBanner.width.toFloat()) / density
        AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this@BannerActivity, adWidthDp.toInt())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(layoutId)

        adBanner.visibility = View.VISIBLE

        // Whichever branch runs, child 0 ends up being the AdView, which is what onDestroy casts
        // and destroys.
        val adView: AdView = if (adBanner.childCount == 0) {
            AdView(this).also { adBanner.addView(it) }
        } else {
            adBanner.getChildAt(0) as AdView
        }

        adView.adUnitId = getString(R.string.admob_banner_id)
        adView.adSize = adSize

        val adRequest = AdRequest.Builder()
        // The npa extra set to "1" asks AdMob for non-personalized ads whenever consent is not
        // recorded as given.
        if (!JigsawApp.prefs.adsConsentGiven) {
            val extras = Bundle()
            extras.putString("npa", "1")
            adRequest.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
        }

        adView.loadAd(adRequest.build())
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onDestroy() {
        (adBanner.getChildAt(0) as AdView).destroy()
        super.onDestroy()
    }

    fun hideBanner() {
        adBanner.visibility = View.GONE
    }

    fun toggleBanner() {
        if (adBanner.visibility == View.VISIBLE)
            adBanner.visibility = View.GONE
        else
            adBanner.visibility = View.VISIBLE
    }

}
