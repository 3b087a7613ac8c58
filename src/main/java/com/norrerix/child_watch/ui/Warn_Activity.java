/*
 * Shows the watch's stored alarm messages as a list, rebuilding it from the local database on
 * start, on each "tbit.hasNewWarn" broadcast and after a long-press delete. updateListInfo refills
 * the shared tempList in place, and a HANDLER_LIST_UPDATE message then makes the adapter redraw on
 * the main thread. Tapping an item puts the alarm's text, time and online flag into the shared
 * data intent. A background thread then asks the server for the position at that time and posts
 * HANDLER_GET_POS. The handler opens the history map that matches the map type, or reports the
 * result code.
 */
package com.norrerix.child_watch.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.norrerix.child_watch.R;
import com.norrerix.child_watch.SBApplication;
import com.norrerix.child_watch.SBHttpClient;
import com.norrerix.child_watch.SBProtocol;
import com.norrerix.child_watch.bean.AlarmMessage;
import com.norrerix.child_watch.bean.Bound;
import com.norrerix.child_watch.bean.Position;
import com.norrerix.child_watch.bean.SResponse;
import com.norrerix.child_watch.bean.WarnBean;
import com.norrerix.child_watch.util.MyDatabaseHelper;
import com.norrerix.child_watch.util.StringUtils;
import com.norrerix.child_watch.widgets.CustomProgressDialog;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class Warn_Activity extends BaseActivity implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	private SBApplication application;
	private CustomProgressDialog progressDialog;
	private ListView warnInfo;
	private Warn_Adapter adapter;
	private Handler handler;
	private MyDatabaseHelper dbHelper;
	private BroadcastReceiver warnReceiver;
	/**
	 * Values of Message.what that the handler switches on.
	 */
	private final int HANDLER_LIST_UPDATE = 1;
	private final int HANDLER_GET_POS = 2;
	/**
	 * This same list object is given to the adapter, so it must be cleared and refilled, never
	 * replaced, or the adapter keeps showing the old list.
	 */
	private List<WarnBean> tempList = new ArrayList<WarnBean>();
	/**
	 * Reused across taps: onItemClick adds the alert extras and the handler later adds the
	 * "positions" bundle and the target class before starting it.
	 */
	private Intent data = new Intent();

	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message);

		application = SBApplication.getInstance();
		progressDialog = new CustomProgressDialog(Warn_Activity.this);

		// Resets WatchMap_Alarm_hasNew to 0 when the screen opens, as the receiver also does for
		// each new alarm it shows.
		application.putOnWatch("WatchMap_Alarm_hasNew", 0);

		// Built before the receiver is registered, because onReceive sends messages to it.
		handler = createHandler();

		dbHelper = new MyDatabaseHelper(getApplicationContext(),
				MyDatabaseHelper.DB_NAME,
				MyDatabaseHelper.DB_VERSION);

		warnReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals("tbit.hasNewWarn")) {
					updateListInfo();
					application.putOnWatch("WatchMap_Alarm_hasNew", 0);
					handler.sendEmptyMessage(HANDLER_LIST_UPDATE);
				}
			}
		};
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("tbit.hasNewWarn");
		registerReceiver(warnReceiver, intentFilter);

		findViewById(R.id.ib_doBack_message).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});

		warnInfo = (ListView) findViewById(R.id.lv_showWarnInfo_message);
		adapter = new Warn_Adapter(this, tempList);
		warnInfo.setAdapter(adapter);
		warnInfo.setEmptyView(findViewById(R.id.emptyView));
		warnInfo.setOnItemClickListener(this);
		warnInfo.setOnItemLongClickListener(this);

		// Fills tempList for the first time; the message makes the adapter pick the rows up.
		updateListInfo();
		handler.sendEmptyMessage(HANDLER_LIST_UPDATE);
	}

	private Handler createHandler() {
		return new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == HANDLER_LIST_UPDATE) {
					adapter.notifyDataSetChanged();
				} else if (msg.what == HANDLER_GET_POS) {
					// The dialog was shown in onItemClick; it is dismissed whatever the result
					// code is.
					progressDialog.dismiss();
					Bundle bundle = msg.getData();
					int code = bundle.getInt("code");
					if (code == SBProtocol.OK) {
						// The whole bundle, with "code" and the serialized Position under "data",
						// travels as one extra.
						data.putExtra("positions", bundle);
						if(application.getMapType() == SBProtocol.MAP_BAIDU) {
							data.setClass(Warn_Activity.this, HistoryMapActivity_Baidu.class);
						} else {
							data.setClass(Warn_Activity.this, HistoryMapActivity.class);
						}
						startActivity(data);
					} else if (code == SBProtocol.CON_FAIL) {
						handleConnectionNotSuc(code, bundle.getString("msg"), true);
					} else if (code == SBProtocol.FAIL) {
						// FAIL also arrives when the server answered OK with an empty result,
						// because getAlertPosition rewrites the code in that case.
						showTip(R.string.warn_tip_wait);
					} 
				} 
			}

		};
	}

	private void updateListInfo() {
		tempList.clear();
		// No more than 20 stored alarms are requested for this wristband.
		int alarmSum = 20;
		List<AlarmMessage> temp = new ArrayList<AlarmMessage>();
		temp.addAll(dbHelper.getAlarmMessage(
						application.getWristbandId(),
						alarmSum));
		int timeDifference;
		// The offset stays 0 when no time zone is stored. Otherwise each time is passed through
		// StringUtils.timeCalibration before it is shown.
		if (!application.getOnGlobal().containsKey("WatchMap_timeZone")) {
			timeDifference = 0;
		} else {
			timeDifference = (Integer) application
					.getOnWatch("WatchMap_timeZone");
		}

		DateFormatSymbols mDateFormatSymbols = new DateFormatSymbols();
		for (AlarmMessage alarmMessage : temp) {
			WarnBean bean = new WarnBean();
			String name = ((Bound) application.getOnWatch("WatchMap_Bound"))
					.getWristbandRemark();
			bean.setName(name);
			bean.setDbId(alarmMessage.getDbId());
			int position;
			// The content must contain ':'. The text after the first colon, cut at the first
			// comma, is parsed as the alarm type code that picks the icon. For example "…:13,…"
			// gives 13, the "in" icon.
			String[] alarm = alarmMessage.getContent().split(":");
			if(alarm[1].contains(",")) {
				position = Integer.parseInt(alarm[1].split(",")[0]);;
			} else {
				position = Integer.parseInt(alarm[1]);
			}
			
			// Codes not listed here fall back to the low-power icon, the same as code 0.
			switch (position) {
			case 0:
				bean.setIcon(R.drawable.ic_warn_lowpower);
				break;
			case 2:
				bean.setIcon(R.drawable.voice_send_fail_normal);
				break;
			case 50:
				bean.setIcon(R.drawable.ic_drop_alarm);
				break;
			case 13:
				bean.setIcon(R.drawable.ic_warn_in);
				break;	
			case 14:
				bean.setIcon(R.drawable.ic_warn_out);
				break;
			default:
				bean.setIcon(R.drawable.ic_warn_lowpower);
				break;
			}
			String message = StringUtils.translateAlarm(
					alarmMessage.getContent(), this);
			bean.setMessage(message);
			String dateTime = alarmMessage.getTime();
			if (timeDifference != 0) {
				dateTime = StringUtils.timeCalibration(dateTime,timeDifference, 2);
			}
			String date;
			// Expects "year-month-day time". A month field of "03" selects index 2 of the locale's
			// month names, uppercased, followed by a line break and the day field.
			String[] timeArray = dateTime.split(" ")[0].split("-");
			date = new StringBuilder().append(mDateFormatSymbols.getMonths()[Integer.parseInt(timeArray[1])-1].toUpperCase(Locale.getDefault()))
					.append("\n").append(timeArray[2]).toString();
			bean.setDate(date);
			String time = dateTime.split(" ")[1];
			bean.setTime(time);
			// The uncalibrated time is kept because onItemClick sends it to the server as the
			// query time.
			bean.setOriginTime(alarmMessage.getTime());
			bean.setOnline(alarmMessage.isOnline());
			tempList.add(bean);
		}
		// Reverses the order returned by the database before the list is shown.
		Collections.reverse(tempList);
	}

	/**
	 * Runs the request off the main thread and reports back only through the handler. On a null
	 * response nothing is posted, and the progress dialog stays open.
	 */
	private void getAlertPosition(final int wristBandId, final String date) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				SResponse response = SBHttpClient.getPosByTime(wristBandId,
						date, application.getMapType() == SBProtocol.MAP_BAIDU ? SBProtocol.MAP_BAIDU : SBProtocol.MAP_GAODE);
				if (response != null) {
					Message message = handler.obtainMessage();
					Bundle bundle = new Bundle();
					message.what = HANDLER_GET_POS;
					bundle.putInt("code", response.getCode());
					if (response.getCode() == SBProtocol.OK) {
						// An OK reply without a usable result is turned into FAIL, so the handler
						// shows the wait tip instead of opening a map.
						if (response.getResult() != null
								&& !response.getResult().equals("")) {
							Position positions = (Position) response
									.getResult();
							bundle.putSerializable("data", positions);
						} else {
							bundle.putInt("code", SBProtocol.FAIL);
						}
					} else {
						bundle.putString("msg", response.getMsg());
					}
					message.setData(bundle);
					message.sendToTarget();
				}
			}
		}).start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (warnReceiver != null) {
			// Pairs with the registerReceiver call in onCreate.
			unregisterReceiver(warnReceiver);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			final int position, long id) {
		// The bean is captured now. Deleting removes its database row by dbId, then rebuilds the
		// list from the database.
		final WarnBean tempBean = tempList.get(position);
		String[] text = { getString(R.string.delete) };
		new AlertDialog.Builder(this).setItems(text,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dbHelper.deleteAlarmMessage(tempBean.getDbId());
						updateListInfo();
						handler.sendEmptyMessage(HANDLER_LIST_UPDATE);
					}
				}).show();
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		WarnBean bean = tempList.get(position);
		progressDialog.setMessage(getString(R.string.tip_pls_wait));
		progressDialog.show();
		// The stored original time, not the calibrated display time, is used both as an extra and
		// as the query time.
		String time = bean.getOriginTime();
		data.putExtra("alertContent", bean.getMessage());
		data.putExtra("alertTime", time);
		data.putExtra("isonline", bean.isOnline());
		getAlertPosition(application.getWristbandId(), time);
	}
}
