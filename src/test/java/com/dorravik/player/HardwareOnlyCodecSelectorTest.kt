/*
 * Registers fake decoders in Robolectric's codec list and checks the hardware-only selector. It
 * covers which video decoders it keeps and in what order, that audio passes unfiltered, and the
 * text describeVideoDecoders writes to the error log.
 */
package com.dorravik.player

import android.media.MediaFormat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder
import org.robolectric.shadows.ShadowMediaCodecList

@RunWith(RobolectricTestRunner::class)
class HardwareOnlyCodecSelectorTest {
    private fun addDecoder(name: String, mime: String, hardware: Boolean, vendor: Boolean, softwareOnly: Boolean = false) {
        // Video capabilities also get a color format list, while audio ones get none.
        val capabilities = CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, mime) })
            .setIsEncoder(false)
            .apply { if (mime.startsWith("video/")) setColorFormats(intArrayOf(21)) }
            .build()
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(false)
                .setIsHardwareAccelerated(hardware).setIsVendor(vendor).setIsSoftwareOnly(softwareOnly)
                .setCapabilities(capabilities).build()
        )
    }

    @Test
    fun videoKeepsHardwareDecodersInOrderAndAudioIsUnfiltered() {
        // OMX.plain has exactly the same flags as the first decoder yet is kept, so flags alone do
        // not decide acceptance. The software-only vendor decoder is dropped.
        addDecoder("OMX.google.h264.decoder", "video/avc", hardware = false, vendor = false)
        addDecoder("c2.vendor.avc.decoder.sw", "video/avc", hardware = false, vendor = true, softwareOnly = true)
        addDecoder("OMX.plain.avc.decoder", "video/avc", hardware = false, vendor = false)
        addDecoder("OMX.vendor.avc.decoder", "video/avc", hardware = false, vendor = true)
        addDecoder("c2.qti.avc.decoder", "video/avc", hardware = true, vendor = true)
        addDecoder("c2.exynos.avc.decoder", "video/avc", hardware = true, vendor = true)
        addDecoder("c2.android.aac.decoder", "audio/mp4a-latm", hardware = false, vendor = false, softwareOnly = true)

        // The false arguments ask for neither a secure nor a tunneling decoder. Hardware decoders
        // come first, then the vendor one, then the plain one.
        assertEquals(
            listOf("c2.exynos.avc.decoder", "c2.qti.avc.decoder", "OMX.vendor.avc.decoder", "OMX.plain.avc.decoder"),
            HardwareOnlyCodecSelector.getDecoderInfos("video/avc", false, false).map { it.name }
        )
        // The audio decoder is software-only yet kept, because only video is filtered.
        assertEquals(
            listOf("c2.android.aac.decoder"),
            HardwareOnlyCodecSelector.getDecoderInfos("audio/mp4a-latm", false, false).map { it.name }
        )

        // The description starts with the MIME type and lists each decoder with its verdict and
        // flags, beginning with the first one registered.
        val description = HardwareOnlyCodecSelector.describeVideoDecoders("video/avc")
        assertTrue(description, description.startsWith("video/avc: OMX.google.h264.decoder{accepted=false,hw=false,vendor=false,sw=false}"))
        assertTrue(description, description.contains("c2.qti.avc.decoder{accepted=true,hw=true,vendor=true,sw=false}"))
        // A missing MIME type and a type with no decoders each yield a fixed short text.
        assertEquals("mime=?", HardwareOnlyCodecSelector.describeVideoDecoders(null))
        assertEquals("video/hevc: decoders=NONE", HardwareOnlyCodecSelector.describeVideoDecoders("video/hevc"))
    }
}
