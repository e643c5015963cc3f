/*
 * Checks GifDecoder against GIF bytes that ImageIO writes in the JVM, with native graphics so that
 * Bitmap pixels are real. gif() paints an image of the given size in one colour and encodes it.
 * decode returns a status code, 0 here for a good file and 1 for data that is not a GIF.
 * getFrame(i) then gives frame i, or null when there is no such frame.
 */
package com.pelverel.nvideo.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GifDecoderTest {

    /**
     * Every pixel gets the same colour, so any pixel that decodes wrong shows up in the per-pixel
     * check.
     */
    private static byte[] gif(int width, int height, int rgb) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "gif", out);
        return out.toByteArray();
    }

    @Test
    public void decodesTheFrameOfAGif() throws Exception {
        GifDecoder decoder = new GifDecoder();

        // Status 0 is what a successful decode returns.
        assertEquals(0, decoder.decode(new ByteArrayInputStream(gif(4, 3, 0xff0000))));

        Bitmap frame = decoder.getFrame(0);
        assertNotNull(frame);
        assertEquals(4, frame.getWidth());
        assertEquals(3, frame.getHeight());
        // ImageIO writes the GIF interlaced (rows 0, 2, 1): every row must come out red.
        for (int y = 0; y < 3; y++) {
            for (int x = 0; x < 4; x++) {
                // The colour 0xff0000 was written without alpha and reads back opaque, as
                // 0xffff0000.
                assertEquals("pixel " + x + "," + y, 0xffff0000, frame.getPixel(x, y));
            }
        }
        // The file holds a single frame, so index 1 gives null.
        assertNull(decoder.getFrame(1));
    }

    @Test
    public void reportsAFormatErrorForDataThatIsNoGif() {
        GifDecoder decoder = new GifDecoder();

        // Four bytes with no GIF header give status 1, and no frame is kept afterwards.
        assertEquals(1, decoder.decode(new ByteArrayInputStream("PNG?".getBytes())));
        assertNull(decoder.getFrame(0));
    }
}
