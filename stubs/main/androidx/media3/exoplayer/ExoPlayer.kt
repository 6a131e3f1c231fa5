// Stand-in for androidx.media3's ExoPlayer (not served by any registry here): a player that keeps
// its media item, listeners and state and decodes nothing, so it never has a video format.
package androidx.media3.exoplayer

import android.content.Context
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector

interface ExoPlayer : Player {
    val videoFormat: Format?

    class Builder(context: Context, private val renderersFactory: DefaultRenderersFactory) {
        fun build(): ExoPlayer = StandInPlayer(renderersFactory.codecSelector)
    }
}

open class DefaultRenderersFactory(context: Context) {
    internal var codecSelector: MediaCodecSelector = MediaCodecSelector.DEFAULT
        private set

    fun setMediaCodecSelector(selector: MediaCodecSelector): DefaultRenderersFactory = apply {
        codecSelector = selector
    }
}

private class StandInPlayer(private val mediaCodecSelector: MediaCodecSelector) : ExoPlayer {
    private val listeners = mutableListOf<Player.Listener>()
    private var prepared = false
    override var currentMediaItem: MediaItem? = null
        private set
    override var isPlaying = false
        private set
    /**
     * Always null, unlike ExoPlayer, which reports the format of the video it is rendering.
     */
    override val videoFormat: Format? = null

    override fun addListener(listener: Player.Listener) {
        listeners += listener
    }

    override fun setMediaItem(mediaItem: MediaItem) {
        currentMediaItem = mediaItem
        prepared = false
        isPlaying = false
    }

    override fun prepare() {
        prepared = currentMediaItem != null
    }

    override fun play() {
        // Only sets the flag: nothing plays and no listener is ever called, unlike ExoPlayer.
        isPlaying = prepared
    }

    override fun stop() {
        prepared = false
        isPlaying = false
    }

    override fun release() {
        stop()
        currentMediaItem = null
        listeners.clear()
    }
}
