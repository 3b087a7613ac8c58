/*
 * Lets the user view, add, edit and delete the daily time frames stored as one parameter on the
 * watch: the silence times, or the position time frames when the intent's times_type is 1. The
 * frames live in timeList as a flat list of start/end pairs, and updateList turns them into list
 * rows through times and the SimpleAdapter. Each change edits timeList on the UI thread, joins it
 * into one 'start-end|start-end' string and sends it to the server on a new thread. Results come
 * back as messages to the handler, which refetches, redraws or undoes the local edit. Fetching
 * also runs on a worker thread, which rewrites timeList before posting HANDLER_TIMES_GET.
 */
package com.norrerix.child_watch.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.norrerix.child_watch.R;
import com.norrerix.child_watch.SBApplication;
import com.norrerix.child_watch.SBHttpClient;
import com.norrerix.child_watch.SBProtocol;
import com.norrerix.child_watch.bean.SResponse;
import com.norrerix.child_watch.util.DateTimeUtil;
import com.norrerix.child_watch.util.StringUtils;
import com.norrerix.child_watch.widgets.CustomDialog;
import com.norrerix.child_watch.widgets.CustomProgressDialog;
import com.norrerix.util.wheelView.ScreenInfo;
import com.norrerix.util.wheelView.WheelMain;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Times_Activity extends BaseActivity {
	/**
	 * Message codes for the handler: GET is a fetch result, while DELETE and SET are results of
	 * writing the joined string for a delete or for an add or edit.
	 */
	public final int HANDLER_TIMES_GET = 0;
	private final int HANDLER_TIMES_DELETE = 1;
	private final int HANDLER_TIMES_SET = 2;
	/**
	 * Rows for the SimpleAdapter, one map per pair whose startTime and endTime keys hold display
	 * text; only updateList rebuilds it.
	 */
	private List<Map<String, Object>> times = new ArrayList<Map<String, Object>>();
	private SimpleAdapter adapter;
	private ListView timesInfo;
	/**
	 * Flat list of start/end values as sent to the server: index 2k is the start and 2k+1 the end
	 * of row k, so its size stays even. Both the fetch thread and the UI thread write it.
	 */
	private List<String> timeList = new LinkedList<String>();
	private EditText inputStartTimes;
	private EditText inputEndTimes;
	/**
	 * -1 while the dialog is adding a frame, otherwise the row being edited; the handler reads it
	 * to pick the success tip and the rollback.
	 */
	private int timesPosition;
	private Handler handler;
	private CustomProgressDialog progressDialog;
	private Dialog dialog;
	private String title;
	private WheelMain wheelMain;
	/**
	 * Values of the row being edited, saved before the dialog opens so that a failed save can put
	 * them back.
	 */
	private String startTime;
	private String endTime;
	/**
	 * Parameter key sent with each get and set call; onCreate chooses it.
	 */
	private String timesParam;
	public static final String TIMES_SILENCE = "QTT";
	public static final String TIMES_SILENCE_NEW = "QTTN";
	public static final String TIMES_POSITION = "DST";
	private SBApplication application;
	private CustomDialog addTimesDialog;
	/**
	 * Row limit for the add button; onCreate raises it to 6 for position frames.
	 */
	private int fullTimesCount = 5;
	/**
	 * Makes the no-time-frame tip appear only on the first successful fetch.
	 */
	private boolean mIsFirstNullTip = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_times);
		application = SBApplication.getInstance();
		// getExtras() is read without a null check, so the starting intent must carry extras.
		if(getIntent().getExtras().getInt("times_type") == 1){
			title = getString(R.string.times_timeFrame);
			timesParam = TIMES_POSITION;
			fullTimesCount = 6;
		}else{
			title = getString(R.string.ws_silenceTime);
			timesParam=TIMES_SILENCE;
		}
		((TextView)findViewById(R.id.tv_title_times)).setText(title);
		handler = createHandler();
		progressDialog = new CustomProgressDialog(this);
		findViewById(R.id.ib_back_times).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// initList creates the adapter before the fetch thread starts, so updateList in the
		// handler always has an adapter to notify.
		initAdd();
		initList();
		progressDialog.setMessage(getString(R.string.times_acquireingTimes));
		progressDialog.show();
		// The progress dialog stays up until the HANDLER_TIMES_GET message arrives.
		new Thread(getWatchParm()).start();
	}

	@SuppressLint("HandlerLeak")
	private Handler createHandler() {
		return new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				Bundle b = msg.getData();
				// Every sender puts code in the bundle, so it is read before the switch.
				int code = b.getInt("code");
				switch (msg.what) {
//				timeList has already been filled by getWatchParm
				case HANDLER_TIMES_GET:
					progressDialog.dismiss();
					if (code == SBProtocol.OK) {
						if (timeList.size() == 0 && mIsFirstNullTip) {
							showTip(R.string.times_noTimeFrame);
						}
						mIsFirstNullTip = false;
						updateList();
					}else{
						// On failure the error, a fresh fetch runnable and the title are passed to
						// handleConnectionNotSuc.
						handleConnectionNotSuc(code, b.getString("msg"), true,getWatchParm(),title);
					}
					break;

				case HANDLER_TIMES_DELETE:
					progressDialog.dismiss();
					if (code == SBProtocol.OK) {
						// Drop the last two entries: the delete click put the removed pair back at
						// the end of timeList, so removing them leaves the list that was sent.
						timeList.remove(timeList.size() - 1);
						timeList.remove(timeList.size() - 1);
						StringBuffer temp = new StringBuffer();
						for (int i = 0; i < timeList.size(); i++) {
							if (i % 2 == 0) {
								temp.append(timeList.get(i)).append("-");
							} else if (i == timeList.size() - 1) {
								temp.append(timeList.get(i));
							} else {
								temp.append(timeList.get(i)).append("|");
							}
						}
						if(dialog!=null)
							dialog.dismiss();
						updateList();
					} else {
						updateList();
						if(dialog!=null)
							dialog.dismiss();
						handleConnectionNotSuc(code, b.getString("msg"), true);
					}
					break;
//				result of adding or modifying a time frame
				case HANDLER_TIMES_SET:
					// The progress dialog is not dismissed here; it switches to the fetching
					// message, and HANDLER_TIMES_GET dismisses it after the refetch.
					if (code == SBProtocol.OK) {
						if(addTimesDialog!=null)addTimesDialog.dismiss();
						String sucTip;
						if(timesPosition == -1){
							sucTip = getString(R.string.geo_addSuc);
						}else{
							sucTip = getString(R.string.tip_modificationSuc);
						}
						showTip(sucTip);
						progressDialog.setMessage(getString(R.string.times_acquireingTimes));
						new Thread(getWatchParm()).start();
					}else{
						progressDialog.dismiss();
						// Undo the local edit: an add appended one pair at the end, and an edit
						// overwrote row timesPosition, whose old values were saved in startTime
						// and endTime.
						if (timesPosition == -1) {
							timeList.remove(timeList.size() - 1);
							timeList.remove(timeList.size() - 1);
						} else {
							timeList.set(timesPosition * 2, startTime);
							timeList.set(timesPosition * 2 + 1, endTime);
						} 
						handleConnectionNotSuc(code, b.getString("msg"), true);
					}
					break;

				default:
					break;
				}
			}
		};
	}
	
	private Runnable getWatchParm(){
		return new Runnable() {
			
			@Override
			public void run() {
					// Runs off the UI thread; a null response posts no message.
					SResponse response = SBHttpClient.getSyncParam(application.getWristbandId(), timesParam);
					if(response != null){
						Message message = new Message();
						Bundle bundle = new Bundle();
						message.what = HANDLER_TIMES_GET;
						bundle.putInt("code", response.getCode());
						if(response.getCode()==SBProtocol.OK){
							// timeList is cleared and refilled here on the worker thread before
							// the message is posted; for example 'a-b|c-d' gives [a, b, c, d],
							// while a null or empty result leaves it empty. Each segment needs a
							// '-', or ss[1] throws.
							timeList.clear();
							String result = (String) response.getResult();
							if (result != null&&!result.equals("")) {
								String[] temp = result.split("\\|");
								for (String s : temp) {
									String[] ss = s.split("\\-");
									timeList.add(ss[0]);
									timeList.add(ss[1]);
								}
							}
						}else if (response.getCode() == SBProtocol.FAIL) {
							// Only FAIL carries a message; other non-OK codes reach the handler
							// with the code alone.
							bundle.putString("msg", response.getMsg());
						}
						message.setData(bundle);
						handler.sendMessage(message);
					}
			}
		};
	}

	
	/**
	 * Sends info as the whole parameter value, then posts a message with the given what so the
	 * handler can tell a set from a delete; type also goes into the bundle.
	 */
	private Runnable setWatchParm(String info, int type, int what) {
		return new Runnable() {
			@Override
			public void run() {
				SResponse response = SBHttpClient.setSyncParam(application.getWristbandId(), timesParam, info);
				if (response != null) {
					Message message = new Message();
					Bundle bundle = new Bundle();
					message.what = what;
					bundle.putInt("code", response.getCode());
					bundle.putInt("type", type);
					if (response.getCode() == SBProtocol.FAIL) {
						bundle.putString("msg", response.getMsg());
					}
					message.setData(bundle);
					handler.sendMessage(message);
				}
			}
		};
	}

	/**
	 * Each pair i, i+1 becomes one row, converted with StringUtils.sec2time; an odd-sized timeList
	 * would make get(i+1) throw.
	 */
	private void updateList() {
		times.clear();
		for (int i = 0; i < timeList.size(); i+=2) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("startTime", StringUtils.sec2time(timeList.get(i)));
			map.put("endTime", StringUtils.sec2time(timeList.get(i+1)));
			times.add(map);
		}
		adapter.notifyDataSetChanged();
	}

	private void initAdd() {
		findViewById(R.id.ib_showAddTimes_times).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Compares the row count, not the timeList size; at the limit a tip with the
				// formatted limit is shown instead of the dialog.
				if (times.size() == fullTimesCount) {
					showTip(String.format(getString(R.string.times_atMost6Tf),fullTimesCount));
				} else {
					timesPosition = -1;
					// The dialog and its two fields are built once and reused for both adding and
					// editing.
					if(addTimesDialog == null)
						initTimesDialog();
					// Defaults for a new frame; timesListener parses this hours:minutes text when
					// a field is tapped.
					inputStartTimes.setText("00:00");
					inputEndTimes.setText("23:59");
					addTimesDialog.show();
				}
			}
		});
	}
	
	private void initTimesDialog(){
		addTimesDialog = new CustomDialog(this, "", 2);
        View view = getLayoutInflater().inflate(R.layout.view_times_add, null);
		inputStartTimes = (EditText) view.findViewById(R.id.et_inputStartTime_dialog);
		inputStartTimes.setOnClickListener(new timesListener());
		inputEndTimes = (EditText) view.findViewById(R.id.et_inputEndTime_dialog);
		inputEndTimes.setOnClickListener(new timesListener());
		addTimesDialog.setCustomView(view);
		addTimesDialog.setConfirmBtnListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Nothing changes unless DateTimeUtil.timesCompare accepts the pair; otherwise an
				// error tip is shown and the dialog stays open.
				if (DateTimeUtil.timesCompare(inputStartTimes.getText().toString(), inputEndTimes.getText().toString())) {
					progressDialog.setMessage(getString(R.string.tip_setting));
					progressDialog.show();
					// timeList is changed first so that the joined string includes the change; the
					// handler undoes it if the server does not return OK.
					if (timesPosition == -1) {
						timeList.add(StringUtils.time2sec(inputStartTimes.getText().toString()));
						timeList.add(StringUtils.time2sec(inputEndTimes.getText().toString()));
					} else {
						timeList.set(timesPosition * 2, StringUtils.time2sec(inputStartTimes.getText().toString()));
						timeList.set(timesPosition * 2 + 1, StringUtils.time2sec(inputEndTimes.getText().toString()));
					}
					// Joins pairs as start-end separated by '|' with no trailing separator: for
					// [a, b, c, d], i=0 gives 'a-', i=1 'b|', i=2 'c-' and i=3 'd', so the result
					// is 'a-b|c-d'.
					StringBuffer temp = new StringBuffer();
					for (int i = 0; i < timeList.size(); i++) {
						if (i % 2 == 0) {
							temp.append(timeList.get(i)).append("-");
						} else if (i == timeList.size() - 1) {
							temp.append(timeList.get(i));
						} else {
							temp.append(timeList.get(i)).append("|");
						}
					}
					new Thread(setWatchParm(temp.toString(), 0, HANDLER_TIMES_SET)).start();
				} else
					showTip(R.string.tf_timesError);
				
			}
		});
		addTimesDialog.refreshLayout();
	}

	private void initList() {
		timesInfo = (ListView) findViewById(R.id.lv_locationTimesList_Times);
		adapter = new SimpleAdapter(this, times, R.layout.item_times, new String[] { "startTime", "endTime" }, new int[] { R.id.startTime_times, R.id.endTime_times });
		timesInfo.setAdapter(adapter);
		timesInfo.setEmptyView(findViewById(R.id.emptyView));
		timesInfo.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Row k maps to timeList entries 2k and 2k+1; the current values are saved so that
				// a failed save can restore them.
				timesPosition = position;
				if(addTimesDialog == null)initTimesDialog();
				startTime = timeList.get(timesPosition * 2);
				endTime = timeList.get(timesPosition * 2 + 1);
				inputStartTimes.setText(StringUtils.sec2time(timeList.get(timesPosition * 2)));
				inputEndTimes.setText(StringUtils.sec2time(timeList.get(timesPosition * 2 + 1)));
				addTimesDialog.show();
			}
		});
		timesInfo.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View v,final int position, long id) {
				String[] dialogText = { getString(R.string.delete) };
				new AlertDialog.Builder(Times_Activity.this).setItems(dialogText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						progressDialog.setMessage(getString(R.string.tip_deleting));
						progressDialog.show();
//						keep the removed entry so it can be restored
						String endTime = timeList.get(position  * 2 + 1);
						String startTime = timeList.get(position  * 2);
						// Removing the same index twice drops the start and then the end, since
						// the list shifts left after the first remove.
						timeList.remove(position  * 2);
						timeList.remove(position  * 2);
						StringBuffer temp = new StringBuffer();
						for (int i = 0; i < timeList.size(); i++) {
							if (i % 2 == 0) {
								temp.append(timeList.get(i)).append("-");
							} else if (i == timeList.size() - 1) {
								temp.append(timeList.get(i));
							} else {
								temp.append(timeList.get(i)).append("|");
							}
						}
						// The pair is appended back at the end after the string without it was
						// built; the success handler then removes the last two entries.
						timeList.add(startTime);
						timeList.add(endTime);
						new Thread(setWatchParm(temp.toString(), 1, HANDLER_TIMES_DELETE)).start();
					}
				}).show();
				// Returning true consumes the long press, so the item click does not also fire.
				return true;
			}
		});
	}
	
	/**
	 * Opens a wheel time picker seeded from the tapped field and writes the picked value back to
	 * that field on confirm.
	 */
	private class timesListener implements View.OnClickListener{

		@Override
		public void onClick(final View v) {
			String timeText = ((EditText)v).getText().toString();
			View timepickerview = LayoutInflater.from(Times_Activity.this).inflate(R.layout.timepicker, null);
			ScreenInfo screenInfo = new ScreenInfo(Times_Activity.this);
			// wheelMain is replaced on each tap, so the confirm button reads the picker that was
			// opened last.
			wheelMain = new WheelMain(timepickerview,Times_Activity.this);
			wheelMain.screenheight = screenInfo.getHeight();
			// The field text must be two integers separated by ':', or parseInt throws.
			String[] s = timeText.split("\\:");
			wheelMain.initTimePicker2(Integer.parseInt(s[0]),Integer.parseInt(s[1]));
			new AlertDialog.Builder(Times_Activity.this).setTitle(getString(R.string.tip_selectDate)).setView(timepickerview)
			.setPositiveButton(getString(R.string.ensure), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					((EditText)v).setText(wheelMain.getLocationTimeHM());
				}
			}).setNegativeButton(getString(R.string.cancle), null).show();
		}
	}
	
	/**
	 * Dismisses the progress dialog before finishing so its window does not outlive the activity.
	 */
	@Override
	public void finish() {
		if(progressDialog!=null){
			progressDialog.dismiss();
		}
		super.finish();
	}




}
