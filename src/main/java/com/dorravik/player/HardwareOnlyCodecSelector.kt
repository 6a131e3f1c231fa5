/*
 * Wraps the default Media3 decoder lookup so that video MIME types drop decoders recognised as
 * software and rank the rest, while other types pass through unchanged. getDecoderInfos filters
 * with isKnownSoftwareDecoder and then sorts. describeVideoDecoders runs the same default lookup
 * without secure or tunneling requirements, and reports for each decoder whether that filter would
 * keep it.
 */
package com.dorravik.player

import androidx.media3.exoplayer.mediacodec.MediaCodecInfo
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import java.util.Locale

@androidx.media3.common.util.UnstableApi
object HardwareOnlyCodecSelector : MediaCodecSelector {
    override fun getDecoderInfos(
        mimeType: String,
        requiresSecureDecoder: Boolean,
        requiresTunnelingDecoder: Boolean
    ): List<MediaCodecInfo> {
        val decoders = MediaCodecSelector.DEFAULT.getDecoderInfos(
            mimeType,
            requiresSecureDecoder,
            requiresTunnelingDecoder
        )
        // Audio and other non-video types keep the default list in its default order.
        if (!mimeType.startsWith("video/")) {
            return decoders
        }

        // Hardware-accelerated decoders come first, then vendor ones, then decoders by lowercase
        // name; if the filter removes every decoder, the result is an empty list.
        return decoders.filterNot(::isKnownSoftwareDecoder)
            .sortedWith(
                compareByDescending<MediaCodecInfo> { it.hardwareAccelerated }
                    .thenByDescending { it.vendor }
                    .thenBy { it.name.lowercase(Locale.ROOT) }
            )
    }

    fun describeVideoDecoders(mimeType: String?): String {
        if (mimeType.isNullOrBlank()) {
            return "mime=?"
        }
        // A lookup that throws is treated like one that finds nothing, so the method returns the
        // NONE text instead of propagating the error.
        val infos = runCatching {
            MediaCodecSelector.DEFAULT.getDecoderInfos(mimeType, false, false)
        }.getOrElse { emptyList() }
        if (infos.isEmpty()) {
            return "$mimeType: decoders=NONE"
        }
        return infos.joinToString(prefix = "$mimeType: ", separator = " | ") { info ->
            "${info.name}{accepted=${!isKnownSoftwareDecoder(info)},hw=${info.hardwareAccelerated},vendor=${info.vendor},sw=${info.softwareOnly}}"
        }
    }

    private fun isKnownSoftwareDecoder(info: MediaCodecInfo): Boolean {
        if (info.softwareOnly) {
            return true
        }
        val name = info.name.lowercase(Locale.ROOT)
        // Apart from softwareOnly, decoders are flagged by name prefixes and substrings, compared
        // in lowercase so that a name such as OMX.Google.x still matches.
        return name.startsWith("omx.google.") ||
            name.startsWith("c2.android.") ||
            name.startsWith("c2.google.") ||
            name.contains("ffmpeg") ||
            name.startsWith("omx.ffmpeg.") ||
            name.startsWith("sw.") ||
            name.contains(".sw.")
    }
}
