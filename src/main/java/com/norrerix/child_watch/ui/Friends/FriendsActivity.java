/*
 * Hosts two tabs, the watch's friend list and its incoming friend applies, and switches between
 * them through a radio group whose listener calls setTabSelection. onCreate always builds the list
 * tab first. The message tab is built the first time it is chosen, or at once when the launching
 * intent sets fromAlarm. A receiver registered in onCreate and removed in onDestroy makes the
 * message fragment reload on a new-apply broadcast. The message fragment calls setListUpdate so
 * that the next return to the list tab reloads the list.
 */
package com.norrerix.child_watch.ui.Friends;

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
 * 选择"亲友联系人"时界面
 */
public class FriendsActivity extends FragmentActivity {
	private RadioGroup radioGroup;// 选项控件

	private FriendsFragment_List fragment_List;//亲友列表Fragment
	private FriendsFragment_Message fragment_Message;//亲友消息Fragment

	private IntentFilter groupMessageFilter;//群组消息过滤器
	private BroadcastReceiver groupMessageReceiver;//群组消息广播接收器
	
	private ImageButton back;//返回按钮
	private ImageButton addGroup;//添加群组按钮

	/**
	 * Set by setListUpdate and cleared once the list tab has reloaded, so a change made on the
	 * message tab costs one reload rather than one per tab switch.
	 */
	private boolean updateList = false;//群组列表是否需要更新
	private RadioButton btnMsg;//消息按钮

	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.activity_friend);
		initView();// 初始化各控件
		// 根据fromAlarm决定是否默认显示"亲友消息"
		boolean fromAlarm = getIntent().getBooleanExtra("fromAlarm", false);
		// Building the list tab first assigns fragment_List before the add button,
		// onActivityResult or the radio listener can use it.
		setTabSelection(0);

		initReceiver();// 初始化广播
		
		// Checking btnMsg fires the radio listener set in initView, which calls
		// setTabSelection(1), so no direct tab call is needed here.
		if (fromAlarm) {// 默认显示"亲友消息"
			btnMsg.setChecked(true);
		}
		AppManager.getAppManager().addActivity(this);
	}

	private void initView() {
		back = (ImageButton) this.findViewById(R.id.ib_doBack_group);
		back.setOnClickListener(new View.OnClickListener() {// 返回按钮
					@Override
					public void onClick(View v) {
						FriendsActivity.this.finish();
					}
				});
		addGroup = (ImageButton) this.findViewById(R.id.ib_addGroup_group);
		addGroup.setOnClickListener(new View.OnClickListener() {// 添加群组按钮
					@Override
					public void onClick(View v) {
						// canAddGroup is true only while fewer than 10 friends are loaded. The add
						// screen is started with request code 1, and a result code of 1 reloads
						// the list in onActivityResult.
						boolean canAdd = fragment_List.canAddGroup();// 亲友是否可以添加
						if (canAdd) {
							Intent intent = new Intent(FriendsActivity.this,Friends_Add_Activity.class);
							FriendsActivity.this.startActivityForResult(intent, 1);
						} else {
							ToastUtil.show(FriendsActivity.this,R.string.group_maximunTwo);
						}
					}
				});
		radioGroup = (RadioGroup) this.findViewById(R.id.rg_changeFragment_group);
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {// 选项点击后改变Fragment

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						Log.d("radioGroup click", group.toString() + " | " + "int:" + checkedId);
						// The checked id is read from the group, not from checkedId, and every id
						// other than the list button selects the message tab.
						if (group.getCheckedRadioButtonId() == R.id.rb_list_group) {
							setTabSelection(0);
							if (updateList) {// 如果需要，进行列表的更新
								fragment_List.updateData();
								updateList = false;

							}
						} else {
							setTabSelection(1);
						}
					}
				});
		
		btnMsg = (RadioButton) this.findViewById(R.id.rb_message_group);
	}

	private void initReceiver() {
		groupMessageReceiver = new BroadcastReceiver() {//亲友消息广播接收器

			@Override
			public void onReceive(Context context, Intent intent) {
				// "tbit.position" is also in the filter but has no effect here. The null check
				// covers applies that arrive before the message tab has ever been opened, when
				// there is no fragment to reload.
				if (intent.getAction().equals("tbit.hasNewGroupApply") && fragment_Message != null)
					fragment_Message.getGroupMessage();// 获取亲友消息

			}
		};
		groupMessageFilter = new IntentFilter();//群组消息过滤器
		groupMessageFilter.addAction("tbit.position");
		groupMessageFilter.addAction("tbit.hasNewGroupApply");
		registerReceiver(groupMessageReceiver, groupMessageFilter);//注册广播

	}

	/**
	 * 用于手表亲友中的群组列表是否需要进行数据更新<br>
	 * updateList 代表是否需要更新
	 */
	public void setListUpdate() {

		updateList = true;
	}

	/**
	 * 主界面是否显示
	 * 
	 * @return
	 */
	public boolean isMain() {
		// isShown is true only while radioGroup and all its ancestors are visible and attached to
		// a window.
		return radioGroup.isShown();
	}

	/**
	 * 设置按钮点击时的Fragment
	 * 
	 * @param index
	 *            点击按钮的索引：<br>
	 *            0：亲友列表<br>
	 *            1：亲友消息<br>
	 */
	private void setTabSelection(int index) {
		// The fields start null after the activity is recreated while the fragment manager
		// restores the fragments, so they are looked up by the same tags that ft.add uses below;
		// the tags must stay in step.
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// 界面重建时取回已恢复的Fragment
		if (fragment_List == null)
			fragment_List = (FriendsFragment_List) fm.findFragmentByTag("friends_list");
		if (fragment_Message == null)
			fragment_Message = (FriendsFragment_Message) fm.findFragmentByTag("friends_message");

		// Both fragments are hidden first and only the chosen one is shown or added, so one tab is
		// visible after commit. The add button is visible only on the list tab.
		hideFragments(ft);// 隐藏现有Fragment
		switch (index) {
		case 0:// 选中亲友列表
			addGroup.setVisibility(View.VISIBLE);
			if (fragment_List == null) {
				fragment_List = new FriendsFragment_List();//新建亲友列表Fragment
				ft.add(R.id.content, fragment_List, "friends_list");
			} else {
				ft.show(fragment_List);
			}

			break;
		case 1:// 选中亲友消息
			addGroup.setVisibility(View.GONE);
			if (fragment_Message == null) {
				fragment_Message = new FriendsFragment_Message();
				ft.add(R.id.content, fragment_Message, "friends_message");
			} else {
				ft.show(fragment_Message);
			}
			break;

		default:
			break;
		}

		ft.commit();
	}

	/**
	 * 隐藏所有Fragment
	 * 
	 * @param ft
	 */
	private void hideFragments(FragmentTransaction ft) {
		if (fragment_List != null)
			ft.hide(fragment_List);
		if (fragment_Message != null)
			ft.hide(fragment_Message);
	}

	/*
	 * 接收从子Activity返回的结果
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("group", "on activity result : " + requestCode + " | " + resultCode);
		super.onActivityResult(requestCode, resultCode, data);
		// Only resultCode decides, so a result of 1 from any child started on this activity
		// reloads the list; that includes the friend editor that the list fragment starts through
		// getActivity().
		switch (resultCode) {
		case 1:
			fragment_List.updateData();				//返回结果为1时刷新亲友列表
			break;

		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// The receiver from initReceiver is removed before the activity is handed to
		// AppManager.finishActivity, pairing with addActivity in onCreate.
		if (groupMessageReceiver != null)
			unregisterReceiver(groupMessageReceiver);//销毁消息广播接收者
		super.onDestroy();
		AppManager.getAppManager().finishActivity(this);
	}

	@Override
	protected void onResume() {
		// onPageStart here and onPageEnd in onPause use the same simple class name, so each visit
		// is timed as one page.
		MobclickAgent.onPageStart(getClass().getSimpleName());
		MobclickAgent.onResume(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		MobclickAgent.onPageEnd(getClass().getSimpleName());
		MobclickAgent.onPause(this);
		super.onPause();
	}
}
