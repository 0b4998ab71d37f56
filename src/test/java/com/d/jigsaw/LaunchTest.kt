/*
 * Launches the app once and checks its first state: a stored difficulty reset to Auto, a banner ad
 * in place, only the start screen shown with its three rows, and a daily reminder alarm set for
 * 10:00 within the next day.
 */
package com.d.jigsaw

import android.app.AlarmManager
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import com.d.jigsaw.app.Difficulty
import com.d.jigsaw.app.JigsawApp
import com.d.jigsaw.app.Prefs
import com.google.android.gms.ads.AdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun launchShowsTheStartScreenAndSchedulesTheReminder() {
        // A non-Auto level is stored before launch, so the reset to Auto below has something to
        // undo.
        JigsawApp.prefs.difficulty = Difficulty.Level5
        val activity = launch().get()

        assertEquals(Difficulty.Auto, JigsawApp.prefs.difficulty)
        val banner = activity.findViewById<ViewGroup>(R.id.adBanner)
        assertEquals(View.VISIBLE, banner.visibility)
        assertTrue(banner.getChildAt(0) is AdView)

        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.startScreen).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.galleryScreen).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.puzzleScreen).visibility)
        val rows = activity.findViewById<ListView>(R.id.lvApps)
        assertEquals(3, rows.childCount)
        val titles = (0 until 3).map { rows.getChildAt(it).findViewById<TextView>(R.id.tvTitle).text.toString() }
        assertEquals(listOf("Jigsaw Puzzles", "Rate us", "More apps"), titles)
        val adLabels = (0 until 3).map { rows.getChildAt(it).findViewById<View>(R.id.tvAd).visibility }
        // Only the first row, the app's own puzzles, lacks the ad label; both store rows carry it.
        assertEquals(listOf(View.GONE, View.VISIBLE, View.VISIBLE), adLabels)

        val alarmManager = activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val next = Calendar.getInstance().apply { timeInMillis = alarmManager.nextAlarmClock.triggerTime }
        assertEquals(10, next.get(Calendar.HOUR_OF_DAY))
        assertEquals(0, next.get(Calendar.MINUTE))
        // The trigger must lie ahead but no later than Prefs.DAY_MS from now, so the next 10:00 is
        // chosen: launched at 09:00 it is one hour off, at 11:00 twenty-three hours.
        assertTrue(next.timeInMillis - System.currentTimeMillis() in 1..Prefs.DAY_MS)
    }
}
