/*
 * Runs the start screen, a list of entries from AppsAdapter; each tap plays a click sound and then
 * acts on the tapped entry's action. setup must run before taps do anything. show and hide only
 * switch the start container's visibility.
 */
package com.d.jigsaw.controllers

import android.view.View
import android.widget.FrameLayout
import android.widget.ListView
import com.d.jigsaw.R
import com.d.jigsaw.activities.MainActivity
import com.d.jigsaw.adapters.AppAction
import com.d.jigsaw.adapters.AppsAdapter
import com.d.jigsaw.app.Screen
import com.d.jigsaw.util.clickSound
import com.d.jigsaw.util.moreApps
import com.d.jigsaw.util.openAppInGp

class StartVc(private val mainActivity: MainActivity) {
    private val appsAdapter: AppsAdapter by lazy { AppsAdapter(mainActivity) }

    fun setup() {
        mainActivity.findViewById<ListView>(R.id.lvApps).apply {
            adapter = appsAdapter
            setOnItemClickListener { _, _, position, _ ->
                clickSound()
                val item = appsAdapter.getItem(position)
                // Actions without a branch do nothing.
                when (item.action) {
                    AppAction.Puzzles -> mainActivity.show(Screen.Gallery)
                    // bundleId is read as a string resource, so it holds a resource id that
                    // resolves to the target package name.
                    AppAction.OpenAppInGp -> mainActivity.openAppInGp(mainActivity.getString(item.bundleId))
                    // Opens this app's own store listing.
                    AppAction.Rate -> mainActivity.openAppInGp(mainActivity.packageName)
                    AppAction.MoreApps -> mainActivity.moreApps()
                    else -> Unit
                }
            }
        }
    }

    fun show() {
        mainActivity.findViewById<FrameLayout>(R.id.startScreen).visibility = View.VISIBLE
    }

    fun hide() {
        mainActivity.findViewById<FrameLayout>(R.id.startScreen).visibility = View.GONE
    }
}
