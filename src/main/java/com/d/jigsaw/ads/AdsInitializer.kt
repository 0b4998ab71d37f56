/*
 * Starts the Mobile Ads SDK with the given context so that ad requests can be made.
 */
package com.d.jigsaw.ads

import android.content.Context
import com.google.android.gms.ads.MobileAds

fun initAds(context: Context){
    MobileAds.initialize(context)
}
