package com.d.jigsaw.ads

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.gms.ads.formats.UnifiedNativeAd

/**
 * The view of a native-ad cell of the gallery: it shows the ad's headline.
 */
class TemplateView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    /**
     * The headline view is built in code and is this frame's only child, so the cell needs no
     * layout file.
     */
    private val tvHeadline = TextView(context).also { addView(it) }

    fun setNativeAd(nativeAd: UnifiedNativeAd) {
        tvHeadline.text = nativeAd.headline
    }
}
