/*
 * Builds a fixed-size, non-cancelable dialog from alert_dialog_custom that shows a message with
 * confirm and cancel buttons. Confirm dismisses the dialog and then calls the
 * CustomAlertDialogInterface callback. Cancel only dismisses, so the caller gets no notice of it.
 */
package com.peldevo.measure.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.peldevo.measure.R;

public class CustomAlertDialog extends Dialog
{

    public CustomAlertDialog(Context context)
    {
        super(context);
    }

    public CustomAlertDialog(Context context, int theme)
    {
        super(context, theme);
    }

    public CustomAlertDialog(Context context, final CustomAlertDialogInterface alertDialogInterface, String message)
    {
        // Takes the default button labels from the confirm and cancel string resources.
        this(context, alertDialogInterface, message, context.getResources().getString(R.string.confirm), context
                .getResources().getString(R.string.cancel));
    }

    public CustomAlertDialog(Context context, final CustomAlertDialogInterface alertDialogInterface, String message,
                             String confirm, String cancel)
    {
        super(context, R.style.CustomProgressDialog);
        // The context must be an Activity, because its layout inflater is used here.
        View layout = ((Activity)context).getLayoutInflater().inflate(R.layout.alert_dialog_custom, null);

        Button confirmButton = (Button)layout.findViewById(R.id.alert_dialog_confirm);
        confirmButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                dismiss();
                // dismiss has already run, so the dialog is closing when the callback fires.
                alertDialogInterface.alertDialogConfirmClicked();
            }
        });

        confirmButton.setText(confirm);

        Button cancelButton = (Button)layout.findViewById(R.id.alert_dialog_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // No callback here; a cancel is silent to the caller.
                dismiss();
            }
        });

        cancelButton.setText(cancel);

        TextView messageTextView = (TextView)layout.findViewById(R.id.alert_dialog_message);
        messageTextView.setText(message);

        // The back key and outside touches do not close the dialog; only the two buttons do.
        setCancelable(false);
        setContentView(layout);
        setTitle("");

        int dialogWidth = context.getResources().getDimensionPixelSize(R.dimen.d_660px);
        int dialogHeight = context.getResources().getDimensionPixelSize(R.dimen.d_400px);
        // The size comes from dimension resources and is applied after setContentView.
        getWindow().setLayout(dialogWidth, dialogHeight);
    }
}
