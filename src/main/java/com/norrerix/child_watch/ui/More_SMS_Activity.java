/*
 * Shows a watch's SIM number and lets the user check the SIM balance, switch the call-mode and
 * real-time-monitor parameters, wake or power off the watch, call it, and run a record-monitor
 * flow. Server calls run on plain Threads or an AsyncTask and post Messages to the single Handler
 * built in onCreate, which updates the UI according to msg.what. The handler drops every message
 * once isRunning is false, which finish and onDestroy set. The worker threads and the UI share
 * wristbandInfo (null until a SIM fetch succeeds, and read by the SMS and call actions), callParam
 * (-1 until the call-mode value loads) and the isCancleRecord/isStartRecord flags, which link the
 * record dialog's buttons to the polling loops. progressDialog and handler must exist before
 * initView runs and before any fetch starts.
 */
package com.norrerix.child_watch.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norrerix.child_watch.R;
import com.norrerix.child_watch.SBApplication;
import com.norrerix.child_watch.SBHttpClient;
import com.norrerix.child_watch.SBProtocol;
import com.norrerix.child_watch.bean.Bound;
import com.norrerix.child_watch.bean.ResponseData;
import com.norrerix.child_watch.bean.SResponse;
import com.norrerix.child_watch.bean.Wristband;
import com.norrerix.child_watch.util.StringUtils;
import com.norrerix.child_watch.widgets.CustomDialog;
import com.norrerix.child_watch.widgets.CustomProgressDialog;
import com.norrerix.child_watch.widgets.LongTimeHandleDialog;
import com.norrerix.child_watch.widgets.SwitchButton;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;

/**
 * @Description: 更多服务对应的 Activity
 */
public class More_SMS_Activity extends BaseActivity {
	/**
	 * Count of one-second ticks that startTimeOut waits for a recording before it posts the
	 * overtime tip; at tick 80 it also broadcasts "tbit.message".
	 */
	private final int RECORDER_TIME_OUT = 90;// 90查询录音的时间
	/**
	 * Count of one-second ticks that waitingRecorder spends polling after a wake-up before it
	 * reports an awaken timeout.
	 */
	private final int RECORDER_AWAKEN_TIME_OUT = 30;// 30唤醒后等待的时间
	/**
	 * Parameter names sent in batch get and set requests; the PARAMETER_GET and PARAMETER_SET
	 * branches compare the returned name against these to pick a switch.
	 */
	private final String WATCH_PARAMETER_JT = "CALLJT";
	private final String WATCH_PARAMETER_CALL = "THMODE";
	/**
	 * msg.what codes that the handler's switch dispatches on; the values only need to be distinct
	 * from each other.
	 */
	private final int HANDLER_SIM_GET = 1;
	private final int HANDLER_SIM_FEE_GET = 2;
	private final int HANDLER_SIM_CHECK = 3;
	private final int HANDLER_SIM_SET_CHECK = 4;
	private final int HANDLER_SIM_AFFIRM = 5;
	private final int HANDLER_PARAMETER_GET = 6;
	private final int HANDLER_PARAMETER_SET = 7;
	private final int HANDLER_COMMAND_RECOREMONITOR = 8;
	private final int HANDLER_VIEW_INMAIN = 9;
	private final int HANDLER_COMMAND_SEND = 11;

