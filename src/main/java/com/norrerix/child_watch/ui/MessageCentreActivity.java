package com.norrerix.child_watch.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.norrerix.child_watch.R;
import com.norrerix.child_watch.SBApplication;
import com.norrerix.child_watch.UpdateManager;
import com.norrerix.child_watch.bean.Bound;
import com.norrerix.child_watch.ui.Friends.FriendsActivity;
import com.norrerix.child_watch.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MessageCentreActivity extends BaseActivity implements
		AdapterView.OnItemClickListener {

	/*
	 * Constant
	 */
	public static final String KEY_ICON = "icon";
	public static final String KEY_MSG = "message";
	public static final String KEY_TIME = "time";
	public static final String KEY_COUNT = "count";
	public static final String KEY_TYPE = "type";
	public static final String MESSAGE_WARN = "WARN";
	public static final String MESSAGE_GROUP = "GROUP";
	public static final String MESSAGE_FRIEND = "FRIEND";
	public static final String MESSAGE_SYSTEM = "SYSTEM";
	public static final String MESSAGE_INTRODUCE = "INTRODUCE";
	public static final String MESSAGE_ACTIVITY = "ACTIVITY";
	
	private final int FLAG_WARN = 0;
	private final int FLAG_GROUP = 1;
	private final int FLAG_FRIEND = 2;
	private final int FLAG_SYSTEM = 3;
	private final int FLAG_INTRODUCE = 4;
	private final int FLAG_ACTIVITY = 5;
	/*
	 * Handler Flag
	 */
	private final int HANDLER_LIST_UPDATE = 0;
	private final int HANDLER_APP_UPDATE = 1;
	/*
	 * Field
	 */
	private ListView listView;
	private MessageCentreAdapter adapter;
	private List<Map<String, Object>> messageList = new ArrayList<Map<String, Object>>();
	private Integer alarmCount;
	private Integer groupCount;
	private Integer friendCount;
	private Integer systemCount;
	private Integer introduceCount;
	private Integer activityCount;
	private boolean isMain;
	private int wristbandId;
	private Handler handler;
	private UpdateManager manager;
	/*
	 * Object
	 */
	private SBApplication application;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_centre);
		application = SBApplication.getInstance();
		manager = new UpdateManager(this);
		wristbandId = application.getWristbandId();
		try {
			isMain = StringUtils.parseBoolean(((Bound) application
					.getOnWatch("WatchMap_Bound")).getIsMain());
		} catch (ClassCastException e) {
			e.printStackTrace();
			isMain = false;
		}
		alarmCount = 0;
		groupCount = 0;
		friendCount = 0;
		systemCount = 0;
		introduceCount = 0;
		activityCount = 0;
		handler = createHandler();
		initView();
	}

	private void initView() {
		listView = (ListView) findViewById(R.id.lv_message_centre);
		findViewById(R.id.ib_doBack_message).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
		adapter = new MessageCentreAdapter(this, messageList);
		listView.setAdapter(adapter);
		listView.setEmptyView(findViewById(R.id.emptyView));
		listView.setOnItemClickListener(this);
	}

	private Handler createHandler() {
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case HANDLER_LIST_UPDATE:
					adapter.notifyDataSetChanged();
					break;
				case HANDLER_APP_UPDATE:
					if (msg.getData().getBoolean("result")) {
						manager.showUpdateInOtherAct();
						manager.tryShowNoticDialog();
					}

					break;
				}
			};
		};
		return handler;
	}

	private void updateListInfo() {
		messageList.clear();
		Map<String, Object> temp = new HashMap<String, Object>();

		((Bound) application.getOnWatch("WatchMap_Bound"))
				.getWristbandRemark();
		
		  
		temp.put(KEY_ICON, R.drawable.ic_message_warn);
		temp.put(KEY_MSG, getString(R.string.map_warnInfo));
		temp.put(KEY_TIME, application.sp.getString(wristbandId + MESSAGE_WARN,
				""));
		temp.put(KEY_COUNT, alarmCount);
		temp.put(KEY_TYPE, FLAG_WARN);
		messageList.add(temp);
		if (isMain) {
			boolean isGroupSupport = application.sp.getBoolean(
					application.getWristbandId() + "sp_supportGroup" , false) ;
			
			if (  isGroupSupport) {
				Map<String, Object> temp1 = new HashMap<String, Object>();
				temp1.put(KEY_ICON, R.drawable.ic_group_nor);
				temp1.put(KEY_MSG, getString(R.string.warn_group_apply));
				temp1.put(KEY_TIME, application.sp.getString(
						wristbandId + MESSAGE_GROUP, ""));
				temp1.put(KEY_COUNT, groupCount);
				temp1.put(KEY_TYPE, FLAG_GROUP);
				messageList.add(temp1);
			}

			boolean isFriendSupport = application.sp.getBoolean(
					application.getWristbandId() + "sp_supportFriend", false) ;
			
			if ( isFriendSupport) {
				Map<String, Object> temp1 = new HashMap<String, Object>();
				temp1.put(KEY_ICON, R.drawable.ic_group_child);
				temp1.put(KEY_MSG, getString(R.string.warn_friend_apply));
				temp1.put(KEY_TIME, application.sp.getString(
						wristbandId + MESSAGE_FRIEND, ""));
				temp1.put(KEY_COUNT, friendCount);
				temp1.put(KEY_TYPE, FLAG_FRIEND);
				messageList.add(temp1);
			}
		}
		Map<String, Object> temp1 = new HashMap<String, Object>();
		temp1.put(KEY_ICON, R.drawable.ic_new_introduce);
		temp1.put(KEY_MSG, getString(R.string.message_centre_new_edition));
		temp1.put(KEY_TIME, application.sp.getString(MESSAGE_INTRODUCE, ""));
		temp1.put(KEY_COUNT, introduceCount);
		temp1.put(KEY_TYPE, FLAG_INTRODUCE);
		messageList.add(temp1);
		/*
		 * activity
		 */
		Map<String, Object> temp2 = new HashMap<String, Object>();
		temp2.put(KEY_ICON, R.drawable.ic_activity);
		temp2.put(KEY_MSG, getString(R.string.message_centre_activity));
		temp2.put(KEY_TIME, application.sp.getString(MESSAGE_ACTIVITY, ""));
		temp2.put(KEY_COUNT, activityCount);
		temp2.put(KEY_TYPE, FLAG_ACTIVITY);
		messageList.add(temp2);
		
		handler.sendEmptyMessage(HANDLER_LIST_UPDATE);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		int type = ((Integer) messageList.get(position).get(KEY_TYPE))
				.intValue();
		Intent intent = new Intent();
		switch (type) {
		case FLAG_WARN:
			application.putOnWatch("WatchMap_Alarm_hasNew", 0);
			intent.setClass(this, Warn_Activity.class);
			startActivity(intent);
			break ;
		case FLAG_GROUP:
			application.putOnWatch("WatchMap_Group_New", 0);
			intent.setClass(this, GroupActivity.class);
			intent.putExtra("isMain", true);
			intent.putExtra("fromAlarm", true);
			startActivity(intent);
			break;
		case FLAG_FRIEND:
			application.putOnWatch("WatchMap_Friend_New", 0);
			intent.setClass(this, FriendsActivity.class);
			intent.putExtra("fromAlarm", true);
			startActivity(intent);
			break;
		case FLAG_SYSTEM:
			application.putOnWatch("WatchMap_System_New", 0);
			getUpdate();
			break;
		case FLAG_INTRODUCE:
			application.putNobelongGlobal("WatchMap_Edition_Introduce", 0);
			application.sp.edit()
					.putBoolean(
							"sp_edition_"
									+ getString(R.string.app_version), true)
					.commit();
			intent.setClass(this, Web_Activity.class);
			intent.putExtra("title",
					getString(R.string.message_centre_new_edition));
			String langCode = Locale.getDefault().getLanguage() + "-"
					+ Locale.getDefault().getCountry();
			intent.putExtra(
					"web_url",
					String.format(SupportCenterActivity.WEB_NEW_EDITION, langCode,
							getString(R.string.app_version)));
			startActivity(intent);

			break;
		case FLAG_ACTIVITY:
			enterActivity(Activitites_Activity.class);
			break;
		}
	}

	private void getUpdate() {
		new Thread(new Runnable() {
			@Override
			public void run() {

				Message message = handler.obtainMessage();
				Bundle bundle = new Bundle();
				message.what = HANDLER_APP_UPDATE;
				bundle.putBoolean("result", manager.checkUpdate());
				message.setData(bundle);
				message.sendToTarget();
			}
		}).start();
	}

	/**
	 * Lifecycle methods
	 */
	@Override
	protected void onResume() {
		alarmCount = (Integer) application.getOnWatch("WatchMap_Alarm_hasNew");
		groupCount = (Integer) application.getOnWatch("WatchMap_Group_New");
		friendCount = (Integer) application.getOnWatch("WatchMap_Friend_New");
		systemCount = (Integer) application.getOnWatch("WatchMap_System_New");
		introduceCount = (Integer) application
				.getNobelong("WatchMap_Edition_Introduce");
		activityCount = (Integer) application.getNobelong("WatchMap_Activity");
		updateListInfo();
		super.onResume();
	}



}
