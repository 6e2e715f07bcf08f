package com.dalnoren.videoedit.effect.model;

import android.content.res.AssetManager;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Log;

/**
 * Encapsulation of the 'typeface' glyphs which, as configured by the size of the text to
 * render, define the shape and glyph size of the rendered text.  Additional information
 * as to the font properties and text string metrics are also provided.
 */
public class TextFont {

    private final Paint paint;

    private float lineHeight;
    private float ascent;
    private float descent;

    private final Typeface typeface;

    private TextFont(Typeface typeface) {
        // Apply chosen typeface and text size to the Paint.  These factors and the string
        // to be rendered define the complete font
        this.typeface = typeface;

        // Prepare the on-screen paint
        paint = new Paint();
        // Metrics are taken at 100 px, the same size renderText gives the atlas. Widths and line
        // spacing are in those pixels.
        paint.setTextSize(100.f);
        paint.setTypeface(typeface);

        // Set the ascent/descent offsets.
        Paint.FontMetrics fm = paint.getFontMetrics();
        // FontMetrics gives the ascent as a negative offset above the baseline, hence abs. Ceil
        // rounds up to whole pixels, so -92.3 becomes 93.
        ascent = (float) Math.ceil(Math.abs(fm.ascent));
        descent = (float) Math.ceil(Math.abs(fm.descent));
        lineHeight = ascent + descent;
    }

    public static TextFont createDefault() {
        return new TextFont(Typeface.DEFAULT);
    }

    /**
     * Returns null if either argument is null or the asset cannot be loaded. A load failure is
     * logged, not thrown.
     */
    public static TextFont fromAsset(AssetManager assetManager, String typefacePath) {
        TextFont f = null;
        if (assetManager != null && typefacePath != null) {
            Typeface typeface = null;
            try {
                typeface = Typeface.createFromAsset(assetManager, typefacePath);
            } catch (Exception e) {
                Log.e("TypefaceExt", "createFromAsset: failed", e);
                typeface = null;
            }
            if (typeface != null) {
                f = new TextFont(typeface);
            }
        }
        return f;
    }

    /**
     * Measures the rendered width of the given string, or returns 0 if a character cannot be measured
     */
    public float measureWidth(String string) {
        // Adds 4 px between characters but not after the last one. Widths 50 and 55 give 109. An
        // empty string gives 0.
        float width = 0;
        int length = string.length();
        float characterWidth[] = new float[2];
        for (int i = 0; i < length; i++) {
            int count = paint.getTextWidths(string, i, i + 1, characterWidth);
            if (count == 1) {
                width += characterWidth[0];
                // Fixed gap between characters
                if (length > 1 && i < length - 1) {
                    width += 4;
                }
            } else {
                width = 0;
                break;
            }
        }
        return width;
    }

    /**
     * Renders each character of the supplied string into the given glyph atlas.
     */
    public void renderText(String string, TextAtlas glyphs) {

        int length = string.length();

        // Uses the same typeface and 100 px size as the metrics. finish must come after every
        // addChar.
        glyphs.configure(typeface, 100.f, 2);

        for (int i = 0; i < length; i++) {
            glyphs.addChar(string.charAt(i));
        }

        glyphs.finish();
    }

    /**
     * Returns the spacing in pixels between text font lines
     */
    public float getLineSpacing() {
        // The 4 px matches the gap added between characters in measureWidth.
        return lineHeight + 4;
    }
}
