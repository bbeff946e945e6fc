package com.peldevo.measure.common;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapUtil {

    private BitmapUtil() {

    }

    /**
     * The drawable resId decoded and scaled to width x height, ignoring its aspect ratio.
     */
    public static Bitmap getFitBitmapFromResource(Resources res, int resId, int width, int height) {
        Bitmap src = BitmapFactory.decodeResource(res, resId);
        return Bitmap.createScaledBitmap(src, width, height, true);
    }
}
