package com.peldevo.measure.view;

/**
 * Callback for CustomAlertDialog's confirm button. Cancel has no callback.
 */
public interface CustomAlertDialogInterface
{
	public void alertDialogConfirmClicked();
}
