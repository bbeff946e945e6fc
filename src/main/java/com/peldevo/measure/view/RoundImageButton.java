/*
 * Paints a bitmap cut to a circle or a rounded rectangle inside an ImageButton, as the type
 * attribute selects. The constructor reads source, radius and type from XML. onMeasure records the
 * drawing size in mWidth and mHeight. onDraw then builds a masked bitmap from mSrc at that size
 * and paints it at the top-left. Drawing needs onMeasure to have run and mSrc to be non-null.
 */
package com.peldevo.measure.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageButton;

import com.peldevo.measure.R;
import com.peldevo.measure.common.Logger;

public class RoundImageButton extends ImageButton{

	private int mRadius;
	private int mType;
	
	private static final int TYPE_CIRCLE = 0;
	private static final int TYPE_ROUND = 1;
	
	private Bitmap mSrc;
	/**
	 * Both start at 0 because the view has no layout yet; onMeasure sets the values that onDraw
	 * uses.
	 */
	private int mWidth = getWidth();
	private int mHeight = getHeight();

	public RoundImageButton(Context context) {
		this(context, null);
	}
	
	public RoundImageButton(Context context, AttributeSet attrs) {
		this(context, attrs,0);
	}
	
	public RoundImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.RoundImageButton, defStyle, 0);
		
		// Only attributes actually given in the XML or style are visited, so a missing one leaves
		// its field at the Java default: mSrc null, mRadius 0, mType 0 (circle).
		int n = a.getIndexCount();
		for (int i = 0; i < n; i++) {
			int attr = a.getIndex(i);
			switch(attr) {
			// The src drawable is decoded into mSrc. The corner radius is 10dp when absent.
			case R.styleable.RoundImageButton_src:
				mSrc = BitmapFactory.decodeResource(getResources(), a.getResourceId(attr, 0));
				break;
			case R.styleable.RoundImageButton_borderRadius:
				mRadius = a.getDimensionPixelSize(attr, (int)TypedValue.applyDimension
						(TypedValue.COMPLEX_UNIT_DIP, 10f, getResources().getDisplayMetrics()));
				break;
			case R.styleable.RoundImageButton_type:
				mType = a.getInt(attr, 0);
				break;
				
			}
		}
		a.recycle();
	}
	
	@Override
	public void setImageBitmap(Bitmap bitmap) {
		super.setImageBitmap(bitmap);
		// Keeps mSrc in step, because onDraw paints mSrc rather than the ImageView's own drawable.
		mSrc = bitmap;
	}
	
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The measured dimension comes from this call. The sizes worked out below are kept only
		// for drawing and are never passed to setMeasuredDimension.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int specModeWidth  = MeasureSpec.getMode(widthMeasureSpec);
		int specSizeWidth = MeasureSpec.getSize(widthMeasureSpec);
		Logger.e("RoundImageButton", "width:"+specSizeWidth);
		// Outside EXACTLY, mSrc must be non-null. UNSPECIFIED takes the bitmap's size.
		if (specModeWidth == MeasureSpec.EXACTLY) {
			mWidth = specSizeWidth;
		} else {
			int desire = getPaddingLeft() + getPaddingRight() + 
					mSrc.getWidth();
			if (specModeWidth == MeasureSpec.AT_MOST) {
				mWidth = Math.min(desire, specSizeWidth);
			} else {
				mWidth = desire;
			}
		}
		
		int specModeHeight  = MeasureSpec.getMode(heightMeasureSpec);
		int specSizeHeight = MeasureSpec.getSize(heightMeasureSpec);
		Logger.e("RoundImageButton", "width:"+specSizeHeight);
		if (specModeHeight == MeasureSpec.EXACTLY) {
			mHeight = specSizeHeight;
		} else {
			int desire = getPaddingTop() + getPaddingBottom() + 
					mSrc.getHeight();
			if (specModeHeight == MeasureSpec.AT_MOST) {
				mHeight = Math.min(desire, specSizeHeight);
			} else {
				mHeight = desire;
			}
		}
		
		Logger.e("RoundImageButton", "width:"+mWidth+"  mHeight:"+mHeight);
	}

	
	@Override
	protected void onDraw(Canvas canvas) {
		// super.onDraw is not called, so only the bitmap built here appears. A type other than 0
		// or 1 draws nothing.
		switch(mType) {
		case TYPE_CIRCLE:
			int min = Math.min(mWidth, mHeight);
			// Replaces mSrc with a min-by-min copy, so each later draw scales that copy. A
			// non-square source is stretched, not cropped.
			mSrc = Bitmap.createScaledBitmap(mSrc, min, min, false);
			canvas.drawBitmap(createCircleImage(mSrc,min), 0,0,null);
			break;
		case TYPE_ROUND:
			canvas.drawBitmap(createRoundConerImage(mSrc) , 0,0,null);
			
			break;
		}
	}
	
	/**
	 * Paints an opaque circle, then draws src with SRC_IN, so only pixels inside the circle are
	 * kept. src is drawn unscaled at the origin, so it should already be diameter-square. Halving
	 * uses integers: a diameter of 101 gives a centre and radius of 50.
	 */
	private Bitmap createCircleImage(Bitmap src,int diameter) {
		Paint paint = new Paint();
	    paint.setAntiAlias(true);
		Bitmap target = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(target);
		canvas.drawCircle(diameter/2, diameter/2, diameter/2, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(src, 0,0, paint);
		return target;
	
	}
	
	private Bitmap createRoundConerImage(Bitmap src) {
		Paint paint = new Paint();
	    paint.setAntiAlias(true);
		Bitmap target = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(target);
		// The mask is inset one pixel at the left and top and two at the right and bottom. The
		// bitmap is drawn into the same rectangle, so its edges match the mask.
		RectF rect = new RectF(1, 1, mWidth-2, mHeight-2);
		canvas.drawRoundRect(rect, mRadius, mRadius, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		
		int srcWidth = src.getWidth();
	    int srcHeight = src.getHeight();
	    float scalex, scaley;
	    // Ratios of source size to view size; the factors of 10 cancel out. The smaller ratio
	    // marks the side that fits fully.
	    scalex = (float)(srcWidth*10)/(float)(mWidth*10); 
	    scaley = (float)(srcHeight*10)/(float)(mHeight*10); 
	    
	    Logger.e("RoundImageButton", " width,"+srcWidth+",height"+srcHeight);
	    Logger.e("RoundImageButton", " width,"+mWidth+",height"+mHeight);
	    int resultx, resulty, srcx, srcy;
	    // Centre-crops the source to the view's aspect. E.g. source 200x100, view 100x100: scalex
	    // 2, scaley 1, so srcx 100, resultx 50, source rect (50,0,150,100).
	    if (scalex < scaley) {
	    	// E.g. source 100x100, view 200x100: scalex 0.5, scaley 1, so srcy 50, resulty 25,
	    	// source rect (0,25,100,75).
	    	srcx = srcWidth;
	    	srcy = Math.round(mHeight*scalex);
	    	resulty = (srcHeight-srcy)/2;
	    	resultx = 0;
	    	Logger.e("RoundImageButton", "scalex < scaley,"+resultx+","+resulty+","+srcx+","+srcy);
	    } else {
	    	srcy = srcHeight;
	    	srcx = Math.round(mWidth*scaley);
	    	resultx = (srcWidth-srcx)/2;
	    	resulty = 0;
	    	Logger.e("RoundImageButton", "scalex >= scaley,"+resultx+","+resulty+","+srcx+","+srcy);
	    }
		canvas.drawBitmap(src, new Rect(resultx, resulty, resultx+srcx, resulty+srcy), 
				 new Rect(1, 1, mWidth-2, mHeight-2), paint);
		
		return target;
	}
}
