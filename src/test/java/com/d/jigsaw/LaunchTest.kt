package com.d.jigsaw

import android.app.AlarmManager
import android.content.Context
import android.view.View
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun launchShowsTheStartScreenAndSchedulesTheReminder() {
        val activity = launch().get()

        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.startScreen).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.galleryScreen).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.puzzleScreen).visibility)
        val rows = activity.findViewById<ListView>(R.id.lvApps)
        assertEquals(3, rows.childCount)
        val titles = (0 until 3).map { rows.getChildAt(it).findViewById<TextView>(R.id.tvTitle).text.toString() }
        assertEquals(listOf("Jigsaw Puzzles", "Rate us", "More apps"), titles)
        val adLabels = (0 until 3).map { rows.getChildAt(it).findViewById<View>(R.id.tvAd).visibility }
        assertEquals(listOf(View.GONE, View.VISIBLE, View.VISIBLE), adLabels)

        val alarmManager = activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val next = Calendar.getInstance().apply { timeInMillis = alarmManager.nextAlarmClock.triggerTime }
        assertEquals(10, next.get(Calendar.HOUR_OF_DAY))
        assertEquals(0, next.get(Calendar.MINUTE))
        val millisAhead = next.timeInMillis - System.currentTimeMillis()
        assert(millisAhead in 1..AlarmManagerDay) { "next 10:00 is $millisAhead ms ahead" }
    }

    private companion object {
        const val AlarmManagerDay = 24 * 60 * 60 * 1000L
    }
}
