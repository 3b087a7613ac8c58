/*
 * Lets the user set the SIM number of a wristband, typed twice, and saves it through a background
 * request. A button click checks the two inputs, shows a progress dialog and runs
 * SetSimWithoutTask, whose result decides what happens next. If the screen was not opened from the
 * menu, a success offers to go on to adding a secondary guardian. A Handler also drives a
 * three-stage chain: submit the number, poll until it is confirmed, then affirm it, with each
 * worker thread posting the next stage's message. The preference under SHARED_PREF_SET_SIM is
 * cleared once the number is set, or when the user confirms quitting.
 */
package com.norrerix.child_watch.ui;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.norrerix.child_watch.R;
import com.norrerix.child_watch.SBApplication;
import com.norrerix.child_watch.SBHttpClient;
import com.norrerix.child_watch.SBProtocol;
import com.norrerix.child_watch.bean.ResponseData;
import com.norrerix.child_watch.bean.SResponse;
import com.norrerix.child_watch.util.StringUtils;
import com.norrerix.child_watch.widgets.CustomProgressDialog;
import com.norrerix.child_watch.widgets.LongTimeHandleDialog;

import java.util.List;

public class SetSimActivity extends BaseActivity{
	
	private EditText etSimNo;
	private EditText etDoubleCheck;
	private Button btnConfirmSet;
	private String phoneNum;
	private String doubelCheck;
	private LongTimeHandleDialog dialog;
	/**
	 * Set false by both finish() and onDestroy(); onPostExecute checks it so a late response does
	 * not update a closing screen.
	 */
	private boolean isRunning=true;
	private CustomProgressDialog progressDialog;
	/**
	 * Static, so it is shared by every instance; it is reset before each submission, and the
	 * polling loop stops once it is true.
	 */
	public static boolean isAbandon=false;
	private SBApplication application;
	private boolean isFromMenu;
	private int wristbanId;
	
	private final int HANDLER_SIM_CHECK=3;
	private final int HANDLER_SIM_SET_CHECK=4;
	private final int HANDLER_SIM_AFFIRM=5;
	public static final String SHARED_PREF_SET_SIM = "isSetSimNeeded";
	public static final String SHARED_PREF_ADD_GUARDIAN = "isAddGuardianNeeded";
	
