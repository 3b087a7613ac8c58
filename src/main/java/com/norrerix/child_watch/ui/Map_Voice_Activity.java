package com.norrerix.child_watch.ui;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.norrerix.child_watch.AppManager;
import com.norrerix.child_watch.R;
import com.norrerix.child_watch.SBApplication;
import com.norrerix.child_watch.SBHttpClient;
import com.norrerix.child_watch.SBProtocol;
import com.norrerix.child_watch.bean.Bound;
import com.norrerix.child_watch.bean.SResponse;
import com.norrerix.child_watch.bean.VoiceMessage;
import com.norrerix.child_watch.bean.VoiceQuery;
import com.norrerix.child_watch.util.DateTimeUtil;
import com.norrerix.child_watch.util.FileUtil;
import com.norrerix.child_watch.util.MyDatabaseHelper;
import com.norrerix.child_watch.util.SoundMeter;
import com.norrerix.child_watch.util.StringUtils;
import com.norrerix.child_watch.util.VoiceUtil;
import com.norrerix.child_watch.widgets.CustomDialog;
import com.norrerix.child_watch.widgets.CustomProgressDialog;
import com.norrerix.child_watch.widgets.RecorderView;
import com.norrerix.child_watch.widgets.date.DatePickerDialog;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * 语音聊天页面
 * 
 */
public class Map_Voice_Activity extends FragmentActivity implements DatePickerDialog.OnDateSetListener {
	private final static int POLL_INTERVAL = 300;
	/**
	 * 语音录制时间
	 */
	private double hasTime = 0;
	/**
	 * 列表停止滚动时第一个可见条目的位置
	 */
	private int position = -1;
	/**
	 * 若长按时间大于15s，则为true,否则为false
	 */
	private boolean isOverTime = false;
	/**
	 * 是否正在录音
	 */
	private boolean isRecording = false;
	/**
	 * 是否取消录音
	 */
	private boolean isCancleRecord = false;
	/**
	 * 活动是否已经结束
	 */
	private boolean isStop = false;

	private TextView mBtnRcd;
	private ListView mListView;

	private SoundMeter mSensor;
	private SBApplication application;
	private RecorderView mRecorderView;
	private MyDatabaseHelper dbHelper;
	/** 用于保存每条语音数据的集合 */
	private ArrayList<VoiceMessage> voiceList = new ArrayList<VoiceMessage>();
	private ChatMsgViewAdapter mAdapter;
	private TextView title;
	private Handler handler = null;
	private Handler threadHandler = null;
	/** 启动录音的时间 */
	private long startVoiceT;
	/** 语音录制结束的时间 */
	private long endVoiceT;
	/** 是否定位到底端，聊天列表在翻动时为false，有未读消息或发送消息时为true */
	private boolean needAutoScrool = true;

