/*
 * Robolectric tests of PelverelMediaCodec's static state. One part is the running-info text, which
 * counts repeated reports from a stalled decoder. The other is the codec feature flags, which come
 * from device detection unless forced. setUp calls release(), which zeroes the features, so no
 * test sees what another test forced. decoderLine() builds one running-info text and returns its
 * VDecoder line, or null when there is none.
 */
package org.fenvavia.ngn.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.fenvavia.tinyWRAP.QoS;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PelverelMediaCodecTest {

    /**
     * Decoder figures: as the expected lines show, a decoder whose third value is 0 prints all
     * zeros whatever its size, while PLAYING prints its own values as 1280x0720x25,012ms.
     */
    private static final int[] STALLED = {1280, 720, 0, 15, 0, 0, 0, 0, 0};
    private static final int[] PLAYING = {1280, 720, 25, 12, 0, 0, 0, 0, 0};

    @Before
    public void setUp() {
        PelverelMediaCodec.release();
    }

    /**
     * A single fresh QoS serves as both QoS arguments, and the encoder figures passed in are taken
     * from it first.
     */
    private static String decoderLine(int[] decoderInfo) {
        QoS qos = new QoS();
        int[] encoderInfo = PelverelMediaCodec.getVideoEncoderInfo(qos);
        for (String line : PelverelMediaCodec.getRunningInfo(encoderInfo, decoderInfo, qos, qos).split("\n")) {
            if (line.startsWith("VDecoder=")) {
                return line;
            }
        }
        return null;
    }

    @Test
    public void runningInfoCountsReportsOfAStalledDecoder() {
        // No camera runs, so the encoder's figures are all zero.
        assertArrayEquals(new int[PelverelMediaCodec.RUNNING_INFO_V_SIZE],
                PelverelMediaCodec.getVideoEncoderInfo(new QoS()));

        // Each further stalled report in a row adds a count (x02, x03); a playing report ends the
        // run, so the next stalled report is plain again.
        assertEquals("VDecoder=(0000x0000x00,000ms)", decoderLine(STALLED));
        assertEquals("VDecoder=(0000x0000x00,000ms)x02", decoderLine(STALLED));
        assertEquals("VDecoder=(0000x0000x00,000ms)x03", decoderLine(STALLED));
        assertEquals("VDecoder=(1280x0720x25,012ms)", decoderLine(PLAYING));
        assertEquals("VDecoder=(0000x0000x00,000ms)", decoderLine(STALLED));

        // A new call starts counting afresh.
        decoderLine(STALLED);
        // reset() clears the count, so the stalled report after it is plain even though one came
        // just before.
        PelverelMediaCodec.reset();
        assertEquals("VDecoder=(0000x0000x00,000ms)", decoderLine(STALLED));
    }

    @Test
    public void forcedFeaturesStandInForDetectionUntilRelease() {
        // This machine matches no known device, so detection finds no codec.
        assertFalse(PelverelMediaCodec.hasFeature(PelverelMediaCodec.PELVEREL_MEDIACODEC_VIDEO_DECODER));
        assertFalse(PelverelMediaCodec.getInstance().init());

        // Forced features are a bit mask, and they make init() succeed with no detected device.
        PelverelMediaCodec.setForcedFeatures(PelverelMediaCodec.PELVEREL_MEDIACODEC_VIDEO_DECODER
                | PelverelMediaCodec.PELVEREL_MEDIACODEC_VIDEO_ENCODER);
        assertTrue(PelverelMediaCodec.getInstance().init());
        assertTrue(PelverelMediaCodec.hasFeature(PelverelMediaCodec.PELVEREL_MEDIACODEC_VIDEO_ENCODER));
        // hasFeature with several bits needs all of them, and the bridge bit was not forced.
        assertFalse(PelverelMediaCodec.hasFeature(PelverelMediaCodec.PELVEREL_MEDIACODEC_VIDEO_ENCODER
                | PelverelMediaCodec.PELVEREL_MEDIACODEC_VIDEO_ENCODER_BRIDGE));

        PelverelMediaCodec.release();
        assertEquals(0, PelverelMediaCodec.getCodecFeatures());
    }
}
