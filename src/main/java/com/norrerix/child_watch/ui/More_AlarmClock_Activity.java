/*
 * Lists the alarm clocks stored on the watch for application.getWristbandId(), and lets the user
 * delete one or open the editor to add or change one. The whole set travels as one "AST" parameter
 * string whose entries are joined by "|". onResume fetches that string on a worker thread and
 * splits it into clockList. The handler then turns clockList into adapter rows. Deleting sends the
 * string without the chosen entry, and only after the server answers OK is the entry dropped
 * locally and acParam rebuilt.
 */
package com.norrerix.child_watch.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.norrerix.child_watch.R;
import com.norrerix.child_watch.SBApplication;
import com.norrerix.child_watch.SBHttpClient;
import com.norrerix.child_watch.SBProtocol;
import com.norrerix.child_watch.bean.SResponse;
import com.norrerix.child_watch.util.StringUtils;
import com.norrerix.child_watch.widgets.CustomProgressDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class More_AlarmClock_Activity extends BaseActivity {

	/**
	 * Message codes the worker runnables put in Message.what, so the handler can tell a load reply
	 * from a delete reply.
	 */
	private final int HANDLER_ALARMCLOCK_GET = 0;
	private final int ALARMCLOCK_DELETE = 2;

	/**
	 * Intent extra keys read by More_AlarmClock_Add_Activity: the full parameter string, and the
	 * index of the entry to edit, or -1 to add one.
	 */
	public static final String ALARMCLOCK_PARAM = "alarm_clock_parameter";
	public static final String ALARMCLOCK_POSITION = "alarm_clock_position";

	private CustomProgressDialog progressDialog;
	private SBApplication application;
	private Handler handler;
	private ListView list;
	private SimpleAdapter adapter;
	/**
	 * clock is the same list object handed to the SimpleAdapter, so it is cleared and refilled in
	 * place rather than replaced; clockList keeps the raw entries in server order.
	 */
	private List<Map<String, Object>> clock = new ArrayList<Map<String, Object>>();
	private List<String> clockList = new LinkedList<String>();
	/**
	 * acParam is the joined string from the last load or delete; changePosition is the row picked
	 * for deletion, read back when the delete reply arrives.
	 */
	private String acParam;
	private int changePosition;
	/**
	 * Limits the "no alarm clock" tip to the first successful load; later reloads from onResume
	 * stay silent even when empty.
	 */
	private boolean mIsFirstNullTip=true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more_watchinfo_alarmclock);
		application = SBApplication.getInstance();
		progressDialog = new CustomProgressDialog(this);
		handler = createHandler();
		initView();
	}

	@SuppressLint("HandlerLeak")
	private Handler createHandler() {
		Handler handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Both worker runnables store the server code under "code", and add "msg" only on
				// FAIL.
				Bundle bundle = msg.getData();
				int code = bundle.getInt("code");
				switch (msg.what) {
				case HANDLER_ALARMCLOCK_GET:
					progressDialog.dismiss();
					if (code == SBProtocol.OK) {
						if(clockList.size()==0&&mIsFirstNullTip)
							showTip(R.string.ws_noAlarmClock);
						mIsFirstNullTip=false;
						updateList();
					} else
						handleConnectionNotSuc(code, bundle.getString("msg"),true, getWatchParm(), R.string.ws_alarmClock);
					break;
				case ALARMCLOCK_DELETE:
					progressDialog.dismiss();
					if (code == SBProtocol.OK) {
						showTip(R.string.deleteSuc);
						// The server already holds the shortened set, so the local list is brought
						// in line without another fetch; e.g. [a, b, c] with position 1 removed
						// gives "a|c".
						clockList.remove(changePosition);
						StringBuffer sb = new StringBuffer();
						for (int i = 0; i < clockList.size(); i++) {
							if (!sb.toString().equals(""))
								sb.append("|");
							sb.append(clockList.get(i));
						}
						acParam = sb.toString();
						updateList();
					} else
						handleConnectionNotSuc(code, bundle.getString("msg"),true);
					break;
				}
			}

		};
		return handler;
	}

	/**
	 * Each entry is minutes, ":", a flag digit that adds 720 minutes when "1", then week digits:
	 * "90:10000011" gives param2time("901") and param2Week("0000011"). An entry that fails to
	 * split or parse is skipped by the catch and gets no row.
	 */
	private void updateList() {
		clock.clear();
		for (String clockInfo : clockList) {
			Map<String, Object> map = new HashMap<String, Object>();
			try {
				String[] temp = clockInfo.split("\\:");
				map.put("time", StringUtils.param2time(temp[0] + temp[1].subSequence(0, 1)));
				map.put("circulation", StringUtils.param2Week(temp[1].substring(1, temp[1].length()), getApplicationContext()));
				clock.add(map);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Builds the load job, which reports back only through handler; when the response is null
	 * nothing is posted.
	 */
	private Runnable getWatchParm() {
		return new Runnable() {

			@Override
			public void run() {
				SResponse response = SBHttpClient.getSyncParam(application.getWristbandId(), "AST");
				if (response != null) {
					Message message = new Message();
					Bundle bundle = new Bundle();
					message.what = HANDLER_ALARMCLOCK_GET;
					bundle.putInt("code", response.getCode());
					if (response.getCode() == SBProtocol.OK) {
						// clockList is refilled before the message is sent, so the handler sees
						// the new entries; a null or empty result leaves the list empty.
						clockList.clear();
						acParam = response.getResult() == null ? "" : (String) response.getResult();
						if(acParam!=null&&!acParam.equals("")){
							String temp[]=acParam.split("\\|");
							for (String s : temp) {
								clockList.add(s);
							}
						}
					} else if (response.getCode() == SBProtocol.FAIL)
						bundle.putString("msg", response.getMsg());
					message.setData(bundle);
					handler.sendMessage(message);
				}
			}
		};
	}

	/**
	 * Builds the delete job: info is the whole new parameter string that replaces the stored one,
	 * and the reply is tagged ALARMCLOCK_DELETE.
	 */
	private Runnable setWatchParm(final String info) {
		return new Runnable() {
			@Override
			public void run() {
				SResponse response = SBHttpClient.setSyncParam(application.getWristbandId(), "AST", info);
				if (response != null) {
					Message message = new Message();
					Bundle bundle = new Bundle();
					message.what = ALARMCLOCK_DELETE;
					bundle.putInt("code", response.getCode());
					if (response.getCode() == SBProtocol.FAIL)
						bundle.putString("msg", response.getMsg());
					message.setData(bundle);
					handler.sendMessage(message);
				}
			}
		};
	}

	private void initView() {
		findViewById(R.id.ib_doBack_alarmClock).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		findViewById(R.id.ib_toAdd_alarmClock).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// acParam is null until the list has loaded: adding then would drop the stored alarms.
				if (acParam == null)
					return;
				// At most five alarms; with five stored, a tip is shown instead of opening the
				// editor.
				if (clockList.size() < 5) {
					Intent intent = new Intent(More_AlarmClock_Activity.this, More_AlarmClock_Add_Activity.class);
					intent.putExtra(ALARMCLOCK_PARAM, acParam);
					// -1 tells the editor to start blank instead of loading an entry.
					intent.putExtra(ALARMCLOCK_POSITION, -1);
					startActivity(intent);
				} else
					showTip(R.string.ws_moreThan5);
			}
		});

		list = (ListView) findViewById(R.id.lv_showAll_alarmClock);
		list.setEmptyView(findViewById(R.id.emptyView));
		adapter = new SimpleAdapter(this, clock, R.layout.item_alarm_clock, new String[] { "time", "circulation" }, new int[] {
				R.id.tv_time_alarmClockItem, R.id.tv_circulation_alarmClockItem });
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(More_AlarmClock_Activity.this, More_AlarmClock_Add_Activity.class);
				intent.putExtra(ALARMCLOCK_PARAM, acParam);
				intent.putExtra(ALARMCLOCK_POSITION, position);
				startActivity(intent);
			}
		});
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				String[] dialogText = new String[] { getString(R.string.delete) };
				new AlertDialog.Builder(More_AlarmClock_Activity.this).setItems(dialogText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Saved so the handler removes the same entry once the server confirms;
						// the local list stays untouched until then.
						changePosition = position;
						progressDialog.setMessage(getString(R.string.times_settingTimeFrame));
						progressDialog.show();
						// Joins every entry except the chosen one, with "|" only between them: [a,
						// b, c] at position 0 gives "b|c", and deleting the only entry sends an
						// empty string.
						StringBuffer sb = new StringBuffer();
						for (int i = 0; i < clockList.size(); i++) {
							if (i != position) {
								if (!sb.toString().equals(""))
									sb.append("|");
								sb.append(clockList.get(i));
							}
						}
						new Thread(setWatchParm(sb.toString())).start();
					}
				}).show();
				// Returning true consumes the long press, so the normal item click does not also
				// fire.
				return true;
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads on every resume, including the return from the editor, so the list shows what
		// was saved there.
		progressDialog.setMessage(getString(R.string.tip_getting));
		progressDialog.show();
		new Thread(getWatchParm()).start();
	}

	@Override
	public void finish() {
		// Closes any dialog still showing from a pending request before the activity goes away.
		if(progressDialog!=null)
			progressDialog.dismiss();
		super.finish();
	}
}
