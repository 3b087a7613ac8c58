/*
 * Runs a three-step phone registration by swapping step fragments into R.id.fragment_content. Each
 * fragment reports through onArticleSelected, which routes to setNextFragment and advances
 * currentPage. Step one starts a verification-code request on a background thread, and its reply
 * returns through handler to the main thread, which shows step two, an already-registered dialog
 * or a network toast. Step two shows step three, and step three leaves for
 * Register_Identify_Activity. onBackPressed uses currentPage to pop the back stack or, on the
 * first step, to ask about quitting.
 */
package com.norrerix.child_watch.test;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norrerix.child_watch.R;
import com.norrerix.child_watch.SBHttpClient;
import com.norrerix.child_watch.SBProtocol;
import com.norrerix.child_watch.bean.SResponse;
import com.norrerix.child_watch.ui.Login_Activity;
import com.norrerix.child_watch.ui.Register_Identify_Activity;
import com.norrerix.child_watch.ui.Web_Activity;
import com.norrerix.child_watch.widgets.LongTimeHandleDialog;

public class RegistTestActivity extends FragmentActivity implements BaseFragment.onArticleSelectedListener{
	/**
	 * 注册总步骤数目
	 */
	public static final int TOTAL_STEP = 3;
	
	
	RegisterFragmentOne stepOne;
	RegisterFragmentTwo stepTwo;
	RegisterFragmentThree stepThree;
	
	private LinearLayout llSMSNotReceived;
	private TextView tvSMSNotReceived;
	private LongTimeHandleDialog dialog;

	/** 已经注册过 	 */
	private final int PHONE_REGISTERED = 1;
	/** 连接失败 	 */
	private final int CONN_FAILED = 2;
	/**
	 * Created in onCreate on the main thread, so messages sent from the request thread are handled
	 * there, where views and dialogs may be touched.
	 */
	Handler handler;
	
