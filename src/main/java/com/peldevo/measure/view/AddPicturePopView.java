/*
 * Inflates the choosepic layout into this view and wires its take-photo, local-album and cancel
 * buttons to MeasureEditCreateActivity. A tap is passed on only when the context given to the
 * constructor is that activity; in any other context the three buttons do nothing.
 */
package com.peldevo.measure.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.peldevo.measure.R;
import com.peldevo.measure.activity.MeasureEditCreateActivity;

public class AddPicturePopView extends RelativeLayout 
{
	private Button btn_takePhoto;
	private Button btn_chooseLocal;
	private Button btn_cancel;
	/**
	 * Kept so the click handlers can call back into the hosting activity.
	 */
	private Context mParent;
	
	public AddPicturePopView(Context context) 
	{
		super(context);
		mParent = context;
		init(context);
	}
	
	private void init(Context context)
	{
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing this as the root attaches the inflated views to this layout, which the
		// findViewById calls below depend on.
		inflater.inflate(R.layout.choosepic, this);
		
		btn_takePhoto = (Button)findViewById(R.id.btn__takephoto);
		btn_takePhoto.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(mParent instanceof MeasureEditCreateActivity)
				{
					((MeasureEditCreateActivity)mParent).doTakePhoto();
				}
			}
		});
		
		btn_chooseLocal = (Button)findViewById(R.id.btn__localalbum);
		btn_chooseLocal.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(mParent instanceof MeasureEditCreateActivity)
				{
					((MeasureEditCreateActivity)mParent).doChooseLocal();
				}
			}
		});
		
		btn_cancel = (Button)findViewById(R.id.btn__cancel);
		btn_cancel.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(mParent instanceof MeasureEditCreateActivity)
				{
					((MeasureEditCreateActivity)mParent).cancelChoosePopUpWindow();
				}
			}
		});
	}
}
