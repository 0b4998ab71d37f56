/*
 * Builds the app-wide singletons once per process start and exposes them through companion fields:
 * the preferences store, the sound manager and the notification alarm manager. It then schedules
 * the notification alarm from the stored time and activates Yandex Metrica analytics.
 */
package com.d.jigsaw.app

import androidx.multidex.MultiDexApplication
import com.d.jigsaw.R
import com.d.jigsaw.notifications.NotifAlarmManger
import com.d.jigsaw.util.SoundPoolManager
import com.yandex.metrica.YandexMetrica
import com.yandex.metrica.YandexMetricaConfig

class JigsawApp : MultiDexApplication() {
    override fun onCreate() {
        super.onCreate()
        app = this
        prefs = Prefs(this)
        sounds = SoundPoolManager(this)
        // Both prefs and notifAlarmManger must be assigned before the alarm calls below, because
        // those calls read both fields.
        notifAlarmManger = NotifAlarmManger()

        // Every process start schedules the alarm at the stored notificationsHour and
        // notificationsMinute, 10:00 until a time is stored.
        notifAlarmManger.setAlarmTime(prefs.notificationsHour, prefs.notificationsMinute)
        notifAlarmManger.setAlarm()

        initYandexMetrica()
    }

    private fun initYandexMetrica() {
        val config = YandexMetricaConfig
            .newConfigBuilder(getString(R.string.yandex_metrika_api_key))
            .build()
        // The API key comes from string resources. Activity auto-tracking is enabled only after
        // activate has been given the config.
        YandexMetrica.activate(applicationContext, config)
        YandexMetrica.enableActivityAutoTracking(this)
    }

    /**
     * These fields are set only in onCreate, so reading any of them before it runs throws
     * UninitializedPropertyAccessException.
     */
    companion object {
        lateinit var notifAlarmManger: NotifAlarmManger
        lateinit var sounds: SoundPoolManager
        lateinit var app: JigsawApp
        lateinit var prefs: Prefs
    }
}
