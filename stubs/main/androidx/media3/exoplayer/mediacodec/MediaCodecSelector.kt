// Stand-in for androidx.media3's decoder selection (not served by any registry here). DEFAULT
// lists the device's real decoders for a MIME type from android.media.MediaCodecList.
package androidx.media3.exoplayer.mediacodec

import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecList

/**
 * Holds only a name and three flags; media3's MediaCodecInfo also carries the MIME types and the
 * codec's capabilities.
 */
class MediaCodecInfo(
    val name: String,
    val hardwareAccelerated: Boolean,
    val softwareOnly: Boolean,
    val vendor: Boolean
)

interface MediaCodecSelector {
    fun getDecoderInfos(
        mimeType: String,
        requiresSecureDecoder: Boolean,
        requiresTunnelingDecoder: Boolean
    ): List<MediaCodecInfo>

    companion object {
        @JvmField
        val DEFAULT: MediaCodecSelector = object : MediaCodecSelector {
            override fun getDecoderInfos(
                mimeType: String,
                requiresSecureDecoder: Boolean,
                requiresTunnelingDecoder: Boolean
            ): List<MediaCodecInfo> = MediaCodecList(MediaCodecList.ALL_CODECS).codecInfos
                .filter { info -> !info.isEncoder && info.supportedTypes.any { it.equals(mimeType, ignoreCase = true) } }
                .filter { info ->
                    val capabilities = info.getCapabilitiesForType(mimeType)
                    (!requiresSecureDecoder || capabilities.isFeatureSupported(CodecCapabilities.FEATURE_SecurePlayback)) &&
                        (!requiresTunnelingDecoder || capabilities.isFeatureSupported(CodecCapabilities.FEATURE_TunneledPlayback))
                }
                .map { MediaCodecInfo(it.name, it.isHardwareAccelerated, it.isSoftwareOnly, it.isVendor) }
        }
    }
}
