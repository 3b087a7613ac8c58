/*
 * Final registration step: checks a password's length, then sends it to the server on a background
 * thread together with the phone held by SBApplication. The reply is packed into a Message handled
 * on the main thread, which shows a success dialog offering auto-login, or a toast for network or
 * server errors. Both dialog choices open Login_Activity and finish the host; only auto-login
 * passes the phone and password along.
 */
package com.norrerix.child_watch.test;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.norrerix.child_watch.R;
import com.norrerix.child_watch.SBApplication;
import com.norrerix.child_watch.SBHttpClient;
import com.norrerix.child_watch.SBProtocol;
import com.norrerix.child_watch.bean.Guardian;
import com.norrerix.child_watch.bean.SResponse;
import com.norrerix.child_watch.ui.Login_Activity;
import com.norrerix.child_watch.widgets.LongTimeHandleDialog;

public class RegisterFragmentThree extends BaseFragment {
	private EditText etPasswords;
	private Button btnNext;
	
	
	private Handler handler;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.zz_test_register_three, container,false);
		// Made here on the main thread, so register results sent from the worker thread are
		// handled where UI can be shown.
		handler = createHandler();
		
		etPasswords = (EditText) view.findViewById(R.id.et_password_resigter_inputInfo);
		etPasswords.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
			}
		});
		btnNext = (Button) view.findViewById(R.id.btn_doRegister_register);
		btnNext.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String psw = etPasswords.getText().toString();
				// Bounds are inclusive: 5 or 13 characters are rejected, while 6 through 12 go to
				// doRegister.
				if(psw.length() < 6 || psw.length() > 12){
					showToast("密码长度有误，请输入6-12位密码");
				}else{
					doRegister(psw);
				}
			}
		});
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	
	private void doRegister(final String psw){
		new Thread(new Runnable() {		
			@Override
			public void run() {
				Guardian guardian = new Guardian();
				Log.d("RegisterFragmentThree", SBApplication.getInstance().getGuardianPhone());
				// The phone comes from SBApplication, not from the step-one bundle the host
				// received.
				guardian.setPhone(SBApplication.getInstance().getGuardianPhone());
				guardian.setPassword(psw);
				SResponse response = SBHttpClient.register(guardian, "");
				// A null response sends nothing, so the user sees no feedback.
				if(response != null){
					Message message = new Message();
					// what 1 is the only case the handler below acts on.
					message.what = 1;
					Bundle bundle = new Bundle();
					bundle.putInt("code", response.getCode());
					// The bundle always holds code, holds msg only for FAIL and psw only for OK,
					// matching what the handler reads for each case.
					if(response.getCode() == SBProtocol.FAIL){
						bundle.putString("msg", response.getMsg());
					}else if(response.getCode() == SBProtocol.OK){
						bundle.putString("psw", psw);
					}
					message.setData(bundle);
					handler.sendMessage(message);
				}
			}
		}).start();
	}
	
	private Handler createHandler(){
		return new Handler(){
			@Override
			public void handleMessage(Message msg){
				super.handleMessage(msg);
				switch (msg.what) {
				case 1:
					Bundle bundle = msg.getData();
					// OK shows the success dialog with the password; CON_FAIL shows the network
					// toast; any other code shows the code and the server message.
					if(bundle.getInt("code") == SBProtocol.OK){
						showDialog(bundle.getString("psw"));
					}else if(bundle.getInt("code") == SBProtocol.CON_FAIL){
						showToast("网络连接错误，请检查网络");
					}else{
						showToast("错误： " + bundle.getInt("code") + "\n" + bundle.getString("msg"));
					}
					break;
				default:
					break;
				}
			}
		};
	}
	
	private LongTimeHandleDialog dialog;
	private void showDialog(final String psw){
		// Built once per fragment instance and reused on later calls.
		if(dialog == null){
			dialog = new LongTimeHandleDialog(getActivity(), R.string.register);
			dialog.showAndHideView(true, false);
			dialog.setConfirmListener(new View.OnClickListener() {		
				@Override
				public void onClick(View v) {
					doAutoLogin(psw);
					dialog.hide();
				}
			});
			dialog.setCancleListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					doFinish();
					dialog.hide();
				}
			});
			dialog.setDialogText("注册成功！是否自动登录？");
		}
		dialog.show();
	}
	
	private void doAutoLogin(String psw) {
		Intent intent = new Intent(getActivity(), Login_Activity.class);
		intent.putExtra("psw", psw);
		intent.putExtra("phone", SBApplication.getInstance().getGuardianPhone());
		startActivity(intent);
		getActivity().finish();
	}
	
	private void doFinish() {
		Intent intent = new Intent(getActivity(), Login_Activity.class);
		startActivity(intent);
		getActivity().finish();
	}

}
