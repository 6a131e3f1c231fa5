// Stand-in for androidx.media3's player types (not served by any registry here). It plays nothing:
// it only carries the media item and the state that the app sets.
package androidx.media3.common

import android.net.Uri

interface Player {
    val currentMediaItem: MediaItem?
    val isPlaying: Boolean

    fun addListener(listener: Listener)
    fun setMediaItem(mediaItem: MediaItem)
    fun prepare()
    fun play()
    fun stop()
    fun release()

    interface Listener {
        fun onPlayerError(error: PlaybackException) {}
    }
}

/**
 * localConfiguration is never null here, unlike media3's MediaItem, where it may be null.
 */
class MediaItem private constructor(val localConfiguration: LocalConfiguration) {
    class LocalConfiguration(val uri: Uri)

    companion object {
        @JvmStatic
        fun fromUri(uri: String): MediaItem = MediaItem(LocalConfiguration(Uri.parse(uri)))
    }
}

class Format(val sampleMimeType: String?)

open class PlaybackException(message: String?, cause: Throwable?) : Exception(message, cause)
