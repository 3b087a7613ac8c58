/*
 * Registration screen where a guardian enters a phone number, an SMS verification code and a
 * password. Tapping the code image checks the number, then starts a worker thread that requests a
 * code and posts the result back through handler. A successful request starts a CodeCountdown
 * thread, which updates the label through mHandler and blocks new requests until it ends. The
 * register button runs verify, then registerRunnable on its own thread, which sends message 1 to
 * handler. Both the back arrow and a successful registration go through the overridden finish,
 * which asks for confirmation unless showExitTip has been cleared.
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrerix.child_watch.R;
import com.norrerix.child_watch.SBApplication;
import com.norrerix.child_watch.SBHttpClient;
import com.norrerix.child_watch.SBProtocol;
import com.norrerix.child_watch.bean.Guardian;
import com.norrerix.child_watch.bean.SResponse;
import com.norrerix.child_watch.util.FormatVerify;
import com.norrerix.child_watch.widgets.CustomDialog;
import com.norrerix.child_watch.widgets.CustomProgressDialog;

public class Register_Identify_Activity extends BaseActivity{

	private EditText phoneNumber,verifyNumber,password;
	private Button doIdentify;
	/**
	 * Filled with the phone and password on the worker thread just before each register request,
	 * so it holds the last submitted values.
	 */
	Guardian guardian = new Guardian();
	private CustomProgressDialog progressDialog;
    private SBApplication application;
	private Handler handler;
	private TextView identifyText;
	private ImageView getIdentify;
	/**
	 * Starts at 61 because CodeCountdown decrements before it posts, so the first value shown is 60. It
	 * is set back to 61 once a countdown ends.
	 */
	int countdown = 61;
	/**
	 * Created during field initialisation, so it posts to the thread that builds the activity;
	 * CodeCountdown uses it to reach the views from its background thread.
	 */
	private Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_identify);
		application = SBApplication.getInstance();
		handler = createHandler();
		initView();
	}
	
	@SuppressLint("HandlerLeak")
	private Handler createHandler() {
		return new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				Bundle bundle = msg.getData();
				// Only what value 1 is handled; registerRunnable sends it carrying the server code
				// and, for FAIL, the message.
				switch (msg.what) {
				case 1:
					progressDialog.dismiss();
					doIdentify.setEnabled(true);
					if (bundle.getInt("code") == SBProtocol.OK) {
						// Clearing showExitTip first makes the overridden finish close at once
						// instead of asking to confirm; showTip still runs because finish does not
						// end this method.
						showExitTip=false;
						finish();
						showTip(R.string.register_registerSuc);
					} else {
						// The bundle holds msg only when the code was FAIL, so for any other code
						// getString yields null here.
						handleConnectionNotSuc(bundle.getInt("code"), bundle.getString("msg"), true);
					}
					break;
				}
			}
		};
	}
	
	private void initView(){
		progressDialog = new CustomProgressDialog(this);
		phoneNumber = (EditText)findViewById(R.id.et_inputPhone_register);
		verifyNumber = (EditText)findViewById(R.id.et_inputIdentify_resigter);
		password = (EditText)findViewById(R.id.et_password_resigter_inputInfo);
		doIdentify = (Button)findViewById(R.id.btn_doRegister_register);
		doIdentify.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(verify()){
					// Stays disabled until the handler gets the reply, so a second tap cannot
					// start a parallel registration.
					doIdentify.setEnabled(false);
					progressDialog.setMessage(getString(R.string.register_registering));
					progressDialog.show();
					new Thread(registerRunnable()).start();
				}
			}
		});
		
        ImageButton ib_doBack = (ImageButton)findViewById(R.id.ib_doBack_registerIdentify);
        ib_doBack.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
		        Register_Identify_Activity.this.finish();
				
			}
		});
        identifyText = (TextView)findViewById(R.id.tv_getIdentifyText_register);
        getIdentify = (ImageView)findViewById(R.id.iv_getIdenfity_register);
        getIdentify.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(phoneNumber.getText().length()<=0){
                    showTip(R.string.register_inputPhoneNumber);
                    return;
                }
                // An empty field gets its own tip first, so only a non-empty number of the wrong
                // length, e.g. 10 digits, reaches this check.
                if(phoneNumber.getText().length()!=11){
                    showTip(R.string.register_inputRightNumber);
                    return;
                }
                // Disabled here and enabled again by the reply posted from getIdentificationCode's
                // thread; the number is stored in the application before that thread starts.
                getIdentify.setEnabled(false);
                application.putOnWatch(-1, "WatchMap_GuardianPhone", phoneNumber.getText().toString());
                progressDialog.setMessage(getString(R.string.tip_connectServer));
                getIdentificationCode();
            }
        });
	}
	
	private Runnable registerRunnable(){
		return new Runnable() {
			@Override
			public void run() {
		
				guardian.setPhone(phoneNumber.getText().toString());
				guardian.setPassword(password.getText().toString());
				SResponse response = SBHttpClient.register(guardian, verifyNumber.getText().toString());
				if(response!=null){
					Message message = new Message();
					message.what = 1;
					Bundle bundle = new Bundle();
					bundle.putInt("code", response.getCode());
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
	 * 获取验证码
	 */
	private void getIdentificationCode() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Sends the number returned by application.getGuardianPhone(), not the text field
				// directly.
				final SResponse response = SBHttpClient.getAuthCode(application.getGuardianPhone());
				if(response!=null){
					String tip = "";
					// A code other than OK, FAIL or CON_FAIL leaves the tip empty.
					if (response.getCode() == SBProtocol.OK) {
						tip = getString(R.string.register_getVerifySuc);
					} else if (response.getCode() == SBProtocol.FAIL) {
						tip = SBProtocol.getErrorInfo(response.getMsg(),getResources());
					} else if (response.getCode() == SBProtocol.CON_FAIL) {
						tip = getString(R.string.connectFail);
					}
					
					final String toastContent = tip;
					handler.post(new Runnable() {
						@Override
						public void run() {
							getIdentify.setEnabled(true);
							if(progressDialog!=null){
							    progressDialog.dismiss();
							}
							if (response!=null&&response.getCode() == SBProtocol.OK) {
								// Enabled is restored above but clickable is turned off, so taps
								// stay blocked until CodeCountdown restores them.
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
	 * Stops at the first failed check: empty phone, then empty code, then the password rule in
	 * FormatVerify; true only if all pass.
	 */
	private boolean verify(){
		boolean flag = false;
		if(phoneNumber.getText().length()<=0){
			showTip(R.string.tip_inputPhoneNumber);
		}else if(verifyNumber.getText().length()<=0){
			showTip(R.string.register_inputVerifyCode);
		}else{
			if(FormatVerify.passwordVerify(password, this)){
				flag=true;
			}
		}
		
		return flag;
	}
	
	class CodeCountdown implements Runnable {

		@Override
		public void run() {
			// Starting from 61 this posts 60, 59, …, 0, one per second, and the loop ends after
			// the post that shows 0.
			while (countdown > 0) {
				countdown--;
				mHandler.post(new Runnable() {

					@Override
					public void run() {

						// Reads the shared field when the post runs, not when it was queued.
						identifyText.setText("" + countdown);
					}
				});
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			// Restores the prompt text and clickability only after the loop, so taps stay blocked
			// for the whole countdown.
			mHandler.post(new Runnable() {

				@Override
				public void run() {

					identifyText.setText(R.string.tip_clickToget);
					getIdentify.setClickable(true);
				}
			});
			// Reset so the next successful code request counts from 60 again.
			countdown = 61;
		}

	}
	
	private CustomDialog dialog = null;
	private boolean showExitTip = true;
	@Override
	public void finish() {
		// Built on the first call and reused; confirm calls the real finish, cancel only
		// dismisses.
		if(dialog==null){
			dialog = new CustomDialog(this,R.string.exitRegister,2);
			dialog.setWhichViewShow(1,new int[]{R.string.register_affirmRegister});
			dialog.setConfirmBtnListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Register_Identify_Activity.super.finish();
				}
			});
			dialog.setCancleBtnListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
		}
		if(showExitTip){
			dialog.show();
		}else{
			super.finish();
		}
		
	}
	
}
