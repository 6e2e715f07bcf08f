/*
 * Checks how far a TextAtlas fills its height when a second character wraps onto a new line. The
 * expected value comes from the font metrics of a separate 50 px Paint.
 */
package com.dalnoren.videoedit.effect.model;

import static org.junit.Assert.assertEquals;

import android.graphics.Paint;
import android.graphics.Typeface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextAtlasTest {
    @Test
    public void aWrappedLineThatFitsAboveTheBottomIsKept() {
        // At 50 px two lines take about 120 of the atlas's 128 rows.
        TextAtlas atlas = new TextAtlas(64, 128);
        atlas.configure(Typeface.DEFAULT, 50, 0);
        // The atlas is 64 pixels wide, and the test relies on the second 'M' wrapping below the
        // first.
        atlas.addChar('M');
        atlas.addChar('M');

        Paint paint = new Paint();
        paint.setTextSize(50);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // FontMetrics.ascent is negative, so it is negated before rounding up and added to the
        // rounded-up descent.
        double lineHeight = Math.ceil(-metrics.ascent) + Math.ceil(metrics.descent);
        assertEquals(2 * lineHeight / 128, atlas.getHeightRatio(), 1e-6);
    }
}
