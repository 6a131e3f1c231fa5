/*
 * Drives MainActivity under Robolectric with a local playlist server. It covers first-channel
 * playback, remote switching with wrap-around, offline and cache behaviour, the home-screen tile
 * toggle, and the menu's refresh and check items. Loading and menu work run on worker threads, so
 * each test waits for the resulting text, URL or dialog.
 */
package com.dorravik.player

import android.app.AlertDialog
import android.content.Context
import android.view.KeyEvent
import lan.Ethernet
import lan.PlaylistServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("tv_lan", Context.MODE_PRIVATE)
    private val server = PlaylistServer()

    @Before
    fun setUp() {
        server.serveSample("/tv.m3u")
        System.setProperty("dorravik.playlist.sources", server.url("/tv.m3u"))
    }

    @After
    fun tearDown() = server.close()

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun launchOnEthernet(): MainActivity {
        Ethernet.connect(app, "10.13.0.20")
        // Returns only after the background load has started a channel.
        return launch().also { activity -> waitUntil { playingUrl(activity) != null } }
    }

    private fun press(activity: MainActivity, keyCode: Int) =
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))

    /** Picks a menu item and returns the menu, which stays the latest dialog until a new one opens. */
    private fun menuItem(activity: MainActivity, index: Int): AlertDialog {
        press(activity, KeyEvent.KEYCODE_MENU)
        return ShadowAlertDialog.getLatestAlertDialog().also { shadowOf(it).clickOnItem(index) }
    }

    private fun awaitMessage(menu: AlertDialog): String {
        // Each result opens a new dialog, so waiting until the latest dialog differs from the menu
        // waits for the worker to finish.
        waitUntil { ShadowAlertDialog.getLatestAlertDialog() != menu }
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
    }

    @Test
    fun watchTvPlaysTheFirstChannel() {
        val activity = launchOnEthernet()
        assertEquals(server.url("/stream/first.ts"), playingUrl(activity))
        assertTrue(playerOf(activity).isPlaying)
        assertEquals("1 Первый канал", screenText(activity))
    }

    @Test
    fun remoteSwitchesChannelsAndWraps() {
        val activity = launchOnEthernet()
        press(activity, KeyEvent.KEYCODE_CHANNEL_UP)
        assertEquals("udp://239.0.0.5:1234", playingUrl(activity))
        assertEquals("5 Россия 1", screenText(activity))
        press(activity, KeyEvent.KEYCODE_DPAD_DOWN)
        press(activity, KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals(server.url("/live/kultura.m3u8"), playingUrl(activity))
        press(activity, KeyEvent.KEYCODE_DPAD_UP)
        assertEquals("1 Первый канал", screenText(activity))
    }

    @Test
    fun networkProblemsAreShownAndTheCacheStillPlays() {
        // With no Ethernet and no cache, only the connection status shows and nothing plays.
        val withoutCache = launch()
        waitUntil { screenText(withoutCache).contains("Ethernet: НЕ ПОДКЛЮЧЕН") }
        assertEquals(null, playingUrl(withoutCache))

        // tvg-chno=7 supplies the number shown in the title.
        File(app.filesDir, "tv.m3u").writeText("#EXTM3U\n#EXTINF:-1 tvg-chno=7,Кэш\nhttp://cache.lan/7.ts\n")
        val fromCache = launch()
        waitUntil { playingUrl(fromCache) != null }
        assertEquals("http://cache.lan/7.ts", playingUrl(fromCache))
        assertTrue(screenText(fromCache).startsWith("7 Кэш\nEthernet: НЕ ПОДКЛЮЧЕН"))

        Ethernet.connect(app, "192.168.1.7")
        // Even with Ethernet, the cached list plays instead of the server's sample, and the only
        // note is the address warning.
        val wrongAddress = launch()
        waitUntil { playingUrl(wrongAddress) != null }
        assertEquals("7 Кэш\nВнимание: адрес ТВ не из сети 10.13.*: 192.168.1.7", screenText(wrongAddress))
    }

    @Test
    fun homeScreenTileIsPublishedAtStartAndRemovedFromTheMenu() {
        // Declares the leanback feature, the platform's mark of a TV device, before launch.
        shadowOf(app.packageManager).setSystemFeature("android.software.leanback", true)
        Ethernet.connect(app, "10.13.0.20")
        val activity = launch()
        // Publishing runs on a worker at launch, and a stored program id shows that it finished.
        waitUntil { prefs.getLong("home_program_id", -1L) > 0L }
        assertTrue(prefs.getLong("home_channel_id", -1L) > 0L)

        // Menu item 4 turns the tile off: the flag is stored as false and the saved channel id is
        // removed.
        assertEquals("Главный экран Google TV: плитка TV Lan удалена.", awaitMessage(menuItem(activity, 4)))
        assertFalse(prefs.getBoolean("home_channel_enabled", true))
        assertFalse(prefs.contains("home_channel_id"))
        assertEquals("выключен", TvHomeChannelManager.status(app))
    }

    @Test
    fun menuUpdatesThePlaylist() {
        val activity = launchOnEthernet()
        // The playlist is replaced after launch, so the refresh must download the new one-channel
        // list.
        server.serve("/tv.m3u", "#EXTM3U\n#EXTINF:-1 tvg-chno=9,Новый\nhttp://new.lan/9.ts\n")
        menuItem(activity, 0)
        waitUntil { screenText(activity).contains("Плейлист обновлён") }
        assertEquals("9 Новый\nПлейлист обновлён: каналов 1", screenText(activity))
        assertEquals("http://new.lan/9.ts", playingUrl(activity))
    }

    @Test
    fun menuChecksThePlaylistAndShowsFailures() {
        val activity = launchOnEthernet()
        // A relative redirect to tv.m3u counts as one hop in the check result.
        server.redirect("/start", "tv.m3u")
        System.setProperty("dorravik.playlist.sources", server.url("/start"))
        assertEquals(
            "Плейлист в порядке\nКаналов: 3\nРазмер: 196 байт\nПервый канал: 1 Первый канал" +
                "\nИсточник: ${server.url("/start")}\nИтоговый URL: ${server.url("/tv.m3u")}\nПеренаправлений: 1",
            awaitMessage(menuItem(activity, 1))
        )

        // A 404 source makes the check fail, and the failure text reaches the dialog.
        System.setProperty("dorravik.playlist.sources", server.url("/missing"))
        assertTrue(awaitMessage(menuItem(activity, 1)).startsWith("Ошибка проверки плейлиста: No playlist source worked."))
    }
}
