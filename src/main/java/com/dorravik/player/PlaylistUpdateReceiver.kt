/*
 * Handles the playlist auto-update alarm by refreshing the channel list over the Ethernet network
 * on a background thread. When Ethernet is missing or the refresh throws, it schedules a retry 24
 * hours out.
 */
package com.dorravik.player

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class PlaylistUpdateReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != "com.dorravik.player.action.PLAYLIST_AUTO_UPDATE") return
        // goAsync keeps the broadcast alive after onReceive returns, and finish in the finally
        // block releases it on every path, including the early return.
        val pending = goAsync()
        val appContext = context.applicationContext
        Thread {
            try {
                val network = NetworkTools.ethernetNetwork(appContext)
                if (network == null) {
                    DebugLog.write(appContext, "PLAYLIST-AUTO", "Weekly update skipped: Ethernet unavailable; retry in 24h")
                    PlaylistUpdateScheduler.scheduleRetry(appContext)
                    return@Thread
                }
                // The Ethernet network is passed on to the refresh. On success this code only logs
                // the channel count and schedules nothing.
                runCatching { ChannelRepository.refresh(appContext, network) }.onSuccess {
                    DebugLog.write(appContext, "PLAYLIST-AUTO", "Weekly playlist updated successfully: ${it.size} channels")
                }.onFailure {
                    DebugLog.exception(appContext, "PLAYLIST-AUTO", it)
                    PlaylistUpdateScheduler.scheduleRetry(appContext)
                }
            } finally {
                pending.finish()
            }
        }.start()
    }
}
