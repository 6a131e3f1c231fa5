/*
 * Tests the weekly playlist update: the alarm receiver's success and retry paths, that unrelated
 * broadcasts change nothing, and how ensureScheduled picks the next trigger. The receiver works in
 * the background, so each test fires the alarm and waits for its log line before checking the
 * re-armed time.
 */
package com.dorravik.player

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import lan.Ethernet
import lan.PlaylistServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PlaylistUpdateTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("tv_lan", Context.MODE_PRIVATE)
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))

    private fun nextUpdate() = prefs.getLong("playlist_next_update_ms", 0L)

    /** Fires the armed alarm and waits until the receiver has written [logLine]. */
    private fun fireAlarmAndWaitFor(logLine: String) {
        alarms.fireAlarm(alarms.peekNextScheduledAlarm()!!)
        waitUntil { DebugLog.read(app).contains(logLine) }
    }

    private fun assertArmedIn(delayMs: Long) {
        // The trigger must fall within the minute before now plus delayMs and must match the
        // stored next-update time.
        val delay = alarms.peekNextScheduledAlarm()!!.triggerAtTime - System.currentTimeMillis()
        assertTrue("$delay", delay in delayMs - 60_000L..delayMs)
        assertEquals(alarms.peekNextScheduledAlarm()!!.triggerAtTime, nextUpdate())
    }

    @Test
    fun weeklyAlarmUpdatesThePlaylistOrRetriesNextDay() {
        // There is no Ethernet yet, so the update is skipped and re-armed for 86,400,000 ms, one
        // day.
        fireAlarmAndWaitFor("Weekly update skipped: Ethernet unavailable; retry in 24h")
        assertArmedIn(86_400_000L)

        PlaylistServer().use { server ->
            server.serve("/tv.m3u", "#EXTM3U\n#EXTINF:-1,Один\nhttp://tv.lan/1.ts\n")
            System.setProperty("dorravik.playlist.sources", server.url("/tv.m3u"))
            Ethernet.connect(app, "10.13.0.20")
            fireAlarmAndWaitFor("Weekly playlist updated successfully: 1 channels")
            assertTrue(ChannelRepository.hasCache(app))
            assertArmedIn(604_800_000L)

            // A 500 response fails the only source, so the retry falls back to one day.
            server.serve("/tv.m3u", "", 500)
            fireAlarmAndWaitFor("No playlist source worked")
            assertArmedIn(86_400_000L)
        }
    }

    @Test
    fun otherBroadcastsAreIgnored() {
        val armed = nextUpdate()
        app.sendBroadcast(Intent(app, PlaylistUpdateReceiver::class.java).setAction("other"))
        // Gives background work time to run before checking that no update was logged and the
        // alarm time is unchanged.
        waitUntil { true }
        Thread.sleep(300)
        assertFalse(DebugLog.read(app).contains("Weekly update"))
        assertEquals(armed, nextUpdate())
    }

    @Test
    fun ensureScheduledPrefersStoredTimeThenLastSuccessThenCacheFile() {
        val now = System.currentTimeMillis()
        // A stored time that has already passed is armed within the next minute.
        prefs.edit().putLong("playlist_next_update_ms", now - 5_000L).apply()
        PlaylistUpdateScheduler.ensureScheduled(app)
        assertArmedIn(60_000L)

        // With no stored time, a last success one day ago leaves six days of the week.
        prefs.edit().remove("playlist_next_update_ms").putLong("playlist_last_update_ms", now - 86_400_000L).apply()
        PlaylistUpdateScheduler.ensureScheduled(app)
        assertArmedIn(6 * 86_400_000L)

        prefs.edit().clear().apply()
        // With no preferences at all, a cache file modified three days ago leaves four days.
        File(app.filesDir, "tv.m3u").apply { writeText("#EXTM3U\n") }.setLastModified(now - 3 * 86_400_000L)
        PlaylistUpdateScheduler.ensureScheduled(app)
        assertArmedIn(4 * 86_400_000L)
    }
}
