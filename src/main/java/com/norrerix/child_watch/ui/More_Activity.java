package com.norrerix.child_watch.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.igexin.sdk.PushManager;
import com.norrerix.child_watch.AppManager;
import com.norrerix.child_watch.R;
import com.norrerix.child_watch.SBApplication;
import com.norrerix.child_watch.SBHttpClient;
import com.umeng.analytics.MobclickAgent;

public class More_Activity extends BaseActivity implements View.OnClickListener{
	
	/*
	 * Field
	 */
	
	private SBApplication application;
	private Intent intent ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more);
		application = SBApplication.getInstance();
		initView();
	}

	private void initView() {
		findViewById(R.id.ib_doBack_more).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
		//	Log out of the app
		findViewById(R.id.btn_doLogout_setting).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						appQuit();
					}
				});
		
		findViewById(R.id.tv_toBindWatch_more).setOnClickListener(this);
		findViewById(R.id.tv_toSMSControl_more).setOnClickListener(this);
		findViewById(R.id.tv_showAbout_more).setOnClickListener(this);
		findViewById(R.id.tv_toGuardianManager_more).setOnClickListener(this);
		findViewById(R.id.tv_toSetting_more).setOnClickListener(this);
		findViewById(R.id.tv_toSetWatch_more).setOnClickListener(this);
	}

	
	/**
	 * Stops or slows down push and closes the http client
	 */
	private void appExit() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (!application.needPush) {
					PushManager.getInstance().stopService(
							More_Activity.this);
				} else {
					PushManager.getInstance().setHeartbeatInterval(
							More_Activity.this, 60);
					
				}
				SBHttpClient.exit();
				return;
			}
		}).start();
	}  
	private void toOtherActivity(Class<?> destination) {
		if (intent == null) {
			intent = new Intent();
		}
		intent.setClass(this, destination);
		startActivity(intent);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_toBindWatch_more:
			Intent toBind = new Intent(this,Bind_DoBind_Activity.class);
			toBind.putExtra("fromMenu", true);
			startActivity(toBind);
			break;
		case R.id.tv_toSMSControl_more:
			Intent toSMS = new Intent(this,More_SMS_Activity.class);
			toSMS.putExtra("hasGetSim", false);
			startActivity(toSMS);
			break;
		case R.id.tv_toSetWatch_more:
			enterActivity(More_setWatchInfo_Activity.class);
			break;
		case R.id.tv_toGuardianManager_more:
			Intent toGuardian = new Intent(this,GuardianMgr_Activity.class);
			startActivityForResult(toGuardian, 1);
			break;
		case R.id.tv_showAbout_more:
			toOtherActivity(SupportCenterActivity.class);
			break;
		case R.id.tv_toSetting_more:
			Intent intent = new Intent(this,More_Setting_Activity.class);
			startActivityForResult(intent, 2);
			break;
		}
	}
	/**
	 * Apply logout 应用注销
	 */
	private void appQuit(){
		MobclickAgent.onProfileSignOff();//结束统计
		application.watchs = null;
		application.teamLimitMessages.clear();
		application.noBelongs.clear();
		SBApplication.isAdShow = false;
		
		application.sp.edit().putBoolean("sp_autoLogin", false).commit();
		
		appExit();
		AppManager.toLogin(false);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		if (requestCode == 2) {
			if (resultCode == Activity.RESULT_OK) {
				appQuit();
			}
		}
		
	}
	
}
