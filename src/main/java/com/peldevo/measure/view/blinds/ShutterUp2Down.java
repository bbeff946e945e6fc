package com.peldevo.measure.view.blinds;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * TurnPageView style that uncovers a bitmap like blinds opening from top to bottom: the bitmap is
 * cut into SLAT_COUNT horizontal slats and each slat shows more of itself, top down, as the
 * progress goes from 0 to 1.
 */
public class ShutterUp2Down {

    private static final int SLAT_COUNT = 8;

    private static final long DURATION = 3000;

    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect mSrc = new Rect();
    private final Rect mDst = new Rect();

    /**
     * Milliseconds one bitmap takes to be fully uncovered.
     */
    public long getDuration() {
        return DURATION;
    }

    /**
     * Draws the uncovered part of bitmap with its top left corner at (left, top). progress is
     * clamped to 0..1; at 1 the whole bitmap shows.
     */
    public void draw(Canvas canvas, Bitmap bitmap, int left, int top, float progress) {
        if (progress <= 0) {
            return;
        }
        if (progress > 1) {
            progress = 1;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int slatHeight = (height + SLAT_COUNT - 1) / SLAT_COUNT;
        int shown = (int) Math.ceil(slatHeight * progress);
        for (int slatTop = 0; slatTop < height; slatTop += slatHeight) {
            int bottom = Math.min(slatTop + shown, height);
            mSrc.set(0, slatTop, width, bottom);
            mDst.set(left, top + slatTop, left + width, top + bottom);
            canvas.drawBitmap(bitmap, mSrc, mDst, mPaint);
        }
    }
}
