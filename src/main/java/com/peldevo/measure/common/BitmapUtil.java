package com.peldevo.measure.common;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapUtil {

    private static final String TAG = "BitmapUtil";

    private BitmapUtil() {

    }

    /**
     * The drawable resId decoded and scaled to width x height, ignoring its aspect ratio. Returns
     * null when the resource cannot be decoded.
     */
    public static Bitmap getFitBitmapFromResource(Resources res, int resId, int width, int height) {
        Bitmap src = BitmapFactory.decodeResource(res, resId);
        if (src == null) {
            Logger.e(TAG, "decode failed:", resId);
            return null;
        }
        Bitmap fit = Bitmap.createScaledBitmap(src, width, height, true);
        if (fit != src) {
            src.recycle();
        }
        return fit;
    }
}
