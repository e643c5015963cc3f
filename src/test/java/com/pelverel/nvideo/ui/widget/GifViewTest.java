/*
 * Checks GifView from end to end. A GIF in two colour bands is written to a temporary file, a view
 * attached to an activity loads it, and the main looper is stepped one task at a time until the
 * first frame is set as the drawable. Native graphics mode gives real pixels. stopAnimation must
 * then recycle the bitmap that was shown.
 */
package com.pelverel.nvideo.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GifViewTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void showsTheDecodedFrameOfAGifFile() throws Exception {
        BufferedImage image = new BufferedImage(6, 5, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 6; x++) {
            for (int y = 0; y < 5; y++) {
                // Rows 0 and 1 are blue and rows 2 to 4 are green. The samples at (3,1) and (3,4)
                // therefore fall one in each band.
                image.setRGB(x, y, y < 2 ? 0x0000ff : 0x00ff00);
            }
        }
        File file = folder.newFile("ad.gif");
        ImageIO.write(image, "gif", file);

        // The way the video screen shows a downloaded GIF: a view on screen loads the file.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GifView view = new GifView(activity);
        activity.setContentView(view);
        view.loadFromFile(file.getPath());
        // Each frame posts the next; run only until the first is shown.
        for (int i = 0; i < 10 && view.getDrawable() == null; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }

        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertEquals(6, shown.getWidth());
        // Blue written without alpha reads back opaque, as 0xff0000ff, and green reads back as
        // 0xff00ff00.
        assertEquals(0xff0000ff, shown.getPixel(3, 1));
        assertEquals(0xff00ff00, shown.getPixel(3, 4));

        view.stopAnimation();
        // Recycling shows that stopping frees the frame bitmap the view was showing.
        assertEquals(true, shown.isRecycled());
    }
}
