/*
 * Typed access to one private SharedPreferences file that holds sound, ad-consent, per-permission,
 * per-image, difficulty, notification and alarm settings. Each property and method reads through
 * the private get helpers and writes through the put helpers, which save synchronously with
 * commit. Per-image and per-permission keys are built by appending the index or the permission
 * string to a fixed prefix. In Auto mode, difficulty can be derived from solvedCount through
 * autoDifficulty.
 */
package com.d.jigsaw.app

import android.content.Context
import android.content.SharedPreferences
import java.util.Calendar

class Prefs(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE)

    private fun putBoolean(key: String, bool: Boolean) {
        // commit blocks until the value is written, and its Boolean result is discarded; the other
        // put helpers work the same way.
        prefs.edit().putBoolean(key, bool).commit()
    }

    private fun getBoolean(key: String, defValue: Boolean = false) =
        prefs.getBoolean(key, defValue)

    private fun getLong(key: String, defValue: Long = 0) =
        prefs.getLong(key, defValue)

    private fun putLong(key: String, longVal: Long) {
        prefs.edit().putLong(key, longVal).commit()
    }

    private fun getFloat(key: String, defValue: Float = 0F) =
        prefs.getFloat(key, defValue)

    private fun putFloat(key: String, value: Float) {
        prefs.edit().putFloat(key, value).commit()
    }

    private fun getInt(key: String, defValue: Int = 0): Int {
        return prefs.getInt(key, defValue)
    }

    private fun putInt(key: String, value: Int) {
        prefs.edit().putInt(key, value).commit()
    }

    private fun getString(key: String, defValue: String = ""): String {
        // The platform return type is nullable, so a null is mapped to an empty string.
        return prefs.getString(key, defValue) ?: ""
    }

    private fun putString(key: String, value: String) {
        prefs.edit().putString(key, value).commit()
    }

    var areSoundsOn: Boolean
        get() = getBoolean(KEY_SOUNDS_ON, true)
        set(soundState) = putBoolean(KEY_SOUNDS_ON, soundState)

    /**
     * This reads true until an answer is stored, which is why adsConsentAsked checks whether the
     * key exists rather than its value.
     */
    var adsConsentGiven: Boolean
        get() = getBoolean(KEY_ADS_CONSENTED, true)
        set(value) = putBoolean(KEY_ADS_CONSENTED, value)

    /**
     * This becomes true once any value is written for the consent key, whether that value is true
     * or false.
     */
    val adsConsentAsked: Boolean
        get() = prefs.contains(KEY_ADS_CONSENTED)

    /**
     * The key is the prefix joined with the permission string, so each permission has its own
     * flag; an unset flag reads false.
     */
    fun setIsPermissionDeniedForever(permission: String, value: Boolean) =
        putBoolean(KEY_NEVER_SHOW_AGAIN + permission, value)

    fun isPermissionDeniedForever(permission: String) =
        getBoolean(KEY_NEVER_SHOW_AGAIN + permission)

    /**
     * Index 0 is always unlocked. For any other index, a missing key counts as locked, so
     * isImageLocked(3) reads the key for index 3 and returns true until false is stored.
     */
    fun isImageLocked(index: Int): Boolean {
        return if (index == 0) {
            false
        } else {
            getBoolean(getImageLockedKey(index), true)
        }
    }

    fun setImageLocked(index: Int, locked: Boolean) {
        putBoolean(getImageLockedKey(index), locked)
    }

    private fun getImageLockedKey(i: Int) = KEY_IMAGE_LOCKED + i

    /**
     * Only indices 1 through count-1 are checked, so index 0 is skipped: count 4 checks 1, 2 and
     * 3. A count of 1 or less returns true.
     */
    fun areAllImagesSolved(count: Int): Boolean {
        for (i in 1 until count) {
            if (!isImageSolved(i)) {
                return false
            }
        }
        return true
    }

    fun isImageSolved(index: Int): Boolean {
        return getBoolean(getImageSolvedKey(index))
    }

    fun setImageSolved(index: Int, solved: Boolean) {
        putBoolean(getImageSolvedKey(index), solved)
    }

    private fun getImageSolvedKey(i: Int) = KEY_IMAGE_SOLVED + i

    /**
     * valueOf throws IllegalArgumentException when the stored string is not a Difficulty constant
     * name. The default is Auto.
     */
    var difficulty: Difficulty
        get() = Difficulty.valueOf(getString(KEY_DIFFICULTY, Difficulty.Auto.name))
        set(value) = putString(KEY_DIFFICULTY, value.name)

    var solvedCount: Int
        get() = getInt(KEY_SOLVED_COUNT, 0)
        set(value) = putInt(KEY_SOLVED_COUNT, value)

    /**
     * Each level covers two solves: a solvedCount of 5 gives Level3. Any value of 12 or more, and
     * any negative value, falls to Level7.
     */
    val autoDifficulty: Difficulty
        get() {
            return when (solvedCount) {
                0, 1 -> Difficulty.Level1
                2, 3 -> Difficulty.Level2
                4, 5 -> Difficulty.Level3
                6, 7 -> Difficulty.Level4
                8, 9 -> Difficulty.Level5
                10, 11 -> Difficulty.Level6
                else -> Difficulty.Level7
            }
        }

    var areNotificationsOn: Boolean
        get() = getBoolean(KEY_NOTIFICATIONS_ON, true)
        set(value) = putBoolean(KEY_NOTIFICATIONS_ON, value)

    var notificationsHour: Int
        get() = getInt(KEY_NOTIFICATIONS_HOUR, NOTIFICATIONS_DEFAULT_HOUR)
        set(value) = putInt(KEY_NOTIFICATIONS_HOUR, value)

    var notificationsMinute: Int
        get() = getInt(KEY_NOTIFICATIONS_MINUTE, 0)
        set(value) = putInt(KEY_NOTIFICATIONS_MINUTE, value)

    var clicks: Int
        get() = getInt(KEY_CLICKS, 0)
        set(value) = putInt(KEY_CLICKS, value)

    /**
     * When no value is stored, the default is recomputed on every read as today's date at
     * 10:00:00.000 local time, which can already be in the past.
     */
    var alarmTime: Long
        get() {
            // Defaults to today at 10:00
            val c = Calendar.getInstance()
            c.set(Calendar.HOUR_OF_DAY, NOTIFICATIONS_DEFAULT_HOUR)
            c.set(Calendar.MINUTE, 0)
            c.set(Calendar.SECOND, 0)
            c.set(Calendar.MILLISECOND, 0)
            return getLong(ALARM_TIME, c.timeInMillis)
        }
        set(value) = putLong(ALARM_TIME, value)

    var isAlarmEnabled: Boolean
        get() = getBoolean(ALARM_ENABLED, true)
        set(value) = putBoolean(ALARM_ENABLED, value)

    /**
     * Removes the alarm time, the enabled flag and the seven day keys alarm_forDay_0 to
     * alarm_forDay_6. All removals go in one edit, saved asynchronously with apply, unlike the
     * committing setters.
     */
    fun removeAlarm() {
        val editor = prefs.edit()
        editor.remove(ALARM_TIME).remove(ALARM_ENABLED)
        (0..6).forEach { day ->
            editor.remove("alarm_forDay_$day")
        }
        editor.apply()
    }

    companion object {
        private const val PREFS_FILENAME = "shared_prefs"
        private const val ARE_ADS_OFF = "ads_off"
        private const val KEY_SOUNDS_ON = "sounds_on"
        private const val KEY_NEVER_SHOW_AGAIN = "never_show_again_"
        private const val KEY_ADS_CONSENTED = "ads_consent_given"
        private const val KEY_IMAGE_LOCKED = "image_locked_"
        private const val KEY_IMAGE_SOLVED = "image_solved_"
        private const val KEY_DIFFICULTY = "difficulty"
        private const val KEY_SOLVED_COUNT = "solved_count"
        private const val KEY_NOTIFICATIONS_ON = "KEY_NOTIFICATIONS_ON"
        private const val KEY_NOTIFICATIONS_HOUR = "KEY_NOTIFICATIONS_HOUR"
        private const val KEY_NOTIFICATIONS_MINUTE = "KEY_NOTIFICATIONS_MINUTE"
        const val NOTIFICATIONS_DEFAULT_HOUR = 10
        private const val KEY_CLICKS = "clicks"
        private const val ALARM_TIME = "ALARM_TIME_"
        private const val ALARM_ENABLED = "ALARM_ENABLED_"

        /**
         * These are date-format patterns: kk gives a 24-hour clock with hours 1 to 24, and "h:mm
         * a" gives a 12-hour clock with an AM/PM marker.
         */
        const val M24 = "kk:mm"
        const val M12 = "h:mm a"
        const val MINUTE_MS: Long = 60_000
        const val HOUR_MS: Long = 3_600_000
        /**
         * 24 × 3,600,000 = 86,400,000 ms.
         */
        const val DAY_MS: Long = 24 * HOUR_MS

        private const val DELIMITER = ", "
    }
}