	private Handler handler;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_sim);
		isFromMenu=getIntent().getBooleanExtra("isFromMenu", false);
		application=SBApplication.getInstance();
		// Uses the "wristbandid" extra when present, otherwise the application's current wristband
		// id.
		wristbanId=getIntent().getIntExtra("wristbandid", application.getWristbandId());
		handler=createHandler();
		
		initView();
	}

	

	private void initView() {
		progressDialog=new CustomProgressDialog(this);
		etSimNo=(EditText) findViewById(R.id.et_set_sim_register);
		etDoubleCheck=(EditText) findViewById(R.id.et_doubleCheck_register);
		
		btnConfirmSet=(Button) findViewById(R.id.btn_set_simr_register);
		btnConfirmSet.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Hides the keyboard before the inputs are read and checked.
				InputMethodManager imm=(InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(etSimNo.getWindowToken(),  
				        InputMethodManager.RESULT_UNCHANGED_SHOWN);
				phoneNum=etSimNo.getText().toString();
				doubelCheck=etDoubleCheck.getText().toString();
				// Checks run in order: both filled, both equal, then a length of 3 to 15
				// characters; "12" typed twice fails only the length check.
				if(StringUtils.isEmpty(phoneNum)||StringUtils.isEmpty(doubelCheck)){
					showTip(R.string.tip_inputPhoneNumber);
					return;
				}else{
					if(!phoneNum.equals(doubelCheck)){
						showTip(R.string.sms_doubelCheck_notEqual);
						return;
					}else{
						if(phoneNum.length()<3||phoneNum.length()>15){
							showTip(R.string.sms_lengthTip);
							return;
						}
					}
				}
				
				// Only reached when all checks pass; by this point phoneNum and doubelCheck hold
				// the same text.
				isAbandon=false;
				progressDialog.setMessage(getString(R.string.tip_settingWatchInfo));
				progressDialog.setExitComfirm(true);
				progressDialog.show();
				new SetSimWithoutTask().execute();
			}
		});
		
	}
	
	
	
	/**
	 * The Handler is built in onCreate on the main thread, so each stage's result is handled there
	 * and can touch views and dialogs.
	 */
	private Handler createHandler() {
		return new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				Bundle bundle=msg.getData();
				int code=bundle.getInt("code");
				switch (msg.what) {
				// On success it starts polling, and if the server sent back content and a phone
				// number, it also sends that text by SMS from this device.
				case HANDLER_SIM_CHECK:
					if(code==SBProtocol.OK){
						checkSetSimNO();
						progressDialog.setMessage(getString(R.string.tip_verifingSimNO));
						progressDialog.setExitComfirm(true);
						progressDialog.setCancelable(false);
						
						if(bundle.getBoolean("needSendMsg")){
							MySendMessage(bundle.getString("content"), bundle.getString("phone"));
							showTip(R.string.tip_sendMessageSuc);
						}
					}else{
						progressDialog.dismiss();
						handleConnectionNotSuc(code, bundle.getString("msg"),true);
					}
					break;

				// checkSuc is true only if some polled response reported a Boolean true result.
				case HANDLER_SIM_SET_CHECK:
					if(bundle.getBoolean("checkSuc")){
						affirmSimNO();
					}else{
						progressDialog.dismiss();
						showTip(R.string.tip_setSimNoOverTime);
					}
					break;
					
				case HANDLER_SIM_AFFIRM:
					progressDialog.dismiss();
					if(code==SBProtocol.OK){
						showTip(R.string.sms_setSimNoSuc);
						// commit() writes the flag synchronously before the follow-up dialog is
						// shown.
						SBApplication.getInstance().sp.edit().putBoolean(SHARED_PREF_SET_SIM, false).commit();
						showDialog(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(SetSimActivity.this,ActivityAddSeconderyGuardian.class);
								intent.putExtra("watch_remark", getIntent().getStringExtra("watch_remark"));
								intent.putExtra("wristbandid", wristbanId);
								startActivityForResult(intent, 1);
								dialog.hide();
							}
						}, new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								setResult(RESULT_OK);
								finish();
								dialog.hide();
							}
						},R.string.bound_set_sim_suc_dialog_tip);
					}else{
						handleConnectionNotSuc(code, bundle.getString("msg"),true);
					}
					break;

				default:
					break;
				}
				
			}
		};
	}
	
	
	/**
	 * The serial number comes from the current time and is stored on the application, so
	 * affirmSimNO later sends the same value. If the response is null, no message is posted.
	 */
	private void verifySimNO() {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				application.serNO=System.currentTimeMillis()+"";
				SResponse response=SBHttpClient.setSimNO(wristbanId,phoneNum, application.serNO);
				if(response!=null){
					Message message=new Message();
					Bundle bundle=new Bundle();
					message.what=HANDLER_SIM_CHECK;
					bundle.putInt(HANDLER_CODE, response.getCode());
					
					if(response.getCode()==SBProtocol.OK){
						ResponseData data=(ResponseData) response.getResult();
						if(data==null){
							bundle.putBoolean("needSendMsg", false);
						}else{
							bundle.putBoolean("needSendMsg", true);
							bundle.putString("content", data.getContent());
							bundle.putString("phone", data.getPhone());
						}
					}else if(response.getCode()==SBProtocol.FAIL){
						bundle.putString(HANDLER_MSG, response.getMsg());
					}
					message.setData(bundle);
					handler.sendMessage(message);
				}
				
			}
		}).start();
	}
	
	/**
	 * The PendingIntent is a broadcast of an empty Intent and is passed as the sent-callback for
	 * every part.
	 */
	private void MySendMessage(String message,String phoneNum){
		SmsManager manager=SmsManager.getDefault();
		Intent sentIntent=new Intent();
		PendingIntent pi=PendingIntent.getBroadcast(this, 0, sentIntent, 0);
		// 70 is the single-part limit for UCS-2 encoded SMS; longer text is split with
		// divideMessage and each part is sent on its own.
		if(message.length()>=70){
	        List<String> messages =manager.divideMessage(message); 
	        for(String mes:messages){
	        	manager.sendTextMessage(phoneNum,null,mes,pi,null); 
	        }
		}else{
			manager.sendTextMessage(phoneNum,null,message,pi,null); 
		}
	}
	
	/**
	 * The first check runs before the loop; when the response is null, nothing is posted.
	 */
	private void checkSetSimNO() {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				SResponse response = SBHttpClient.checkSetSimNO();
				if(response!=null){
					Message message=new Message();
					Bundle bundle=new Bundle();
					bundle.putBoolean("checkSuc", false);
					
					// poll up to 20 times, 3 s apart, until the number is confirmed
					for(int i=0;i<20;i++){
						if(isAbandon){
							break;
						}
						// At most 20 responses are checked here, with a 3 s wait after each
						// unconfirmed one, so a number that is never confirmed reports failure
						// after about 60 s.
						if(response.getResult()!=null&&(boolean)response.getResult()){
							bundle.putBoolean("checkSuc", true);
							break;
						}
						
						try {
							Thread.sleep(3000);
							
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						response=SBHttpClient.checkSetSimNO();
					}
					// If the user abandoned the wait, no result is posted, so the chain stops
					// silently.
					if(!isAbandon){
						message.what=HANDLER_SIM_SET_CHECK;
						message.setData(bundle);
						handler.sendMessage(message);
					}
					
				}
			}
		}).start();
	}
	
	/**
	 * Sends the serial number saved by verifySimNO so the server can match this confirmation to
	 * that request.
	 */
	private void affirmSimNO() {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				SResponse response = SBHttpClient.affirmSetSimNO(application.serNO);
				if(response!=null){
					Message message=new Message();
					Bundle bundle=new Bundle();
					message.what=HANDLER_SIM_AFFIRM;
					bundle.putInt("code", response.getCode());
					
					// An error message is attached only for FAIL; any other non-OK code reaches
					// the handler without one.
					if(response.getCode()==SBProtocol.FAIL){
						bundle.putString("msg", response.getMsg());
					}					
					message.setData(bundle);
					handler.sendMessage(message);
				}
			}
		}).start();
	}
	
	
	
	@Override
	public void onBackPressed() {
		// From the menu, back just closes the screen. In the setup flow it asks first, and
		// confirming counts the step as done by clearing the preference.
		if(isFromMenu){
			finish();
		}else{
			showDialog(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					//本地化保存设置成功
					SBApplication.getInstance().sp.edit().putBoolean(SHARED_PREF_SET_SIM, false).commit();
					setResult(RESULT_OK);
					dialog.hide();
					finish();
				}
			}, new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialog.hide();
				}
			}, R.string.bound_set_sim_qiut_tip);
		}
	}
	
	/**
	 * Each call replaces the dialog field, and the listeners hide whichever dialog is current
	 * through that field.
	 */
	private void showDialog(OnClickListener confirmListener,OnClickListener cancelListener,int contentRecource) {
		dialog = new LongTimeHandleDialog(this, R.string.tip_blank);
		dialog.showAndHideView(true, false);
		dialog.setConfirmListener(confirmListener);
		dialog.setCancleListener(cancelListener);
		dialog.setDialogText(contentRecource);
		dialog.show();
	}
	
	public void headerBack(View view) {
		onBackPressed();
	}
	
	@Override
	public void finish() {
		isRunning=false;
		super.finish();
	}
	
	@Override
	protected void onDestroy() {
		isRunning=false;
		super.onDestroy();
	}
	
	
	/**
	 * The request runs off the main thread; onPostExecute runs on the main thread and does nothing
	 * when the screen is finishing or the response is null.
	 */
	class SetSimWithoutTask extends AsyncTask<Void, Void, Void>{
		SResponse response;
		@Override
		protected Void doInBackground(Void... params) {
			// Sends doubelCheck, which the click handler has already checked to equal phoneNum.
			response=SBHttpClient.SetSimWithoutCheck(wristbanId, doubelCheck);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if(isRunning&&response!=null){
				progressDialog.hide();
				if(response.getCode()==SBProtocol.OK){
					showTip(R.string.sms_setSimNoSuc);
					// In the setup flow it clears the preference and offers the guardian step;
					// from the menu it returns RESULT_OK straight away.
					if(!isFromMenu){
						SBApplication.getInstance().sp.edit().putBoolean(SHARED_PREF_SET_SIM, false).commit();
						showDialog(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(SetSimActivity.this,ActivityAddSeconderyGuardian.class);
								intent.putExtra("watch_remark", getIntent().getStringExtra("watch_remark"));
								intent.putExtra("wristbandid", wristbanId);
								startActivityForResult(intent, 1);
								dialog.hide();
							}
						}, new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								setResult(RESULT_OK);
								finish();
								dialog.hide();
							}
						},R.string.bound_set_sim_suc_dialog_tip);
					}else{
						// Clears both inputs before returning RESULT_OK to the caller.
						etSimNo.setText("");
						etDoubleCheck.setText("");
						setResult(RESULT_OK);
						finish();
					}
					
				}else{
					handleConnectionNotSuc(response.getCode(), response.getMsg(),true);
				}
				super.onPostExecute(result);
			}
		}
		
	}
	
	/**
	 * Any RESULT_OK from the guardian screen is passed up and this screen closes; the request code
	 * is not checked.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode==RESULT_OK){
			setResult(RESULT_OK);
			finish();
		}
	}
	
}
