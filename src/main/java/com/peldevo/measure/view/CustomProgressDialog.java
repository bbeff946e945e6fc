/*
 * Keeps one shared progress dialog in a static field. show reuses it for the same screen, and
 * configures and shows it only when it is not already showing. dismiss clears the field, so the
 * next show builds a fresh dialog. setMessage updates the text while the dialog is up, and
 * onWindowFocusChanged starts the spinner.
 */
package com.peldevo.measure.view;

import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldevo.measure.R;

public class CustomProgressDialog extends Dialog {

	public CustomProgressDialog(Context context) {
		super(context);
	}

	public CustomProgressDialog(Context context, int theme) {
		super(context, theme);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		// Expects spinnerImageView, with an AnimationDrawable background, from the
		// progress_dialog_custom layout that show sets.
		ImageView imageView = (ImageView) findViewById(R.id.spinnerImageView);

		AnimationDrawable spinner = (AnimationDrawable) imageView
				.getBackground();
		spinner.start();
	}

	public void setMessage(CharSequence message) {
		// A null or empty message leaves the text as it is. A non-empty one makes visible the view
		// that show may have set to GONE.
		if (message != null && message.length() > 0) {
			findViewById(R.id.message).setVisibility(View.VISIBLE);
			TextView txt = (TextView) findViewById(R.id.message);
			txt.setText(message);
			txt.invalidate();
		}
	}

	/**
	 * Shared by all callers; null before the first show and again after each dismiss.
	 */
	private static CustomProgressDialog dialog = null;

	public static CustomProgressDialog show(Context context,
			CharSequence message, boolean indeterminate, boolean cancelable,
			OnCancelListener cancelListener) {
		// A call from another screen than the one that created the instance builds a new dialog on
		// that screen.
		if (dialog == null || ((ContextWrapper) dialog.getContext()).getBaseContext() != context) {
			// A Dialog built with a theme wraps the given context, which is why the test above
			// compares against getBaseContext.
			dialog = new CustomProgressDialog(context, R.style.CustomProgressDialog);
		}
		// If the dialog is already showing, it is returned untouched, so a new message, cancelable
		// flag or listener is not applied.
		if (!dialog.isShowing()) {
			dialog.setTitle("");
			dialog.setContentView(R.layout.progress_dialog_custom);
			 if (message == null || message.length() == 0) {
			 dialog.findViewById(R.id.message).setVisibility(View.GONE);
			 } else {
			TextView txt = (TextView) dialog.findViewById(R.id.message);
			txt.setText(message);
			 }
			dialog.setCancelable(cancelable);
			dialog.setOnCancelListener(cancelListener);
			dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
			WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
			lp.dimAmount = 0.2f;
			dialog.getWindow().setAttributes(lp);

			// Swallow the search key so it doesn't close the dialog
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_SEARCH) {
						return true;
					} else {
						return false;
					}
				}
			});

			dialog.show();
		}
		return dialog;
	}

	@Override
	public void dismiss() {
		super.dismiss();
		// Clearing the static field makes the next show build a new dialog.
		dialog = null;
	}

}
