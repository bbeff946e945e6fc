/*
 * Shows a fixed-size dialog from send_dialog_custom with three buttons: two run the listeners the
 * caller supplies, and the third dismisses the dialog. The two shorter constructors set no
 * content.
 */
package com.peldevo.measure.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.peldevo.measure.R;

public class SendDialog extends Dialog {

	public SendDialog(Context context) {
		super(context);
	}
	
	public SendDialog(Context context, int theme) {
		super(context, theme);
	}
	
	public SendDialog(Context context, View.OnClickListener emailListener, View.OnClickListener blueListener) {
		super(context, R.style.CustomProgressDialog);
		// The context must be an Activity, because it is cast to reach its inflater; any other
		// Context throws ClassCastException.
		View view = ((Activity) context).getLayoutInflater()
				.inflate(R.layout.send_dialog_custom, null);

		view.findViewById(R.id.send_dialog_email).setOnClickListener(emailListener);
		view.findViewById(R.id.send_dialog_blue).setOnClickListener(blueListener);
		
		view.findViewById(R.id.send_dialog_cancel).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		// Back presses and outside touches do not close it; only dismiss(), as the cancel button
		// calls, does.
		this.setCancelable(false);
		this.setContentView(view);
		this.setTitle("");
		int w = context.getResources().getDimensionPixelSize(R.dimen.d_660px);
		int h = context.getResources().getDimensionPixelSize(R.dimen.d_450px);
		getWindow().setLayout(w, h);
	}
}
