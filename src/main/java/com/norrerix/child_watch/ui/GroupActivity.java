/*
 * Hosts two fragments, the class list and the class join requests, switched by a radio group that
 * shows one and hides the other instead of replacing them. The isMain and fromAlarm extras decide
 * whether the tabs and the add button are visible and which tab opens first. A broadcast receiver
 * asks the message fragment to reload on new requests. Child screens trigger a list reload either
 * by calling setListUpdate, which takes effect on the next switch to the list tab, or by returning
 * result code 1.
 */
package com.norrerix.child_watch.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.norrerix.child_watch.AppManager;
import com.norrerix.child_watch.R;
import com.norrerix.child_watch.util.ToastUtil;
import com.umeng.analytics.MobclickAgent;

/**
 * 班级设置主界面
 * 
 */
public class GroupActivity extends FragmentActivity {

	private ImageButton back;
	private ImageButton addGroup;
	private RadioGroup radioGroup;
	private RadioButton btnMsg;
	
	private GroupFragment_List fragment_List;
	private GroupFragment_Message fragment_Message;

	private BroadcastReceiver groupMessageReceiver;
	private IntentFilter groupMessageFilter;
	
	/**
	 * Set by setListUpdate; checked and cleared when the user switches back to the list tab, so
	 * the list reloads at most once per change.
	 */
	private boolean updateList = false;
	private boolean groupApply = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.activity_group);
		initView();
		// getExtras returns null when the intent has no extras, so callers must always supply them
		// or the getBoolean calls fail.
		Bundle bundle = getIntent().getExtras();
		boolean isMain = bundle.getBoolean("isMain");
		groupApply = bundle.getBoolean("applyMessage");
		boolean fromAlarm = getIntent()
				.getBooleanExtra("fromAlarm", false);
		// The list tab is created first, so fragment_List exists before hideControl is called
		// below.
		setTabSelection(0);
		if (!isMain) {
			radioGroup.setVisibility(View.GONE);
			addGroup.setVisibility(View.GONE);
			fragment_List.hideControl();
		}
		initReceiver();
		if (fromAlarm) {
			// Checking this button fires the radio group listener, which switches to the requests
			// tab.
			btnMsg.setChecked(true);
		}
		AppManager.getAppManager().addActivity(this);
	}
	
	private void initView() {
		back = (ImageButton) findViewById(R.id.ib_doBack_group);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		addGroup = (ImageButton) findViewById(R.id.ib_addGroup_group);
		addGroup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (fragment_List.canAddGroup()) {
					Intent intent = new Intent(GroupActivity.this,
							Group_Add_Activity.class);
					intent.putExtra("isAdd", true);
					intent.putExtra("isCreater", true);
					// Request code 1 is sent, but onActivityResult only looks at the result code.
					startActivityForResult(intent, 1);
				} else {
					ToastUtil.show(GroupActivity.this,
							R.string.group_maximunTwo);
				}

			}
		});
		radioGroup = (RadioGroup) findViewById(R.id.rg_changeFragment_group);
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				Log.d("radioGroup click", group.toString() + " | int:"
						+ checkedId);
				if(group.getCheckedRadioButtonId() == R.id.rb_list_group){
					setTabSelection(0);
					if(updateList){
						fragment_List.updateData();
						updateList = false;
					}
				}else{
					setTabSelection(1);
				}
			}
		});
		
		btnMsg = (RadioButton) findViewById(R.id.rb_message_group);
	}

	private void initReceiver() {
		// 接收广播
		groupMessageReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Only the new-apply action does anything; other registered actions such as
				// tbit.position pass through with no effect.
				if (intent.getAction().equals("tbit.hasNewGroupApply")) {
					if (fragment_Message != null) {
						fragment_Message.getGroupMessage();
					}
				}
			}
		};
		// 注册广播
		groupMessageFilter = new IntentFilter();
		groupMessageFilter.addAction("tbit.position");
		groupMessageFilter.addAction("tbit.hasNewGroupApply");
		// Registered in onCreate and unregistered in onDestroy, so the two must stay paired.
		registerReceiver(groupMessageReceiver, groupMessageFilter);
	}

	public void setListUpdate(){
		updateList = true;
	}
	
	/**
	 * Reads the mode from the tab bar's visibility, which onCreate sets to GONE when opened with
	 * isMain false.
	 */
	public boolean isMain(){
		return radioGroup.isShown();
	}
	
	private void setTabSelection(int index) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// 界面重建时取回已恢复的Fragment
		if (fragment_List == null)
			fragment_List = (GroupFragment_List) fm.findFragmentByTag("group_list");
		if (fragment_Message == null)
			fragment_Message = (GroupFragment_Message) fm.findFragmentByTag("group_message");
		// Both fragments are hidden and then one is shown or added, so exactly one is visible
		// after the commit.
		hideFragments(ft);
		switch (index) {
		case 0: // 班级列表
			// The add button is shown only on the list tab and hidden on the requests tab.
			addGroup.setVisibility(View.VISIBLE);
			if (fragment_List == null) {
				fragment_List = new GroupFragment_List();
				ft.add(R.id.content, fragment_List, "group_list");
			} else {
				ft.show(fragment_List);
			}
			break;
		case 1: // 班级请求
			addGroup.setVisibility(View.GONE);
			if (fragment_Message == null) {
				fragment_Message = new GroupFragment_Message();
				ft.add(R.id.content, fragment_Message, "group_message");
			} else {
				ft.show(fragment_Message);
			}
			break;
		default:
			break;
		}
		ft.commit();
	}

	private void hideFragments(FragmentTransaction transaction) {
		if (fragment_List != null) {
			transaction.hide(fragment_List);
		}
		if (fragment_Message != null) {
			transaction.hide(fragment_Message);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("group", "on activity result : " + requestCode + " | "
				+ resultCode);
		super.onActivityResult(requestCode, resultCode, data);
		switch (resultCode) {
		case 1:
			// Result code 1 from a child screen means the classes changed, so the list reloads at
			// once.
			fragment_List.updateData();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		if (groupMessageReceiver != null) {
			unregisterReceiver(groupMessageReceiver);
		}

		super.onDestroy();
		// Removes this activity from the app-wide stack tracker that onCreate added it to.
		AppManager.getAppManager().finishActivity(this);
	}

	@Override
	protected void onResume() {
		// Umeng page and session tracking, paired with the matching calls in onPause.
		MobclickAgent.onPageStart(this.getClass().getSimpleName()); 
		MobclickAgent.onResume(this);
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		MobclickAgent.onPageEnd(this.getClass().getSimpleName()); 
		MobclickAgent.onPause(this);
		super.onPause();
	}

}
