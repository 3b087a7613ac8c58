/*
 * Registration screen that uses an image verification code and also asks for an email. onCreate
 * starts an animated loading view and fetches the first image on a worker thread, which saves it
 * to a file and posts back to show either the image or a failure text, both tappable to fetch
 * again. The register button runs verify, then registerRunnable on its own thread, which sends
 * message 1 to handler to close the progress dialog and report the outcome. The back arrow and the
 * back key both open an exit dialog whose confirm button finishes the activity.
 */
package com.norrerix.child_watch.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.norrerix.child_watch.R;
import com.norrerix.child_watch.SBHttpClient;
import com.norrerix.child_watch.SBProtocol;
import com.norrerix.child_watch.bean.Guardian;
import com.norrerix.child_watch.bean.SResponse;
import com.norrerix.child_watch.util.FormatVerify;
import com.norrerix.child_watch.util.StringUtils;
import com.norrerix.child_watch.widgets.CustomProgressDialog;

public class Register_Identify_Activity_Img extends BaseActivity{

	private EditText phoneNumber,verifyNumber,password,email;
	private Button doIdentify;
	private ImageView verificationImage;
	private TextView getVerificationFail;
	Guardian guardian = new Guardian();
	private CustomProgressDialog progressDialog;
	private Handler handler;
	/**
	 * Loading view shown while an image request is running and hidden when its reply is handled.
	 */
	private ImageView getWatting;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_identify_en);
		handler = createHandler();
		initView();
		// Requested right away, so the screen opens with the loading view showing and neither the
		// image nor the failure text visible.
		getVerificationImage();
	}
	
	@SuppressLint("HandlerLeak")
	private Handler createHandler() {
		return new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				Bundle bundle = msg.getData();
				switch (msg.what) {
				case 1:
					progressDialog.dismiss();
					// OK finishes the screen and shows success; FAIL turns the server message into
					// text with SBProtocol.getErrorInfo; any other code is reported as a
					// connection failure.
					if (bundle.getInt("code") == SBProtocol.OK) {
						Register_Identify_Activity_Img.this.finish();
						Toast.makeText(Register_Identify_Activity_Img.this,
								R.string.register_registerSuc, Toast.LENGTH_SHORT).show();
					} else if (bundle.getInt("code") == SBProtocol.FAIL) {
						Toast.makeText(Register_Identify_Activity_Img.this,
								SBProtocol.getErrorInfo(bundle.getString("msg"),getResources()),
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(Register_Identify_Activity_Img.this,
								R.string.connectFail, Toast.LENGTH_SHORT).show();
					}
					break;
				}
			}
		};
	}
	
	private void initView(){
	        getWatting =(ImageView)findViewById(R.id.iv_waitting_register);
	        // The cast requires the layout to give this view an AnimationDrawable background; the
	        // animation is started once and runs for the screen's life.
	        AnimationDrawable anim = (AnimationDrawable) getWatting.getBackground();
			anim.start();
		progressDialog = new CustomProgressDialog(this);
		phoneNumber = (EditText)findViewById(R.id.et_inputPhone_register);
		verifyNumber = (EditText)findViewById(R.id.et_inputIdentify_resigter);
		password = (EditText)findViewById(R.id.et_password_resigter_inputInfo);
		email = (EditText)findViewById(R.id.et_email_resigter_inputInfo);
		doIdentify = (Button)findViewById(R.id.btn_doRegister_register);
		doIdentify.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(verify()){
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
				// Routes through the same exit dialog as the back key; onKeyDown never reads the
				// event, so null is accepted.
				onKeyDown(KeyEvent.KEYCODE_BACK, null);
			}
		});
        verificationImage = (ImageView)findViewById(R.id.iv_verificationImage_register);
        verificationImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fetching again shows the loading view and hides the image and failure text until
                // the reply decides which one returns.
                getWatting.setVisibility(View.VISIBLE);
                getVerificationImage();
                verificationImage.setVisibility(View.GONE);
                getVerificationFail.setVisibility(View.GONE);
            }
        });
        // Both start hidden; the reply handling in getVerificationImage makes exactly one of them
        // visible.
        verificationImage.setVisibility(View.GONE);
        getVerificationFail =(TextView)findViewById(R.id.tv_getVerificationFail_register);
        getVerificationFail.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The failure text doubles as a retry button.
                getVerificationImage();
                verificationImage.setVisibility(View.GONE);
                getVerificationFail.setVisibility(View.GONE);
            }
        });
        getVerificationFail.setVisibility(View.GONE);
	}
	
	private Runnable registerRunnable(){
		return new Runnable() {
			@Override
			public void run() {
				guardian.setPhone(phoneNumber.getText().toString());
				guardian.setPassword(password.getText().toString());
				guardian.setEmail(email.getText().toString());
				// Sends the email together with the phone, password and the code read from the
				// image.
				SResponse response = SBHttpClient.foreignRegister(guardian, verifyNumber.getText().toString());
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

    private void getVerificationImage() {

        new Thread(new Runnable() {

            @Override
            public void run() {

                // Saves the image to a fixed file on external storage; on OK the posted step below
                // decodes that same path into the ImageView.
                final SResponse response=SBHttpClient.getVerificationImg(Environment.getExternalStorageDirectory()+"/tbit_watch/verification.jpg");
                if(response!=null){
                    String tip = "";
                    if (response.getCode() == SBProtocol.OK) {
                        // Success needs no toast; an empty tip is skipped below.
                        tip ="";
                     
                    } else if (response.getCode() == SBProtocol.FAIL) {
                        tip = SBProtocol.getErrorInfo(response.getMsg(),getResources());
                    } else if (response.getCode() == SBProtocol.CON_FAIL) {
                        tip = getString(R.string.connectFail);
                    }
                    
                    final String toastContent = tip;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            getWatting.setVisibility(View.GONE);
                            // OK shows the image and hides the failure text, and any other code
                            // does the reverse.
                            if(response!=null&&response.getCode()==SBProtocol.OK){
                                verificationImage.setImageBitmap(BitmapFactory.decodeFile(Environment
                                        .getExternalStorageDirectory() + "/tbit_watch/verification.jpg"));
                                getVerificationFail.setVisibility(View.GONE);
                                verificationImage.setVisibility(View.VISIBLE);
                       
                            }else{
                                getVerificationFail.setVisibility(View.VISIBLE);
                                verificationImage.setVisibility(View.GONE);
                            }
                            // Only FAIL and CON_FAIL produce a message, so successful loads show
                            // no toast.
                            if(!toastContent.equals("")){
                                Toast.makeText(Register_Identify_Activity_Img.this, toastContent, Toast.LENGTH_SHORT).show();
                            }                          
                        }
                    });
                }

            }
        }).start();
    }
	
	/**
	 * Stops at the first failed check: empty phone, empty code, password rule, email longer than
	 * 50, then email format; true only if all pass.
	 */
	private boolean verify(){
		boolean flag = false;
		if(phoneNumber.getText().length()<=0){
			Toast.makeText(this, R.string.tip_inputPhoneNumber, Toast.LENGTH_SHORT).show();
		}else if(verifyNumber.getText().length()<=0){
			Toast.makeText(this, R.string.register_inputVerifyCode, Toast.LENGTH_SHORT).show();
		}else{
			if(FormatVerify.passwordVerify(password, this)){
				// The limit of 50 is measured by StringUtils.calculateTextLength, not by
				// String.length.
				if(StringUtils.calculateTextLength(email.getText().toString())>50){
					Toast.makeText(this, R.string.tip_emailTooLong, Toast.LENGTH_SHORT).show();	
				}else if(!FormatVerify.emailFormat(email.getText().toString())){
					Toast.makeText(this, R.string.tip_inputRightEmail, Toast.LENGTH_SHORT).show();
				}else{
					flag=true;
				}
				
			}
		}
		
		return flag;
	}
	

    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // A new dialog is built on each back press; confirm dismisses it and then finishes the
            // activity.
            final Dialog dialog = new Dialog(this, R.style.AwakenDialog);
            dialog.setContentView(R.layout.dialog_exit_tip);
            Button doComfirm = (Button) dialog.findViewById(R.id.btn_doComfirm_exitDialog);
            doComfirm.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    Register_Identify_Activity_Img.this.finish();
                }
            });
            Button doCancle = (Button) dialog.findViewById(R.id.btn_doCancle_exitDialog);
            doCancle.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
        // Returns false for every key, including back after the dialog is shown.
        return false;
    }

	
	
}
