/*
 * Runs the second registration step as a fragment. The host must call setPhone before
 * onCreateView, because the phone is shown there and used by both requests. A 60-second countdown
 * starts at once, because step one already sent a code. The two buttons run getAuthCode or
 * checkAuthCode on plain threads, and post packs each SResponse into a Message for the handler
 * made in onCreateView. That handler runs on the main thread: it updates the buttons, shows
 * toasts, and on a checked code moves to the next step.
 */
package com.norrerix.child_watch.test;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.norrerix.child_watch.R;
import com.norrerix.child_watch.SBApplication;
import com.norrerix.child_watch.SBHttpClient;
import com.norrerix.child_watch.SBProtocol;
import com.norrerix.child_watch.bean.SResponse;

/**
 * Second step: checks the SMS code sent to the phone from step one, keeps that phone for step three
 * and reports STEP_TWO to the host.
 */
public class RegisterFragmentTwo extends BaseFragment {
	/**
	 * Message what values that tell the handler which request a reply answers.
	 */
	private final int HANDLER_GET_CODE = 1;
	private final int HANDLER_CHECK_CODE = 2;

	private String phone;
	private TextView tvPhone;
	private EditText etIdentify;
	private Button btnGetIdentify, btnNext;
	private Handler handler;
	/**
	 * Seconds left before another code may be asked for. Step one has just sent one.
	 */
	private int countdown;

	/**
	 * Called by the host before this page is shown.
	 */
	public void setPhone(String phone) {
		this.phone = phone;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_register_two, container, false);
		// Created before countDown.run below, because the countdown reschedules itself through
		// this handler.
		handler = createHandler();
		tvPhone = (TextView) view.findViewById(R.id.tv_phone_registerTwo);
		tvPhone.setText(phone);
		etIdentify = (EditText) view.findViewById(R.id.et_inputIdentify_registerTwo);
		btnGetIdentify = (Button) view.findViewById(R.id.btn_getIdentify_registerTwo);
		btnGetIdentify.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stays disabled until the reply; on OK the countdown keeps it disabled, and on
				// failure the handler enables it again.
				btnGetIdentify.setEnabled(false);
				new Thread(new Runnable() {
					@Override
					public void run() {
						post(HANDLER_GET_CODE, SBHttpClient.getAuthCode(phone));
					}
				}).start();
			}
		});
		btnNext = (Button) view.findViewById(R.id.btn_doNext_registerTwo);
		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String authCode = etIdentify.getText().toString();
				// An empty code is refused here, with no request sent.
				if (authCode.length() == 0) {
					showToast(R.string.register_inputVerifyCode);
					return;
				}
				btnNext.setEnabled(false);
				new Thread(new Runnable() {
					@Override
					public void run() {
						post(HANDLER_CHECK_CODE, SBHttpClient.checkAuthCode(authCode));
					}
				}).start();
			}
		});
		// Starts the wait at once; countDown disables the button and posts itself again every
		// second.
		countdown = 60;
		countDown.run();
		return view;
	}

	/**
	 * Runs on the worker thread; the Message is delivered on the handler's main thread, so views
	 * are only touched in handleMessage.
	 */
	private void post(int what, SResponse response) {
		Message message = handler.obtainMessage(what);
		Bundle bundle = new Bundle();
		bundle.putInt("code", response.getCode());
		bundle.putString("msg", response.getMsg());
		message.setData(bundle);
		handler.sendMessage(message);
	}

	private Handler createHandler() {
		return new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// A reply that arrives after the fragment is detached is dropped, since the toasts
				// and the host both need the activity.
				if (getActivity() == null)
					return;
				Bundle bundle = msg.getData();
				int code = bundle.getInt("code");
				switch (msg.what) {
				case HANDLER_GET_CODE:
					if (code == SBProtocol.OK) {
						showToast(R.string.register_getVerifySuc);
						// Each code sent successfully restarts the full 60 seconds.
						countdown = 60;
						countDown.run();
					} else {
						btnGetIdentify.setEnabled(true);
						showError(code, bundle.getString("msg"));
					}
					break;
				case HANDLER_CHECK_CODE:
					btnNext.setEnabled(true);
					if (code == SBProtocol.OK) {
						// Step three registers the phone kept here.
						SBApplication.getInstance().putOnWatch(-1, SBProtocol.WATCHMAP_GUARDIAN_PHONE, phone);
						Bundle next = new Bundle();
						next.putString("phone", phone);
						// STEP_TWO, with the phone in the bundle, tells the host to show the next
						// step.
						mListener.onArticleSelected(STEP_TWO, next);
					} else {
						showError(code, bundle.getString("msg"));
					}
					break;
				default:
					break;
				}
			}
		};
	}

	private void showError(int code, String msg) {
		// FAIL carries a server message that getErrorInfo turns into text; any other non-OK code
		// is shown as a connection failure.
		if (code == SBProtocol.FAIL)
			showToast(SBProtocol.getErrorInfo(msg, getResources()));
		else
			showToast(R.string.connectFail);
	}

	/**
	 * Shows the seconds left on the get-code button once a second, then enables it again.
	 */
	private Runnable countDown = new Runnable() {
		@Override
		public void run() {
			// Example: starting at 60 the button shows 60, 59 and so on down to 1 over sixty
			// seconds. On the next tick countdown is 0, so it shows the get-code text and is
			// enabled.
			if (countdown > 0) {
				btnGetIdentify.setEnabled(false);
				btnGetIdentify.setText(String.valueOf(countdown));
				countdown--;
				handler.postDelayed(this, 1000);
			} else {
				btnGetIdentify.setText(R.string.tip_clickToget);
				btnGetIdentify.setEnabled(true);
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// The host's "SMS not received" help belongs to this step.
		((RegistTestActivity) getActivity()).setHelpShow(true);
	}

	@Override
	public void onPause() {
		super.onPause();
		((RegistTestActivity) getActivity()).setHelpShow(false);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Removes the pending tick so it no longer touches the destroyed buttons; a new
		// onCreateView starts the countdown again at 60.
		handler.removeCallbacks(countDown);
	}
}
