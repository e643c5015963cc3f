/*
 * Runs AvcEncoder under Robolectric against a fake AVC encoder that copies input to output, so the
 * encoded bytes show the layout the encoder was fed. Each test registers an encoder accepting a
 * single colour format, feeds one NV21 frame and checks how the chroma bytes were rearranged for
 * that format.
 */
package com.pelverel.mediacodec;

import static org.junit.Assert.assertArrayEquals;

import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

@RunWith(RobolectricTestRunner.class)
public class VideoCodecTest {

    /** A 4x2 camera frame (NV21): eight Y bytes, then V,U pairs. */
    private static final byte[] NV21 = {1, 2, 3, 4, 5, 6, 7, 8, 'v', 'u', 'V', 'U'};

    /** An AVC encoder that hands its input straight out, taking the given colour format. */
    private static void encoderTaking(int colorFormat) {
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(64, 64,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        // Echoing the input makes the output bytes exactly what AvcEncoder queued.
                        out.put(in);
                    }
                }));
        // The codec list entry advertises colorFormat as its only colour format.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc.encoder")
                .setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 4, 2))
                        .setIsEncoder(true).setColorFormats(new int[] {colorFormat}).build())
                .build());
    }

    private static byte[] encode() {
        AvcEncoder encoder = new AvcEncoder(4, 2, 4, 2);
        encoder.start();
        FrameBuffer in = new FrameBuffer();
        // A clone is passed so no run can alter the shared NV21 constant.
        in.setData(NV21.clone());
        FrameBuffer out = new FrameBuffer();
        int size = 0;
        // process is called up to 10 times until it returns a positive size, as output may lag
        // behind input.
        for (int i = 0; i < 10 && size <= 0; i++) {
            size = encoder.process(in, out);
        }
        encoder.release();
        // Only the first size bytes of out.data are the encoded frame.
        byte[] result = new byte[size];
        System.arraycopy(out.data, 0, result, 0, size);
        return result;
    }

    @Test
    public void cameraFramesReachASemiPlanarEncoderAsNv12() {
        encoderTaking(CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        // The Y bytes are kept and each V,U pair becomes U,V.
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 'u', 'v', 'U', 'V'}, encode());
    }

    @Test
    public void cameraFramesReachAPlanarEncoderAsI420() {
        encoderTaking(CodecCapabilities.COLOR_FormatYUV420Planar);
        // The Y bytes are kept, then all U bytes follow, then all V bytes.
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 'u', 'U', 'v', 'V'}, encode());
    }
}
