/*
 * Lists a watch's silence periods and lets the user add, edit or delete them, plus toggle a
 * silence-function switch. The periods travel as one server parameter string, with entries joined
 * by "|". A worker thread fetches that string into clockList and acParam, and the handler then
 * rebuilds the display maps in clock, to which the SimpleAdapter is bound. A delete sends the
 * string without the chosen entry, and the entry is removed locally only after the server accepts
 * it. Adding and editing happen in More_SilenceTime_Add_Activity, which receives the whole string
 * and a position. onResume reloads everything each time, so returning from that screen refreshes
 * the list. The switch is read and written by two AsyncTasks, which drop their results once
 * finish() has run.
 */
package com.norrerix.child_watch.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;

import com.norrerix.child_watch.R;
import com.norrerix.child_watch.SBApplication;
import com.norrerix.child_watch.SBHttpClient;
import com.norrerix.child_watch.SBProtocol;
import com.norrerix.child_watch.bean.SResponse;
import com.norrerix.child_watch.util.StringUtils;
import com.norrerix.child_watch.widgets.CustomProgressDialog;
import com.norrerix.child_watch.widgets.SwitchButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class More_SilenceTime_Activity extends BaseActivity {
	/**
	 * Every reply from setWatchParm is tagged ALARMCLOCK_DELETE, because deleting is the only
	 * write this screen makes.
	 */
	private final int HANDLER_ALARMCLOCK_GET = 0, ALARMCLOCK_DELETE = 2;

	/**
	 * Intent extras for the add/edit screen: the full entry string, and a position that is -1 for
	 * a new entry or the tapped row for an edit.
	 */
	public static final String ALARMCLOCK_PARAM = "alarm_clock_parameter",
			ALARMCLOCK_POSITION = "alarm_clock_position";
	private SBApplication application;
	private ListView list;
	private SimpleAdapter adapter;
	/**
	 * clock holds the rendered rows the adapter shows, clockList holds the raw entries, and
	 * acParam holds the joined string last loaded or saved.
	 */
	private List<Map<String, Object>> clock = new ArrayList<Map<String, Object>>();
	private List<String> clockList = new LinkedList<String>();
	private String acParam;
	private Handler handler;
	/**
	 * Recorded when a delete is confirmed, so the handler knows which entry to remove once the
	 * server replies.
	 */
	private int changePosition;
	private CustomProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more_watchinfo_silence_time);
		application = SBApplication.getInstance();
		progressDialog = new CustomProgressDialog(this);
		handler = createHandler();
		initView();
	}

	@SuppressLint("HandlerLeak")
	private Handler createHandler() {
		Handler h = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				Bundle data = msg.getData();
				int code = data.getInt("code");
				switch (msg.what) {
				case HANDLER_ALARMCLOCK_GET:
					progressDialog.dismiss();
					if (code == SBProtocol.OK) {
						// mIsFirstNullTip limits the empty-list tip to the first successful load,
						// since onResume reloads on every return.
						if (clockList.size() == 0 && mIsFirstNullTip) {
							showTip(R.string.ws_noSilenceTimeAdd);
						}
						mIsFirstNullTip = false;
						updateList();
					} else {
						// On a failed load, getWatchParm() is passed in as a runnable so the error
						// handling can retry the fetch.
						handleConnectionNotSuc(code, data.getString("msg"),
								true, getWatchParm(), R.string.ws_silenceTime);
						break;
					}
					break;
				case ALARMCLOCK_DELETE:
					progressDialog.dismiss();
					if (code == SBProtocol.OK) {
						showTip(R.string.deleteSuc);
						// For example, with entries [a, b, c] and changePosition 1, clockList
						// becomes [a, c] and acParam is rebuilt as "a|c", matching the string sent
						// to the server.
						clockList.remove(changePosition);
						StringBuffer sb = new StringBuffer();
						for (int i = 0; i < clockList.size(); i++) {
							if (!sb.toString().equals("")) {
								sb.append("|");
							}
							sb.append(clockList.get(i));
						}
						acParam = sb.toString();
						updateList();
					} else {
						handleConnectionNotSuc(code, data.getString("msg"),
								true);
					}
					break;
				}
			}
		};
		return h;
	}

	/**
	 * 更新静音时段列表
	 */
	private void updateList() {
		// clock is cleared and refilled rather than replaced, because the adapter holds this same
		// list instance.
		clock.clear();
		for (String s : clockList) {
			Map<String, Object> map = new HashMap<String, Object>();
			try {
				// Each entry is split as "from-to:rest". For an entry "A-B:xW", temp is ["A-B",
				// "xW"], the times are "A" and "B", and param2Week receives "W", with the first
				// character of the part after ":" dropped.
				String[] temp = s.split("\\:");
				String[] time_temp = temp[0].split("\\-");
				map.put("timeFrom", StringUtils.sec2timeString(time_temp[0]));
				map.put("timeTo", StringUtils.sec2timeString(time_temp[1]));
				map.put("circulation", StringUtils.param2Week(
						temp[1].substring(1, temp[1].length()),
						getApplicationContext()));
				clock.add(map);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * 从服务器获取当前的传入参数
	 * 
	 * @return 线程
	 */
	private Runnable getWatchParm() {
		return new Runnable() {

			@Override
			public void run() {
				SResponse sResponse = SBHttpClient.getSyncParam(
						application.getWristbandId(), "QTTN");
				if (sResponse != null) {
					Message message = new Message();
					Bundle data = new Bundle();
					message.what = HANDLER_ALARMCLOCK_GET;
					data.putInt("code", sResponse.getCode());
					if (sResponse.getCode() == SBProtocol.OK) {
						// clockList and acParam are replaced on the worker thread before the
						// message is posted. The handler then only redraws from them.
						clockList.clear();
						// A null result becomes "", so after any successful load acParam is
						// non-null and the add button starts working.
						acParam = sResponse.getResult() == null ? "" : (String) sResponse.getResult();
						if (acParam != null && !acParam.equals("")) {
							String[] temp = acParam.split("\\|");
							for (String s : temp)
								clockList.add(s);
						}
					} else if (sResponse.getCode() == SBProtocol.FAIL) {
						data.putString("msg", sResponse.getMsg());
					}
					message.setData(data);
					handler.sendMessage(message);
				}
			}
		};
	}

	/**
	 * 向服务器传入要设置的参数
	 * 
	 * @param info
	 *            静音时段信息
	 * @return 线程
	 */
	private Runnable setWatchParm(final String info) {
		return new Runnable() {

			@Override
			public void run() {
				SResponse sResponse = SBHttpClient.setSyncParam(
						application.getWristbandId(), "QTTN", info);
				if (sResponse != null) {
					Message message = new Message();
					Bundle data = new Bundle();
					message.what = ALARMCLOCK_DELETE;
					data.putInt("code", sResponse.getCode());
					if (sResponse.getCode() == SBProtocol.FAIL)
						data.putString("msg", sResponse.getMsg());
					message.setData(data);
					handler.sendMessage(message);
				}
			}
		};
	}

	/**
	 * True until the first successful load, and then false for the life of the screen.
	 */
	private boolean mIsFirstNullTip = true;

	private void initView() {
		// 返回按钮
		findViewById(R.id.ib_doBack_alarmClock).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
		// 添加按钮
		findViewById(R.id.ib_toAdd_alarmClock).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// acParam is null until the list has loaded: adding then would drop the stored times.
						if (acParam == null)
							return;
						// At most five periods are allowed. A position of -1 tells the add screen
						// that the entry is new.
						if (clockList.size() < 5) {
							Intent i = new Intent(More_SilenceTime_Activity.this,
									More_SilenceTime_Add_Activity.class);
							i.putExtra(ALARMCLOCK_PARAM, acParam);
							i.putExtra(ALARMCLOCK_POSITION, -1);
							startActivity(i);
						} else {
							showTip(R.string.ws_silence_moreThan5);
						}
					}
				});
		list = (ListView) findViewById(R.id.lv_showAll_alarmClock);
		list.setEmptyView(findViewById(R.id.emptyView));
		adapter = new SimpleAdapter(this, clock, R.layout.item_silence_time,
				new String[] { "timeFrom", "timeTo", "circulation" }, new int[] {
						R.id.tv_time_alarmClockItem_from,
						R.id.tv_time_alarmClockItem_to,
						R.id.tv_circulation_alarmClockItem });
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				Intent i = new Intent(More_SilenceTime_Activity.this,
						More_SilenceTime_Add_Activity.class);
				i.putExtra(ALARMCLOCK_PARAM, acParam);
				i.putExtra(ALARMCLOCK_POSITION, pos);
				startActivity(i);
			}
		});
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int position, long id) {
				String[] dialogText = { getString(R.string.delete) };
				new AlertDialog.Builder(More_SilenceTime_Activity.this)
						.setItems(dialogText, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								changePosition = position;
								progressDialog
										.setMessage(getString(R.string.times_settingTimeFrame));
								progressDialog.show();
								// Builds the string from every entry except the chosen one. For
								// [a, b, c] and position 1, it sends "a|c". clockList itself is
								// left unchanged until the server replies.
								StringBuffer sb = new StringBuffer();
								for (int i = 0; i < clockList.size(); i++) {
									if (i != position) {
										if (!sb.toString().equals("")) {
											sb.append("|");
										}
										sb.append(clockList.get(i));
									}
								}
								new Thread(setWatchParm(sb.toString())).start();
							}
						}).show();
				return true;
			}
		});

		// This row is made visible only when the server's reply includes the switch parameter.
		rlFuncSwitch = (RelativeLayout) findViewById(R.id.rl_functionSwitch);
		sbFunc = (SwitchButton) findViewById(R.id.sb_func);
		sbFunc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleSwitchItem(sbFunc);
			}
		});
	}

	private boolean isSwitchOn = false;

	@Override
	protected void onResume() {
		super.onResume();
		progressDialog.setMessage(getString(R.string.tip_getting));
		progressDialog.show();
		// The list and the switch are both reloaded on every resume, including when the user
		// returns from the add/edit screen.
		new Thread(getWatchParm()).start();
		// This literal is the same key as PARAM_SILENCE_FUNC_SWITCH, which SetSyncParam writes.
		new GetBatchSyncParam().execute("QTTFCL");
	}

	private RelativeLayout rlFuncSwitch;
	private SwitchButton sbFunc;
	private final String PARAM_SILENCE_FUNC_SWITCH = "QTTFCL";

	private boolean isRunning = true;

	@Override
	public void finish() {
		// Clearing isRunning makes any AsyncTask that completes after this point skip its UI
		// updates.
		isRunning = false;
		if (progressDialog != null)
			progressDialog.dismiss();
		super.finish();
	}

	private void handleSwitchItem(SwitchButton mSwitchButton) {
		// ON sends SWITCH_OFF and OFF sends SWITCH_ON, after update(). A tap while ITEM_LOADING is
		// ignored, and any other state shows an error tip.
		switch (mSwitchButton.getCurState()) {
		case SwitchButton.ITEM_ON:
			mSwitchButton.update();
			new SetSyncParam().execute(SWITCH_OFF);
			break;
		case SwitchButton.ITEM_OFF:
			mSwitchButton.update();
			new SetSyncParam().execute(SWITCH_ON);
			break;
		case SwitchButton.ITEM_LOADING:
			break;
		default:
			showTip(R.string.error_104);
			break;
		}
	}

	/**
	 * 获取批量同步参数请求
	 * 
	 */
	class GetBatchSyncParam extends AsyncTask<String, Void, Void> {
		SResponse mResponse;
		String mParam;

		@Override
		protected Void doInBackground(String... params) {
			mParam = params[0];
			mResponse = SBHttpClient.getBatchSyncParam(
					application.getWristbandId(), mParam);
			return null;
		}

		@SuppressWarnings({ "unchecked" })
		@Override
		protected void onPostExecute(Void result) {
			// A null response changes nothing on screen.
			if (!isRunning || mResponse == null)
				return;
			if (mResponse.getCode() == SBProtocol.OK) {
				// The result is a map from parameter name to value. The switch row is shown and
				// set only if the requested key is present.
				HashMap<String, String> map = (HashMap<String, String>) mResponse
						.getResult();
				boolean isContainsKey = map
						.containsKey(mParam);
				if (isContainsKey) {
					rlFuncSwitch.setVisibility(View.VISIBLE);
					sbFunc.setSwitch(StringUtils.parseBoolean(map
							.get(mParam)));
				}
			} else {
				handleConnectionNotSuc(mResponse.getCode(), mResponse.getMsg(),
						true);
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * 设置同步参数请求
	 * 
	 */
	class SetSyncParam extends AsyncTask<String, Void, Void> {
		SResponse mResponse;
		String mParam;

		@Override
		protected Void doInBackground(String... params) {
			mParam = params[0];
			mResponse = SBHttpClient.setSyncParam(
					application.getWristbandId(), PARAM_SILENCE_FUNC_SWITCH,
					mParam);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (!isRunning || mResponse == null)
				return;
			if (mResponse.getCode() == SBProtocol.OK) {
				// On success the switch shows the value that was sent. On failure it is set to the
				// opposite, which is the state before the tap.
				sbFunc.setSwitch(StringUtils.parseBoolean(mParam));
			} else {
				handleConnectionNotSuc(mResponse.getCode(), mResponse.getMsg(),
						true);
				sbFunc.setSwitch(!StringUtils.parseBoolean(mParam));
			}
			super.onPostExecute(result);
		}
	}
}
