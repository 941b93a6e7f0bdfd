package com.qq.buy.common.ui;

import android.content.DialogInterface;

/**
 * Listener of a CustomAlertDialog: onClick for its buttons and onCancel for back or an outside
 * touch. onCancel does nothing unless overridden, so a caller may implement only onClick.
 */
public abstract class CustomDialogListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

	public abstract void onClick(DialogInterface dialog, int which);

	public void onCancel(DialogInterface dialog) {
	}
}
