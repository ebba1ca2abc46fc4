package com.galveria.infotab.host

import android.media.MediaCodecInfo
import android.media.MediaFormat
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import org.junit.rules.ExternalResource
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

/**
 * Stand-in for the tablet's hardware video decoder, which Robolectric does not have: registers an
 * H.264 decoder with Robolectric's own codec shadows that copies each sample through unchanged, so
 * ExoPlayer can prepare a real MP4 and reach the ready and playing states. A JUnit rule; it must
 * run inside the Robolectric sandbox (after the runner has set it up).
 */
@androidx.annotation.OptIn(UnstableApi::class)
class PassThroughDecoders : ExternalResource() {
    public override fun before() {
        MediaCodecUtil.clearDecoderInfoCache()
        val name = "host.video.avc"
        val format = MediaFormat().apply { setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC) }
        val levels = listOf(MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline, MediaCodecInfo.CodecProfileLevel.AVCProfileHigh).map {
            MediaCodecInfo.CodecProfileLevel().apply {
                profile = it
                level = MediaCodecInfo.CodecProfileLevel.AVCLevel52
            }
        }
        val capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(format)
            .setProfileLevels(levels.toTypedArray())
            .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible))
            .build()
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setCapabilities(capabilities).build())
        ShadowMediaCodec.addDecoder(name, ShadowMediaCodec.CodecConfig(100_000, 100_000) { input, output -> output.put(input) })
    }

    public override fun after() {
        MediaCodecUtil.clearDecoderInfoCache()
        ShadowMediaCodecList.reset()
        ShadowMediaCodec.clearCodecs()
    }
}
