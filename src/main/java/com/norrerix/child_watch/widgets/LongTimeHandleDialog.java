/*
 * Holds a dialog whose parts are all found in the constructor and switched by the caller while a
 * long operation runs. The text, spinner and number input are shown or hidden, and the confirm
 * button comes and goes with showAndHideView while cancel always stays. Both buttons close the
 * dialog unless a listener is set, in which case the listener takes over closing. hide() is
 * redirected to dismiss(), so a closed dialog is really dismissed and isShown reports false.
 */
package com.norrerix.child_watch.widgets;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norrerix.child_watch.R;

/**
 * A dialog for an operation that takes a while: a title, a text, an optional number input, a
 * waiting spinner and the buttons. showAndHideView(true, ...) shows both buttons (cancel and
 * confirm), showAndHideView(false, ...) only the cancel button, which then serves as the single
 * button; the second flag shows the spinner. hide() closes the dialog.
 */
public class LongTimeHandleDialog extends Dialog {
	private TextView tvTitle;
	private TextView tvText;
	private EditText etInput;
	private ProgressBar pbWaiting;
	private Button btnCancle;
	private Button btnConfirm;
	private View.OnClickListener confirmListener;
	private View.OnClickListener cancleListener;

	public LongTimeHandleDialog(Context context, int titleRes) {
		this(context, context.getString(titleRes));
	}

	public LongTimeHandleDialog(Context context, String title) {
		super(context, R.style.AwakenDialog);
		setContentView(R.layout.widget_long_time_dialog);
		tvTitle = (TextView) findViewById(R.id.tv_title_longTimeDialog);
		tvText = (TextView) findViewById(R.id.tv_text_longTimeDialog);
		etInput = (EditText) findViewById(R.id.et_input_longTimeDialog);
		pbWaiting = (ProgressBar) findViewById(R.id.pb_waiting_longTimeDialog);
		btnCancle = (Button) findViewById(R.id.btn_cancle_longTimeDialog);
		btnConfirm = (Button) findViewById(R.id.btn_confirm_longTimeDialog);
		tvTitle.setText(title);
		// Touches outside never close it; the back key does unless setCancleable(false) is called.
		setCanceledOnTouchOutside(false);
		btnCancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (cancleListener != null) {
					cancleListener.onClick(v);
				} else {
					// hide() here is this class's override, so it dismisses.
					hide();
				}
			}
		});
		btnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (confirmListener != null) {
					confirmListener.onClick(v);
				} else {
					hide();
				}
			}
		});
	}

	/** Closes the dialog; show() opens it again. */
	@Override
	public void hide() {
		// Dialog.hide only makes the window invisible, while dismiss removes it, so isShowing
		// turns false and show() puts it back.
		dismiss();
	}

	public boolean isShown() {
		return isShowing();
	}

	/** twoBtn: cancel and confirm, else the cancel button alone; waiting: the spinner. */
	public void showAndHideView(boolean twoBtn, boolean waiting) {
		btnConfirm.setVisibility(twoBtn ? View.VISIBLE : View.GONE);
		// Cancel is made visible on every call, so the one-button state always keeps cancel, never
		// confirm.
		btnCancle.setVisibility(View.VISIBLE);
		pbWaiting.setVisibility(waiting ? View.VISIBLE : View.GONE);
	}

	public boolean isTwoBtnShown() {
		// True after showAndHideView(true, ...) and false after showAndHideView(false, ...);
		// before either call it follows the layout.
		return btnConfirm.getVisibility() == View.VISIBLE;
	}

	public void setDialogText(int textRes) {
		tvText.setText(textRes);
	}

	public void setDialogText(String text) {
		tvText.setText(text);
	}

	public void setConfirmText(int textRes) {
		btnConfirm.setText(textRes);
	}

	public void setConfirmText(String text) {
		btnConfirm.setText(text);
	}

	public void setCancleText(int textRes) {
		btnCancle.setText(textRes);
	}

	public void setConfirmListener(View.OnClickListener listener) {
		confirmListener = listener;
	}

	public void setCancleListener(View.OnClickListener listener) {
		cancleListener = listener;
	}

	public void setCancleBtnEnable(boolean enable) {
		btnCancle.setEnabled(enable);
	}

	/** Whether the back key closes the dialog. */
	public void setCancleable(boolean cancelable) {
		// Touching outside is already off, so this decides only whether the back key closes the
		// dialog.
		setCancelable(cancelable);
	}

	public void setInputShow(boolean show) {
		etInput.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public void setInput(String text) {
		etInput.setText(text);
		// Puts the cursor after the new text.
		etInput.setSelection(etInput.getText().length());
	}

	/** The number typed in; throws NumberFormatException when it is not a number. */
	public int getInput() {
		// Surrounding spaces are trimmed, so " 42 " gives 42, while an empty field or "4a" throws.
		return Integer.parseInt(etInput.getText().toString().trim());
	}
}
