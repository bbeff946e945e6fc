/*
 * Shows an edit box in a full-screen PopupWindow instead of a Dialog, using the same edit_dialog
 * layout as the edit type of CustomDialog. The confirm button stays disabled until the text
 * reaches the length given to setEditTextMaxLength. Callers supply the cancel and confirm
 * listeners, place the box with showAtLocation and read the input with getEditText. When
 * dismissOnBack is true, the back key closes the popup.
 */
package com.peldevo.measure.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.peldevo.measure.R;
import com.peldevo.measure.common.Logger;

public class EditPopView
{
	private Button mConfirmButton;
	private EditText mEditText;
	private PopupWindow mChoosePop;
	/**
	 * While this is 0 no length has been set, and the watcher never enables confirm.
	 */
	private int mEditMaxLenth = 0;
	
	/**
	 * dismissOnBack is a Boolean that is unboxed below, so passing null throws.
	 */
	public EditPopView(Context context, String title, View.OnClickListener cancelListener, View.OnClickListener confirmListener, Boolean dismissOnBack)
	{
		View layout = ((Activity)context).getLayoutInflater().inflate(R.layout.edit_dialog, null);
		
		// Made focusable from creation so the EditText can take keyboard input.
		mChoosePop = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT ,true);
		mChoosePop.setFocusable(true);
		mChoosePop.setBackgroundDrawable(new BitmapDrawable());
		mChoosePop.setOutsideTouchable(true);
		// Pans the popup so the focused field stays visible above the soft keyboard.
		mChoosePop.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN );
		
		// The layout must be focusable in touch mode to receive the back key through its key
		// listener.
		layout.setFocusable(true);
		layout.setFocusableInTouchMode(true);
		if(dismissOnBack)
			layout.setOnKeyListener(new View.OnKeyListener()
			{	
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event)
				{
					// The key action is not checked, so the back key's down event already
					// dismisses the popup and is consumed. Other keys fall through.
					switch( keyCode )
					{
						case KeyEvent.KEYCODE_BACK:
						{
							dismiss();
							Logger.e("ssddfd", "sfkdfdsfdf");
							return true;
						}
					}
					return false;
				}
			});
		
		TextView titleTextView = (TextView)layout.findViewById(R.id.edit_dialog_title);
		titleTextView.setText(title);
		
		View cancelButton = layout.findViewById(R.id.edit_dialog_cancel);
		cancelButton.setOnClickListener(cancelListener);
		
		mConfirmButton = (Button) layout.findViewById(R.id.edit_dialog_confirm);
		mConfirmButton.setOnClickListener(confirmListener);
		
		mEditText = (EditText) layout.findViewById(R.id.edit_dialog_edit);
		
		
		// Disabled until the watcher sees the text reach mEditMaxLenth.
		mConfirmButton.setEnabled(false);
		mEditText.addTextChangedListener(mWatcher);
	}
	
	public void dismiss()
	{
		mChoosePop.dismiss();
	}
	
	public void showAtLocation(View parent, int gravity, int x, int y)
	{
		mChoosePop.showAtLocation(parent, gravity, x, y);
	}
	
	public boolean isShowing()
	{
		return mChoosePop.isShowing();
	}
	
	/**
	 * Example with a maximum of 4: "123" keeps confirm disabled and "1234" enables it. The
	 * LengthFilter stops input at 4, so confirm is on only at exactly the maximum.
	 */
	private TextWatcher mWatcher = new TextWatcher()
	{ 
		@Override 
		public void onTextChanged(CharSequence s, int start, int before, int count) 
		{ 
		} 
		
		@Override 
		public void beforeTextChanged(CharSequence s, int start, 
		int count, int after) 
		{ 
		} 
		
		@Override 
		public void afterTextChanged(Editable s) 
		{
			// Skipped while no maximum has been set.
			if(mEditMaxLenth > 0)
			{
				if(s != null && s.toString().length() >= mEditMaxLenth)
					mConfirmButton.setEnabled(true);
				else
					mConfirmButton.setEnabled(false);
			}
		} 
	}; 
	
	public String getEditText()
	{
		if(mEditText != null)
		{
			return mEditText.getText().toString();
		}
		return null;
	}
	
	/**
	 * PopupWindow applies a change in focusability only the next time it is shown or updated.
	 */
	public void setFocusable(boolean focusable)
	{
		mChoosePop.setFocusable(focusable);
	}
	
	/**
	 * Replaces any existing filters with a single length cap and stores the same value for the
	 * watcher. Text already entered is not checked again.
	 */
	public void setEditTextMaxLength(int value)
	{
		InputFilter.LengthFilter lengthFilter = new InputFilter.LengthFilter(value);
		mEditText.setFilters(new InputFilter[]{lengthFilter});
		mEditMaxLenth = value;
	}
	
	public EditText getmEditText() { return mEditText; }
	
	/**
	 * Replaces only the field. The watcher stays on the view the constructor found.
	 */
	public void setmEditText(EditText mEditText) { this.mEditText = mEditText; }
}
