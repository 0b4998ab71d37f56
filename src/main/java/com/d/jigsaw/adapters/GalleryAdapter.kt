/*
 * Extends the gallery with native ad cells placed at every SHOW_AD_EVERY-th position after the
 * first. setPreviews asks NativeAdManager for up to five ads. When they load, updateAds copies
 * them into ads and refreshes the view. From then on getItemViewType, getCount and getItemPosition
 * all count the ad slots. Until ads arrive, the adapter behaves exactly like its base.
 */
package com.d.jigsaw.adapters

import android.view.View
import android.view.ViewGroup

import com.d.jigsaw.R
import com.d.jigsaw.activities.MainActivity
import com.d.jigsaw.ads.NativeAdManager
import com.d.jigsaw.ads.TemplateView
import com.d.jigsaw.util.AssetPreview
import com.google.android.gms.ads.formats.UnifiedNativeAd

internal class GalleryAdapter(mainActivity: MainActivity) :
        BaseGalleryAdapter(mainActivity) {

    private val nativeAdManager = NativeAdManager(mainActivity,
            object : NativeAdManager.Callback {
                override fun onNativeLoaded() {
                    updateAds()
                }

                // A failed load changes nothing, so any ads shown earlier stay in place.
                override fun onNativeFailedToLoad() {

                }
            })

    private val ads = mutableListOf<UnifiedNativeAd>()

    override fun getItemViewType(position: Int): Int {
        return when {
            ads.isEmpty() -> VT_IMG
            // With 2 ads, positions 7 and 14 become ads. Position 21 would need a third ad, so it
            // stays an image.
            position > 0 && position % SHOW_AD_EVERY == 0 ->
                if (position / SHOW_AD_EVERY <= ads.size) VT_AD else VT_IMG
            else -> VT_IMG
        }
    }

    /**
     * Counts only the ads whose slots fall among the previews: ad k needs 6k + 1 images before it.
     */
    override fun getCount() = previews.size + ads.size.coerceAtMost((previews.size - 1) / (SHOW_AD_EVERY - 1))

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        return if (getItemViewType(position) == VT_IMG) {
            getItemView(position, convertView, parent)
        } else {
            val (view, holder) = if (convertView == null) {
                val view = inflater.inflate(R.layout.item_native_ad, parent, false)
                val holder = NativeAdViewHolder(view)
                view.tag = holder
                view to holder
            } else {
                convertView to convertView.tag as NativeAdViewHolder
            }

            // Ad index comes from the slot number: position 7 uses ad 0 and position 14 uses ad 1.
            nativeAdManager.populate(holder.nativeAd,
                    position / SHOW_AD_EVERY - 1)

            view
        }
    }

    override fun getItemPosition(position: Int): Int {
        // Subtract the ad slots shown before this position
        val adsBefore = if (ads.isEmpty()) 0 else (position / SHOW_AD_EVERY).coerceAtMost(ads.size)
        // Example: position 15 with 2 ads gives 15 / 7 = 2 ads before it, so preview index 13.
        return position - adsBefore
    }

    override fun setPreviews(images: List<AssetPreview>) {
        super.setPreviews(images)

        // 30 images request 4 ads. Forty or more images are capped at 5.
        val adsCount = (images.size / SHOW_AD_EVERY).coerceAtMost(5)
        if (adsCount > 0) {
            nativeAdManager.loadNatives(adsCount)
        }
    }

    private fun updateAds() {
        // Replacing rather than appending keeps ads in step with the manager's current list.
        ads.clear()
        ads.addAll(nativeAdManager.unifiedNativeAds)
        notifyDataSetChanged()
    }

    inner class NativeAdViewHolder(v: View) {
        val nativeAd: TemplateView = v.findViewById(R.id.nativeAd)
    }
}
