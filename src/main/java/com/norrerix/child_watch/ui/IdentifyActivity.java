/*
 * Confirms a phone number. The "phone" extra is shown. The get-code button sends an SMS code and
 * starts a 60-second wait, and the verify button checks the typed code. Both requests run on plain
 * threads and pass their SResponse through post to a main-thread handler. The handler dismisses
 * the progress dialog, enables the buttons again and, on a verified code, finishes with RESULT_OK.
 * No countdown runs at start, since no code has been sent yet.
 */
package com.norrerix.child_watch.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.norrerix.child_watch.R;
import com.norrerix.child_watch.SBHttpClient;
import com.norrerix.child_watch.SBProtocol;
import com.norrerix.child_watch.bean.SResponse;
import com.norrerix.child_watch.widgets.CustomProgressDialog;

/**
 * 验证手机号：向 "phone" 发送短信验证码，验证通过后以 RESULT_OK 返回。
 */
public class IdentifyActivity extends BaseActivity {

	/**
	 * Message what values that tell the handler which request a reply answers.
	 */
	private final int HANDLER_GET_CODE = 1;
	private final int HANDLER_CHECK_CODE = 2;

	private String phone;
	private EditText verifyNumber;
	private Button getIdentify, doIdentify;
	private CustomProgressDialog progressDialog;
	private Handler handler;
	/**
	 * Seconds left before another code may be asked for.
	 */
	private int countdown = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_identify);
		phone = getIntent().getStringExtra("phone");
		handler = createHandler();
		progressDialog = new CustomProgressDialog(this);
		((TextView) findViewById(R.id.tv_phone_identify)).setText(phone);
		verifyNumber = (EditText) findViewById(R.id.et_inputIdentify_identify);
		findViewById(R.id.ib_doBack_identify).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		getIdentify = (Button) findViewById(R.id.btn_getIdentify_identify);
		getIdentify.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stays disabled until the reply; OK then hands the button to the countdown, and
				// any failure enables it again.
				getIdentify.setEnabled(false);
				progressDialog.setMessage(getString(R.string.tip_connectServer));
				progressDialog.show();
				new Thread(new Runnable() {
					@Override
					public void run() {
						post(HANDLER_GET_CODE, SBHttpClient.getAuthCode(phone));
					}
				}).start();
			}
		});
		doIdentify = (Button) findViewById(R.id.btn_doIdentify_identify);
		doIdentify.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final String authCode = verifyNumber.getText().toString();
				// An empty code is refused with a tip, and no request is sent.
				if (authCode.length() == 0) {
					showTip(R.string.register_inputVerifyCode);
					return;
				}
				doIdentify.setEnabled(false);
				progressDialog.setMessage(getString(R.string.tip_pls_wait));
				progressDialog.show();
				new Thread(new Runnable() {
					@Override
					public void run() {
						post(HANDLER_CHECK_CODE, SBHttpClient.checkAuthCode(authCode));
					}
				}).start();
			}
		});
	}

	private void post(int what, SResponse response) {
		Message message = handler.obtainMessage(what);
		Bundle bundle = new Bundle();
		// The same HANDLER_CODE and HANDLER_MSG keys are read back in handleMessage on the main
		// thread.
		bundle.putInt(HANDLER_CODE, response.getCode());
		bundle.putString(HANDLER_MSG, response.getMsg());
		message.setData(bundle);
		handler.sendMessage(message);
	}

	@SuppressLint("HandlerLeak")
	private Handler createHandler() {
		return new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				Bundle bundle = msg.getData();
				int code = bundle.getInt(HANDLER_CODE);
				// The dialog is dismissed for every reply, whichever request it answers.
				progressDialog.dismiss();
				switch (msg.what) {
				case HANDLER_GET_CODE:
					if (code == SBProtocol.OK) {
						showTip(R.string.register_getVerifySuc);
						// Each code sent successfully restarts the wait at 60 seconds.
						countdown = 60;
						countDown.run();
					} else {
						getIdentify.setEnabled(true);
						handleConnectionNotSuc(code, bundle.getString(HANDLER_MSG), true);
					}
					break;
				case HANDLER_CHECK_CODE:
					doIdentify.setEnabled(true);
					if (code == SBProtocol.OK) {
						showTip(R.string.forgot_verifySuc);
						// RESULT_OK tells the caller the phone is verified; leaving by the back
						// button gives the activity's default cancelled result.
						setResult(RESULT_OK);
						finish();
					} else {
						handleConnectionNotSuc(code, bundle.getString(HANDLER_MSG), true);
					}
					break;
				}
			}
		};
	}

	/**
	 * Shows the seconds left on the get-code button once a second, then enables it again.
	 */
	private Runnable countDown = new Runnable() {
		@Override
		public void run() {
			// Example: from 60 the button reads 60 down to 1, one step a second, and once
			// countdown is 0 it shows the get-code text and is enabled. This runnable never
			// disables the button; the click handler already did that.
			if (countdown > 0) {
				getIdentify.setText(String.valueOf(countdown));
				countdown--;
				handler.postDelayed(this, 1000);
			} else {
				getIdentify.setText(R.string.tip_clickToget);
				getIdentify.setEnabled(true);
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops a pending tick so the countdown does not keep running after the screen is gone.
		handler.removeCallbacks(countDown);
	}
}
