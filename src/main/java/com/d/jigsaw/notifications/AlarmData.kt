package com.d.jigsaw.notifications

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import com.d.jigsaw.activities.MainActivity
import com.d.jigsaw.app.JigsawApp

import java.util.Calendar
import java.util.Date

/**
 * Object to store data about an alarm: time, enabled state, and enabled days of week.
 */
class AlarmData {
    /**
     * The first alarm time.
     */
    var time: Calendar = Calendar.getInstance()

    /**
     * Days of week which are enabled for the alarm.
     */
    val days: BooleanArray = BooleanArray(7)

    /**
     * Only setEnabled changes this; it starts true on every construction and is not read back from
     * prefs here.
     */
    var isEnabled: Boolean = true
        private set

    /**
     * Restores the saved alarm instant, so only its hour and minute matter to next; every weekday
     * starts enabled.
     */
    init {
        time.timeInMillis = JigsawApp.prefs.alarmTime
        for (i in 0..6) {
            days[i] = true
        }
    }

    /**
     * Get next time of the alarm.
     *
     * @return Calendar object with the next alarm time.
     */
    val next: Calendar?
        get() {
            if (!this.isEnabled) {
                return null
            }
            val now = Calendar.getInstance()
            // The 10 second margin pushes an alarm due within the next 10 seconds to the following
            // day, so it is never scheduled for a moment already passing.
            now.timeInMillis = Date().time + 10000
            // Starts from today's date and keeps the stored hour and minute; milliseconds are left
            // at their current value.
            val next = Calendar.getInstance()
            next.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY))
            next.set(Calendar.MINUTE, time.get(Calendar.MINUTE))
            next.set(Calendar.SECOND, 0)
            // Steps forward one day at a time, so at most one step is taken: 09:00 checked at
            // 09:00:05 moves to 09:00 tomorrow.
            while (now.after(next)) {
                next.add(Calendar.MINUTE, 24 * 60)
            }
            return next
        }

    /**
     * Set time of the alarm.
     *
     * @param hour Hour of the alarm.
     * @param minute Minute of the alarm.
     */
    fun setTime(hour: Int, minute: Int) {
        this.time.set(Calendar.HOUR_OF_DAY, hour)
        this.time.set(Calendar.MINUTE, minute)

        // Only hour and minute are used later, so the stored date part does not matter.
        JigsawApp.prefs.alarmTime = time.timeInMillis
    }

    /**
     * Remove alarm.
     *
     * @param context Context.
     */
    fun onRemoved(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Cancels the scheduled broadcast before clearing the stored alarm.
        cancel(context, alarmManager)
        JigsawApp.prefs.removeAlarm()
    }

    /**
     * Set alarm enabled.
     *
     * @param context Context.
     * @param manager Alarm manager.
     * @param isEnabled `true` to enable the alarm.
     */
    fun setEnabled(context: Context, manager: AlarmManager, isEnabled: Boolean) {
        this.isEnabled = isEnabled
        // Persisted before scheduling, so the stored state is written even if scheduling throws.
        JigsawApp.prefs.isAlarmEnabled = isEnabled
        if (isEnabled) {
            set(context, manager)
        } else {
            cancel(context, manager)
        }
    }

    /**
     * Schedules the next alarm if the alarm is enabled.
     *
     * @param context Context
     * @param manager Alarm manager.
     */
    fun set(context: Context, manager: AlarmManager) {
        // Null when disabled, in which case nothing is scheduled.
        val next = next
        if (next != null) {
            setAlarm(context, manager, next)
        }
    }

    /**
     * Set one time alarm.
     *
     * @param context Context.
     * @param alarmManager Alarm manager.
     * @param alarmTime Time of the next one time alarm.
     */
    private fun setAlarm(context: Context, alarmManager: AlarmManager, alarmTime: Calendar) {
        // From API 21 setAlarmClock shows the alarm to the system, and the activity intent opens
        // MainActivity when the user taps it; no ALARM_CHANGED broadcast is needed.
        if (Build.VERSION.SDK_INT >= 21) {
            val viewIntent = Intent(context, MainActivity::class.java)
            alarmManager.setAlarmClock(
                    AlarmManager.AlarmClockInfo(
                            alarmTime.timeInMillis,
                            PendingIntent.getActivity(
                                    context,
                                    22 * 6, viewIntent, 0
                            )
                    ),
                    getIntent(context)
            )
        } else {
            // setExact is used on API 19 and 20 because set may be deferred there; older versions
            // fire set at the exact time.
            if (Build.VERSION.SDK_INT >= 19) {
                alarmManager.setExact(
                        AlarmManager.RTC_WAKEUP,
                        alarmTime.timeInMillis,
                        getIntent(context)
                )
            } else {
                alarmManager.set(
                        AlarmManager.RTC_WAKEUP,
                        alarmTime.timeInMillis,
                        getIntent(context)
                )
            }

            // Below API 21 this broadcast tells the status bar that an alarm is set.
            val intent = Intent("android.intent.action.ALARM_CHANGED")
            intent.putExtra("alarmSet", true)
            context.sendBroadcast(intent)
        }
    }

    /**
     * Reset alarm.
     *
     * @param context Context.
     * @param manager Alarm manager.
     */
    fun cancel(context: Context, manager: AlarmManager) {
        // Matches the scheduled alarm because getIntent builds the same receiver intent and
        // request code.
        manager.cancel(getIntent(context))
        // Clears the status bar alarm indicator only where setAlarm raised it.
        if (Build.VERSION.SDK_INT < 21) {
            val intent = Intent("android.intent.action.ALARM_CHANGED")
            intent.putExtra("alarmSet", false)
            context.sendBroadcast(intent)
        }
    }

    /**
     * Get intent for the broadcast receiver.
     *
     * @param context Context.
     * @return Pending intent to start broadcast receiver.
     */
    private fun getIntent(context: Context): PendingIntent {
        val intent = Intent(context, AlarmReceiver::class.java)
        // Request code 131 stays apart from the 132 used for the alarm clock's show intent;
        // FLAG_CANCEL_CURRENT replaces any earlier intent.
        return PendingIntent.getBroadcast(
                context,
                22 * 6 - 1, intent,
                PendingIntent.FLAG_CANCEL_CURRENT
        )
    }

    /**
     * Check if the given time is outside the time window
     * between the start and the end time.
     *
     * @param sHour Start hour.
     * @param sMinute Start minute.
     * @param eHour End hour.
     * @param eMinute End minute.
     * @param nHour Next hour.
     * @param nMinute Next minute.
     * @return `true` if the given time is outside the time window.
     */
    private fun isOutsideTimeWindow(
            sHour: Int, sMinute: Int,
            eHour: Int, eMinute: Int,
            nHour: Int, nMinute: Int
    ): Boolean {
        // Compares hours first and then minutes at the boundary hours; a window that crosses
        // midnight (start after end) always counts as outside.
        return (nHour == sHour && nMinute < sMinute || nHour == eHour && nMinute > eMinute || nHour > eHour ||
                nHour < sHour)
    }
}
