/*
 * Shows a message over a spinner and cannot be dismissed by touching outside it. The back key
 * either closes it like any dialog or, with exitComfirm set, opens a second question. Agreeing to
 * that question sets the static isAbandon flags that both SIM screens read, then dismisses this
 * dialog.
 */
package com.norrerix.child_watch.widgets;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

import com.norrerix.child_watch.R;
import com.norrerix.child_watch.ui.More_SMS_Activity;
import com.norrerix.child_watch.ui.SetSimActivity;

/**
 * A waiting dialog: a spinner and a message. With setExitComfirm(true) the back key asks first
 * and, when the user agrees, abandons the SIM number check that is waiting (the polls of
 * More_SMS_Activity and SetSimActivity stop) and closes the dialog.
 */
public class CustomProgressDialog extends Dialog {
	private TextView tvMessage;
	private boolean exitComfirm = false;

	public CustomProgressDialog(Context context) {
		super(context, R.style.AwakenDialog);
		setContentView(R.layout.widget_progress_dialog);
		tvMessage = (TextView) findViewById(R.id.tv_message_progressDialog);
		// Touches outside never close it; only the back key or the caller's dismiss do.
		setCanceledOnTouchOutside(false);
	}

	public void setMessage(String message) {
		tvMessage.setText(message);
	}

	public void setExitComfirm(boolean exitComfirm) {
		this.exitComfirm = exitComfirm;
	}

	@Override
	public void onBackPressed() {
		if (!exitComfirm) {
			// Without the confirm step, back behaves as on a plain dialog and closes it when it is
			// cancelable.
			super.onBackPressed();
			return;
		}
		// Cancel closes only the question, and the waiting dialog stays.
		new AlertDialog.Builder(getContext()).setMessage(R.string.progress_abandonConfirm)
				.setPositiveButton(R.string.ensure, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Both flags are set, whichever screen opened the dialog.
						More_SMS_Activity.isAbandon = true;
						SetSimActivity.isAbandon = true;
						dismiss();
					}
				}).setNegativeButton(R.string.cancle, null).show();
	}
}
