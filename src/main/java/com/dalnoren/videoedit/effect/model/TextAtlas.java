/*
 * Rasterizes characters one at a time into an alpha-only bitmap laid out as rows of glyphs, then
 * uploads it as a GL texture. A session runs configure, then addChar for each character, then
 * finish; uploadToTexture sends the bitmap to the texture bound to GL_TEXTURE_2D. Canvas, paint
 * and cursor are state shared by these calls, and the ratio getters report how much of the bitmap
 * the glyphs used. reset recycles the bitmap, after which configure and addChar return at once and
 * the ratios read 0.
 */
package com.dalnoren.videoedit.effect.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.opengl.GLES20;
import android.opengl.GLUtils;

public class TextAtlas {

    private final Bitmap bitmap;

    private Canvas canvas;

    private Paint paint;

    private boolean hasRoom;

    private float lineHeight;

    private float ascent;

    private float descent;

    private float cursorX;

    /**
     * Baseline of the current row; configure starts it at ascent so the first row's ascent fits
     * above it.
     */
    private float cursorY;

    private int spacing;

    private float maxWidth;

    private float usedHeight;

    private int charCount;

    public TextAtlas() {
        // Defaults to a 2048 by 128 bitmap, both already powers of two.
        this(2048, 128);
    }

    public TextAtlas(int width, int height) {
        width = nextPowerOfTwo(width);
        height = nextPowerOfTwo(height);

        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);

        canvas = null;
        paint = null;
        hasRoom = false;
        lineHeight = 0.0f;
        ascent = 0.0f;
        descent = 0.0f;
        cursorX = 0.0f;
        cursorY = 0.0f;
        maxWidth = 0.0f;
        usedHeight = 0.0f;
        charCount = 0;
    }

    /**
     * Doubles from 1 until reaching number: 100 gives 128, 128 stays 128, and any number of 1 or
     * less gives 1.
     */
    public static int nextPowerOfTwo(int number) {
        int power = 1;

        while (power < number)
            power <<= 1;

        return power;
    }

    /**
     * Needs a current GL context on the calling thread and the target texture bound to
     * GL_TEXTURE_2D; it writes mip level 0.
     */
    public void uploadToTexture() {
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
    }

    private void drawChars(char[] buffer) {
        // Draws only buffer[0], with cursorY as the text baseline.
        canvas.drawText(buffer, 0, 1, cursorX, cursorY, paint);
    }

    public void reset() {
        canvas = null;
        paint = null;
        hasRoom = false;
        bitmap.recycle();

        lineHeight = 0.0f;
        ascent = 0.0f;
        descent = 0.0f;
        cursorX = 0.0f;
        cursorY = 0.0f;
        maxWidth = 0.0f;
        usedHeight = 0.0f;
        charCount = 0;
    }

    public void configure(Typeface typeface, float fontSize, int spacing) {
        if (bitmap.isRecycled())
            return;

        // Clearing first means glyphs from an earlier session never remain in the texture.
        bitmap.eraseColor(0);

        canvas = new Canvas(bitmap);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextSize(fontSize);
        paint.setTypeface(typeface);

        Paint.FontMetrics fontMetrics = paint.getFontMetrics();

        // Rounded up so rows are whole pixels apart; ascent 29.3 and descent 7.6 give 30, 8 and a
        // line height of 38.
        ascent = (float) Math.ceil(Math.abs(fontMetrics.ascent));
        descent = (float) Math.ceil(Math.abs(fontMetrics.descent));
        lineHeight = ascent + descent;

        this.spacing = spacing;

        cursorX = 0.0f;
        cursorY = ascent;

        maxWidth = 0.0f;
        usedHeight = 0.0f;
        charCount = 0;

        // If a single line cannot fit, addChar draws nothing at all.
        hasRoom = lineHeight <= (float) bitmap.getHeight();
    }

    public float getWidthRatio() {
        return bitmap.isRecycled() ? 0 : maxWidth / (float) bitmap.getWidth();
    }

    public float getHeightRatio() {
        return bitmap.isRecycled() ? 0 : usedHeight / (float) bitmap.getHeight();
    }

    public float getFillRatio() {
        // Width over height of the used area in pixels, 0 while no height has been used.
        return usedHeight != 0.0f ? maxWidth / usedHeight : 0.0f;
    }

    public void finish() {
        canvas = null;
        paint = null;
        hasRoom = false;
    }

    public void addChar(char chr) {
        if (bitmap.isRecycled() || !hasRoom)
            return;

        float[] widths = new float[1];
        char[] chars = new char[] { chr };
        // Skips the character when the paint reports other than one width for it.
        int count = paint.getTextWidths(chars, 0, 1, widths);

        if (count != 1)
            return;

        // Wrap to the next line when the glyph does not fit on the current one
        if (cursorX + widths[0] > (float) bitmap.getWidth()) {
            cursorX = 0.0f;
            // With ascent 30, lineHeight 38 and spacing 2, the second baseline is 70 and
            // usedHeight becomes 70 - 30 + 38 = 78; a row fits only while baseline plus descent
            // stays within the height.
            cursorY = cursorY + lineHeight + spacing;

            if (cursorY + descent > (float) bitmap.getHeight()) {
                // The character that overflowed is dropped, and every later addChar returns early
                // until configure runs again.
                hasRoom = false;
            } else {
                drawChars(chars);
                cursorX = cursorX + widths[0] + spacing;
                usedHeight = cursorY - ascent + lineHeight;
            }
        } else {
            drawChars(chars);
            cursorX += widths[0];
            maxWidth = Math.max(maxWidth, cursorX);
            // maxWidth is taken before spacing is added, so trailing gaps are not counted in the
            // used width.
            cursorX += spacing;

            if (charCount <= 1)
                usedHeight = lineHeight;
        }

        charCount++;
    }

}