	/**
	 * Tracks the number of fragments on the back stack: 0 on step one, set to step+1 when a step
	 * reports, and lowered by one on each back press that pops.
	 */
	private int currentPage = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zz_register_main);
		handler = createHandler();
		initFragment();
		setDefaultFragment();
		
	}
	
	private Handler createHandler(){
		return new Handler(){
			@Override
			public void handleMessage(Message msg){
				super.handleMessage(msg);
				switch (msg.what) {
				case PHONE_REGISTERED:
					String phone = msg.getData().getString("phone");
					showDialogAlreadyRegister(phone);
					break;
				case CONN_FAILED:
					Toast.makeText(RegistTestActivity.this, getString(R.string.tip_checkNetwork), Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
				}
			}
		};
	}
	
	public void setHelpShow(boolean isShow){
		// Views are looked up and the click handler attached only on the first call; later calls
		// just toggle visibility.
		if(llSMSNotReceived == null || tvSMSNotReceived == null){
			llSMSNotReceived = (LinearLayout) findViewById(R.id.ll_smsNotReceived);
			tvSMSNotReceived = (TextView) findViewById(R.id.tv_smsNotReceived);
			tvSMSNotReceived.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(RegistTestActivity.this, Web_Activity.class);
					intent.putExtra("title", getString(R.string.constomeService_online));
					intent.putExtra("web_url","http://qiao.baidu.com/v3/?module=mobile&controller=mobileim&action=index&ucid=UCID_PLACEHOLDER&type=z&siteid=SITE_ID_PLACEHOLDER");
					startActivity(intent);
				}
			});
		}
		llSMSNotReceived.setVisibility(isShow?View.VISIBLE:View.GONE);
	}
	
	private void initFragment() {
		stepOne = new RegisterFragmentOne();
		stepTwo = new RegisterFragmentTwo();
		stepThree = new RegisterFragmentThree();
	}
	
	private void setDefaultFragment() {
		setFragment(stepOne);
	}
	
	private void setFragment(Fragment fragment) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.replace(R.id.fragment_content, fragment);
		// Step one is never added to the back stack, so popping from step two returns to it, and a
		// back press on step one cannot pop further.
		if(fragment != stepOne){
			transaction.addToBackStack(null);
		}
		// Allows the commit even after the state is saved, since it can run from a posted network
		// reply.
		transaction.commitAllowingStateLoss();
	}
	
	private void setNextFragment(int currentStep, Bundle bundle){
		if (currentStep == BaseFragment.STEP_ONE) {
			// Step two is not shown here: the phone is handed to it first, and it appears only
			// once the code request answers OK.
			String phoneNum = bundle.getString("phone");
			stepTwo.setPhone(phoneNum);
			getVarificationCode(phoneNum);
		} else if (currentStep == BaseFragment.STEP_TWO) {
			setFragment(stepThree);
		} else if (currentStep == BaseFragment.STEP_THREE) {
			Intent intent = new Intent(this, Register_Identify_Activity.class);
			startActivity(intent);
		}
	}
	
	/**
	 * 请求验证码
	 * @param phoneNum 
	 */
	private void getVarificationCode(final String phoneNum){
		new Thread(new Runnable() {		
			@Override
			public void run() {
				SResponse response = SBHttpClient.getAuthCode(phoneNum);
				// A null response, or a code other than OK, FAIL or CON_FAIL, leaves the screen
				// unchanged.
				if(response != null){
					if(response.getCode() == SBProtocol.OK){
						handler.post(new Runnable() {
							@Override
							public void run() {
								setFragment(stepTwo);
							}
						});
					}else if(response.getCode() == SBProtocol.FAIL){
						// FAIL is treated as the number being registered already; the phone
						// travels in the message so the dialog can pass it on to login.
						Message message = handler.obtainMessage();
						message.what = PHONE_REGISTERED;
						Bundle bundle = new Bundle();
						bundle.putString("phone", phoneNum);
						message.setData(bundle);
						message.sendToTarget();
					}else if(response.getCode() == SBProtocol.CON_FAIL){
						Message message = handler.obtainMessage();
						message.what = CONN_FAILED;
						message.sendToTarget();
					}
					
				}
			}
		}).start();
	}
	
	@Override
	public void onArticleSelected(int currenStep, Bundle bundle) {
		setNextFragment(currenStep, bundle);
		currentPage = currenStep + 1;
	}
	
	/**
	 * 显示对话框提示是否登录
	 * @param phone 用户名
	 */
	private void showDialogAlreadyRegister(final String phone){
		// Built on each call, so the confirm listener uses the phone passed in this time.
		dialog = new LongTimeHandleDialog(this, R.string.register);
		dialog.showAndHideView(true, false);
		dialog.setConfirmText(R.string.login);
		dialog.setConfirmListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				doFinish(phone);
				dialog.hide();
			}
		});
		dialog.setCancleListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.hide();
			}
		});
		dialog.setDialogText(R.string.rigister_already_registered);
		dialog.show();
	}
	
	/**
	 * Opens login with the phone prefilled in the extra and closes registration.
	 */
	private void doFinish(String phone) {
		Intent intent = new Intent(this, Login_Activity.class);
		intent.putExtra("phone", phone);
		startActivity(intent);
		finish();
	}
	
	public void headerBack(View view){
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		// Trace: on step three currentPage is 2; back gives 1 and step two, back again gives 0 and
		// step one, and a third back opens the quit dialog.
		if (currentPage == 0) {
			showQuitDialog();
		} else {
			currentPage--;
			super.onBackPressed();
		}
	}
	
	private void showQuitDialog() {
		// Confirming goes to login and finishes this activity; cancelling only hides the dialog.
		dialog = new LongTimeHandleDialog(this, R.string.register);
		dialog.setDialogText(R.string.dialog_quitTip_register);
		dialog.showAndHideView(true, false);
		dialog.setConfirmText(R.string.ensure);
		dialog.setConfirmListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RegistTestActivity.this, Login_Activity.class);
				startActivity(intent);
				finish();
				dialog.hide();
			}
		});
		dialog.setCancleListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.hide();
			}
		});
		dialog.show();
	}
	
	
	
}
