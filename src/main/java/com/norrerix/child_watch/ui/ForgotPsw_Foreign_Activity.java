/*
 * Resets a password by email: the user enters an address and submit sends it on a worker thread
 * with SBHttpClient.foreignForgot. The result goes to handler on the main thread as a message
 * whose what is 1, carrying the code and, for FAIL, the server message. handleMessage closes the
 * dialog, then on OK finishes and shows a success toast; otherwise it toasts the mapped error or a
 * connection failure. The back key shows a confirmation dialog before leaving.
 */
package com.norrerix.child_watch.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.norrerix.child_watch.R;
import com.norrerix.child_watch.SBHttpClient;
import com.norrerix.child_watch.SBProtocol;
import com.norrerix.child_watch.bean.SResponse;
import com.norrerix.child_watch.widgets.CustomProgressDialog;

/**
 * 找回密码
 */
public class ForgotPsw_Foreign_Activity extends BaseActivity{
	private EditText email;
	private CustomProgressDialog progressDialog;
	private Button submit;
	private Handler handler;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgot_password_foreign);
		handler = createHandler();
		initView();
	}

	@SuppressLint("HandlerLeak")
	private Handler createHandler(){
		return new Handler(){
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				Bundle bundle = msg.getData();
				switch(msg.what){
				case 1:
					progressDialog.dismiss();
					if(bundle.getInt("code")==SBProtocol.OK){
						finish();
						Toast.makeText(ForgotPsw_Foreign_Activity.this, R.string.tip_sendSuc, Toast.LENGTH_SHORT).show();
					}else if(bundle.getInt("code")==SBProtocol.FAIL){
						String errorInfo = SBProtocol.getErrorInfo(bundle.getString("msg"), getResources());
						Toast.makeText(ForgotPsw_Foreign_Activity.this, errorInfo, Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(ForgotPsw_Foreign_Activity.this, R.string.connectFail, Toast.LENGTH_SHORT).show();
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
		submit = (Button)findViewById(R.id.btn_submit_forgotPswForeign);
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty address sends no request and only asks the user to enter an email.
				if(email.getText().length()>0){
					progressDialog.setMessage(getString(R.string.tip_setting));
					progressDialog.show();
					new Thread(submitRunnable()).start();
				}else{
					Toast.makeText(ForgotPsw_Foreign_Activity.this, R.string.forgot_inputEmail, Toast.LENGTH_SHORT).show();
				}
			}
		});
		((ImageButton)findViewById(R.id.ib_doBack_forgotPswForeign)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Assigned after the submit listener is set; the listener reads email only on a tap, when
		// initView has finished.
		email = (EditText)findViewById(R.id.et_inputEmail_forgotPswForeign);
	}
	
	/**
	 * 提交重设密码的线程
	 * @return
	 */
	private Runnable submitRunnable(){
		return new Runnable() {
			@Override
			public void run() {
				SResponse response = SBHttpClient.foreignForgot(email.getText().toString());
				// A null response sends no message, so handleMessage is not called for it.
				if(response!=null){
					Message message = new Message();
					// Must match the case label 1 in handleMessage.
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
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			// A new dialog is built on each first back press; confirm calls finish, which this
			// class does not override, so the screen closes.
			final Dialog dialog = new Dialog(this, R.style.AwakenDialog);
			dialog.setContentView(R.layout.dialog_exit_tip);
			((TextView)dialog.findViewById(R.id.tv_title_exitDialog)).setText(getString(R.string.login_forgotPassword));
			((TextView)dialog.findViewById(R.id.tv_content_exitDialog)).setText(getString(R.string.forgot_affirm));
			((Button)dialog.findViewById(R.id.btn_doComfirm_exitDialog)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			((Button)dialog.findViewById(R.id.btn_doCancle_exitDialog)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.show();
		}
		return false;
	}
}
