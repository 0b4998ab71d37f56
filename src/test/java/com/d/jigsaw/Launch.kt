package com.d.jigsaw

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ListView
import com.d.jigsaw.activities.MainActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/** Starts MainActivity as Android does, under the manifest's JigsawApp, and lets it settle. */
fun launch(): ActivityController<MainActivity> =
    Robolectric.buildActivity(MainActivity::class.java).setup().also { idle() }

/** Runs what is due on the main looper, and waits for the coroutines that post back to it. */
fun idle() {
    repeat(5) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
    shadowOf(Looper.getMainLooper()).idle()
}

fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/** Taps the row or cell at position, as a user would, and lets the app settle. */
fun clickRow(list: AdapterView<*>, position: Int) {
    list.performItemClick(list.getChildAt(position - list.firstVisiblePosition), position, list.getItemIdAtPosition(position))
    idle()
}

fun MainActivity.click(id: Int) {
    findViewById<View>(id).performClick()
    idle()
}

fun MainActivity.isShown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

fun MainActivity.nextStarted(): Intent? = shadowOf(this).nextStartedActivity

/** Taps the options button and returns the popup menu's list. */
fun MainActivity.openMenu(buttonId: Int): ListView {
    click(buttonId)
    return latestPopup()
}

fun latestPopup() = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView as ListView

fun ImageView.bitmap(): Bitmap = (drawable as BitmapDrawable).bitmap

fun MainActivity.asset(path: String): Bitmap = BitmapFactory.decodeStream(assets.open(path))

/** Start → Puzzles: the gallery. */
fun MainActivity.openGallery() = clickRow(findViewById(R.id.lvApps), 0)
