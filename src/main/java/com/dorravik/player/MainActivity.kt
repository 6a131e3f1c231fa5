/*
 * Runs the full-screen TV player: it loads the channel list on a worker thread, plays the chosen
 * channel's URL with ExoPlayer, lays a title line and a status line over the video, and maps
 * remote keys to channel switching and a menu. Fields are touched only on the main thread.
 * Background work hands its result back through runOnUiThread, and render rebuilds the overlay
 * from channelTitle and status. onCreate must build the player before the view that attaches to
 * it. onStop stops playback, onStart restarts the current channel, and onDestroy releases the
 * player for good.
 */
package com.dorravik.player

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

/**
 * This opt-in is needed because some media3 calls here, such as giving the renderers factory a
 * codec selector, are marked unstable.
 */
@androidx.media3.common.util.UnstableApi
class MainActivity : Activity() {
    /**
     * Created once in onCreate and released in onDestroy, and every lifecycle callback in between
     * reuses it.
     */
    private lateinit var player: ExoPlayer
    private lateinit var infoView: TextView
    private var channels: List<Channel> = emptyList()
    /**
     * Survives reloads, because setChannels keeps it while it is still a valid index in the new
     * list.
     */
    private var currentIndex = 0
    /**
     * These are the two overlay lines. render leaves out a null one, so the overlay shows two
     * lines, one line or none.
     */
    private var channelTitle: String? = null
    private var status: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.statusBarColor = Color.BLACK
        window.navigationBarColor = Color.BLACK

        // Video decoders are limited to hardware ones; see HardwareOnlyCodecSelector.
        val renderersFactory = DefaultRenderersFactory(this)
            .setMediaCodecSelector(HardwareOnlyCodecSelector)
        // Building from this factory makes the hardware-only selection apply to every renderer the
        // player creates.
        player = ExoPlayer.Builder(this, renderersFactory).build()
        player.addListener(object : Player.Listener {
            // Logs the stack and then the decoder list for the current video MIME type, which
            // shows whether any accepted decoder existed. The message then replaces the status
            // line.
            override fun onPlayerError(error: PlaybackException) {
                DebugLog.exception(this@MainActivity, "PLAYER", error)
                DebugLog.write(
                    this@MainActivity,
                    "PLAYER",
                    HardwareOnlyCodecSelector.describeVideoDecoders(player.videoFormat?.sampleMimeType)
                )
                showStatus("Ошибка воспроизведения: ${error.message}")
            }
        })

