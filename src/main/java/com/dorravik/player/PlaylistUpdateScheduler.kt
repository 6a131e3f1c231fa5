/*
 * Keeps one pending alarm that broadcasts the playlist auto-update action to
 * PlaylistUpdateReceiver, and stores its trigger time in the "tv_lan" preferences. Callers pick
 * the time: a stored next time, seven days after the last success, or 24 hours from now.
 * scheduleAt clamps every request to at least one minute ahead and replaces any earlier alarm.
 */
package com.dorravik.player

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import java.io.File

object PlaylistUpdateScheduler {

    private const val REQUEST_CODE = 1707
    private const val MIN_DELAY_MS = 60_000L

    fun ensureScheduled(context: Context) {
        val appContext = context.applicationContext
        val prefs = appContext.getSharedPreferences("tv_lan", Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val stored = prefs.getLong("playlist_next_update_ms", 0L)
        // A stored next time wins. Otherwise seven days (604,800,000 ms) are added to the recorded
        // last success, or failing that to the modification time of a non-empty tv.m3u, or else to
        // now.
        val plannedAt = if (stored > 0L) {
            stored
        } else {
            val lastSuccess = prefs.getLong("playlist_last_update_ms", 0L)
                .takeIf { it > 0L }
                ?: File(appContext.filesDir, "tv.m3u")
                    .takeIf { it.isFile && it.length() > 0L }
                    ?.lastModified()
                    ?.takeIf { it > 0L }
                ?: now
            lastSuccess + 604_800_000L
        }
        // An overdue time is pushed to one minute from now: for example, a stored time an hour in
        // the past fires at now + 60,000 ms.
        scheduleAt(appContext, maxOf(plannedAt, now + MIN_DELAY_MS))
    }

    fun scheduleSevenDaysFromLastSuccess(context: Context) {
        val appContext = context.applicationContext
        val prefs = appContext.getSharedPreferences("tv_lan", Context.MODE_PRIVATE)
        val lastSuccess = prefs.getLong("playlist_last_update_ms", 0L)
            .takeIf { it > 0L } ?: System.currentTimeMillis()
        scheduleAt(appContext, lastSuccess + 604_800_000L)
    }

    fun scheduleRetry(context: Context) {
        scheduleAt(context.applicationContext, System.currentTimeMillis() + 86_400_000L)
    }

    private fun scheduleAt(context: Context, requestedAt: Long) {
        val alarmManager = context.getSystemService(AlarmManager::class.java) ?: return
        val now = System.currentTimeMillis()
        val triggerAt = maxOf(requestedAt, now + MIN_DELAY_MS)
        val intent = Intent(context, PlaylistUpdateReceiver::class.java)
            .setAction("com.dorravik.player.action.PLAYLIST_AUTO_UPDATE")
        // The request code, action and component are the same on every call, so this matches the
        // earlier PendingIntent. FLAG_UPDATE_CURRENT reuses it, and cancel drops the old alarm
        // before the new one is set.
        val pending = PendingIntent.getBroadcast(
            context,
            REQUEST_CODE,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        alarmManager.cancel(pending)
        alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pending)
        context.getSharedPreferences("tv_lan", Context.MODE_PRIVATE)
            .edit()
            .putLong("playlist_next_update_ms", triggerAt)
            .apply()
        // Integer division truncates, so a one-minute delay logs "0h" and a 36-hour delay logs
        // "36h".
        val hours = ((triggerAt - now) / 3_600_000L).coerceAtLeast(0)
        DebugLog.write(context, "PLAYLIST-AUTO", "Next automatic playlist check scheduled in ${hours}h")
    }
}
