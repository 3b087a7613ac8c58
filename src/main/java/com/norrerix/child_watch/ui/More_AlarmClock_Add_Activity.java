/*
 * Edits one watch alarm: with position -1 it adds a new entry, otherwise it loads the chosen entry
 * into the time wheel and weekday boxes. onCreate reads the full parameter string from the intent
 * and gives it a trailing "|". Saving therefore only has to append the entry built by getParam. In
 * edit mode, showACParam first removes the edited entry from that prefix. Save sends the whole
 * string as the "AST" parameter on a worker thread, and the handler closes the screen on OK.
 */
package com.norrerix.child_watch.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.norrerix.child_watch.R;
import com.norrerix.child_watch.SBApplication;
import com.norrerix.child_watch.SBHttpClient;
import com.norrerix.child_watch.SBProtocol;
import com.norrerix.child_watch.bean.SResponse;
import com.norrerix.child_watch.widgets.CustomProgressDialog;
import com.norrerix.util.wheelView.ScreenInfo;
import com.norrerix.util.wheelView.WheelMain;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;

public class More_AlarmClock_Add_Activity extends BaseActivity {

	private final int HANDLER_ALARMCLOCK_SET = 1;

	private WheelMain wheelMain;
	private CustomProgressDialog progressDialog;
	private SBApplication application;
	private Handler handler;
	private CheckBox cb_Mon, cb_Tue, cb_Wed, cb_Thur, cb_Fir, cb_Sat, cb_Sun;
	private String acParam;
	/**
	 * Used only in edit mode, to split the prefix and drop the edited entry.
	 */
	private List<String> clockList = new LinkedList<String>();
	private int changePosition;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more_watchinfo_alarmclock_add);
		application = SBApplication.getInstance();
		acParam = getIntent().getExtras().getString(More_AlarmClock_Activity.ALARMCLOCK_PARAM);
		// For example "a|b" becomes "a|b|", while null or empty stays "", so acParam + getParam()
		// never starts with a separator.
		acParam = acParam == null || acParam.equals("") ? "" : acParam + "|";
		// -1 means add; any other value is the index of the entry to edit.
		changePosition = getIntent().getExtras().getInt(More_AlarmClock_Activity.ALARMCLOCK_POSITION);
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
				Bundle bundle = msg.getData();
				int code = bundle.getInt("code");
				switch (msg.what) {
				case HANDLER_ALARMCLOCK_SET:
					progressDialog.dismiss();
					if (code == SBProtocol.OK) {
						showTip(R.string.tip_setSuc);
						// Closing returns to the list screen, whose onResume reloads the saved
						// set.
						finish();
					} else
						handleConnectionNotSuc(code, bundle.getString("msg"), true);
					break;

				}
			}

		};
		return handler;
	}

	private Runnable setWatchParm(final String info) {
		return new Runnable() {
			@Override
			public void run() {
				SResponse response = SBHttpClient.setSyncParam(application.getWristbandId(), "AST", info);
				if (response != null) {
					Message message = new Message();
					Bundle bundle = new Bundle();
					message.what = HANDLER_ALARMCLOCK_SET;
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
		findViewById(R.id.ib_doBack_addAC).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		findViewById(R.id.tv_doSave_addAC).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				progressDialog.setMessage(getString(R.string.tip_setting));
				progressDialog.show();
				Log.d("asd", acParam);
				// The new or edited entry always goes at the end of the string.
				new Thread(setWatchParm(acParam + getParam())).start();
			}
		});

		ScreenInfo screenInfo = new ScreenInfo(this);
		wheelMain = new WheelMain(findViewById(R.id.ll_selectTime_addAC), this);
		wheelMain.screenheight = screenInfo.getHeight();
		Calendar calendar = new GregorianCalendar();
		// A new alarm starts at the current time; showACParam overrides this for an edit.
		wheelMain.initTimePicker2(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));

		cb_Mon = (CheckBox) findViewById(R.id.cb_mon_addAC);
		cb_Tue = (CheckBox) findViewById(R.id.cb_tue_addAC);
		cb_Wed = (CheckBox) findViewById(R.id.cb_wed_addAC);
		cb_Thur = (CheckBox) findViewById(R.id.cb_thur_addAC);
		cb_Fir = (CheckBox) findViewById(R.id.cb_fir_addAC);
		cb_Sat = (CheckBox) findViewById(R.id.cb_sat_addAC);
		cb_Sun = (CheckBox) findViewById(R.id.cb_sun_addAC);

		if (changePosition != -1) {
			((TextView) findViewById(R.id.tv_title_addAC)).setText(getString(R.string.ws_alarmClock));
			showACParam();
		}
	}

	private void showACParam() {
		// split drops the trailing empty piece left by the added "|", so the pieces match the
		// stored entries.
		String temp[] = acParam.split("\\|");
		for (String s : temp) {
			clockList.add(s);
		}
		String[] clockInfo = clockList.get(changePosition).split("\\:");
		// A flag digit of "1" adds 720 minutes: "90:1..." gives 810, so the wheel is set to 13:30.
		int time = Integer.parseInt(clockInfo[0]);
		if (clockInfo[1].substring(0, 1).equals("1"))
			time += 720;
		wheelMain.initTimePicker2(time / 60, time % 60);
		// Week digits run Sunday first, index 0 Sunday to index 6 Monday, the same order getParam
		// writes. Boxes are set only when exactly seven digits are present.
		char[] week = clockInfo[1].substring(1, clockInfo[1].length()).toCharArray();
		if (week.length == 7) {
			for (int i = 6; i >= 0; i--) {
				switch (i) {
				case 6:
					setCbOnByte(week[i], cb_Mon);
					break;
				case 5:
					setCbOnByte(week[i], cb_Tue);
					break;
				case 4:
					setCbOnByte(week[i], cb_Wed);
					break;
				case 3:
					setCbOnByte(week[i], cb_Thur);
					break;
				case 2:
					setCbOnByte(week[i], cb_Fir);
					break;
				case 1:
					setCbOnByte(week[i], cb_Sat);
					break;
				case 0:
					setCbOnByte(week[i], cb_Sun);
					break;
				}
			}

		}
		// Drops the edited entry and puts a "|" after each remaining one: "a|b|c|" edited at
		// position 1 gives "a|c|", so saving places the edited entry last.
		clockList.remove(changePosition);
		StringBuffer sb = new StringBuffer();
		for (String s : clockList) {
			sb.append(s);
			sb.append("|");
		}
		acParam = sb.toString();
	}

	/**
	 * Only ever checks a box; a '0' leaves the box as it was.
	 */
	private void setCbOnByte(char type, CheckBox cb) {
		if (type == '1')
			cb.setChecked(true);
	}

	private String getParam() {
		StringBuffer sb = new StringBuffer();
		// Values above 720 are stored as the remainder plus flag 1, so 810 gives "90:1"; 720 and
		// below keep flag 0.
		int min = wheelMain.getMin();
		if (min > 720) {
			min = min - 720;
			sb.append(min);
			sb.append(":");
			sb.append(1);
		} else {
			sb.append(min);
			sb.append(":");
			sb.append(0);
		}
		// Order must match showACParam, Sunday first and Monday last, giving seven digits after
		// the flag.
		addParam(sb, cb_Sun.isChecked());
		addParam(sb, cb_Sat.isChecked());
		addParam(sb, cb_Fir.isChecked());
		addParam(sb, cb_Thur.isChecked());
		addParam(sb, cb_Wed.isChecked());
		addParam(sb, cb_Tue.isChecked());
		addParam(sb, cb_Mon.isChecked());
		return sb.toString();
	}

	private void addParam(StringBuffer sb, boolean isCheck) {
		sb.append(isCheck ? 1 : 0);
	}

	@Override
	public void finish() {
		if(progressDialog!=null)
			progressDialog.dismiss();
		super.finish();
	}
}
