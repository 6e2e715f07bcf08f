/*
 * Checks that HalfFrameCropTransformation builds a thumbnail from the left half of a side-by-side
 * frame and scales it to the requested size. The test uses native graphics so that pixel reads
 * return real colours.
 */
package com.dalnoren.videoedit.editUI;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPoolAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HalfFrameCropTransformationTest {

    /**
     * Subclass that gives the test access to the protected transform call.
     */
    private static class Exposed extends HalfFrameCropTransformation {
        Exposed() { super(RuntimeEnvironment.getApplication()); }

        /**
         * BitmapPoolAdapter keeps no bitmaps, so every output bitmap is a new allocation.
         */
        Bitmap run(Bitmap frame, int w, int h) { return transform(new BitmapPoolAdapter(), frame, w, h); }
    }

    @Test
    public void keepsTheLeftEyeOfASideBySideFrame() {
        // A 200x100 side-by-side frame: red left eye, blue right eye.
        Bitmap frame = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.RED);
        for (int x = 100; x < 200; x++) {
            for (int y = 0; y < 100; y++) {
                frame.setPixel(x, y, Color.BLUE);
            }
        }

        Bitmap thumb = new Exposed().run(frame, 50, 50);

        assertEquals(50, thumb.getWidth());
        assertEquals(50, thumb.getHeight());
        // Both sampled pixels, one near each edge of the 50-pixel thumbnail, are red. If the whole
        // frame had been scaled, column 48 would fall in the blue half.
        assertEquals(Color.RED, thumb.getPixel(1, 25));
        assertEquals(Color.RED, thumb.getPixel(48, 25));
    }
}
