/*
 * First screen of watch binding, with back, bind, go-to-login and exit buttons. The bind button
 * opens manual entry with the open-map flag set to true, so a successful bind ends on the map
 * screen. Exit sets the app-wide exit flag, and onResume checks it, so this screen closes when it
 * is returned to after the flag is set.
 */
package com.norrerix.child_watch.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import com.norrerix.child_watch.R;
import com.norrerix.child_watch.SBApplication;

/**
 * 绑定手表的第一界面
 *
 */
public class Bind_Choice_Activity extends BaseActivity{

	private SBApplication application;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bind_choice);
		application = SBApplication.getInstance();
		
		findViewById(R.id.ib_doBack_bindChoice).setOnClickListener(new OnClickListener() {//点击事件：返回上一界面
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.btn_bindWatch_bind_choice).setOnClickListener(new OnClickListener() {//点击事件：绑定手表
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(Bind_Choice_Activity.this, Bind_DoBind_Activity.class);
				intent.putExtra(Bind_DoBind_Activity.BIND_OPEN_MAP, true);
				startActivity(intent);
			}
		});
		findViewById(R.id.btn_toLogin_bind_choice).setOnClickListener(new OnClickListener() {//点击事件：去登录手表
			@Override
			public void onClick(View v) {
				// Go-to-login only finishes this screen and returns to whatever launched it.
				finish();
			}
		});
		findViewById(R.id.btn_doExit_bind_choice).setOnClickListener(new OnClickListener() {//点击事件：退出
			@Override
			public void onClick(View v) {
				// The shared flag tells other screens that check it to close as well.
				application.exit = true;
				Bind_Choice_Activity.this.finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(application.exit)
			finish();
	}
}
