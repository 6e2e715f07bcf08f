/*
 * Glide bitmap transformation that keeps only the left half of each frame and center-crops it to
 * the requested output size. transform first cuts the left half into a temporary bitmap, then
 * builds a matrix that scales it uniformly until it covers the output and centers the overflow. It
 * draws the half into a bitmap taken from Glide's pool, or a new one, and frees the temporary
 * half. getId supplies the key Glide uses to tell this transformation apart in its cache.
 */
package com.dalnoren.videoedit.editUI;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Build;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

/**
 * Center-crops the left half of a side-by-side frame.
 */
public class HalfFrameCropTransformation extends BitmapTransformation {

    public HalfFrameCropTransformation(Context context) { super(context); }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        if (toTransform == null) {
            return null;
        }

        // Integer division drops an odd column: a 1921-pixel-wide frame gives a 960-pixel-wide
        // half.
        Bitmap hFrame = Bitmap.createBitmap(
                toTransform, 0, 0, toTransform.getWidth() / 2, toTransform.getHeight());

        float scaleX = 1f;
        float scaleY = 1f;
        float dx = 0;
        float dy = 0;

        Matrix m = new Matrix();
        if (hFrame.getWidth() != outWidth || hFrame.getHeight() != outHeight) {
            // Compares aspect ratios by cross-multiplying. Example: a 960x1080 half into 300x300
            // gives 288000 < 324000, so the else branch scales by 300/960 = 0.3125, the height
            // becomes 337.5 and dy = -18.75, cropping top and bottom equally.
            if (hFrame.getWidth() * outHeight > hFrame.getHeight() * outWidth) {
                scaleY = (float) outHeight / hFrame.getHeight();
                scaleX = scaleY;
                dx = (outWidth - hFrame.getWidth() * scaleX) * 0.5f;
            } else {
                scaleX = (float) outWidth / hFrame.getWidth();
                scaleY = scaleX;
                dy = (outHeight - hFrame.getHeight() * scaleY) * 0.5f;
            }
        }

        m.setScale(scaleX, scaleY);
        // Adding 0.5 and casting to int truncates toward zero: dy -18.75 becomes (int) -18.25 =
        // -18.
        m.postTranslate((int) (dx + 0.5f), (int) (dy + 0.5f));

        Bitmap.Config outConfig = toTransform.getConfig() != null ? toTransform.getConfig()
                : Bitmap.Config.ARGB_8888;
        // The pool may hold no bitmap of this size and config, hence the fallback allocation
        // below.
        Bitmap result = pool.get(outWidth, outHeight, outConfig);
        if (result == null) {
            result = Bitmap.createBitmap(outWidth, outHeight, outConfig);
        }

        // Bitmap.setHasAlpha exists only from API 12 (HONEYCOMB_MR1), hence the version check.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR1
                && result != null) {
            result.setHasAlpha(toTransform.hasAlpha());
        }

        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(hFrame, m, paint);
        // The half bitmap is needed only as the draw source, so its memory is released once it has
        // been drawn.
        hFrame.recycle();
        return result;
    }

    @Override
    public String getId() {
        return "HalfFrameCenterCrop";
    }
}
