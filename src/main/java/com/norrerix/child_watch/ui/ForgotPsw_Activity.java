/*
 * Resets a password by phone in three steps: request an SMS code, verify the code, then submit a
 * new password. Each network call runs on a new Thread and returns its result to the main thread
 * through handler, either with post or with a message whose what is 1. A successful verification
 * locks the phone and code inputs and unlocks the password field and submit button through
 * setCanSetPassword. A successful code request starts CodeCountdown, which updates the label once
 * a second through mHandler. finish is overridden to ask for confirmation unless a successful
 * submit has cleared showExitTip.
 */
package com.norrerix.child_watch.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrerix.child_watch.R;
import com.norrerix.child_watch.SBHttpClient;
import com.norrerix.child_watch.SBProtocol;
import com.norrerix.child_watch.bean.SResponse;
import com.norrerix.child_watch.util.FormatVerify;
import com.norrerix.child_watch.widgets.CustomDialog;
import com.norrerix.child_watch.widgets.CustomProgressDialog;

/**
 * 找回密码
 */
public class ForgotPsw_Activity extends BaseActivity {
	private EditText phoneNumber;
	private EditText verifyNumber;
	private EditText password;
	private CustomProgressDialog progressDialog;
	private Button verify;
	private Button submit;
	/**
	 * Created in onCreate on the main thread; it receives the submit result message and runs the
	 * posted UI updates from the verify and code-request threads.
	 */
	private Handler handler;
	private ImageView getIdentify;
	private TextView identifyText;
	/**
	 * Must equal the case label 1 in handleMessage for submit results to be handled.
	 */
	private final int HANDLER_FORGOT_SUBMIT = 1;
	private CustomDialog exitConfirmDialog;
	/**
	 * While true, finish opens the confirmation dialog instead of closing; only a successful
	 * submit sets it to false.
	 */
	private boolean showExitTip = true;
	/**
	 * CodeCountdown decrements before displaying, so the countdown shows 60 down to 0, about 60
	 * seconds. It is reset to 61 afterwards.
	 */
	int countdown = 61;
	/**
	 * Created on the UI thread, so CodeCountdown's posted text updates run on the main thread.
	 */
	private Handler mHandler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgot_password);
		handler = createHandler();
		initView();
	}
	
	@SuppressLint("HandlerLeak")
	private Handler createHandler(){
		return new Handler(){
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				Bundle bundle = msg.getData();
				switch(msg.what){
				case 1:
					progressDialog.dismiss();
					if(bundle.getInt("code")==SBProtocol.OK){
						// Cleared before calling finish so the override closes the screen directly
						// instead of asking for confirmation.
						showExitTip = false;
						finish();
						showTip(R.string.forgot_submitSuc);
					}else{
						handleConnectionNotSuc(bundle.getInt("code"), bundle.getString("msg"),true);
					}
					break;
				}
			}
		};
	}
	
	/**
	 * 初始化布局
	 */
	private void initView(){
		progressDialog = new CustomProgressDialog(this);
		phoneNumber = (EditText)findViewById(R.id.et_inputPhone_forgotPsw);
		// The launching intent must carry extras; the "phone" string pre-fills the number field.
		phoneNumber.setText(getIntent().getExtras().getString("phone"));
		verifyNumber = (EditText)findViewById(R.id.et_inputIdentify_forgotPsw);
		password = (EditText)findViewById(R.id.et_password_resigter_forgotPsw);
		// Password entry stays disabled until the code is verified; setCanSetPassword enables it.
		password.setEnabled(false);
		verify = (Button)findViewById(R.id.btn_verify_forgotPsw);
		verify.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(phoneNumber.length()==0){
					showTip(R.string.register_inputPhoneNumber);
				}else if(verifyNumber.length()==0){
					showTip(R.string.register_inputVerificationCode);
				}else{
					progressDialog.setMessage(getString(R.string.tip_setting));
					progressDialog.show();
					verifyThread();
				}
			}
		});
		submit = (Button)findViewById(R.id.btn_submit_forgotPsw);
		submit.setEnabled(false);
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(FormatVerify.passwordVerify(password, ForgotPsw_Activity.this)){
					progressDialog.setMessage(getString(R.string.tip_setting));
					progressDialog.show();
					new Thread(submitRunnable()).start();
				}
			}
		});
		((ImageButton)findViewById(R.id.ib_doBack_forgotPsw)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		identifyText = (TextView)findViewById(R.id.tv_getIdentifyText_forgotPsw);
		getIdentify = (ImageView)findViewById(R.id.iv_getIdenfity_forgotPsw);
		getIdentify.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(phoneNumber.getText().length()>0){
					progressDialog.setMessage(getString(R.string.tip_connectServer));
					// Disabled to block repeat taps while the request is in flight; the posted
					// result re-enables it.
					getIdentify.setEnabled(false);
					getIdentificationCode();
				}else{
					showTip(R.string.register_inputPhoneNumber);
				}
			}
		});
	}
	
	/**
	 * 提交重设密码的线程
	 * @return
	 */
	private Runnable submitRunnable(){
		return new Runnable() {
			@Override
			public void run() {
				// Runs on a worker thread; when the response is null no message is sent to
				// handler.
				SResponse response = SBHttpClient.submit_forgotPsw(password.getText().toString());
				if(response!=null){
					Message message = new Message();
					message.what = HANDLER_FORGOT_SUBMIT;
					Bundle bundle = new Bundle();
					bundle.putInt("code", response.getCode());
					// The server message is added only for FAIL, so for other codes
					// handleConnectionNotSuc receives a null msg.
					if(response.getCode()==SBProtocol.FAIL){
						bundle.putString("msg", response.getMsg());
					}
					message.setData(bundle);
					handler.sendMessage(message);
				}
			}
		};
	}
	
	/**
	 * 验证验证码的线程
	 */
	private void verifyThread(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				final SResponse response = SBHttpClient.verify_forgotPsw(
						phoneNumber.getText().toString(), verifyNumber.getText().toString());
				if(response!=null){
					// Stays empty for any code other than OK, FAIL or CON_FAIL, so the tip shown
					// is blank in that case.
					String str = "";
					if(response.getCode()==SBProtocol.OK){
						str = getString(R.string.forgot_verifySuc);
					}else if(response.getCode()==SBProtocol.FAIL){
						str = SBProtocol.getErrorInfo(response.getMsg(),getResources());
					}else if(response.getCode()==SBProtocol.CON_FAIL){
						str = getString(R.string.connectFail);
					}
					final String toastContent = str;
					handler.post(new Runnable() {
						@Override
						public void run() {
							if(progressDialog!=null) progressDialog.dismiss();
							// Re-enabled first so that on success setCanSetPassword, which runs
							// after, leaves it disabled.
							getIdentify.setEnabled(true);
							if(response!=null&&response.getCode()==SBProtocol.OK){
								setCanSetPassword();
							}
							showTip(toastContent);
						}
					});
				}
			}
		}).start();
	}
	
	/**
	 * 获取验证码
	 */
	private void getIdentificationCode(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				final SResponse response = SBHttpClient.getAuthCode_forgotPsw(phoneNumber.getText().toString());
				if(response!=null){
					String str = "";
					if(response.getCode()==SBProtocol.OK){
						str = getString(R.string.register_getVerifySuc);
					}else if(response.getCode()==SBProtocol.FAIL){
						str = SBProtocol.getErrorInfo(response.getMsg(),getResources());
					}else if(response.getCode()==SBProtocol.CON_FAIL){
						str = getString(R.string.connectFail);
					}
					final String toastContent = str;
					handler.post(new Runnable() {
						@Override
						public void run() {
							if(progressDialog!=null) progressDialog.dismiss();
							getIdentify.setEnabled(true);
							// Only an OK response starts the countdown; other results leave the
							// image clickable at once.
							if(response!=null&&response.getCode()==SBProtocol.OK)
							{
								// After a successful request the image stays unclickable until
								// CodeCountdown finishes its countdown.
								getIdentify.setClickable(false);
								new Thread(new CodeCountdown()).start();
							}
							showTip(toastContent);
						}
					});
				}
			}
		}).start();
	}
	

	/**
	 * Runs on its own thread and shares the countdown field with the posted runnables, which read
	 * its value when they run rather than when they are posted, so a label may show a value a step
	 * lower if the main thread is slow.
	 */
	class CodeCountdown implements Runnable {
		@Override
		public void run() {
			while (countdown > 0) {
				countdown--;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						identifyText.setText(countdown + "");
					}
				});
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			mHandler.post(new Runnable() {
				@Override
				public void run() {
					identifyText.setText(R.string.tip_clickToget);
					// Restores the tap that was blocked when the code request succeeded.
					getIdentify.setClickable(true);
				}
			});
			countdown = 61;
		}
	}
	
	/**
	 * 设置可设置密码
	 */
	private void setCanSetPassword(){
		// Locks the already verified phone number and code, and the code and verify buttons, so
		// they cannot change after verification; only the password and submit are usable.
		phoneNumber.setEnabled(false);
		verifyNumber.setEnabled(false);
		getIdentify.setEnabled(false);
		verify.setEnabled(false);
		password.setEnabled(true);
		submit.setEnabled(true);
		password.requestFocus();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			// A first back press goes through the overridden finish, so it shows the confirmation
			// dialog unless showExitTip is false.
			finish();
		}
		return false;
	}
	
	@Override
	public void finish() {
		// The dialog is built once on first use and reused on later calls.
		if(exitConfirmDialog==null){
			exitConfirmDialog = new CustomDialog(this, R.string.login_forgotPassword, 2);
			exitConfirmDialog.setWhichViewShow(1, new int[]{R.string.forgot_affirm});
			exitConfirmDialog.setConfirmBtnListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Calls the superclass finish directly to bypass this override, which would
					// otherwise open the dialog again.
					ForgotPsw_Activity.super.finish();
				}
			});
		}
		if (showExitTip) {
			exitConfirmDialog.show();
		} else {
			super.finish();
		}
	}
}