	private DatePickerDialog datePickerDialog;
	/** 语音文件名称 */
	private String voiceName;
	/** 阻塞等待对话框 */
	private CustomProgressDialog progressDialog;
	private CustomDialog callModeDialog;
	/** 接收到新的语音 */
	private BroadcastReceiver voiceReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map_voice);
		application = SBApplication.getInstance();
		AppManager.getAppManager().addActivity(this);

		dbHelper = new MyDatabaseHelper(this, MyDatabaseHelper.DB_NAME, MyDatabaseHelper.DB_VERSION);

		handler = createHandler();
		initBroadcast();
		initView();
		getVoice2List();
		// 建立线程，发送未读语音请求，并更新数据
		HandlerThread handlerThread = new HandlerThread("threadTag");
		handlerThread.start();
		threadHandler = new Handler(handlerThread.getLooper());
		threadHandler.post(unreadVoiceRunnable());
	}

	@SuppressLint("HandlerLeak")
	private Handler createHandler() {
		return new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					// 接收到新的语音数据
					mAdapter.notifyDataSetChanged();
					mListView.setSelection(mListView.getCount() - 1);
				} else if (msg.what == 1) {
					// 刷新数据
					mAdapter.notifyDataSetChanged();
				} else if (msg.what == 2) {
					// 语音发送完成
					Bundle b = msg.getData();
					int code = b.getInt("code");

					if (code != SBProtocol.OK) {
						// 发送失败
						if (code == SBProtocol.FAIL) {
							// 如果设备处于免打扰模式，则显示提示对话框
							if (b.getString("msg").equals("-29")) {
								application.putOnWatch("WatchMap_CallMode", true);
								showCallModeDialog();
							}
							showTip(SBProtocol.getErrorInfo(b.getString("msg"), getResources()));
						} else if (code == SBProtocol.CON_FAIL) {
							showTip(R.string.connectFail);
						}
					}
					getVoice2List();
					mAdapter.notifyDataSetChanged();
					mListView.setSelection(mListView.getCount() - 1);
				} else if (msg.what == 3) {
					// 获得历史语音
					progressDialog.dismiss();
					int code = msg.getData().getInt("code");
					if (code == SBProtocol.OK) {
						if (application.historyVioce != null) {
							datePickerDialog.dismiss();
							Intent historyIntent = new Intent(
									Map_Voice_Activity.this, Map_Voice_History_Activity.class);
							startActivity(historyIntent);
							VoiceUtil.stopVoice();
						} else {
							showTip(R.string.voice_noVoice);
						}
					} else if (code == SBProtocol.FAIL) {
						showTip(R.string.voice_queryVoiceFail);
					} else if (code == SBProtocol.CON_FAIL) {
						showTip(R.string.connectFail);
					}
				} else if (msg.what == 4) {
					// 定位列表位置
					try {
						if (position != -1) {
							mListView.setSelection(position);
						} else {
							mAdapter.notifyDataSetChanged();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		};
	}

	/**
	 * 初始化广播接收器
	 */
	private void initBroadcast() {
		voiceReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals("tbit.hasNewVoice")) {
					getVoice2List();
					application.putOnWatch("WatchMap_Voice_hasNew", 0);// 置为已读状态
					handler.sendEmptyMessage(!needAutoScrool ? 1 : 0);
				}
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction("tbit.hasNewVoice");
		registerReceiver(voiceReceiver, filter);
	}

	/**
	 * 初始化界面对象
	 */
	private void initView() {
		application.putOnWatch("WatchMap_Voice_hasNew", 0);// 有聊天对话进入后，将有新消息置为0
		progressDialog = new CustomProgressDialog(this);

		title = (TextView) findViewById(R.id.tv_title_voice);
		title.setVisibility(View.VISIBLE);
		title.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		try {
			title.setText(((Bound) application.getOnWatch("WatchMap_Bound"))
					.getWristbandRemark());
		} catch (Exception e) {
			e.printStackTrace();
		}
		findViewById(R.id.ib_doBack_voice).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mListView = (ListView) findViewById(R.id.lv_dateList_voice);
		mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
		mAdapter = new ChatMsgViewAdapter(this, voiceList, handler);
		mListView.setAdapter(mAdapter);
		mAdapter.setListView(mListView);
		mAdapter.setDBHelper(dbHelper);
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == SCROLL_STATE_IDLE) {
					position = mListView.getFirstVisiblePosition();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				// 当屏幕中显示的第一个条目位置小于listview的总个数减去屏幕中能显示item个数的两倍时，关闭自动滚动至底部
				if (firstVisibleItem < totalItemCount - visibleItemCount * 2) {
					needAutoScrool = false;
				} else {
					needAutoScrool = true;
				}
			}
		});
		mBtnRcd = (TextView) findViewById(R.id.tv_doRecording_voice);
		mRecorderView = (RecorderView) findViewById(R.id.rv_recorder_voice);
		mSensor = new SoundMeter();

		// 搜索对话框
		findViewById(R.id.ib_showSearchDialog_voice).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!datePickerDialog.isAdded()) {
							datePickerDialog.show(getSupportFragmentManager(), "select date");
						}
					}
				});

		Calendar calendar = new GregorianCalendar();
		datePickerDialog = DatePickerDialog.newInstance(this, calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		datePickerDialog.setYearRange(calendar.get(Calendar.YEAR) - 1, calendar.get(Calendar.YEAR));
	}

	/**
	 * 显示免打扰模式对话框
	 */
	private void showCallModeDialog() {
		if (callModeDialog == null) {
			callModeDialog = new CustomDialog(this, R.string.tip, 1);
			callModeDialog.setWhichViewShow(1,
					new int[] { R.string.voice_cannotRecording });
			callModeDialog.setConfirmBtnListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					callModeDialog.dismiss();
					finish();
				}
			});
		}
		callModeDialog.show();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean ret = false;
		int[] location = new int[2];
		mBtnRcd.getLocationInWindow(location);
		int btn_rc_Y = location[1];
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			isOverTime = false;
			mBtnRcd.setBackgroundResource(R.drawable.btn_circle_pressed);
			mRecorderView.start();
			voiceName = new StringBuilder().append(-(getLastVoiceId() + 1)).append(".amr")
					.toString();
			isRecording = start(voiceName);
			new Thread(new RecordTimer()).start();// 用于计时
			startVoiceT = System.currentTimeMillis();
			break;

		case MotionEvent.ACTION_MOVE: {
			if (isOverTime) {
				mRecorderView.hide();
				return super.onTouchEvent(event);
			}
			if (!isRecording) {
				isRecording = start(voiceName);
			}
			isCancleRecord = false;
			if (event.getY() < btn_rc_Y) {// 手势按下的位置不在语音录制按钮的范围内
				mRecorderView.cancle();
				isCancleRecord = true;
			} else {
				mRecorderView.recording();
				isCancleRecord = false;
			}
			break;
		}

		case MotionEvent.ACTION_UP: {
			mBtnRcd.setBackgroundResource(R.drawable.btn_circle_normal);
			isRecording = false;
			if (isOverTime) {
				mRecorderView.hide();
				return super.onTouchEvent(event);
			}
			if (isCancleRecord) {
				mRecorderView.hide();
				stopRecoder();
				stop(false, 0);
				isCancleRecord = false;
			} else {
				try {
					Thread.sleep(500);// 连接结束到拿到数据需要一定时间
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				stopRecoder();
				endVoiceT = System.currentTimeMillis();
				int time = (int) ((endVoiceT - startVoiceT) / 1000);
				String voicePath = SBProtocol.TBIT_FILE_MY + voiceName;
				if (FileUtil.isEmptyFile(voicePath)) {
					showTip(R.string.voice_noFile);
					stop(false, time);
					mRecorderView.hide();
					return ret;
				} else if (!FileUtil.isStandardAmr(voicePath)) {
					showTip(R.string.voice_errorFile);
					stop(false, time);
					mRecorderView.hide();
					return ret;
				} else {
					if (FileUtil.getFileSize(voicePath) > 1024 && time >= 1) {// 大于1k，大于1s
						stop(true, time);
						mListView.setSelection(mListView.getCount() - 1);
						mRecorderView.hide();
					} else {
						stop(false, time);
						mRecorderView.tooShort();
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								mRecorderView.hide();
							}
						}, 200);
						return ret;
					}
				}
			}
			break;
		}
		case MotionEvent.ACTION_CANCEL:// 该事件发生在不同手势交界时
			if (isRecording) {
				mRecorderView.hide();
				if (isOverTime) {
					isOverTime = false;
					break;
				}
				mBtnRcd.setBackgroundResource(R.drawable.btn_circle_normal);
				isRecording = false;
				stopRecoder();
				stop(false, 0);
			}
			break;
		default:
			System.out.println("default : " + event);
			break;
		}
		ret = super.onTouchEvent(event);
		return ret;
	}

	private boolean start(String name) {
		try {
			mSensor.start(name);
		} catch (Exception e) {
			return false;
		}
		// 每300毫秒得到一次语音强度
		handler.postDelayed(mPollTask, POLL_INTERVAL);
		return true;
	}

	private void stopRecoder() {
		try {
			mSensor.stop();
		} catch (Exception e) {
		}
	}

	private void stop(boolean send, int time) {
		handler.removeCallbacks(mPollTask);
		mRecorderView.setVolume(R.drawable.ic_volume_1);

		if (send) {
			VoiceMessage v = new VoiceMessage();
			v.setGuardId(-1);
			v.setLength(time);
			v.setVoiceId(-(getLastVoiceId() + 1));
			v.setTime(DateTimeUtil.getDate());
			v.setWristbandId(application.getWristbandId());
			v.setStatus(0);
			voiceList.add(v);
			dbHelper.insertVoiceData(v.getVoiceId(), v.getGuardId(), v.getWristbandId(),
					v.getTime(), v.getLength(), 1, v.getStatus(), 0);

			int voiceNum = (Integer) application.getOnWatch("WatchMap_Voice_New");
			application.putOnWatch("WatchMap_Voice_New", voiceNum + 1);

			mAdapter.notifyDataSetChanged();
			mListView.setSelection(mListView.getCount() - 1);
			new SendThread(time, v.getTime()).start();
		}
	}

	private int getLastVoiceId() {
		int ret = 0;
		if (voiceList != null && voiceList.size() > 0) {
			ret = voiceList.get(voiceList.size() - 1).getVoiceId();
			if (ret <= 0) {
				ret = -ret;
			}
		}
		return ret;
	}

	private Runnable mPollTask = new Runnable() {
		public void run() {
			double amp = mSensor.getAmplitude();// 得到语音强度大小
			updateDisplay(amp);
			handler.postDelayed(mPollTask, POLL_INTERVAL);
		}
	};

	/**
	 * 更新语音强度显示
	 */
	private void updateDisplay(double signalEMA) {
		switch ((int) signalEMA) {
		case 0:
		case 1:
			mRecorderView.setVolume(R.drawable.ic_volume_1);
			break;
		case 2:
		case 3:
		case 4:
		case 5:
			mRecorderView.setVolume(R.drawable.ic_volume_2);
			break;
		case 6:
		case 7:
		case 8:
		case 9:
			mRecorderView.setVolume(R.drawable.ic_volume_3);
			break;
		default:
			mRecorderView.setVolume(R.drawable.ic_volume_3);
			break;
		}
	}

	/**
	 * 从数据库中读取VoiceMessage添加进ArrayList中，取出新语音数加20条
	 */
	private void getVoice2List() {
		voiceList.clear();

		int voiceNum = 1;
		try {
			voiceNum = (Integer) application.getOnWatch("WatchMap_Voice_New");
		} catch (Exception e) {
		}
		List<VoiceMessage> voiceTemp = dbHelper.getVoiceMessage(
				application.getWristbandId(), voiceNum + 20);
		voiceList.addAll(voiceTemp);
	}

	/** 语音发送线程 */
	class SendThread extends Thread {
		private int length;
		private String name;
		private VoiceMessage voice;

		public SendThread(int length, String time) {
			this.length = length;
			this.name = voiceName;
			this.voice = voiceList.get(voiceList.size() - 1);
		}

		@Override
		public void run() {
			SResponse response = SBHttpClient.sendVoice(application.getWristbandId(), length,
					Environment.getExternalStorageDirectory() + "/tbit_watch/my/" + name, 0,
					Map_Voice_Activity.this);
			if (response != null) {
				Bundle bundle = new Bundle();
				Message message = new Message();
				message.what = 2;
				bundle.putInt("code", response.getCode());

				if (response.getCode() == SBProtocol.OK) {// 发送成功
					voice.setStatus(1);
					try {
						String[] result = ((String) response.getResult()).split(",");
						String id = result[0];
						String time = result[1];
						/**
						 * 发送成功后更新语音的信息，并复制为以id命名的文件
						 */
						dbHelper.replaceVoice(voice.getVoiceId(), Integer.parseInt(id),
								application.getGuardianId(), application.getWristbandId(), time,
								length, 0);
						voice.setTime(time);
						voice.setVoiceId(Integer.parseInt(id));
						mAdapter.addUnreadVoiceId(voice.getVoiceId());

						File fromFile = new File(Environment.getExternalStorageDirectory()
								+ "/tbit_watch/my/" + name);
						File toFile = new File(Environment.getExternalStorageDirectory()
								+ "/tbit_watch/" + id + ".amr");
						FileUtil.copyFile(fromFile, toFile, true);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					voice.setStatus(2);
					dbHelper.setVoiceStatus(voice.getVoiceId(), 2);
					if (response.getCode() == SBProtocol.FAIL) {
						bundle.putString("msg", response.getMsg());
					}
				}
				message.setData(bundle);
				handler.sendMessage(message);
			}
		}
	}

	@Override
	protected void onDestroy() {
		isStop = true;
		threadHandler.removeCallbacks(unreadVoiceRunnable());
		if (voiceReceiver != null) {
			unregisterReceiver(voiceReceiver);
		}
		super.onDestroy();
		AppManager.getAppManager().finishActivity(this);
	}

	class RecordTimer implements Runnable {
		@Override
		public void run() {
			while (isRecording && hasTime < 15) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						mRecorderView.setLength((int) hasTime);
					}
				});
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				hasTime = hasTime + 0.1;
			}
			if (hasTime >= 15) {
				isOverTime = true;
				hasTime = 0;
				endVoiceT = System.currentTimeMillis();
				final int time = (int) ((endVoiceT - startVoiceT) / 1000);
				handler.post(new Runnable() {
					@Override
					public void run() {
						showTip(R.string.tip_moreThan15s);
						mBtnRcd.setBackgroundResource(R.drawable.btn_circle_normal);
						mRecorderView.hide();
						stopRecoder();
						stop(true, time);
					}
				});
				isRecording = false;
				hasTime = 0;
			} else {
				isRecording = false;
				hasTime = 0;
			}
		}
	}

	private void getHistoryVoice(String date) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String startTime = new StringBuilder().append(date).append(" 00:00:00").toString();
				String endTime = new StringBuilder().append(date).append(" 23:59:59").toString();
				int timeDifference = 0;
				if (application.getOnGlobal().containsKey("WatchMap_timeZone")) {
					timeDifference = (Integer) application.getOnWatch("WatchMap_timeZone");
				}
				if (timeDifference != 0) {
					startTime = StringUtils.parseTimeToBeijing(startTime, timeDifference);
					endTime = StringUtils.parseTimeToBeijing(endTime, timeDifference);
				}
				SResponse response = SBHttpClient.getVoiceHistory(application.getWristbandId(),
						startTime, endTime);
				if (response != null) {
					Message message = new Message();
					Bundle bundle = new Bundle();
					message.what = 3;
					bundle.putInt("code", response.getCode());
					if (response.getCode() == SBProtocol.OK) {
						application.historyVioce = null;
						@SuppressWarnings("unchecked")
						List<VoiceQuery> temp = (ArrayList<VoiceQuery>) response.getResult();
						if (temp.size() > 0) {
							application.historyVioce = new ArrayList<VoiceMessage>();
							for (VoiceQuery v : temp) {
								application.historyVioce.add(v.transToVM());
							}
						}
					}
					message.setData(bundle);
					handler.sendMessage(message);
				}
			}
		}).start();
	}

	private Runnable unreadVoiceRunnable() {
		return new Runnable() {
			@Override
			public void run() {
				if (!isStop) {
					Log.d("map voice", "get unread voice");
					SResponse response = SBHttpClient.getUnreadVoiceIds(application.getWristbandId());
					if (response != null) {
						if (response.getCode() == SBProtocol.OK) {
							mAdapter.setUnreadVoiceIds((List<Integer>) response.getResult());
							handler.sendEmptyMessage(1);
						}
						threadHandler.postDelayed(unreadVoiceRunnable(), 10000);
					}
				}
			}
		};
	}

	@Override
	public void finish() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		VoiceUtil.stopVoice();
		super.finish();
	}

	@Override
	public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
		progressDialog.setMessage(getString(R.string.voice_queringHistoryVoice));
		progressDialog.show();
		getHistoryVoice(new StringBuilder().append(year).append("-").append(month + 1).append("-")
				.append(day).toString());
	}

	private void showTip(int tipId) {
		showTip(getString(tipId));
	}

	private void showTip(String tipContent) {
		Toast.makeText(this, tipContent, Toast.LENGTH_SHORT).show();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
