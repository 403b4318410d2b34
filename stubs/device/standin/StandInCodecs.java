// Stand-in video decoder for Robolectric. Robolectric has no media codecs, and without one ExoPlayer
// "plays" while decoding nothing (the video track stays unselected). This registers a plain H.264
// decoder - the format of the stand-in clip (stubs/data/media/clip.mp4, video only) - that copies
// each input buffer to its output, as a device's decoder would hand frames on. It is a device, not
// app code: call StandInCodecs.register() wherever the app runs under Robolectric (a test's setup,
// the start command) before the player is built.
package standin;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

public final class StandInCodecs {
  /** ExoPlayer creates codecs by name, so the decoder is keyed by this name, not by MIME type. */
  public static final String AVC_DECODER = "c2.android.avc.decoder";
  /** Robolectric's default 512-byte buffers are too small for a video frame. */
  private static final int BUFFER_BYTES = 512 * 1024;

  private StandInCodecs() {}

  public static void register() {
    MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080);
    MediaCodecInfo.CodecProfileLevel high = new MediaCodecInfo.CodecProfileLevel();
    high.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
    high.level = MediaCodecInfo.CodecProfileLevel.AVCLevel52;
    ShadowMediaCodecList.addCodec(
        MediaCodecInfoBuilder.newBuilder()
            .setName(AVC_DECODER)
            .setIsEncoder(false)
            .setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                    .setMediaFormat(format)
                    .setIsEncoder(false)
                    .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] {high})
                    .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
                    .build())
            .build());
    ShadowMediaCodec.addDecoder(AVC_DECODER, new ShadowMediaCodec.CodecConfig(BUFFER_BYTES, BUFFER_BYTES, (in, out) -> out.put(in)));
    // ExoPlayer caches the codec list it saw first.
    MediaCodecUtil.clearDecoderInfoCache();
  }
}
