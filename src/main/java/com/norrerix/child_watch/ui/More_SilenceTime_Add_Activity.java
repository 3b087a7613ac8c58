/*
 * Lets the user add a new silence period or edit an existing one, then sends the whole list of
 * periods to the watch. onCreate reads the current list string and the edit position from the
 * intent. initView fills the time fields and weekday boxes; in edit mode it does this through
 * showACParam, which also takes the edited entry out of acParam and clockList. On save, the two
 * times are checked by DateTimeUtil.timesCompare and the new entry is checked against clockList
 * for overlap. A worker thread then sends acParam plus the new entry, and the handler reports the
 * result on the UI thread, closing the screen on success.
 */
package com.norrerix.child_watch.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.EditText;

import com.norrerix.child_watch.R;
import com.norrerix.child_watch.SBApplication;
import com.norrerix.child_watch.SBHttpClient;
import com.norrerix.child_watch.SBProtocol;
import com.norrerix.child_watch.bean.SResponse;
import com.norrerix.child_watch.util.DateTimeUtil;
import com.norrerix.child_watch.util.StringUtils;
import com.norrerix.child_watch.widgets.CustomProgressDialog;
import com.norrerix.util.wheelView.ScreenInfo;
import com.norrerix.util.wheelView.WheelMain;

import java.util.LinkedList;
import java.util.List;

/**
 * 功能:静默时间段添加
 *
 */
public class More_SilenceTime_Add_Activity extends BaseActivity {
	private final int HANDLER_ALARMCLOCK_SET = 1;
	/**
	 * Holds entries separated by '|', each shaped like from-to:0 followed by seven day flags, with
	 * a trailing '|' so a new entry can be appended directly.
	 */
	private String acParam; // 设备上闹钟的参数
	private EditText inputStartTimes, inputEndTimes; // 闹钟 日期选择
	private CheckBox cb_Sun, cb_Sat, cb_Fir, cb_Thur, cb_Wed, cb_Tue, cb_Mon; // 闹钟重复日期选择

	private CustomProgressDialog progressDialog;
	private Handler handler;
	private SBApplication application;

