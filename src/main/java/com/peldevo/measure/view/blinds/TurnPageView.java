package com.peldevo.measure.view.blinds;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows its bitmaps one after another, each uncovered by the turn page style over the one before
 * it, centred in the view. The animation starts at the first draw after setBitmaps and the last
 * bitmap stays shown. Nothing is drawn until both a style and bitmaps are set.
 */
public class TurnPageView extends View {

    private static final long FRAME_DELAY = 40;

    private ShutterUp2Down mStyle;
    private Bitmap[] mBitmaps;
    private long mStartTime = -1;

    public TurnPageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTurnPageStyle(ShutterUp2Down style) {
        mStyle = style;
        mStartTime = -1;
        invalidate();
    }

    public void setBitmaps(Bitmap[] bitmaps) {
        mBitmaps = bitmaps;
        mStartTime = -1;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mStyle == null || mBitmaps == null || mBitmaps.length == 0) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (mStartTime < 0) {
            mStartTime = now;
        }
        long duration = mStyle.getDuration();
        int page = (int) ((now - mStartTime) / duration);
        if (page >= mBitmaps.length) {
            drawPage(canvas, mBitmaps.length - 1, 1);
            return;
        }
        if (page > 0) {
            drawPage(canvas, page - 1, 1);
        }
        drawPage(canvas, page, (float) ((now - mStartTime) % duration) / duration);
        postInvalidateDelayed(FRAME_DELAY);
    }

    private void drawPage(Canvas canvas, int page, float progress) {
        Bitmap bitmap = mBitmaps[page];
        if (bitmap == null) {
            return;
        }
        int left = (getWidth() - bitmap.getWidth()) / 2;
        int top = (getHeight() - bitmap.getHeight()) / 2;
        mStyle.draw(canvas, bitmap, left, top, progress);
    }
}
