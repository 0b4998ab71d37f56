/*
 * Holds a single AlarmData and forwards time changes, enabling and disabling to it. Each call gets
 * the AlarmManager from the application context.
 */
package com.d.jigsaw.notifications

import android.app.AlarmManager
import android.content.Context

import com.d.jigsaw.app.JigsawApp

class NotifAlarmManger {
    val alarm: AlarmData = AlarmData()

    fun setAlarmTime(hour: Int, minute: Int) {
        alarm.setTime(hour, minute)
    }

    fun setAlarm() {
        alarm.setEnabled(
            JigsawApp.app, (JigsawApp.app
                .getSystemService(Context.ALARM_SERVICE)) as AlarmManager, true
        )
    }

    fun cancelAlarm() {
        alarm.setEnabled(
            JigsawApp.app, (JigsawApp.app
                .getSystemService(Context.ALARM_SERVICE)) as AlarmManager, false
        )
    }

    /**
     * This acts on the AlarmData passed in, not on the alarm field.
     */
    fun removeAlarm(alarm: AlarmData) {
        alarm.onRemoved(JigsawApp.app)
    }
}