	private WheelMain wheelMain;
	private int changePosition; // 修改闹钟对话框中传下来的闹钟位置
	/**
	 * Holds the existing entries minus the one being edited; isTimeOrDateDuplicate compares
	 * against exactly this list.
	 */
	private List<String> clockList = new LinkedList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more_watchinfo_silence_time_add);
		application = SBApplication.getInstance();
		acParam = getIntent().getExtras().getString("alarm_clock_parameter");
		// An empty list stays empty, so saving the first period sends only the new entry with no
		// leading separator.
		acParam = acParam.equals("") ? acParam : acParam+ "|";
		// 修改闹钟对话框中传下来的闹钟位置,当changePosition==-1时,为增加闹钟
		changePosition = getIntent().getExtras().getInt("alarm_clock_position");
		progressDialog = new CustomProgressDialog(this);
		handler = createHandler();
		initView();
	}

	@SuppressLint("HandlerLeak")
	private Handler createHandler() {
		 // The handler is created on the UI thread, so the worker thread posts its result here to
		 // dismiss the dialog and update the screen.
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
						finish();
					} else {
						handleConnectionNotSuc(code, bundle.getString("msg"),
								true);
					}
					break;
				}
			}
		};
		return handler;
	}
	
	/**
	 * 功能：向手表设置静默时间参数
	 * 
	 * @param info
	 *            要设置的全部时间段参数
	 * 
	 */
	private Runnable setWatchParm(final String info) {
		Runnable runnable = new Runnable() {
			public void run() {
				final int wristband_id = application.getWristbandId();
				// This is a blocking HTTP call, which is why the save button runs it on a new
				// Thread rather than on the UI thread.
				SResponse sResponse = SBHttpClient.setSyncParam(wristband_id, "QTTN", info);
				if (sResponse != null) {
					Message message = new Message();
					Bundle bundle = new Bundle();
					message.what = HANDLER_ALARMCLOCK_SET;
					bundle.putInt("code", sResponse.getCode());
					// The error text is attached only for FAIL; any other non-OK code reaches
					// handleConnectionNotSuc with a null message.
					if (sResponse.getCode() == SBProtocol.FAIL) {
						bundle.putString("msg", sResponse.getMsg());
					}
					message.setData(bundle);
					handler.sendMessage(message);
				}
			}
		};
		return runnable;
	}

	private void initView() {
		findViewById(R.id.ib_doBack_addAC)
				.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						finish();
					}
				});

		findViewById(R.id.tv_doSave_addAC)
				.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						// 判断时间先后，判断时间段是否重复
						if(!DateTimeUtil.timesCompare(inputStartTimes.getText().toString(), inputEndTimes.getText().toString())){
							showTip(R.string.tf_timesError);
						}
						else if (!isTimeOrDateDuplicate(getParam())) {
							progressDialog.setMessage(getString(R.string.tip_setting));
							progressDialog.show();
							// acParam already ends in '|' when non-empty, and in edit mode no
							// longer holds the old entry, so the concatenation replaces it; e.g.
							// "0-3600:01000000|" plus "7200-10800:00000001" gives
							// "0-3600:01000000|7200-10800:00000001".
							new Thread(setWatchParm(acParam + getParam())).start();
						} else {
							showTip(R.string.silence_time_duplicate);
						}
					}
				});

		inputStartTimes = (EditText) findViewById(R.id.et_inputStartTime_dialog);
		inputEndTimes =  (EditText) findViewById(R.id.et_inputEndTime_dialog);
		inputStartTimes.setOnClickListener(new timesListener());
		inputEndTimes.setOnClickListener(new timesListener());
		cb_Mon = (CheckBox) findViewById(R.id.cb_mon_addAC);
		cb_Tue = (CheckBox) findViewById(R.id.cb_tue_addAC);
		cb_Wed = (CheckBox) findViewById(R.id.cb_wed_addAC);
		cb_Thur = (CheckBox) findViewById(R.id.cb_thur_addAC);
		cb_Fir = (CheckBox) findViewById(R.id.cb_fir_addAC);
		cb_Sat = (CheckBox) findViewById(R.id.cb_sat_addAC);
		cb_Sun = (CheckBox) findViewById(R.id.cb_sun_addAC);

		/* 初始化时间 同‘修改手表对话框’ */
		if (changePosition != -1) { // 修改手表对话框
			showACParam();
		} else {
			inputStartTimes.setText("00:00");
			inputEndTimes.setText("23:59");
			// 获得设备上闹钟的参数列表
			if (acParam != null && !acParam.equals("")) {
				// String.split drops trailing empty strings, so the trailing '|' adds no blank
				// entry.
				String[] temp = acParam.split("\\|");
				for (String i : temp) {
					clockList.add(i);
				}
			}
		}
	}

	/**
	 * 功能: 显示手表中编辑的闹钟参数
	 */
	private void showACParam() {
		String[] temp = acParam.split("\\|");
		for (String i : temp) {
			clockList.add(i);
		}
		// clockInfo[0] is the "from-to" range and clockInfo[1] is the reserved digit followed by
		// seven day flags.
		String[] clockInfo = clockList.get(changePosition).split("\\:");
		String[] clock_time = clockInfo[0].split("\\-");
		inputStartTimes.setText(StringUtils.sec2timeString(clock_time[0]));
		inputEndTimes.setText(StringUtils.sec2timeString(clock_time[1]));
		// 重复日期 - 根据设备上的数据初始化
		char[] week = clockInfo[1].substring(1, clockInfo[1].length())
				.toCharArray();
		// Any day string not exactly seven flags long leaves every box unchecked.
		if (week.length == 7) {
			// Index 0 is Sunday through index 6 Monday, the same order in which getParam writes
			// the flags.
			for (int i = 6; i >= 0; i--) {
				switch (i) {
				case 0:
					setCbOnByte(week[i], cb_Sun);
					break;
				case 1:
					setCbOnByte(week[i], cb_Sat);
					break;
				case 2:
					setCbOnByte(week[i], cb_Fir);
					break;
				case 3:
					setCbOnByte(week[i], cb_Thur);
					break;
				case 4:
					setCbOnByte(week[i], cb_Wed);
					break;
				case 5:
					setCbOnByte(week[i], cb_Tue);
					break;
				case 6:
					setCbOnByte(week[i], cb_Mon);
					break;
				}
			}
		}
		// Removing the edited entry keeps it from counting as an overlap with itself, and the
		// rebuilt acParam keeps a '|' after every remaining entry.
		clockList.remove(changePosition);
		StringBuffer sb = new StringBuffer();
		for (String i : clockList) {
			sb.append(i);
			sb.append("|");
		}
		acParam = sb.toString();
	}

	// 设定是否选中
	private void setCbOnByte(char type, CheckBox cb) {
		// Only '1' checks the box; any other character leaves it as it is.
		if (type == '1') {
			cb.setChecked(true);
		}
	}

	// 生效参数
	private String getParam() {
		StringBuffer sb = new StringBuffer();
		int timeFrom = StringUtils.time2secInt(inputStartTimes.getText().toString());
		int timeTo = StringUtils.time2secInt(inputEndTimes.getText().toString());
		sb.append(timeFrom);
		sb.append("-");
		sb.append(timeTo);
		sb.append(":");
		// This reserved leading digit is why showACParam and isDateDuplicate start reading day
		// flags at index 1.
		sb.append(0); // 预留字段，暂时显示为0
		// Flags are appended Sunday first through Monday last; with only Sunday and Monday checked
		// the suffix is ":01000001".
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
		sb.append((isCheck ? 1 : 0));
	}

	/**
	 * 功能：判断是否重复
	 */
	private boolean isTimeOrDateDuplicate(String time) {
		String[] existTime, newTime;
		// An entry counts as a duplicate only when it shares at least one checked day and its time
		// range also overlaps.
		if (clockList.size() != 0) {
			for (int i = 0; i < clockList.size(); i++) {
				existTime = clockList.get(i).split("\\:");
				newTime = time.split("\\:");
				try {
					if (isDateDuplicate(existTime[1], newTime[1])
							&& isTimeDuplicate(existTime[0], newTime[0])) {
						return true;
					}
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
			}
		}
		return false;
	}

	/* 日期 重复性 */
	private boolean isDateDuplicate(String s1, String s2) {
		if (s1 == null || s2 == null) {
			return false;
		} else {
			// The loop starts at 1 to skip the reserved digit and is bounded by s1, so a shorter
			// s2 throws, which the caller catches.
			for (int i = 1; i < s1.length(); i++) {
				if (s1.substring(i, i + 1).equals("1")
						&& s2.substring(i, i + 1).equals("1")) {
					return true;
				}
			}
			return false;
		}
	}

	/* 时间段 是否重叠 */
	private boolean isTimeDuplicate(String s1, String s2) {
		int timeFrom1, timeTo1, timeFrom2, timeTo2;
		String[] t1 = s1.split("\\-");
		timeFrom1 = parser(t1[0]);
		timeTo1 = parser(t1[1]);
		String[] t2 = s2.split("\\-");
		timeFrom2 = parser(t2[0]);
		timeTo2 = parser(t2[1]);
		// Endpoints are inclusive, so touching ranges overlap: for 0-3600 and 3600-7200, timeFrom2
		// is 3600, which is ≥ 0 and ≤ 3600, giving true.
		return (timeFrom2 >= timeFrom1 && timeFrom2 <= timeTo1)
				|| (timeTo2 >= timeFrom1 && timeTo2 <= timeTo1)
				|| (timeFrom1 >= timeFrom2 && timeFrom1 <= timeTo2)
				|| (timeTo1 >= timeFrom2 && timeTo1 <= timeTo2);
	}

	/**
	 * Returns 0 for any text that is not a valid integer, so a malformed bound is read as the
	 * start of the day.
	 */
	private int parser(String s) {
		int n = 0;
		try {
			n = Integer.parseInt(s);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return n;
	}

	@SuppressWarnings("unused")
	private boolean isDateEmpty(String s) {
		boolean result = true;
		String[] t = s.split("\\:");
		String temp = t[1];
		for (int i = 1; i < temp.length(); i++) { // 判断重复日期是否为空
			if (temp.substring(i, i + 1).equals("1")) {
				result = false;
				break;
			}
		}
		return result;
	}
	
	@Override
	public void finish() {
		// Dismissing first keeps the progress dialog from staying attached to a finishing
		// activity.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		super.finish();
	}

	/**
	 * 功能：时间编辑对话框
	 * 
	 */
	private class timesListener implements OnClickListener {
		/**
		 * Presets the wheels from the field's current "HH:mm" text; confirming writes
		 * getLocationTimeHM back into the same field, and cancelling leaves it unchanged.
		 */
		public void onClick(final View v) {
			String timeText = ((EditText) v).getText().toString();
			View timepickerview = LayoutInflater.from(
					More_SilenceTime_Add_Activity.this).inflate(
					R.layout.timepicker, null);
			ScreenInfo screenInfo = new ScreenInfo(
					More_SilenceTime_Add_Activity.this);
			wheelMain = new WheelMain(timepickerview,
					More_SilenceTime_Add_Activity.this);
			wheelMain.screenheight = screenInfo.getHeight();
			String[] s = timeText.split("\\:");
			// The text must split on ':' into two integers, otherwise parseInt throws here.
			wheelMain.initTimePicker2(Integer.parseInt(s[0]),
					Integer.parseInt(s[1]));
			new AlertDialog.Builder(More_SilenceTime_Add_Activity.this)
					.setTitle(getString(R.string.tip_selectDate))
					.setView(timepickerview)
					.setPositiveButton(getString(R.string.ensure), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,	int which) {
									((EditText) v).setText(wheelMain.getLocationTimeHM());
								}
					})
					.setNegativeButton(getString(R.string.cancle), null).show();
		}
	}
}
