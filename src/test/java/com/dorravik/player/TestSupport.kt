/*
 * Helpers that pump the main looper until a condition holds and read the status text, player and
 * playing URL out of the activity's root layout.
 */
package com.dorravik.player

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [condition] holds, while background threads do their work. */
fun waitUntil(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 15_000
    while (true) {
        // Idling runs every task already queued on the main looper, so results posted from
        // background threads reach the views before the condition is checked.
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        if (System.currentTimeMillis() > deadline) throw AssertionError("Timed out waiting")
        Thread.sleep(10)
    }
}

/**
 * Expects the content root's first child to be a ViewGroup with the PlayerView at index 0 and the
 * TextView at index 1; any other layout throws here.
 */
private fun root(activity: Activity) =
    activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup

fun screenText(activity: Activity): String = (root(activity).getChildAt(1) as TextView).text.toString()

fun playerOf(activity: Activity): Player = (root(activity).getChildAt(0) as PlayerView).player!!

fun playingUrl(activity: Activity): String? = playerOf(activity).currentMediaItem?.localConfiguration?.uri?.toString()