	/**
	 * Confirmation dialog built by ShowDialog; each new ShowDialog replaces it.
	 */
	private Dialog dialog;
	/**
	 * Stays null until getSimNORunnable or affirmSimNO stores a server result; hasSimNo treats
	 * null the same as a missing SIM number.
	 */
	private Wristband wristbandInfo = null;
	private CustomProgressDialog progressDialog;
	private Button toCheckSimFee;
	private Button showDialog2SetPhone;
	private TextView callMode;
	private SwitchButton callModeSwitch;
	private Button realTimeMonitor;// 实时监听
	private Button recordMonitor;// 抓拍
	private SwitchButton realTimeMonitorSwitch;// 短信模式下的实时监听开关
	private LinearLayout llMonitor;
	private String phoneNum;
	private Handler handler;
	private CustomDialog simFeeDialog;
	private CustomDialog setSimDialog;
	/**
	 * Taken from the "hasGetSim" intent extra; when true, getBatchWatchParam skips the SIM fetch
	 * and dismisses the progress dialog itself, and the PARAMETER_GET branch leaves the dialog
	 * alone.
	 */
	private boolean hadGetSim = false;
	private LongTimeHandleDialog recordMonitorDialog;
	/**
	 * Set by the record dialog's cancel button or by the "tbit.monitor" broadcast; startTimeOut
	 * and waitingRecorder check it once per second and stop early when it is set.
	 */
	private boolean isCancleRecord = false;
	/**
	 * False means the next confirm press on the record dialog sends the record command directly.
	 * True means it goes through a wake-up first; the RECOREMONITOR branch sets it back to false
	 * after a connection error.
	 */
	private boolean isStartRecord = false;
	/**
	 * -1 until saveCallMode parses the server value. A value of 1 disables both monitor buttons in
	 * setOperationsRelation, and any nonzero value blocks verifyCallMode.
	 */
	private int callParam = -1;
	/**
	 * Set from the batch-parameter thread; the SIM_GET failure branch uses it to choose which
	 * runnable a retry should run.
	 */
	private boolean isGetParamSuc = false;
	/**
	 * Per-watch feature flags read from shared preferences in onCreate; they choose which loads
	 * run and whether the monitor section is visible.
	 */
	private boolean isV_1_3_6;
	private boolean isCallVoiceTogether;
	private SBApplication application;
	private BroadcastReceiver monitorReceiver;
	private IntentFilter filter;
	/** 唤醒手表的短信指令 */
	private static String SMS_AWAKEN = "*#WAKEUP#*,";
	/** 查询历史位置的短信指令 */
	private static String SMS_History = "*#HISTORY#*,";
	/**
	 * Checked by the handler and GetSupportTask before they touch views, so results that arrive
	 * after the screen closes are ignored.
	 */
	private boolean isRunning;
	/**
	 * Static, so one value is shared by every instance. checkSetSimNO stops polling and posts
	 * nothing while it is true, and the set-SIM confirm resets it to false before each verify.
	 */
	public static boolean isAbandon = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more_sms);
		isRunning = true;

		// A "tbit.monitor" broadcast marks the recording as cancelled so the polling loops end,
		// then opens the map voice screen chosen by isCallVoiceTogether.
		monitorReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals("tbit.monitor")) {
					isCancleRecord = true;
					progressDialog.dismiss();
					Intent i;
					if (isCallVoiceTogether)
						i = new Intent(More_SMS_Activity.this,
								Map_Voice_Activity_New.class);
					else
						i = new Intent(More_SMS_Activity.this,
								Map_Voice_Activity.class);
					startActivity(i);
				}
			}
		};
		filter = new IntentFilter();
		filter.addAction("tbit.monitor");
		registerReceiver(monitorReceiver, filter);

		// getExtras() must return non-null here, so the starting intent has to carry extras.
		hadGetSim = getIntent().getExtras().getBoolean("hasGetSim");
		application = SBApplication.getInstance();
		// Each preference key is the wristband id plus a suffix, so these flags are stored
		// separately for each watch.
		String key = application.getWristbandId() + "sp_supportP2PVOICE";
		isCallVoiceTogether = application.sp.getBoolean(key, false);
		key = application.getWristbandId() + "sp_support1.3.6";
		isV_1_3_6 = application.sp.getBoolean(key, false);

		// The handler and progressDialog are created before initView and before any thread starts,
		// because the runnables post to the handler and the UI branches use the dialog.
		progressDialog = new CustomProgressDialog(this);
		handler = createHandler();
		initView();
		progressDialog.setMessage(getString(R.string.load_loadWatchInfo));
		progressDialog.setExitComfirm(false);
		progressDialog.show();

		// Without combined call and voice, one batch request loads call mode and JT, and its
		// success starts the SIM fetch. With combined mode the SIM is fetched at once and JT only
		// on 1.3.6, so callParam stays -1.
		if (!isCallVoiceTogether)
			new Thread(getBatchWatchParam(WATCH_PARAMETER_CALL,
					WATCH_PARAMETER_JT)).start();
		else {
			getSimNO();
			if (isV_1_3_6)
				new Thread(getBatchWatchParam(WATCH_PARAMETER_JT)).start();
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler createHandler() {
		return new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Once finish or onDestroy has set isRunning to false, late worker messages are
				// discarded before any view is touched.
				if (isRunning) {
					super.handleMessage(msg);

					Bundle b1;
					int code1;
					SwitchButton mSwitchButton = null;
					b1 = msg.getData();
					// code1 is the status stored under the key "code"; most branches below test
					// it.
					code1 = b1.getInt("code");

					switch (msg.what) {
					// On success with a non-empty SIM number, the fee button, its divider and the
					// SIM icon become visible, and the number becomes the set-SIM button text. On
					// failure the retry re-runs only the SIM fetch if the parameters already
					// loaded, otherwise the whole batch, which fetches the SIM again.
					case HANDLER_SIM_GET:
						if (code1 == SBProtocol.OK) {
							progressDialog.dismiss();
							if (hasSimNo(false)) {
								((TextView) findViewById(R.id.tv_noSmiTip_moreSMS))
										.setVisibility(View.GONE);
								toCheckSimFee.setVisibility(View.VISIBLE);
								findViewById(R.id.line_onSimFee).setVisibility(
										View.VISIBLE);
								showDialog2SetPhone.setText(wristbandInfo
										.getSimNO());
								showDialog2SetPhone
										.setTextColor(getResources().getColor(R.color.btn_text_bg));
								((ImageView) findViewById(R.id.iv_simTip_moreSMS))
										.setBackgroundResource(R.drawable.ic_sim);
							}
						} else {
							Runnable runnable = isGetParamSuc ? getSimNORunnable()
									: getBatchWatchParam(WATCH_PARAMETER_CALL,
											WATCH_PARAMETER_JT);
							handleConnectionNotSuc(code1,
									b1.getString("msg"), true, runnable,
									R.string.sms_currentSimNo);
						}
						// Runs for both outcomes so that the button enablement always matches the
						// current callParam.
						setOperationsRelation();
						break;
					case HANDLER_SIM_FEE_GET:
						progressDialog.dismiss();
						Bundle bundle_fee = msg.getData();
						int code_fee = bundle_fee.getInt(HANDLER_CODE);
						if (code_fee == SBProtocol.OK) {

							String fee = bundle_fee.getString("simFee");
							// An OK status with no balance string falls back to GetSupportTask,
							// which checks function support and either opens the phone-charge
							// screen or shows a failure tip.
							if (fee == null) {
								progressDialog
										.setMessage(getString(R.string.tip_pls_wait));
								progressDialog.show();
								new GetSupportTask().execute();
							} else
								showSimFeeDialog(fee);
						} else {
							handleConnectionNotSuc(code1,
									b1.getString("msg"), true);
						}
						break;
					// Once the server accepts the number, checkSetSimNO starts polling and the
					// progress dialog is made non-cancelable. If the server returned a content and
					// phone pair, the device sends that SMS itself.
					case HANDLER_SIM_CHECK:
						if (code1 == SBProtocol.OK) {
							checkSetSimNO();
							progressDialog
									.setMessage(getString(R.string.tip_verifingSimNO));
							progressDialog.setExitComfirm(true);
							progressDialog.setCancelable(false);
							if (b1.getBoolean("needSendMsg")) {
								MySendMessage(b1.getString("content"),
										b1.getString("phone"));
								showTip(R.string.tip_sendMessageSuc);
							}

						} else {
							progressDialog.dismiss();
							handleConnectionNotSuc(code1,
									b1.getString("msg"), true);
						}
						break;
					// Result of the checkSetSimNO polling: success moves on to affirmSimNO,
					// failure or timeout shows the overtime tip.
					case HANDLER_SIM_SET_CHECK:
						if (b1.getBoolean("checkSuc"))
							affirmSimNO();
						else {
							progressDialog.dismiss();
							showTip(R.string.tip_setSimNoOverTime);
						}
						break;
					// On success the set-SIM dialog closes and the SIM info is fetched again, so
					// the new number appears through the SIM_GET branch.
					case HANDLER_SIM_AFFIRM:
						progressDialog.dismiss();
						if (code1 == SBProtocol.OK) {
							setSimDialog.dismiss();
							showTip(R.string.sms_setSimNoSuc);
							setOperationsRelation();
							progressDialog
									.setMessage(getString(R.string.load_loadWatchInfo));
							progressDialog.setExitComfirm(false);
							progressDialog.show();
							getSimNO();
						} else
							handleConnectionNotSuc(code1,
									b1.getString("msg"), true);
						break;
					// getBatchWatchParam posts one message for each requested parameter. A failed
					// CALL entry breaks out before showOperation, so the call-mode row stays
					// hidden. A failed JT entry leaves realTimeMonitorSwitch as it was.
					case HANDLER_PARAMETER_GET:
						if (!hadGetSim)
							progressDialog.dismiss();
						Bundle bundle_paramGet = msg.getData();
						int code = bundle_paramGet.getInt(HANDLER_CODE);
						String param = bundle_paramGet.getString(HANDLER_PARAM);
						boolean b = false;
						if (param.equals(WATCH_PARAMETER_JT)) {
							mSwitchButton = realTimeMonitorSwitch;
						} else if (param.equals(WATCH_PARAMETER_CALL)) {
							if (code != SBProtocol.OK)
								break;
							showOperation();
							mSwitchButton = callModeSwitch;
						}
						if (code == SBProtocol.OK) {
							String value = bundle_paramGet
									.getString(HANDLER_DATA);
							if (param.equals(WATCH_PARAMETER_CALL))
								saveCallMode(value);
							// The CALL value is also stored as an integer in callParam by
							// saveCallMode before the switch is set from its boolean form.
							b = StringUtils.parseBoolean(value);
							mSwitchButton.setSwitch(b);
						}
						break;
					// HANDLER_DATA holds the value that was requested. The click handler already
					// flipped the switch with update(), so success sets it to that value and
					// failure sets it to the opposite, which restores the earlier state.
					case HANDLER_PARAMETER_SET:
						Bundle bundle_paramSet = msg.getData();
						int code_paramSet = bundle_paramSet.getInt(HANDLER_CODE);
						String paramSet = bundle_paramSet
								.getString(HANDLER_PARAM);
						boolean bSet = false;
						if (paramSet.equals(WATCH_PARAMETER_JT))
							mSwitchButton = realTimeMonitorSwitch;
						else
							mSwitchButton = callModeSwitch;
						bSet = StringUtils.parseBoolean(bundle_paramSet
								.getString(HANDLER_DATA));
						if (code_paramSet == SBProtocol.OK) {
							if (bundle_paramSet.getString(HANDLER_PARAM)
									.equals(WATCH_PARAMETER_CALL))
								saveCallMode(bSet ? "1" : "0");
							mSwitchButton.setSwitch(bSet);

						} else {
							handleConnectionNotSuc(code1,
									b1.getString("msg"), true);
							mSwitchButton.setSwitch(!bSet);
						}
						setOperationsRelation();
						break;
					// If the user has already cancelled, the dialog is only hidden. OK starts the
					// 90-tick wait. FAIL keeps isStartRecord true, so the next confirm wakes the
					// watch first. Any other code resets isStartRecord, so the next confirm
					// resends the command.
					case HANDLER_COMMAND_RECOREMONITOR:
						if (isCancleRecord) {
							recordMonitorDialog.hide();
						} else {
							bundle_paramGet = msg.getData();
							code = bundle_paramGet.getInt(HANDLER_CODE);
							if (code == SBProtocol.OK) {
								recordMonitorDialog
										.setDialogText(R.string.sms_waittingVoice);
								startTimeOut();
							} else {
								recordMonitorDialog.showAndHideView(true,
										false);
								if (code == SBProtocol.FAIL)
									recordMonitorDialog
											.setDialogText(R.string.tip_recordMonitorFail);
								else {
									showTip(R.string.connectFail);
									recordMonitorDialog
											.setDialogText(R.string.sms_recordMonitorDeclare);
									isStartRecord = false;
								}
							}
						}
						break;
					// Shared UI update for worker threads. Each key is optional, and a missing int
					// reads as 0, which is skipped. A progress value of -1 dismisses the progress
					// dialog, and a dialogView of 1 or 2 picks which buttons showAndHideView
					// displays.
					case HANDLER_VIEW_INMAIN:
						Bundle bundle_inMain = msg.getData();
						int tipStringId = bundle_inMain.getInt("tip");
						if (tipStringId != 0)
							showTip(tipStringId);
						tipStringId = bundle_inMain.getInt("progress");
						if (tipStringId == -1) {
							progressDialog.dismiss();
						} else if (tipStringId != 0) {
							progressDialog.setMessage(getString(tipStringId));
							progressDialog.show();
						}
						tipStringId = bundle_inMain.getInt("dialogText");
						if (tipStringId != 0) {
							recordMonitorDialog.setDialogText(tipStringId);
						}
						int dialogView = bundle_inMain.getInt("dialogView");
						if (dialogView == 1) {
							recordMonitorDialog.showAndHideView(true, false);
						} else if (dialogView == 2) {
							recordMonitorDialog.showAndHideView(false, true);
						}
						break;
					// Result of the power-off or restart command that sendCommand sent with
					// paramName "6" or "5".
					case HANDLER_COMMAND_SEND:
						progressDialog.dismiss();
						if (code1 == SBProtocol.OK) {
							showTip(R.string.tip_sendCommandSuc);
						} else {
							handleConnectionNotSuc(code1,
									b1.getString("msg"), true);
						}
						break;
					}
				}
			}
		};
	}

	/** 抓拍录音超时 */
	private void startTimeOut() {
		// Counts up to 90 one-second sleeps and stops early if isCancleRecord is set. For example,
		// a cancel at tick 40 leaves i at 40, so no overtime tip is posted; a full run leaves i at
		// 90 and posts type 7.
		new Thread(new Runnable() {
			@Override
			public void run() {
				int i;
				for (i = 0; i < RECORDER_TIME_OUT; i++) {
					if (isCancleRecord)
						break;
					// Fires once, ten ticks before the timeout.
					if (i == 80) {
						sendBroadcast(new Intent().setAction("tbit.message"));
					}
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				if (i >= RECORDER_TIME_OUT) {
					changeDialongInMain(7);
				}
				// The dialog is hidden whether the loop ended by cancel or by timeout.
				recordMonitorDialog.hide();
			};
		}).start();
	}

	/** 短信模式下显示操作开关 */
	private void showOperation() {
		// The call-mode row is shown only when call and voice are not combined; verifyCallMode
		// relies on this row's visibility.
		if (!isCallVoiceTogether) {// 打电话和听是否同时存在
			findViewById(R.id.v_callModeLine_sms).setVisibility(View.VISIBLE);
			findViewById(R.id.ll_showCallMode_sms)
					.setVisibility(View.VISIBLE);
		}
	}

	private void saveCallMode(String callParam) {
		// Integer.parseInt throws NumberFormatException if the server value is not an integer. The
		// boolean form is also put on the application's watch map.
		this.callParam = Integer.parseInt(callParam);
		application.putOnWatch("WatchMap_CallMode",
				StringUtils.parseBoolean(callParam));
	}

	/** 设置通话模式下，通话监听按钮的可用性 */
	private void setOperationsRelation() {
		// callParam 1 disables both monitor buttons and enables the call-mode label. Any other
		// value, including -1, enables record monitoring and makes real-time monitoring follow its
		// switch.
		if (callParam == 1) {
			recordMonitor.setEnabled(false);
			realTimeMonitor.setEnabled(false);
			callMode.setEnabled(true);
		} else {
			recordMonitor.setEnabled(true);
			realTimeMonitor.setEnabled(realTimeMonitorSwitch.isOpen());
			callMode.setEnabled(false);
		}
	}

	/**
	 * 获取手表关键参数
	 * 
	 * @param params
	 *            要获取的参数
	 */
	private Runnable getBatchWatchParam(final String... params) {
		// All names are joined by StringUtils.arrayParseStr into a single request. For example,
		// asking for CALL and JT when the map holds only CALL gives CALL with OK plus its value,
		// and JT with FAIL.
		return new Runnable() {
			@Override
			public void run() {
				SResponse response;
				response = SBHttpClient.getBatchSyncParam(application
						.getWristbandId(), StringUtils.arrayParseStr(params));
				// A null response posts nothing, so the progress dialog shown in onCreate stays
				// up.
				if (response != null) {
					Message message;
					if (response.getCode() == SBProtocol.OK) {
						isGetParamSuc = true;
						@SuppressWarnings("unchecked")
						HashMap<String, String> map = (HashMap<String, String>) response
								.getResult();
						for (String param : params) {
							message = handler.obtainMessage();
							message.what = HANDLER_PARAMETER_GET;
							Bundle bundle = new Bundle();
							bundle.putString(HANDLER_PARAM, param);
							if (map.containsKey(param)) {
								bundle.putInt(HANDLER_CODE, SBProtocol.OK);
								bundle.putString(HANDLER_DATA, map.get(param));
							} else
								bundle.putInt(HANDLER_CODE, SBProtocol.FAIL);
							message.setData(bundle);
							handler.sendMessage(message);
						}
						// The SIM fetch is chained only after the parameter messages are queued.
						// When the SIM is already known, the dismissal runs on the UI thread
						// because this is a worker thread.
						if (!hadGetSim)
							getSimNO();
						else
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									progressDialog.dismiss();
									setOperationsRelation();
								}
							});
					} else {
						// Any non-OK batch status is reported as SIM_GET with CON_FAIL, so it
						// takes the same retry path as a failed SIM fetch.
						Bundle bundle = new Bundle();
						message = handler.obtainMessage();
						message.what = HANDLER_SIM_GET;
						bundle.putInt(HANDLER_CODE, SBProtocol.CON_FAIL);
						message.setData(bundle);
						handler.sendMessage(message);
					}

				}
			}
		};
	}

	/**
	 * 设置手表参数
	 * 
	 * @param monitorFlag
	 *            参数值
	 * @param parameter
	 *            参数名
	 */
	private Runnable setWatchParm(final String monitorFlag,
			final String parameter) {
		// The arguments are value then name, but setSyncParam takes the name before the value. A
		// null response posts nothing, so the switch keeps its flipped state.
		return new Runnable() {
			@Override
			public void run() {
				SResponse response;
				response = SBHttpClient.setSyncParam(application
						.getWristbandId(), parameter, monitorFlag);
				if (response != null) {
					Message message = new Message();
					Bundle bundle = new Bundle();
					message.what = HANDLER_PARAMETER_SET;
					bundle.putInt(HANDLER_CODE, response.getCode());
					bundle.putString(HANDLER_PARAM, parameter);
					bundle.putString(HANDLER_DATA, monitorFlag);
					if (response.getCode() == SBProtocol.FAIL) {
						bundle.putString(HANDLER_MSG, response.getMsg());
					}
					message.setData(bundle);
					handler.sendMessage(message);
				}
			}
		};
	}

	/** 确认SIM卡设置 */
	private void affirmSimNO() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				SResponse response;
				// application.serNO was set by verifySimNO, so this call has to follow a verify
				// for the same number.
				response = SBHttpClient.affirmSetSimNO(application.serNO);
				if (response != null) {
					Message message = new Message();
					Bundle bundle = new Bundle();
					message.what = HANDLER_SIM_AFFIRM;
					bundle.putInt("code", response.getCode());
					if (response.getCode() == SBProtocol.OK)
						wristbandInfo = (Wristband) response.getResult();
					else if (response.getCode() == SBProtocol.FAIL) {
						bundle.putString("msg", response.getMsg());
					}
					message.setData(bundle);
					handler.sendMessage(message);
				}
			}
		}).start();
	}

	/** 获取SIM信息 */
	private void getSimNO() {
		new Thread(getSimNORunnable()).start();
	}

	/** 获取SIM信息的Runnable */
	private Runnable getSimNORunnable() {
		return new Runnable() {
			@Override
			public void run() {
				SResponse response;
				// On success the SIM number is also stored on the application's watch map under
				// "WatchMap_SimNo".
				response = SBHttpClient.getWristbandById(application
						.getWristbandId());
				Log.d("blu", "simNo: " + application.getWristbandId());
				if (response != null) {
					Message message = new Message();
					Bundle bundle = new Bundle();
					message.what = HANDLER_SIM_GET;
					bundle.putInt("code", response.getCode());
					if (response.getCode() == SBProtocol.OK) {
						wristbandInfo = (Wristband) response.getResult();
						application.putOnWatch("WatchMap_SimNo",
								wristbandInfo.getSimNO());
					} else if (response.getCode() == SBProtocol.FAIL) {
						bundle.putString("msg", response.getMsg());
					}
					message.setData(bundle);
					handler.sendMessage(message);
				}
			}
		};
	}

	/** 检查设置SIM卡的结果 */
	private void checkSetSimNO() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				SResponse response;
				// Polls up to 20 times, 3 seconds apart (about 60 seconds), until the result is
				// Boolean true. checkSuc starts false, so running out of attempts reports failure.
				// When isAbandon is set the loop ends and no message is sent.
				response = SBHttpClient.checkSetSimNO();
				if (response != null) {
					Message message = new Message();
					Bundle bundle = new Bundle();
					bundle.putBoolean("checkSuc", false);
					for (int i = 0; i < 20; i++) {
						if (isAbandon) {
							break;
						}
						if (response.getResult() != null
								&& (Boolean) (response.getResult())) {
							bundle.putBoolean("checkSuc", true);
							break;
						} else {
							try {
								Thread.sleep(3000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							response = SBHttpClient.checkSetSimNO();
						}
					}
					if (!isAbandon) {
						message.what = HANDLER_SIM_SET_CHECK;
						message.setData(bundle);
						handler.sendMessage(message);
					}
				}
			}
		}).start();
	}

	/** 校对SIM */
	private void verifySimNO() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The current time in milliseconds becomes the serial number that ties this
				// setSimNO request to the later affirmSetSimNO call.
				application.serNO = System.currentTimeMillis() + "";
				SResponse response;
				response = SBHttpClient.setSimNO(application.getWristbandId(),
						phoneNum, application.serNO);
				if (response != null) {
					Message message = new Message();
					Bundle bundle = new Bundle();
					message.what = HANDLER_SIM_CHECK;
					bundle.putInt(HANDLER_CODE, response.getCode());
					if (response.getCode() == SBProtocol.OK) {
						ResponseData result = (ResponseData) response
								.getResult();
						// A null result means the server needs no SMS from the device; otherwise
						// the content and target phone are passed on for MySendMessage.
						if (result == null)
							bundle.putBoolean("needSendMsg", false);
						else {
							bundle.putBoolean("needSendMsg", true);
							bundle.putString("content", result.getContent());
							bundle.putString("phone", result.getPhone());
						}
					} else if (response.getCode() == SBProtocol.FAIL) {
						bundle.putString(HANDLER_MSG, response.getMsg());
					}
					message.setData(bundle);
					handler.sendMessage(message);
				}
			}
		}).start();
	}

	@SuppressWarnings("deprecation")
	private void MySendMessage(final String content, final String phone) {
		SmsManager smsManager = SmsManager.getDefault();
		final PendingIntent sentIntent = PendingIntent.getBroadcast(this, 0,
				new Intent(), 0);
		// A single UCS-2 SMS holds 70 characters, so longer content is split with divideMessage
		// and each part is sent separately.
		if (content.length() >= 70) {
			List<String> contents = smsManager.divideMessage(content);
			for (String sms : contents) {
				smsManager.sendTextMessage(phone, null, sms, sentIntent, null);
			}
		} else {
			smsManager.sendTextMessage(phone, null, content, sentIntent, null);
		}
	}

	/** 初始化页面 */
	private void initView() {
		toCheckSimFee = (Button) findViewById(R.id.btn_toShowSimFee_moreSMS);
		toCheckSimFee.setOnClickListener(buttonListener);
		showDialog2SetPhone = (Button) findViewById(R.id.btn_doSetSimNo_moreSMS);
		showDialog2SetPhone.setOnClickListener(buttonListener);
		findViewById(R.id.ib_doBack_moreSMS).setOnClickListener(buttonListener);
		findViewById(R.id.btn_toPay_moreSMS).setOnClickListener(buttonListener);
		findViewById(R.id.btn_doAwaken_moreSMS).setOnClickListener(
				buttonListener);
		findViewById(R.id.btn_doPowerOff_moreSMS).setOnClickListener(
				buttonListener);
		callModeSwitch = (SwitchButton) findViewById(R.id.sb_callModeSwitch_sms);
		callModeSwitch.setOnClickListener(buttonListener);
		callMode = (TextView) findViewById(R.id.tv_callMode_sms);
		llMonitor = (LinearLayout) findViewById(R.id.ll_monitor);
		// The monitor section is hidden when call and voice are combined but the watch is not on
		// 1.3.6.
		if (isCallVoiceTogether && !isV_1_3_6)
			llMonitor.setVisibility(View.GONE);
		recordMonitor = (Button) findViewById(R.id.btn_doCommonMonitor_sms);
		recordMonitor.setOnClickListener(buttonListener);
		realTimeMonitorSwitch = (SwitchButton) findViewById(R.id.sb_realTimeMonitorSwitch_sms);
		realTimeMonitorSwitch.setOnClickListener(buttonListener);
		realTimeMonitor = (Button) findViewById(R.id.btn_doSpecialMonitor_sms);
		realTimeMonitor.setOnClickListener(buttonListener);
		// Stays disabled until setOperationsRelation enables it from the real-time switch state.
		realTimeMonitor.setEnabled(false);
	}

	/** 显示SIM卡余额对话框 */
	private void showSimFeeDialog(String fee) {
		// A new dialog is built on every call; its confirm button opens the charge-records screen
		// and closes the dialog.
		simFeeDialog = new CustomDialog(this, R.string.sms_simFee, 2);
		simFeeDialog.setWhichViewShow(1,
				new String[] { getString(R.string.sms_surplus) + fee });
		simFeeDialog.setBtnText(R.string.pay_recharge_text);// 充值
		simFeeDialog.setConfirmBtnListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(More_SMS_Activity.this,
						ChargeRecordsActivity.class));
				simFeeDialog.dismiss();
			}
		});
		simFeeDialog.show();
	}

	/** 查询SIM卡余额Runnable */
	private Runnable checkSimFee() {
		return new Runnable() {
			@Override
			public void run() {
				SResponse response;
				response = SBHttpClient.checkSimFee(application
						.getWristbandId());
				if (response != null) {
					Message message = new Message();
					Bundle bundle = new Bundle();
					message.what = HANDLER_SIM_FEE_GET;
					bundle.putInt(HANDLER_CODE, response.getCode());
					if (response.getCode() == SBProtocol.OK)
						bundle.putString("simFee", (String) response.getResult());
					else if (response.getCode() == SBProtocol.FAIL) {
						bundle.putString(HANDLER_MSG, response.getMsg());
					}
					message.setData(bundle);
					handler.sendMessage(message);
				}
			}
		};
	}

	/** 设置SIM卡对话框 */
	private void showSetSimDialog() {
		// Built once and reused. Confirm rejects an empty number with a tip; otherwise it clears
		// isAbandon and starts verifySimNO, which leads to the SIM_CHECK, SIM_SET_CHECK and
		// SIM_AFFIRM branches in order.
		if (setSimDialog == null) {
			setSimDialog = new CustomDialog(this,
					R.string.longDistanceMonitor, 2);
			setSimDialog.setWhichViewShow(3,
					new int[] { R.string.sms_inputPhone });
			setSimDialog.setTitle(R.string.sms_setSimNO);
			setSimDialog.setConfirmBtnListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					phoneNum = setSimDialog.getInputString();
					if (StringUtils.isEmpty(phoneNum)) {
						showTip(R.string.tip_inputPhoneNumber);
					} else {
						isAbandon = false;
						progressDialog
								.setMessage(getString(R.string.tip_settingWatchInfo));
						progressDialog.setExitComfirm(true);
						progressDialog.show();
						verifySimNO();
					}
				}
			});
			setSimDialog.refreshLayout();
		}
		setSimDialog.show();
	}

	private OnClickListener buttonListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.ib_doBack_moreSMS:// 返回按钮
				finish();
				break;
			// Request code 1 pairs with onActivityResult, which fetches the SIM again when
			// SetSimActivity returns RESULT_OK.
			case R.id.btn_doSetSimNo_moreSMS:// 校对SIM卡按钮
				Toast.makeText(More_SMS_Activity.this,
						getString(R.string.more_sms_sim_require),
						Toast.LENGTH_LONG).show();
				Intent intentToSetSim = new Intent(More_SMS_Activity.this,
						SetSimActivity.class);
				intentToSetSim.putExtra("isFromMenu", true);
				intentToSetSim.putExtra("wristbandid",
						application.getWristbandId());
				startActivityForResult(intentToSetSim, 1);
				break;
			case R.id.btn_toShowSimFee_moreSMS:// 显示SIM卡剩余金额
				progressDialog.setMessage(getString(R.string.tip_querying));
				progressDialog.show();
				// The fee query runs off the UI thread; its result comes back as
				// HANDLER_SIM_FEE_GET.
				new Thread(checkSimFee()).start();
				break;
			case R.id.btn_toPay_moreSMS:// 跳转至购物页
				Uri content_url = Uri
						.parse("http://detail.tmall.com/item.htm?id=42016697559");
				// Opens the shop page in whatever app handles ACTION_VIEW for that URI.
				Intent intent = new Intent(Intent.ACTION_VIEW, content_url);
				startActivity(intent);
				break;
			case R.id.btn_doAwaken_moreSMS:// 唤醒
				if (hasSimNo(true)) {
					MobclickAgent.onEvent(More_SMS_Activity.this,
							"umeng_wakeupWatch");
					// Value 1 selects the wake-up command, and false selects the progress-dialog
					// path instead of the record dialog.
					dedicatedWakeup(1, false);
				}
				break;
			case R.id.btn_doPowerOff_moreSMS:// 关机
				MobclickAgent
						.onEvent(More_SMS_Activity.this, "umeng_shutdown");
				// Type 3 builds and shows the power-off confirmation at once; its confirm sends
				// command "2","6".
				new ShowDialog(3);
				break;
			case R.id.sb_callModeSwitch_sms:// 控制通话模式
				MobclickAgent.onEvent(More_SMS_Activity.this,
						"umeng_call_mode_switcher");
				// Turning call mode on needs a SIM number; turning it off is allowed without one.
				if (!callModeSwitch.isOpen() && !hasSimNo(true)) {
					break;
				}
				// The switch is flipped at once with update() and the opposite of its old state is
				// sent. The PARAMETER_SET branch then confirms or reverts it.
				switch (callModeSwitch.getCurState()) {
				case SwitchButton.ITEM_ON:
					callModeSwitch.update();
					new Thread(setWatchParm(SWITCH_OFF, WATCH_PARAMETER_CALL))
							.start();
					break;
				case SwitchButton.ITEM_OFF:
					callModeSwitch.update();
					new Thread(setWatchParm(SWITCH_ON, WATCH_PARAMETER_CALL))
							.start();
					break;
				default:
					break;
				}
				break;
			case R.id.btn_doSpecialMonitor_sms:
				// Real-time monitoring needs call mode off and a SIM number before the type 2 call
				// confirmation is shown.
				if (verifyCallMode() && hasSimNo(true)) {
					new ShowDialog(2);
				}
				break;
			case R.id.sb_realTimeMonitorSwitch_sms:
				MobclickAgent.onEvent(More_SMS_Activity.this,
						"umeng_monitor_switcher");
				if (verifyCallMode() && hasSimNo(true)) {
					switch (realTimeMonitorSwitch.getCurState()) {
					case SwitchButton.ITEM_ON:
						realTimeMonitorSwitch.update();
						new Thread(setWatchParm(SWITCH_OFF,
								WATCH_PARAMETER_JT)).start();
						break;
					case SwitchButton.ITEM_OFF:
						// On combined mode with 1.3.6, turning the switch on first shows an info
						// dialog, and the switch only flips when that dialog's button is pressed.
						if (isCallVoiceTogether && isV_1_3_6) {
							makeLongtimehandleDialog(
									R.string.sms_realTimeMonitor,
									R.string.tip_v_1_3_6_switch_mode,
									new OnClickListener() {
										@Override
										public void onClick(View v) {
											longTimeHandleDialog.hide();
											realTimeMonitorSwitch.update();
											new Thread(
													setWatchParm(SWITCH_ON,
															WATCH_PARAMETER_JT))
													.start();
										}
									});
						} else {
							realTimeMonitorSwitch.update();
							new Thread(setWatchParm(SWITCH_ON,
									WATCH_PARAMETER_JT)).start();
						}
						break;
					default:
						break;
					}
				}
				break;
			case R.id.btn_doCommonMonitor_sms:
				// Only the call-mode check runs here; the SIM number is checked later, if the flow
				// has to wake the watch.
				if (verifyCallMode()) {
					MobclickAgent.onEvent(More_SMS_Activity.this,
							"umeng_record");
					showRecordMonitorDialog();
				}
				break;
			default:
				break;
			}
		}
	};

	/** 判断是否可以录音监听 */
	private boolean verifyCallMode() {
		boolean canCall = true;
		// The rule applies only while the call-mode row is shown. For example, callParam -1 asks
		// the user to load call mode first, and 1 asks them to turn call mode off.
		if (findViewById(R.id.v_callModeLine_sms).isShown()) {
			if (callParam == -1) {
				canCall = false;
				showTip(R.string.sms_getCallModeFirst);
			} else if (callParam != 0) {
				canCall = false;
				showTip(R.string.sms_closeCallMode);
			}
		}
		return canCall;
	}

	/** 显示实时监听、关机、重启的确认对话框 */
	class ShowDialog {
		public int type;

		public ShowDialog(final int type) {
			this.type = type;
			dialog = new Dialog(More_SMS_Activity.this, R.style.AwakenDialog);
			dialog.setContentView(R.layout.dialog_custom);
			dialog.setCancelable(true);
			((Button) dialog.findViewById(R.id.btn_doCancle_dialog))
					.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View paramView) {
							dialog.dismiss();
						}
					});
			((Button) dialog.findViewById(R.id.btn_doEnsure_diglog))
					.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View paramView) {
							if (type == 2) {
								// The watch's short phone from the bound info is preferred when it
								// is non-empty; otherwise the call goes to the SIM number, which
								// needs wristbandInfo loaded.
								Bound bound = (Bound) application
										.getOnWatch("WatchMap_Bound");
								String simNo = wristbandInfo.getSimNO();
								if (bound != null
										&& bound.getWatchShortPhone() != null
										&& !"".equals(bound
												.getWatchShortPhone())) {
									simNo = bound.getWatchShortPhone();
								}
								// ACTION_CALL dials straight away, which needs the CALL_PHONE
								// permission.
								Intent intent = new Intent(
										Intent.ACTION_CALL, Uri
												.parse("tel:" + simNo));
								startActivity(intent);
								MobclickAgent.onEvent(More_SMS_Activity.this,
										"umeng_monitor_call");
							} else {
								progressDialog
										.setMessage(getString(R.string.tip_sendingCommand));
								progressDialog.show();
								if (type == 3)
									sendCommand("2", "6");
								else if (type == 4)
									sendCommand("2", "5");

							}
							dialog.dismiss();
						}
					});
			TextView title;
			String content = "";
			title = (TextView) dialog.findViewById(R.id.tv_title_dialog);
			if (type == 2) {
				content = getString(R.string.sms_realTimeMonitorDeclare);
				title.setText(getString(R.string.sms_realTimeMonitor));
			} else if (type == 3) {
				content = getString(R.string.sms_powerOffDeclare);
				title.setText(getString(R.string.sms_powerOff));
			} else if (type == 4) {
				content = getString(R.string.sms_powerOffDeclare);
				title.setText(getString(R.string.sms_restart));
			}
			((TextView) dialog.findViewById(R.id.tv_contentBig_dialog))
					.setText(content);
			dialog.show();
		}
	}

	/**
	 * 发送命令
	 * 
	 * @param controlType
	 *            控制类型
	 * @param paramName
	 *            指令名称
	 */
	private void sendCommand(final String controlType, final String paramName) {
		// paramName picks the handler branch: "6" and "5" go to COMMAND_SEND, with the server
		// message on FAIL, and "8" goes to RECOREMONITOR.
		new Thread(new Runnable() {
			@Override
			public void run() {
				SResponse response;
				response = SBHttpClient.getPositionImmediately(application
						.getWristbandId(), controlType, paramName);
				if (response != null) {
					Message message = new Message();
					Bundle bundle = new Bundle();
					bundle.putInt(HANDLER_CODE, response.getCode());
					if (paramName.equals("6") || paramName.equals("5")) {
						message.what = HANDLER_COMMAND_SEND;
						if (response.getCode() == SBProtocol.FAIL)
							bundle.putString(HANDLER_MSG, response.getMsg());
					} else if (paramName.equals("8"))
						message.what = HANDLER_COMMAND_RECOREMONITOR;
					message.setData(bundle);
					handler.sendMessage(message);
				}
			}
		}).start();
	}

	/**
	 * Asks the server whether function 4 is supported for this wristband; started from the fee
	 * branch when the balance comes back empty.
	 */
	class GetSupportTask extends AsyncTask<Void, Void, Void> {
		SResponse response;

		@Override
		protected Void doInBackground(Void... params) {
			response = SBHttpClient.checkFunctionSupport(application
					.getWristbandId(), 4);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The result is used only while the screen is running; a non-OK code just hides the
			// progress dialog.
			if (isRunning && (response != null)) {
				progressDialog.hide();
				if (response.getCode() == SBProtocol.OK) {
					boolean isPhoneChargeSupport = false;
					try {
						// A non-Boolean result throws ClassCastException, which is caught, so
						// support stays false and the failure tip is shown.
						isPhoneChargeSupport = (Boolean) response.getResult();
					} catch (ClassCastException e) {
						e.printStackTrace();
					}
					if (isPhoneChargeSupport)
						enterActivity(PhoneChargeActivity.class);
					else
						showTip(R.string.sms_simQueryFail);
				}

				super.onPostExecute(result);
			}
		}
	}

	/**
	 * 向手表发送唤醒指令，服务器发送失败时改用短信
	 * 
	 * @param value
	 *            指令类型，1 为唤醒
	 * @param isRecording
	 *            是否录音监听
	 */
	private void dedicatedWakeup(final int value, final boolean isRecording) {
		// The record path reports through the record dialog, so only the plain wake-up shows the
		// progress dialog.
		if (!isRecording) {
			progressDialog.setMessage(getString(R.string.tip_sendingCommand));
			progressDialog.show();
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				// A single pass of do/while(false), so break can leave the block early.
				do {
					Bundle b = new Bundle();
					Message m = handler.obtainMessage();
					SResponse response = SBHttpClient.dedicatedSimCommand(
							application.getWristbandId(), value);
					// Record path: a null response hides the dialog and CON_FAIL shows the
					// connection tip with both buttons. Any other code switches to the waiting
					// view and polls on this same thread.
					if (isRecording) {
						if (response == null)
							recordMonitorDialog.hide();
						else {
							if (response.getCode() == SBProtocol.CON_FAIL)
								changeDialongInMain(1);
							else {
								changeDialongInMain(2);
								waitingRecorder(response);
								break;
							}
						}
						return;
					}
					if (response != null) {
						// OK shows the success tip. FAIL sends the SMS text to the SIM number
						// instead, value 1 choosing SMS_AWAKEN, and posts type 5. Any other code
						// shows the connection tip, and every case ends by posting progress -1.
						if (response.getCode() == SBProtocol.OK) {
							b.putInt("tip", R.string.tip_sendSuc);
						} else if (response.getCode() == SBProtocol.FAIL) {
							b.putInt("tip", 0);
							MySendMessage(value == 1 ? SMS_AWAKEN
									: SMS_History, wristbandInfo.getSimNO());
							changeDialongInMain(5);
						} else
							b.putInt("tip", R.string.connectFail);
						b.putInt("progress", -1);
						m.what = HANDLER_VIEW_INMAIN;
						m.setData(b);
						handler.sendMessage(m);
					}
				} while (false);
			}

			/** 等待抓拍录音 */
			@SuppressWarnings("static-access")
			private void waitingRecorder(SResponse response) {
				// When the server could not wake the watch, the wake-up SMS is sent before polling
				// starts.
				if (response.getCode() == SBProtocol.FAIL) {
					MySendMessage(SMS_AWAKEN, wristbandInfo.getSimNO());
				}
				boolean isBreak = false;
				int i = 0;
				for (; i < RECORDER_AWAKEN_TIME_OUT;) {
					if (isCancleRecord)
						break;
					try {
						Thread.currentThread().sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// i is incremented after each sleep, so i == 0 never matches and the record
					// command goes out at ticks 9, 19 and 29, about 9, 19 and 29 seconds after the
					// wake-up.
					i++;
					if (((i % 10 == 9) || (i == 0))) {
						response = SBHttpClient.getPositionImmediately(
								application.getWristbandId(), "2", "8");
						if (response == null) {

							recordMonitorDialog.hide();
							isBreak = true;
							break;
						} else {
							// Once the watch accepts the record command, the dialog shows the
							// waiting text and the 90-tick recording timeout starts.
							if (response.getCode() == SBProtocol.OK) {
								changeDialongInMain(3);
								startTimeOut();
								isBreak = true;
								break;
							}
						}
					}

				}
				// Reached only after a cancel or running out of ticks; the timeout tip appears
				// only when i reached 30.
				if (!isBreak) {
					if (i >= RECORDER_AWAKEN_TIME_OUT) {
						changeDialongInMain(4);
					}
					recordMonitorDialog.hide();
				}
			}

		}).start();
	}

	/**
	 * 提示抓拍相关对话框
	 * 
	 * @param type
	 *            类型
	 */
	private void changeDialongInMain(int type) {
		// Turns a type number into the bundle keys that the VIEW_INMAIN branch reads; an unknown
		// type posts an empty bundle, which changes nothing.
		Bundle b = new Bundle();
		Message m = handler.obtainMessage();
		m.what = HANDLER_VIEW_INMAIN;

		switch (type) {
		case 1:
			b.putInt("tip", R.string.connectFail);
			b.putInt("dialogText", R.string.sms_waittingAwaken);
			b.putInt("dialogView", 1);
			break;
		case 5:
			b.putInt("progress", -1);
			b.putInt("tip", R.string.tip_sendMessageSuc);
			break;
		case 2:
			b.putInt("dialogText", R.string.sms_waittingAwaken);
			b.putInt("dialogView", 2);
			break;
		case 6:// 正在唤醒手表
			b.putInt("progress", R.string.tip_awakeningWatch);
			break;
		case 3:
			b.putInt("dialogText", R.string.sms_waittingVoice);
			break;
		case 4:
			b.putInt("tip", R.string.sms_awakenTimeout);
			break;
		case 7:
			b.putInt("tip", R.string.sms_acquireVoiceOvertime);
			break;
		default:
			break;
		}
		m.setData(b);
		handler.sendMessage(m);
	}

	/** 退出前操作 */
	@Override
	public void finish() {
		// isRunning is cleared before the dialog is dismissed, so handler messages arriving during
		// shutdown are ignored.
		isRunning = false;
		if (progressDialog != null)
			progressDialog.dismiss();
		super.finish();
	}

	@Override
	protected void onDestroy() {
		isRunning = false;
		// Matches the registerReceiver call in onCreate.
		if (monitorReceiver != null) {
			unregisterReceiver(monitorReceiver);
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1 && resultCode == RESULT_OK) {
			getSimNO();// 在SetSimActivity中设置了Sim号，这里需再次获取
		}
	}

	/** 显示录音对话框 */
	private void showRecordMonitorDialog() {
		// Built once. The first confirm sends the record command directly; after a server FAIL,
		// the next confirm wakes the watch first and needs a SIM number.
		if (recordMonitorDialog == null) {
			recordMonitorDialog = new LongTimeHandleDialog(this,
					R.string.sms_recordMonitor);
			recordMonitorDialog.setConfirmListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!isStartRecord) {
						isStartRecord = true;
						recordMonitorDialog
								.setDialogText(R.string.tip_sendingCommand);
						recordMonitorDialog.showAndHideView(false, true);
						sendCommand("2", "8");
					} else {
						if (hasSimNo(true)) {
							recordMonitorDialog
									.setDialogText(R.string.tip_sendingCommand);
							recordMonitorDialog.showAndHideView(false, true);
							dedicatedWakeup(1, true);
						} else {
							showTip(R.string.tip_setSimNoFirst);
							recordMonitorDialog.hide();
						}
					}
				}
			});
			recordMonitorDialog.setCancleListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// With both buttons shown the dialog is idle and just hides. While waiting,
					// cancel disables itself and sets isCancleRecord, so the loops stop on their
					// next tick.
					if (recordMonitorDialog.isTwoBtnShown())
						recordMonitorDialog.hide();
					else {
						recordMonitorDialog.setCancleBtnEnable(false);
						isCancleRecord = true;
					}
				}
			});
		}
		// Each new show resets the flags and the starting text; a dialog that is already showing
		// keeps its state.
		if (!recordMonitorDialog.isShown()) {
			recordMonitorDialog.setDialogText(R.string.sms_recordMonitorDeclare);
			recordMonitorDialog.showAndHideView(true, false);
			recordMonitorDialog.setCancleBtnEnable(true);
			isStartRecord = false;
			isCancleRecord = false;
			recordMonitorDialog.setCancleable(false);
			recordMonitorDialog.show();
		}
	}

	// 判断时候设定SIM卡
	private boolean hasSimNo(boolean showTip) {
		boolean hasSim;
		// A null wristbandInfo or an empty SIM number both count as having no SIM; showTip decides
		// whether the user is told.
		if (wristbandInfo == null
				|| StringUtils.isEmpty(wristbandInfo.getSimNO())) {
			if (showTip)
				showTip(R.string.tip_setSimNoFirst);
			hasSim = false;
		} else
			hasSim = true;
		return hasSim;
	}

	/** 创建长时间操作对话框 */
	private void makeLongtimehandleDialog(int titleRes, int dialogTextRes,
			OnClickListener confirmListener) {
		// The given listener goes on the dialog's cancel button, which is relabelled as confirm,
		// so the action runs from that button.
		longTimeHandleDialog = new LongTimeHandleDialog(this, titleRes);
		longTimeHandleDialog.showAndHideView(false, false);
		longTimeHandleDialog.setDialogText(dialogTextRes);
		longTimeHandleDialog.setCancleable(true);
		longTimeHandleDialog.setCancleListener(confirmListener);
		longTimeHandleDialog.setCancleText(R.string.confirm);
		longTimeHandleDialog.show();
	}
}
