/*
 * Checks the flows a rewarded ad pays for, and also the reminder and the ad consent. Saving copies
 * the full image to the device's pictures after a storage permission request, with an explanation
 * dialog and a write that fails. Setting a wallpaper is tested on its own and straight after a
 * win. The reminder alarm must post its notification and schedule the next one, and the consent
 * form's choice must reach later ad requests as the npa extra. Permission answers come back as the
 * result of the request activity that Robolectric records.
 */
package com.d.jigsaw

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager
import android.app.WallpaperManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import android.widget.TextView
import com.d.jigsaw.activities.MainActivity
import com.d.jigsaw.app.JigsawApp
import com.google.ads.consent.ConsentForm
import com.google.ads.consent.ConsentStatus
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.reward.RewardedVideoAd
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStream
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class RewardsTest {
    /**
     * In the puzzle options, item 4 saves to the gallery and item 5 sets the wallpaper, as the
     * tests below show.
     */
    private fun MainActivity.pick(item: Int) = clickRow(openMenu(R.id.ibOptionsPuzzle), item)

    /** The system's answer to the storage request, as it comes back to the activity. */
    private fun MainActivity.answerPermission(result: Int) {
        // The request must use code 1. A granted answer also grants the permission to the app so
        // later checks see it, and the result is then delivered as the system would deliver it.
        val request = shadowOf(this).nextStartedActivityForResult
        assertEquals(1, request.requestCode)
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf(application).grantPermissions(WRITE_EXTERNAL_STORAGE)
        shadowOf(this).receiveResult(request.intent, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, arrayOf(WRITE_EXTERNAL_STORAGE))
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(result)))
        idle()
    }

    @Test
    fun saveToGalleryAsksForStorageThenCopiesTheImageForARewardedAd() {
        RewardedVideoAd.fillNextLoad = true
        val activity = launch().get()
        activity.openPuzzle(0)
        // With a rationale wanted, the app first shows the explanation dialog.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true)
        activity.pick(4)
        var explanation = ShadowDialog.getLatestDialog()
        val message = explanation.findViewById<TextView>(android.R.id.message).text.toString()
        assertEquals(activity.getString(R.string.storage_permissions_explanation), message)
        // Declining the explanation ends the flow, and no permission request is started.
        explanation.press(DialogInterface.BUTTON_NEGATIVE)
        assertFalse(explanation.isShowing)
        assertNull(shadowOf(activity).nextStartedActivityForResult)

        activity.pick(4)
        explanation = ShadowDialog.getLatestDialog()
        explanation.press(DialogInterface.BUTTON_POSITIVE)
        activity.answerPermission(PackageManager.PERMISSION_DENIED)
        // A denial opens no new dialog: the explanation is still the latest one.
        assertSame(explanation, ShadowDialog.getLatestDialog())

        // With no rationale, the request goes straight out, and once it is granted the rewarded
        // offer follows.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, false)
        activity.pick(4)
        activity.answerPermission(PackageManager.PERMISSION_GRANTED)
        val saved = ByteArrayOutputStream()
        val resolver = shadowOf(activity.contentResolver)
        // The first inserted image gets id 1, and its saved bytes are captured here.
        resolver.registerOutputStream(Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/1"), saved)
        RewardedVideoAd.fillNextLoad = true
        latestDialog().press(DialogInterface.BUTTON_POSITIVE)
        // The copy runs in the background, so the test waits for both the bytes and the toast.
        idleUntil { saved.size() > 0 && ShadowToast.getTextOfLatestToast() != null }
        // The saved file is the asset byte for byte, not a re-encoded bitmap, and it is filed
        // under Pictures/Puzzles.
        assertTrue(activity.assets.open("fullsize/puzzle_01.jpg").readBytes().contentEquals(saved.toByteArray()))
        assertEquals("Pictures/Puzzles", resolver.insertStatements[0].contentValues.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        assertEquals("Saved to Puzzles/puzzle_01.jpg", ShadowToast.getTextOfLatestToast())

        // A stream that throws on its first byte makes the write of the second save, id 2, fail.
        resolver.registerOutputStream(Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/2"), object : OutputStream() {
            override fun write(b: Int) = throw IOException("disk full")
        })
        activity.pick(4)
        latestDialog().press(DialogInterface.BUTTON_POSITIVE)
        // The failed save shows the generic error toast, the second toast of the test.
        idleUntil { ShadowToast.shownToastCount() == 2 }
        assertEquals(activity.getString(R.string.error_occurred), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun setAsWallpaperSetsTheFullImageForARewardedAd() {
        RewardedVideoAd.fillNextLoad = true
        val activity = launch().get()
        activity.openPuzzle(0)
        RewardedVideoAd.fillNextLoad = true
        activity.pick(5)
        latestDialog().press(DialogInterface.BUTTON_POSITIVE)
        // The wallpaper is set from the full-size image: its pixel at (360, 360) matches the
        // asset's.
        val file = WallpaperManager.getInstance(activity).getWallpaperFile(WallpaperManager.FLAG_SYSTEM)!!
        val wallpaper = BitmapFactory.decodeFileDescriptor(file.fileDescriptor)
        assertEquals(activity.asset("fullsize/puzzle_01.jpg").getPixel(360, 360), wallpaper.getPixel(360, 360))
        assertEquals(activity.getString(R.string.set_as_wallpaper_success), ShadowToast.getTextOfLatestToast())

        // After a win, positive leads to the wallpaper offer; accepting it sets the wallpaper
        // again and returns to the gallery, making two success toasts in all.
        activity.solve(3, 3)
        latestDialog().press(DialogInterface.BUTTON_POSITIVE)
        latestDialog().press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(2, ShadowToast.shownToastCount())
        assertTrue(activity.isShown(R.id.galleryScreen))
    }

    @Test
    fun theReminderPostsItsNotificationAndSchedulesTheNextOne() {
        val app = JigsawApp.app
        val alarms = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // The reminder's pending intent is taken from the scheduled alarm and cancelled, so any
        // alarm found later must come from the reminder itself.
        val reminder = shadowOf(alarms).peekNextScheduledAlarm()!!.operation!!
        alarms.cancel(reminder)
        assertNull(alarms.nextAlarmClock)
        // Firing it by hand must post one notification on the reminders channel with the app's
        // name and text, cancelled on tap and opening MainActivity, and must schedule the next
        // alarm at 10.
        reminder.send()
        idle()

        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("reminders", notification.channelId)
        assertEquals(app.getString(R.string.app_name), notification.extras.getString("android.title"))
        assertEquals(app.getString(R.string.notification_content), notification.extras.getString("android.text"))
        assertTrue(notification.flags and android.app.Notification.FLAG_AUTO_CANCEL != 0)
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component?.className)
        val next = Calendar.getInstance().apply { timeInMillis = alarms.nextAlarmClock.triggerTime }
        assertEquals(10, next.get(Calendar.HOUR_OF_DAY))

        // A stored reminder time outlasts a restart of the app's process.
        JigsawApp.prefs.notificationsHour = 8
        JigsawApp.prefs.notificationsMinute = 30
        // onCreate is called directly to rerun the start-up scheduling, which must read the stored
        // 8:30.
        app.onCreate()
        val restarted = Calendar.getInstance().apply { timeInMillis = alarms.nextAlarmClock.triggerTime }
        assertEquals(8 to 30, restarted.get(Calendar.HOUR_OF_DAY) to restarted.get(Calendar.MINUTE))
    }

    @Test
    fun theConsentFormIsShownAndItsChoiceDecidesNonPersonalisedAds() {
        // Reads npa from the AdMob extras of the last ad request; null means the extra is absent.
        fun npa() = AdRequest.last?.getNetworkExtrasBundle(AdMobAdapter::class.java)?.getString("npa")
        val controller = launch()
        // Choosing non-personalised leaves adsConsentGiven false, and the request made after a
        // pause and resume carries npa=1.
        ConsentForm.shown!!.close(ConsentStatus.NON_PERSONALIZED)
        assertFalse(JigsawApp.prefs.adsConsentGiven)
        controller.pause().resume()
        assertEquals("1", npa())

        // A second launch shows the form again; choosing personalised sets the consent, and later
        // requests carry no npa.
        val again = launch()
        ConsentForm.shown!!.close(ConsentStatus.PERSONALIZED)
        assertTrue(JigsawApp.prefs.adsConsentGiven)
        again.pause().resume()
        assertNull(npa())
    }
}
