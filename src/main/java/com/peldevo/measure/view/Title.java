/*
 * Builds a header bar by inflating the title layout into itself, with a back region on the left, a
 * title in the centre and a right region, each holding a text and an icon. Screens change texts,
 * icons, visibility, the right-text colour and click listeners through the setters, which all act
 * on views found once in init.
 */
package com.peldevo.measure.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peldevo.measure.R;
import com.peldevo.measure.common.Logger;

public class Title extends RelativeLayout {

	private static final String TAG = "Title";

	private RelativeLayout mTitleBack = null;
	private TextView mTitleBackText = null;
	private ImageView mTitleBackIcon = null;

	private RelativeLayout mTitleLayout = null;
	private TextView mTitleText = null;
	private ImageView mTitleIcon = null;

	private RelativeLayout mTitleRight = null;
	private TextView mTitleRigthText = null;
	private ImageView mTitleRightIcon = null;

	public Title(Context context) {
		super(context);
		init();
	}

	public Title(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);     
		inflater.inflate(R.layout.title, this);
		// Each view is looked up once, and the setters assume these are non-null, so the layout
		// must contain every id.
		mTitleBack = (RelativeLayout) findViewById(R.id.title_top_back);
		mTitleBackText = (TextView) findViewById(R.id.title_top_back_text);
		mTitleBackIcon = (ImageView) findViewById(R.id.title_top_back_icon);
		
		mTitleLayout = (RelativeLayout) findViewById(R.id.title_layout);
		mTitleText = (TextView) findViewById(R.id.title_top_text);
		mTitleIcon = (ImageView) findViewById(R.id.title_top_icon);
		
		mTitleRight = (RelativeLayout) findViewById(R.id.title_top_right);
		mTitleRigthText = (TextView) findViewById(R.id.title_top_right_text);
		mTitleRightIcon = (ImageView) findViewById(R.id.title_top_right_icon);
	}

	public void setBackItemHide(Boolean hide) {
		// hide is a boxed Boolean that is unboxed here, so null throws NullPointerException.
		// INVISIBLE keeps the item's space, so the title does not shift.
		if (!hide) {
			mTitleBack.setVisibility(VISIBLE);
		} else {
			mTitleBack.setVisibility(INVISIBLE);
		}
	}

	public void setBackItemIcon(int resid) {
		mTitleBackIcon.setImageResource(resid);
	}

	public void setBackItemName(int resid) {
		mTitleBackText.setText(resid);
	}

	public void setTitleName(int resid) {
		mTitleText.setText(resid);
	}
	
	public void setTitleNameString(String name) {
		mTitleText.setText(name);
	}
	
	public void setTitleImageHide(boolean hide) {
		// Icon and text are shown one at a time: false shows the icon and removes the text with
		// GONE, and true does the reverse.
		if (!hide) {
			mTitleIcon.setVisibility(VISIBLE);
			mTitleText.setVisibility(GONE);
		} else {
			mTitleIcon.setVisibility(GONE);
			mTitleText.setVisibility(VISIBLE);
		}
	}

	public void setRightItemHide(Boolean hide) {
		if (!hide) {
			mTitleRight.setVisibility(VISIBLE);
		} else {
			mTitleRight.setVisibility(INVISIBLE);
		}
	}

	public void setRightIconHide(Boolean hide) {
		// Hides only the right icon; the right region and its text stay as they are.
		if (!hide) {
			mTitleRightIcon.setVisibility(VISIBLE);
		} else {
			mTitleRightIcon.setVisibility(INVISIBLE);
		}
	}
	
	public void setRightTextBlueColor(Boolean blue) {
		// Colours are read from resources on each call: true picks title_blue, false picks
		// title_gray, and null fails on unboxing.
		if (blue) {
			mTitleRigthText.setTextColor(getContext().getResources().getColor(R.color.title_blue));
			Logger.e(TAG,"setRightTextBlueColor" );
		} else {
			mTitleRigthText.setTextColor(getContext().getResources().getColor(R.color.title_gray));
		}
		
	}
	
	public void setRightItemName(int resid) {

		mTitleRigthText.setText(resid);
	}
	
	public void setRightItemName(String name) {
		mTitleRigthText.setText(name);
	}

	public void setRightIcon(int resid) {
		mTitleRightIcon.setImageResource(resid);
	}
	
	public void setBackOnClickListener(OnClickListener listener) {
		// Clicks go to the whole back region, not just its icon or text.
		mTitleBack.setOnClickListener(listener);
	}
	
	public void setRightOnClickListener(OnClickListener listener) {
		mTitleRight.setOnClickListener(listener);
	}



}