        val playerView = PlayerView(this).apply {
            setBackgroundColor(Color.BLACK)
            // Inside apply, the plain name would mean the view's own player property, so the
            // activity's instance is named explicitly.
            player = this@MainActivity.player
        }
        infoView = TextView(this).apply {
            setTextColor(Color.WHITE)
            setShadowLayer(4f, 0f, 0f, Color.BLACK)
            textSize = 22f
            gravity = Gravity.START
            setPadding(dp(32), dp(24), dp(32), dp(24))
        }
        val root = FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            // Children are drawn in the order they are added, so the text view added next lies on
            // top of the video.
            addView(playerView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            addView(
                infoView,
                FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.TOP
                )
            )
        }
        setContentView(root)

        DebugLog.write(this, "MAIN", "MainActivity created, action=${intent?.action}")
        showStatus("Загрузка каналов…")
        loadChannels()

        if (TvHomeChannelManager.enabled(this)) {
            // The thread captures the application context, not the activity. runCatching keeps a
            // publishing failure from killing the thread, so the failure is only logged.
            val appContext = applicationContext
            Thread {
                runCatching { TvHomeChannelManager.ensurePublished(appContext) }
                    .onFailure { DebugLog.exception(appContext, "HOME-CHANNEL", it) }
            }.start()
        }
    }

    override fun onStart() {
        // On the first start the list is normally still empty while the worker loads it. After a
        // return from onStop, the current channel is prepared again because stop reset the player.
        super.onStart()
        if (channels.isNotEmpty()) playChannel(currentIndex)
    }

    override fun onStop() {
        // Stopping, rather than pausing, drops buffers and network use while the screen is hidden.
        player.stop()
        super.onStop()
    }

    override fun onDestroy() {
        player.release()
        super.onDestroy()
    }

    /**
     * Without Ethernet only the cache is used and the screen shows the Ethernet status. A wired
     * address outside 10.13.* is shown as a warning.
     */
    private fun loadChannels() {
        // Network and file access stay off the main thread, and the results are posted back at the
        // end.
        Thread {
            val network = NetworkTools.ethernetNetwork(this)
            val notes = mutableListOf<String>()
            if (network == null) {
                notes += NetworkTools.ethernetStatus(this)
            } else {
                val snapshot = NetworkTools.ethernetSnapshot(this)
                // The warning lists every IPv4 address, and an empty list is shown as not
                // determined.
                if (!snapshot.hasCorrectTelevisionIp) {
                    notes += "Внимание: адрес ТВ не из сети 10.13.*: " +
                        snapshot.ipv4.joinToString().ifBlank { "не определён" }
                }
            }
            // A failure is logged and adds a note, and the result falls back to an empty list, so
            // the screen shows the note and no channel plays.
            val loaded = runCatching {
                if (network != null) {
                    ChannelRepository.loadCachedOrDownload(this, network)
                } else {
                    ChannelRepository.loadCacheOnly(this)
                }
            }.onFailure {
                DebugLog.exception(this, "LOAD", it)
                notes += "Ошибка загрузки плейлиста: ${it.message}"
            }.getOrDefault(emptyList())
            runOnUiThread {
                // The activity may have closed during the load, and in that case the result is
                // dropped instead of being applied to its views.
                if (isDestroyed) return@runOnUiThread
                // With no notes the status becomes null, so the overlay shows only the channel
                // title and the loading text disappears.
                status = notes.joinToString("\n").ifBlank { null }
                setChannels(loaded)
            }
        }.start()
    }

    private fun setChannels(list: List<Channel>) {
        channels = list
        if (list.isEmpty()) {
            channelTitle = null
            render()
        } else {
            // The current position is kept when it still fits. For example, index 4 against a new
            // list of 3 channels falls back to 0.
            playChannel(currentIndex.takeIf { it in list.indices } ?: 0)
        }
    }

    private fun playChannel(index: Int) {
        val channel = channels[index]
        currentIndex = index
        DebugLog.write(this, "PLAY", "${channel.number} ${channel.name} -> ${channel.url}")
        // setMediaItem replaces what was loaded, prepare starts fetching the stream, and play
        // begins once it is ready.
        player.setMediaItem(MediaItem.fromUri(channel.url))
        player.prepare()
        player.play()
        channelTitle = "${channel.number} ${channel.name}"
        render()
    }

    /**
     * Moves by one channel, wrapping at both ends.
     */
    private fun switchChannel(step: Int) {
        if (channels.isEmpty()) return
        // Adding channels.size keeps the sum non-negative before the modulo. With 3 channels at
        // index 0, step -1 gives (0 - 1 + 3) % 3 = 2, and step 1 at index 2 gives 6 % 3 = 0.
        playChannel((currentIndex + step + channels.size) % channels.size)
    }

    private fun showStatus(message: String) {
        status = message
        render()
    }

    private fun render() {
        // A title plus a note gives two lines. With both null, the overlay is empty.
        infoView.text = listOfNotNull(channelTitle, status).joinToString("\n")
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Key presses before onCreate sets up the view, and every non-DOWN action such as key
        // release, go to the default handling.
        if (!::infoView.isInitialized || event.action != KeyEvent.ACTION_DOWN) {
            return super.dispatchKeyEvent(event)
        }
        // Up keys step forward in the list and down keys step back. Returning true consumes the
        // press, so no default focus handling follows.
        return when (event.keyCode) {
            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_CHANNEL_UP -> {
                switchChannel(1)
                true
            }
            KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN -> {
                switchChannel(-1)
                true
            }
            KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                showMenu()
                true
            }
            else -> super.dispatchKeyEvent(event)
        }
    }

    private fun showMenu() {
        val homeItem = if (TvHomeChannelManager.enabled(this)) {
            "Главный экран Google TV: выключить"
        } else {
            "Главный экран Google TV: включить"
        }
        val items = arrayOf(
            "Обновить плейлист",
            "Проверить плейлист",
            "Очистить кэш плейлиста",
            "Состояние",
            homeItem,
            "Диагностический лог"
        )
        AlertDialog.Builder(this)
            .setTitle("TV Lan")
            .setItems(items) { _, which ->
                when (which) {
                    0 -> refreshPlaylist()
                    1 -> checkPlaylist()
                    // Clearing touches files, so it runs on a worker. Its result goes to the
                    // status line, while state and check results open a dialog.
                    2 -> inBackground(::showStatus) {
                        ChannelRepository.clearCache(this)
                        "Кэш плейлиста очищен"
                    }
                    3 -> inBackground(::showMessage) { stateText() }
                    4 -> toggleHomeChannel()
                    5 -> startActivity(Intent(this, LogActivity::class.java))
                }
            }
            .show()
    }

    private fun refreshPlaylist() {
        showStatus("Обновление плейлиста…")
        inBackground(::showStatus) {
            val network = NetworkTools.ethernetNetwork(this)
            if (network == null) {
                NetworkTools.ethernetStatus(this)
            } else {
                // On success, setChannels is posted before inBackground posts the status. Both run
                // in that order on the main thread, so the new title and the count line appear
                // together.
                runCatching { ChannelRepository.refresh(this, network) }.fold(
                    onSuccess = { list ->
                        runOnUiThread { setChannels(list) }
                        "Плейлист обновлён: каналов ${list.size}"
                    },
                    onFailure = {
                        DebugLog.exception(this, "REFRESH", it)
                        "Ошибка обновления плейлиста: ${it.message}"
                    }
                )
            }
        }
    }

    private fun checkPlaylist() {
        // The check downloads and validates the playlist but leaves the cache and the playing list
        // alone, and only the dialog reports the outcome.
        inBackground(::showMessage) {
            val network = NetworkTools.ethernetNetwork(this)
            if (network == null) {
                NetworkTools.ethernetStatus(this)
            } else {
                runCatching { ChannelRepository.check(this, network) }.fold(
                    onSuccess = { check ->
                        buildString {
                            append("Плейлист в порядке")
                            append("\nКаналов: ").append(check.channelCount)
                            append("\nРазмер: ").append(check.byteCount).append(" байт")
                            append("\nПервый канал: ").append(check.firstChannel ?: "-")
                            append("\nИсточник: ").append(check.sourceUrl)
                            append("\nИтоговый URL: ").append(check.effectiveUrl)
                            append("\nПеренаправлений: ").append(check.redirectCount)
                        }
                    },
                    onFailure = {
                        DebugLog.exception(this, "CHECK", it)
                        "Ошибка проверки плейлиста: ${it.message}"
                    }
                )
            }
        }
    }

    private fun stateText(): String {
        // Runs on a worker thread from the menu, because it reads network state and cache files.
        val snapshot = NetworkTools.ethernetSnapshot(this)
        return buildString {
            append(NetworkTools.ethernetStatus(this@MainActivity))
            append("\nАдрес ТВ (10.13.*): ").append(snapshot.televisionIpv4 ?: "НЕТ")
            append("\nКэш плейлиста: ").append(ChannelRepository.cacheInfo(this@MainActivity).ifBlank { "нет" })
            append("\nИсточник: ").append(ChannelRepository.cachedSource(this@MainActivity) ?: "-")
            append("\nИтоговый URL: ").append(ChannelRepository.cachedEffectiveUrl(this@MainActivity) ?: "-")
            append("\nГлавный экран Google TV: ").append(TvHomeChannelManager.status(this@MainActivity))
        }
    }

    private fun toggleHomeChannel() {
        // The preference is written before the background work, so the menu label already shows
        // the new choice even if publishing or removal fails.
        val enable = !TvHomeChannelManager.enabled(this)
        getSharedPreferences("tv_lan", Context.MODE_PRIVATE).edit()
            .putBoolean("home_channel_enabled", enable)
            .apply()
        inBackground(::showMessage) {
            // Both calls return the dialog text. A failure is logged and turned into an error
            // message instead.
            runCatching {
                if (enable) TvHomeChannelManager.ensurePublished(this) else TvHomeChannelManager.remove(this)
            }.getOrElse {
                DebugLog.exception(this, "HOME-CHANNEL", it)
                "Главный экран Google TV: ошибка: ${it.message}"
            }
        }
    }

    private fun showMessage(message: String) {
        AlertDialog.Builder(this)
            .setTitle("TV Lan")
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    /**
     * Runs network and file work off the main thread and hands its text to [show] on the main
     * thread, unless the screen is gone by then.
     */
    private fun inBackground(show: (String) -> Unit, work: () -> String) {
        // Each call starts its own thread, so two quick menu picks can run at the same time.
        Thread {
            val result = work()
            // The screen may be gone when the work ends, and then the result is dropped.
            runOnUiThread { if (!isDestroyed) show(result) }
        }.start()
    }

    private fun dp(value: Int): Int {
        // At density 2.0, dp(32) is 64 pixels. Fractions are truncated.
        return (value * resources.displayMetrics.density).toInt()
    }
}
