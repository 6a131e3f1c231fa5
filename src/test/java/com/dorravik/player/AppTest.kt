/*
 * Checks application-wide wiring under Robolectric. Startup must have armed the weekly playlist
 * alarm and must log uncaught thread exceptions. The log screen must show the log file, and the
 * home entry point must hand over to the player and close itself.
 */
package com.dorravik.player

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun startArmsWeeklyUpdateAndLogsUncaughtExceptions() {
        val next = app.getSharedPreferences("tv_lan", Context.MODE_PRIVATE).getLong("playlist_next_update_ms", 0L)
        // The pending alarm must fire exactly at the stored next-update time and target
        // PlaylistUpdateReceiver.
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!
        assertEquals(next, alarm.triggerAtTime)
        assertEquals(PlaylistUpdateReceiver::class.java.name, shadowOf(alarm.operation).savedIntent.component?.className)
        // The window is six to seven days of 86,400,000 ms each, which leaves room for the time
        // between arming and this check.
        assertTrue(next - System.currentTimeMillis() in 6 * 86_400_000L..7 * 86_400_000L)

        // join returns only after the dying thread has run its uncaught-exception handler, so the
        // log can be read right away.
        Thread({ throw IllegalStateException("boom") }, "worker").apply { start(); join() }
        val log = DebugLog.read(app)
        assertTrue(log, log.contains("[FATAL] Uncaught exception on worker"))
        assertTrue(log, log.contains("IllegalStateException: boom"))
    }

    @Test
    fun logScreenShowsTheLog() {
        DebugLog.write(app, "TEST", "line for the screen")
        val activity = Robolectric.buildActivity(LogActivity::class.java).setup().get()
        // The log screen's root is expected to be a ScrollView that wraps the TextView.
        val text = ((activity.findViewById<ViewGroup>(android.R.id.content)!!
            .getChildAt(0) as ScrollView).getChildAt(0) as TextView).text
        assertTrue(text.contains("[TEST] line for the screen"))
    }

    @Test
    fun homeIntentBringsTheTvScreenToFront() {
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component?.className)
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_REORDER_TO_FRONT != 0)
        assertTrue(activity.isFinishing)
    }
}
