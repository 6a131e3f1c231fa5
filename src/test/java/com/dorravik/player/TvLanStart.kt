package com.dorravik.player

import lan.Ethernet
import lan.PlaylistServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The app's start on this machine, not a test (the test run leaves it out; see README): the app
 * comes up from its manifest on a host with Ethernet, and its playlist source is the sample
 * playlist in stubs/ served on loopback. Prints what the TV screen shows and the diagnostic log.
 */
@RunWith(RobolectricTestRunner::class)
class TvLanStart {
    @Test
    fun start() {
        // use stops the server when the block ends, including when waitUntil times out with an
        // AssertionError.
        PlaylistServer().use { server ->
            server.serveSample("/tv.m3u")
            // The URL carries the port the OS picked when the server was created, so it can only
            // be read after construction.
            System.setProperty("dorravik.playlist.sources", server.url("/tv.m3u"))
            val app = RuntimeEnvironment.getApplication()
            // The wired network is registered before the activity is built, so it is already
            // present at the activity's first lifecycle call.
            Ethernet.connect(app, "10.13.0.20")
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            waitUntil { playingUrl(activity) != null }
            println("=== Экран TV Lan ===\n${screenText(activity)}\nВидео: ${playingUrl(activity)}")
            println("=== Диагностический лог ===\n${DebugLog.read(app)}")
        }
    }
}
