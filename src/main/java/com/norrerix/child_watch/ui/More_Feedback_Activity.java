/*
 * Feedback form: checks the contact and message fields, then sends both to the server on a worker
 * thread. The result comes back to the main thread through handler and is shown as a tip. A
 * separate row opens FeedbackActivity.
 */
package com.norrerix.child_watch.ui;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.norrerix.child_watch.R;
import com.norrerix.child_watch.SBHttpClient;
import com.norrerix.child_watch.SBProtocol;
import com.norrerix.child_watch.bean.SResponse;
import com.norrerix.child_watch.util.StringUtils;
import com.norrerix.child_watch.widgets.CustomProgressDialog;

public class More_Feedback_Activity extends BaseActivity {

	private Handler handler;
	private EditText contact, content;
	private CustomProgressDialog progressDialog;
	private LinearLayout doCheck;
	private Button deSend;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		setContentView(R.layout.activity_more_feedback);
		// Created on the main thread, so runnables posted to it run there and may touch the views.
		handler = new Handler();
		findAndInitView();
	}

	private void findAndInitView() {
		((ImageButton) findViewById(R.id.ib_doBack_feedback)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}
		});
		doCheck = (LinearLayout) findViewById(R.id.ll_doSend_feedback);
		deSend = (Button) findViewById(R.id.btn_doSend);
		contact = (EditText) findViewById(R.id.et_contact_feedback);
		content = (EditText) findViewById(R.id.et_content_feedback);

		deSend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (verify())
					sendFeedback();
			}
		});

		doCheck.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				enterActivity(FeedbackActivity.class);
			}
		});

	}

	/**
	 * Checks in order and shows a tip for the first failing field only: empty contact, contact
	 * longer than 40 by StringUtils.calculateTextLength, then empty message.
	 */
	private boolean verify() {
		boolean valid = false;
		if (contact.getText().length() <= 0)
			showTip(R.string.feedback_inputContact);
		else if (StringUtils.calculateTextLength(contact.getText().toString()) > 40)
			showTip(String.format(getString(R.string.tip_tooMany), getString(R.string.feedback_contact)));
		else if (content.getText().length() <= 0)
			showTip(R.string.feedback_inputContent);
		else {
			valid = true;
		}
		return valid;
	}

	/**
	 * 发送反馈
	 */
	private void sendFeedback() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Both fields are read when the worker thread runs, not at the moment Send is
				// tapped.
				SResponse response = SBHttpClient.sendFeedback(contact.getText().toString(), content.getText().toString());
				// A null response posts nothing, so no tip appears.
				if (response != null) {
					// Starts as the connection-failure text, so any code other than OK or FAIL
					// shows that; FAIL appends the server message to the failure text.
					String contentSrc = getString(R.string.connectFail);
					final int code = response.getCode();
					if (code == SBProtocol.OK)
						contentSrc = getString(R.string.tip_sendSuc);
					else if (response.getCode() == SBProtocol.FAIL)
						contentSrc = getString(R.string.tip_sendFail) + response.getMsg();
					final String toastContent = contentSrc;
					handler.post(new Runnable() {
						@Override
						public void run() {
							showTip(toastContent);
							// Fields are cleared only on success, so a failed send keeps the text
							// for another try.
							if (code == SBProtocol.OK) {
								contact.setText("");
								content.setText("");
							}
						}
					});
				}
			}
		}).start();
	}

	@Override
	public void finish() {
		// The null check lets finish run when no dialog was created.
		if(progressDialog!=null)
			progressDialog.dismiss();
		super.finish();
	}
}
