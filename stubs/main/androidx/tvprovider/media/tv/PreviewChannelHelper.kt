// Stand-in for androidx.tvprovider (not served by any registry here) and for the launcher's
// channel store behind it: published channels and programs are kept in memory under new ids and
// answered by id until deleted.
package androidx.tvprovider.media.tv

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.tv.TvContract
import android.net.Uri
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

class PreviewChannel private constructor(val values: ContentValues, val logo: Bitmap?) {
    class Builder {
        private val values = ContentValues()
        private var logo: Bitmap? = null

        fun setDisplayName(name: String) = apply { values.put(TvContract.Channels.COLUMN_DISPLAY_NAME, name) }
        fun setDescription(description: String) = apply { values.put(TvContract.Channels.COLUMN_DESCRIPTION, description) }
        fun setInternalProviderId(id: String) = apply { values.put(TvContract.Channels.COLUMN_INTERNAL_PROVIDER_ID, id) }
        fun setAppLinkIntent(intent: Intent) =
            apply { values.put(TvContract.Channels.COLUMN_APP_LINK_INTENT_URI, intent.toUri(Intent.URI_INTENT_SCHEME)) }
        fun setLogo(bitmap: Bitmap) = apply { logo = bitmap }
        fun build() = PreviewChannel(ContentValues(values), logo)
    }
}

class PreviewProgram private constructor(val values: ContentValues) {
    class Builder {
        private val values = ContentValues()

        fun setChannelId(id: Long) = apply { values.put(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID, id) }
        fun setType(type: Int) = apply { values.put(TvContract.PreviewPrograms.COLUMN_TYPE, type) }
        fun setTitle(title: String) = apply { values.put(TvContract.PreviewPrograms.COLUMN_TITLE, title) }
        fun setDescription(description: String) =
            apply { values.put(TvContract.PreviewPrograms.COLUMN_SHORT_DESCRIPTION, description) }
        fun setPosterArtUri(uri: Uri) = apply { values.put(TvContract.PreviewPrograms.COLUMN_POSTER_ART_URI, uri.toString()) }
        fun setIntentUri(uri: Uri) = apply { values.put(TvContract.PreviewPrograms.COLUMN_INTENT_URI, uri.toString()) }
        fun setInternalProviderId(id: String) =
            apply { values.put(TvContract.PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID, id) }
        fun setWeight(weight: Int) = apply { values.put(TvContract.PreviewPrograms.COLUMN_WEIGHT, weight) }
        fun build() = PreviewProgram(ContentValues(values))
    }
}

class PreviewChannelHelper(context: Context) {
    @Throws(IOException::class)
    fun publishDefaultChannel(channel: PreviewChannel): Long {
        if (channel.logo == null) throw IOException("A preview channel needs a logo")
        return nextId.incrementAndGet().also { channels[it] = channel }
    }

    @Throws(IOException::class)
    fun publishPreviewProgram(program: PreviewProgram): Long {
        val channelId = program.values.getAsLong(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID)
        if (channelId == null || !channels.containsKey(channelId)) throw IOException("No preview channel $channelId")
        return nextId.incrementAndGet().also { programs[it] = program }
    }

    fun getPreviewChannel(channelId: Long): PreviewChannel? = channels[channelId]

    fun getPreviewProgram(programId: Long): PreviewProgram? = programs[programId]

    fun deletePreviewChannel(channelId: Long) {
        channels.remove(channelId)
        programs.values.removeIf { it.values.getAsLong(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID) == channelId }
    }

    fun deletePreviewProgram(programId: Long) {
        programs.remove(programId)
    }

    private companion object {
        /**
         * Channels and programs take their ids from this one counter, so a channel id never equals
         * a program id, whereas the TV provider numbers its channel and program tables separately.
         */
        val nextId = AtomicLong()
        val channels = ConcurrentHashMap<Long, PreviewChannel>()
        val programs = ConcurrentHashMap<Long, PreviewProgram>()
    }
}

object TvContractCompat {
    object PreviewProgramColumns {
        const val TYPE_CHANNEL = TvContract.PreviewPrograms.TYPE_CHANNEL
    }
}
