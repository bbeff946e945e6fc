/*
 * Builds a home-screen cell by inflating the home_cell layout into this RelativeLayout and keeping
 * its label, image and button. Callers set the picture and label, and attach a click handler.
 * Every constructor runs init, so the setters work as soon as the view exists.
 */
package com.peldevo.measure.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldevo.measure.R;

public class HomeCell extends RelativeLayout {

	private TextView mNameText = null;
	private ImageButton mImageButton = null;
	private ImageView mImageView= null;
	
	public HomeCell(Context context) {
		super(context);
		init();
	}
	
	public HomeCell(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public HomeCell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);     
		// Passing this as the root makes the layout's views children of the cell, so findViewById
		// below can find them.
		inflater.inflate(R.layout.home_cell, this);
		mNameText = (TextView) findViewById(R.id.home_cell_name);
		mImageButton = (ImageButton) findViewById(R.id.home_cell_button);
		mImageView = (ImageView) findViewById(R.id.home_cell_image);
	}
	
	public void setButtonDrawableAndName(int drawable, int resid) {
		// The picture goes to the ImageView, not the ImageButton, which only receives the click
		// listener.
		mImageView.setImageResource(drawable);
		mNameText.setText(resid);
	}
	
	public void setButtonOnClickListener(OnClickListener listener) {
		mImageButton.setOnClickListener(listener);
	}
}
