/*
 * Exercises the playlist repository against a local HTTP server over a simulated wired network. It
 * covers fallback through the sources in order, redirect following and its limits, playlist
 * validation, the saved cache with its source and final URLs, and the weekly alarm armed after a
 * successful refresh.
 */
package com.dorravik.player

import android.app.AlarmManager
import android.content.Context
import lan.Ethernet
import lan.PlaylistServer
import org.junit.After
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
class ChannelRepositoryTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("tv_lan", Context.MODE_PRIVATE)
    private val server = PlaylistServer()
    private val network = Ethernet.connect(app, "10.13.0.20")

    @After
    fun tearDown() = server.close()

    /**
     * Installs the paths as full server URLs in the given order, which is the order the repository
     * tries them.
     */
    private fun sources(vararg paths: String) =
        System.setProperty("dorravik.playlist.sources", paths.joinToString(",") { server.url(it) })

    /**
     * Returns the message of the IllegalStateException that refresh throws when every source
     * fails. A refresh that succeeds fails the test.
     */
    private fun refreshFailure(): String {
        try {
            ChannelRepository.refresh(app, network)
        } catch (error: IllegalStateException) {
            return error.message!!
        }
        throw AssertionError("refresh succeeded")
    }

    @Test
    fun refreshFallsBackToTheBackupAndSavesTheParsedPlaylist() {
        server.serve("/html", "<html>Router login</html>")
        server.serveSample("/tv.m3u")
        // The first source answers 404 and the second returns an HTML page, so only the third
        // yields channels.
        sources("/missing", "/html", "/tv.m3u")
        val started = System.currentTimeMillis()

        val channels = ChannelRepository.refresh(app, network)

        assertEquals(
            listOf(
                Channel("1", "Первый канал", server.url("/stream/first.ts")),
                Channel("5", "Россия 1", "udp://239.0.0.5:1234"),
                Channel("3", "Культура", server.url("/live/kultura.m3u8"))
            ),
            channels
        )
        // Only the working source is saved. Since it had no redirect, the stored source and final
        // URL are the same.
        assertTrue(File(app.filesDir, "tv.m3u").readText().startsWith("#EXTM3U"))
        assertEquals(server.url("/tv.m3u"), ChannelRepository.cachedSource(app))
        assertEquals(server.url("/tv.m3u"), ChannelRepository.cachedEffectiveUrl(app))
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!
        // 604,800,000 ms is seven days counted from the stored last-update time, which is no
        // earlier than the test start.
        assertEquals(prefs.getLong("playlist_last_update_ms", 0L) + 604_800_000L, alarm.triggerAtTime)
        assertTrue(alarm.triggerAtTime >= started + 604_800_000L)
        val log = DebugLog.read(app)
        // Each failure is logged per source, the first labelled PRIMARY and the next BACKUP, with
        // the exception class and message.
        assertTrue(log, log.contains("FAILED PRIMARY: ${server.url("/missing")} -> IllegalArgumentException: Playlist HTTP status: 404"))
        assertTrue(log, log.contains("FAILED BACKUP: ${server.url("/html")} -> IllegalArgumentException: Response is not an M3U playlist"))
    }

    @Test
    fun checkFollowsRedirectsAndSavesNothing() {
        // "../b/next" resolves against /a/start to /b/next, which then redirects to /tv.m3u, so
        // the check counts two hops and caches nothing.
        server.redirect("/a/start", "../b/next", 301)
        server.redirect("/b/next", "/tv.m3u", 307)
        server.serveSample("/tv.m3u")
        sources("/a/start")

        assertEquals(
            ChannelRepository.PlaylistCheck(3, 196, "1 Первый канал", server.url("/a/start"), server.url("/tv.m3u"), 2),
            ChannelRepository.check(app, network)
        )
        assertFalse(ChannelRepository.hasCache(app))
        assertEquals(null, ChannelRepository.cachedSource(app))
    }

    @Test
    fun badRedirectsAndFailingSourcesAreRefused() {
        // Four kinds of failure are tried in turn: a self-redirect, a non-HTTP target, an empty
        // Location, and a playlist with a header but no entries. The error joins them with " | "
        // in source order.
        server.redirect("/loop", "/loop")
        server.redirect("/ftp", "ftp://files.lan/tv.m3u")
        server.redirect("/nowhere", "")
        server.serve("/empty", "#EXTM3U\n# nothing here\n")
        sources("/loop", "/ftp", "/nowhere", "/empty")

        assertEquals(
            "No playlist source worked. " +
                "${server.url("/loop")} -> IllegalArgumentException: Playlist redirect loop: ${server.url("/loop")}" +
                " | ${server.url("/ftp")} -> IllegalArgumentException: Unsupported redirect protocol: ftp" +
                " | ${server.url("/nowhere")} -> IllegalArgumentException: Playlist HTTP 302 without Location header" +
                " | ${server.url("/empty")} -> IllegalArgumentException: Playlist contains no playable channels",
            refreshFailure()
        )

        (0..8).forEach { server.redirect("/hop$it", "/hop${it + 1}") }
        // hop0 through hop8 each redirect onward, so reaching hop9 takes nine redirects, one over
        // the limit of eight.
        sources("/hop0")
        assertTrue(refreshFailure().endsWith("Too many playlist redirects (>8)"))
        assertFalse(ChannelRepository.hasCache(app))
    }

    @Test
    fun cacheIsReadBackDroppedWhenCorruptAndCleared() {
        server.redirect("/tv.m3u", "/lists/final.m3u")
        // The relative entry resolves against the final URL /lists/final.m3u, not against the
        // source, which gives /lists/stream/1.ts. The entry has no number and comes back as 1.
        server.serve("/lists/final.m3u", "#EXTM3U\n#EXTINF:-1,Relative\nstream/1.ts\n")
        sources("/tv.m3u")
        ChannelRepository.refresh(app, network)

        assertEquals(
            listOf(Channel("1", "Relative", server.url("/lists/stream/1.ts"))),
            ChannelRepository.loadCacheOnly(app)
        )
        assertEquals(File(app.filesDir, "tv.m3u").length().toString(), ChannelRepository.cacheInfo(app))

        ChannelRepository.clearCache(app)
        assertFalse(File(app.filesDir, "tv.m3u").exists())
        assertEquals(null, ChannelRepository.cachedSource(app))
        assertEquals(null, ChannelRepository.cachedEffectiveUrl(app))
        assertEquals("", ChannelRepository.cacheInfo(app))

        // A cache that does not parse as a playlist reads as empty and is deleted.
        File(app.filesDir, "tv.m3u").writeText("\u0000\u0001 not a playlist")
        assertEquals(emptyList<Channel>(), ChannelRepository.loadCacheOnly(app))
        assertFalse(File(app.filesDir, "tv.m3u").exists())
    }
}
