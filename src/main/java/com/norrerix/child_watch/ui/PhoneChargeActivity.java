/*
 * Shows a chat-style list of balance-query messages for the current watch, loading stored entries
 * from the local database and then polling the server every 5 seconds for entries between a saved
 * start time and now. After the first poll that gets a response, an automatic query is sent once;
 * the user can also send manual queries to a typed receiver. A send that fails goes through an
 * online check, an optional wake-up (server command or SMS), polling until the watch is online,
 * and one resend. All tasks share the synchronized message list shown by the adapter, and their
 * callbacks are gated by isRunning, so nothing updates the screen after the activity finishes.
 */
package com.norrerix.child_watch.ui;

import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.norrerix.child_watch.AppManager;
import com.norrerix.child_watch.R;
import com.norrerix.child_watch.SBApplication;
import com.norrerix.child_watch.SBHttpClient;
import com.norrerix.child_watch.SBProtocol;
import com.norrerix.child_watch.bean.Online;
import com.norrerix.child_watch.bean.PhoneChargeMessage;
import com.norrerix.child_watch.bean.SResponse;
import com.norrerix.child_watch.util.MyDatabaseHelper;
import com.norrerix.child_watch.widgets.CustomProgressDialog;
import com.norrerix.child_watch.widgets.LongTimeHandleDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class PhoneChargeActivity extends FragmentActivity {
	/**
	 * Static, set true in onCreate and false in finish and onDestroy; every task's onPostExecute
	 * checks it, and GetOnlineTask's polling loop stops when it turns false.
	 */
	public static boolean isRunning = false;
	private SBApplication application;
	/**
	 * Refreshed on every poll and written to preferences in finish, so the next opening of this
	 * screen starts polling from that time.
	 */
	private String endTime;
	private Handler mHandler;
	private Runnable autoRunnable;
	private MyDatabaseHelper dbHelper;
	private ListView mListView;
	private PhoneChargeChatViewAdapter mAdapter;
	SimpleDateFormat formatter;
	/**
	 * Read once in onCreate and not advanced afterwards, so every poll asks for the whole span
	 * from the saved time to now; repeats are filtered by smsDt in AutoUpdateTask.
	 */
	private String startTime;
	private final int SCAN_DURATION = 5 * 1000; // 5秒
	private EditText mEtContent, mEtReceiver;
	private TextView mBtnSend, mBtnNotCorrect;
	private int position = -1;
	private CustomProgressDialog progressDialog;
	/**
	 * Backing list of the adapter; each change is followed by notifyDataSetChanged so the list
	 * view stays in step.
	 */
	private List<PhoneChargeMessage> messages = Collections.synchronizedList(new ArrayList<PhoneChargeMessage>());
	private final String SP_CHARGE_CHAT_LAT_TIME = "chargeCharLastTime";
	private LinearLayout inputLl;
	/**
	 * Makes autoSend run once per activity, on the first poll that gets a non-null response.
	 */
	private boolean isAutoSended = false;
	private boolean isDestroyed = false;
	/**
	 * Set only in SubmitTask's FAIL branch, which is the only path to CheckOnlineTask and the
	 * wake-up dialog, so WakeUpTask finds it set.
	 */
	private PhoneChargeMessage failedMessage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_phone_charge);
		application = SBApplication.getInstance();
		isRunning = true;
		AppManager.getAppManager().addActivity(this);
		dbHelper = new MyDatabaseHelper(getApplicationContext(),
				MyDatabaseHelper.DB_NAME, MyDatabaseHelper.DB_VERSION);
		initView();
		// Must exist before the getCurrentTime calls below; the yyyy-MM-dd HH:mm:ss strings it
		// makes are also the keys compared for duplicates during polling.
		formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		initDataFromDb();
		mHandler = new Handler();
		// The preference key is the constant plus the wristband id, so each watch keeps its own
		// start time; with no saved value, polling starts from now.
		startTime = application.sp.getString(SP_CHARGE_CHAT_LAT_TIME
				+ application.getWristbandId(), getCurrentTime());
		endTime = getCurrentTime();
		autoRunnable = new Runnable() {
			public void run() {
				new AutoUpdateTask().execute();
			}
		};
		// Runs the first poll at once; later polls are re-posted from AutoUpdateTask.onPostExecute
		// after 5 s, so polls never overlap, and a null response ends the chain.
		mHandler.post(autoRunnable);
	}

	/**
	 * 设置初始化的本地消息
	 */
	private void initDataFromDb() {
		try {
			// Swallowed exceptions leave the list empty rather than stopping the screen from
			// opening.
			messages.addAll(dbHelper.getPhoneChargeMessage(
					application.getWristbandId(), 20));
			mAdapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 自动发送查询短信
	 */
	private void autoSend() {
		PhoneChargeMessage message = new PhoneChargeMessage();
		message.setStatus(0);
		message.setMsg(getString(R.string.text_autoSend_phoneChargeChat));
		message.setSmsDt(getCurrentTime());
		message.setSend(true);
		message.setAutoSend(true);
		// Added before the request so it shows at once with status 0; the tasks change it in place
		// to 1 or 2.
		messages.add(message);
		mAdapter.notifyDataSetChanged();
		new SubmitTask().execute(message);
	}

	private void initView() {
		application.putOnWatch("WatchMap_Voice_hasNew", 0);
		progressDialog = new CustomProgressDialog((this));
		findViewById(R.id.ib_doBack_voice).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View paramView) {
						finish();
					}
				});

		mListView = (ListView) findViewById(R.id.lv_charge_message);
		mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
		// The disabled mode is replaced straight away; together with stacking from the bottom, the
		// list keeps the newest message in view as items are added.
		mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		mListView.setStackFromBottom(true);
		mAdapter = new PhoneChargeChatViewAdapter(this, messages);
		mListView.setAdapter(mAdapter);

		mBtnSend = (TextView) findViewById(R.id.btn_message_send);
		inputLl = (LinearLayout) findViewById(R.id.ll_inputMessage);
		mEtContent = (EditText) findViewById(R.id.tv_inputMessage);
		mEtReceiver = (EditText) findViewById(R.id.tv_receiver);
		mBtnSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mEtContent.getWindowToken(), 0);

				String receiver = mEtReceiver.getText().toString();
				String msgText = mEtContent.getText().toString();

				// Both the receiver and the text are required; an empty field only shows a tip and
				// sends nothing.
				if (receiver.equals("") || msgText.equals("")) {
					showTip(R.string.tip_input_phoneCharge_chat);
				} else {
					PhoneChargeMessage message = new PhoneChargeMessage();
					message.setStatus(0);
					message.setPhone(receiver);
					message.setMsg(msgText);
					message.setSmsDt(getCurrentTime());
					message.setSend(true);
					messages.add(message);
					new SubmitTask().execute(message);
					mAdapter.notifyDataSetChanged();
					// Only the text is cleared, so the receiver stays filled for the next query.
					mEtContent.setText("");// 清空编辑框数据
				}
			}
		});
		
		mBtnNotCorrect = (TextView) findViewById(R.id.btn_title);
		mBtnNotCorrect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showInputDialogWhenNotCorrect();
			}
		});
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		isRunning = false;
		isDestroyed = true;
		// finish removes the same callback; repeating it here covers teardown that does not pass
		// through finish. isDestroyed is read only by AutoUpdateTask.
		if (mHandler != null && autoRunnable != null) {
			mHandler.removeCallbacks(autoRunnable);
		}
		dbHelper.close();
		AppManager.getAppManager().finishActivity(this);
	}
	@Override
	public void finish() {
		isRunning = false;
		// commit writes synchronously, so the saved time is stored before the activity goes away.
		application
				.sp.edit()
				.putString(SP_CHARGE_CHAT_LAT_TIME + application.getWristbandId(),
						endTime).commit();
		if (progressDialog != null)
			progressDialog.dismiss();
		if (mHandler != null && autoRunnable != null) {
			mHandler.removeCallbacks(autoRunnable);
		}
		super.finish();
	}

	private void showTip(int tipId) {
		showTip(getString(tipId));
	}

	private void showTip(String tipContent) {
		Toast.makeText(this, tipContent, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 用系统的短信唤醒手表
	 */
	private void MySendMessage(String content, String phone) {
		SmsManager smsManager = SmsManager.getDefault();
		PendingIntent sentIntent = PendingIntent.getBroadcast(this, 0,
				new Intent(), 0);
		// Texts of 70 characters or more are split by divideMessage and each part is sent with the
		// same sent intent; shorter texts go as one message.
		if (content.length() >= 70) {
			List<String> ms = smsManager.divideMessage(content);
			for (String str : ms) {
				smsManager.sendTextMessage(phone, null, str, sentIntent, null);
			}
		} else {
			smsManager.sendTextMessage(phone, null, content, sentIntent, null);
		}
	}
	
	/**
	 * 显示手表不在线时的唤醒对话框
	 */
	private void showWakeUpDailog() {
		final Dialog dialog = new Dialog(PhoneChargeActivity.this,
				R.style.AwakenDialog);
		dialog.setContentView(R.layout.dialog_custom);
		((TextView) dialog.findViewById(R.id.tv_title_dialog))
				.setText(R.string.sms_simFee);
		((TextView) dialog.findViewById(R.id.tv_contentBig_dialog))
				.setText(R.string.dialog_notonline_phoneCharge_chat);
		((Button) dialog.findViewById(R.id.btn_doCancle_dialog))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View paramView) {
						dialog.dismiss();
					}
				});
		((Button) dialog.findViewById(R.id.btn_doEnsure_diglog))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View paramView) {
						// Starts the wake-up, whose result decides between the server command and
						// the SMS fallback.
						new WakeUpTask().execute();
						dialog.hide();
					}
				});
		dialog.show();
	}
	
	/**
	 * 显示当查询结果不正确时显示带输入框的对话框
	 */
	private void showInputDialogWhenNotCorrect() {
		final Dialog dialog = new Dialog(PhoneChargeActivity.this,
				R.style.AwakenDialog);
		dialog.setContentView(R.layout.dialog_custom);
		((TextView) dialog.findViewById(R.id.tv_title_dialog))
				.setText(R.string.sms_simFee);
		((TextView) dialog.findViewById(R.id.tv_contentBig_dialog))
				.setText(R.string.dialog_queryNotCorrectFail_phoneCharge_chat);
		((Button) dialog.findViewById(R.id.btn_doCancle_dialog))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View paramView) {
						dialog.dismiss();
					}
				});
		((Button) dialog.findViewById(R.id.btn_doEnsure_diglog))
				.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View paramView) {
						// Reveals the input row and the receiver field so the user can send a
						// manual query.
						inputLl.setVisibility(View.VISIBLE);
						mEtReceiver.setVisibility(View.VISIBLE);
						dialog.hide();
					}
				});
		dialog.show();
	}

	/**
	 * 显示当查询出错时显示带输入框的对话框
	 */
	private void showInputDialogWhenFail() {
		final LongTimeHandleDialog dialog = new LongTimeHandleDialog(this,
				R.string.sms_simFee);
		dialog.showAndHideView(false, false);
		dialog.setDialogText(R.string.dialog_autoQueryFail_phoneCharge_chat);
		// Not cancelable, so the only way out is the button that reveals the manual input row.
		dialog.setCancleable(false);
		dialog.setCancleText(R.string.ensure);
		dialog.setCancleListener(new View.OnClickListener() {
			public void onClick(View paramView) {
				inputLl.setVisibility(View.VISIBLE);
				mEtReceiver.setVisibility(View.VISIBLE);
				dialog.hide();
			}
		});
		dialog.show();
	}

	/**
	 * 获取当前时间
	 */
	private String getCurrentTime() {
		Date curDate = new Date(System.currentTimeMillis());
		return formatter.format(curDate);
	}

	// 请求服务器的自动更新
	class AutoUpdateTask extends AsyncTask<Void, Void, Void> {
		SResponse response;

		@Override
		protected Void doInBackground(Void... params) {
			// Saved before the request, but the request uses a fresh getCurrentTime, so the stored
			// end can be slightly earlier than the one sent.
			endTime = getCurrentTime();
			Log.d("asd", startTime + " || " + endTime);
			response = SBHttpClient.phoneChargeChatUpdate(
					application.getWristbandId(), startTime, getCurrentTime());
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (isRunning && !isDestroyed && response != null) {
				if (response.getCode() == SBProtocol.OK) {
					try {
						List<PhoneChargeMessage> temp = JSON.parseArray(response
								.getResult().toString(), PhoneChargeMessage.class);
						List<PhoneChargeMessage> tempToAdd = new ArrayList<PhoneChargeMessage>();
						if (temp.size() > 0) {
							// A returned message is new only if no listed message has an equal
							// smsDt string; for example, with a listed entry at 10:00:00 and a
							// reply holding 10:00:00 and 10:00:05, only the 10:00:05 entry is
							// stored and shown.
							for (PhoneChargeMessage newMessage : temp) {
								boolean isAdd = true;
								for (PhoneChargeMessage originMessage : messages) {
									if (newMessage.getSmsDt().equals(
											originMessage.getSmsDt())) {
										isAdd = false;
										break;
									}
								}
								if (isAdd) {
									tempToAdd.add(newMessage);
									// New entries are written to the database as they are found,
									// so reopening the screen loads them through initDataFromDb.
									dbHelper.insertPhoneChargeData(
											application.getWristbandId(),
											newMessage.getSmsDt(),
											newMessage.getMsg(),
											newMessage.isSend());
								}
							}
							if (tempToAdd.size() > 0) {
								messages.addAll(tempToAdd);
								mAdapter.notifyDataSetChanged();
							}
						}
					} catch (ClassCastException e) {
						e.printStackTrace();
					} catch (NullPointerException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Placed after the merge, so the automatic query is added after any messages the
				// first poll returned, whatever the response code.
				if (!isAutoSended) {
					autoSend();
					isAutoSended = true;
				}
				mHandler.postDelayed(autoRunnable, SCAN_DURATION);
				super.onPostExecute(result);
			}
		}
	}
	

	/**
	 * 检测在线状态
	 */
	class CheckOnlineTask extends AsyncTask<Void, Void, Void> {
		SResponse response;
		@Override
		protected Void doInBackground(Void... params) {
			// An immediate position request is used here as the online test; only a FAIL code
			// leads to the wake-up dialog, other codes do nothing.
			response = SBHttpClient.getPositionImmediately(
					application.getWristbandId(), "2", "7");// 即时定位手表
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			if (isRunning && response != null) {
				if (response.getCode() == SBProtocol.FAIL) {
					showWakeUpDailog();
				}
				super.onPostExecute(result);
			}
		}
	}

	/**
	 * 获取在线状态
	 *
	 */
	class GetOnlineTask extends AsyncTask<PhoneChargeMessage, Void, Void> {
		SResponse response;
		PhoneChargeMessage message;

		@Override
		protected Void doInBackground(PhoneChargeMessage... params) {
			message = params[0];
			// Holds the single current watch id, which the online-status call takes as a list.
			List<Integer> temp = new ArrayList<Integer>() {
				{
					add(application.getWristbandId());// 当前手表
				}
			};
			// Up to 31 checks spaced 2 s apart: counter goes 0 to 30, and when a check fails with
			// counter already 30 the loop breaks, about one minute in all. It returns early once
			// the first entry reports online.
			int counter = 0;
			while (isRunning) {
				response = SBHttpClient.getrealOnline(temp);
				if (response != null && response.getCode() == SBProtocol.OK) {
					try {
						List<Online> onlines = (List<Online>) response.getResult();
						if (onlines.size() > 0 && onlines.get(0).isOnline()) {
							return null;
						}
					} catch (ClassCastException e) {
						e.printStackTrace();
					}
				}
				if (counter < 30 && isRunning) {
					counter++;
				} else {
					break;
				}
				try {
					Thread.sleep(2 * 1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Re-reads the last response: online leads to one resend through QuickSubmitTask;
			// offline or a non-OK code marks the message with status 2.
			if (isRunning && response != null) {
				if (response.getCode() == SBProtocol.OK) {
					List<Online> tempResult = (List<Online>) response.getResult();
					if (tempResult.size() > 0 && tempResult.get(0).isOnline()) {
						new QuickSubmitTask().execute(message);
					} else {
						message.setStatus(2);
						mAdapter.notifyDataSetChanged();
					}
				} else {
					message.setStatus(2);
					mAdapter.notifyDataSetChanged();
				}
				super.onPostExecute(result);
			}
		}
	}

	/**
	 * 快速发送消息
	 */
	class QuickSubmitTask extends AsyncTask<PhoneChargeMessage, Void, Void> {
		SResponse response;
		PhoneChargeMessage message;

		@Override
		protected Void doInBackground(PhoneChargeMessage... params) {
			message = params[0];
			// Automatic queries send null phone and text; manual ones send the typed receiver and
			// text.
			if (message.isAutoSend()) {
				response = SBHttpClient.phoneChargeChatSubmit(
						application.getWristbandId(), null, null);
			} else {
				response = SBHttpClient.phoneChargeChatSubmit(
						application.getWristbandId(),
						message.getPhone(),
						message.getMsg());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (isRunning && response != null) {
				if (response.getCode() == SBProtocol.OK) {
					message.setStatus(1);// 发送成功
					// The database row is written before the result is appended below, so the
					// stored text lacks the ":result" suffix shown in the list.
					dbHelper.insertPhoneChargeData(
							application.getWristbandId(),
							message.getSmsDt(), message.getMsg(),
							message.isSend());
					if (message.isAutoSend()) {
						// A non-empty result is shown as "text:result"; a null or empty one opens
						// the manual-input dialog instead.
						if (response.getResult() != null
								&& !response.getResult().toString().equals("")) {
							message.setMsg(message.getMsg() + ":"
									+ response.getResult().toString());
						} else {
							showInputDialogWhenFail();
						}
					}
				} else if (response.getCode() == SBProtocol.FAIL) {
					// Unlike SubmitTask, a FAIL here starts no online check, so a resent message
					// cannot loop back into another wake-up.
					message.setStatus(2);
					if ((response.getMsg() != null)
							&& response.getMsg().equals("-63")) {
						showInputDialogWhenFail();
					}
				} else if(response.getCode() == SBProtocol.CON_FAIL){
					showTip(R.string.tip_checkNetwork);//连接失败
					message.setStatus(2);
				} 
				mAdapter.notifyDataSetChanged();
				super.onPostExecute(result);
			}
		}
	}

	/**
	 * 发送消息
	 */
	class SubmitTask extends AsyncTask<PhoneChargeMessage, Void, Void> {
		SResponse response;
		PhoneChargeMessage message;

		@Override
		protected Void doInBackground(PhoneChargeMessage... params) {
			// Same request as QuickSubmitTask; the two differ only in how a FAIL response is
			// handled.
			message = params[0];
			if (message.isAutoSend()) {
				response = SBHttpClient.phoneChargeChatSubmit(
						application.getWristbandId(), null, null);
			} else {
				response = SBHttpClient.phoneChargeChatSubmit(
						application.getWristbandId(),
						message.getPhone(),
						message.getMsg());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (isRunning && response != null) {
				if (response.getCode() == SBProtocol.OK) {
					message.setStatus(1);// 发送成功
					// The row is written before the result is appended, as in QuickSubmitTask.
					dbHelper.insertPhoneChargeData(
							application.getWristbandId(),
							message.getSmsDt(), message.getMsg(),
							message.isSend());
					if (message.isAutoSend()) {
						if (response.getResult() != null
								&& !response.getResult().toString().equals("")) {
							message.setMsg(message.getMsg() + ":"
									+ response.getResult().toString());
						} else {
							showInputDialogWhenFail();
						}
					}
				} else if (response.getCode() == SBProtocol.FAIL) {
					message.setStatus(2);
					if ((response.getMsg() != null)
							&& response.getMsg().equals("-63")) {
						showInputDialogWhenFail();
					} else {
						// Other failure messages are turned into text by SBProtocol.getErrorInfo.
						showTip(SBProtocol.getErrorInfo(response.getMsg(), getResources()));
					}
					// Kept for WakeUpTask, then the online check decides whether to offer a
					// wake-up.
					failedMessage = message;
					new CheckOnlineTask().execute();
				}else if(response.getCode() == SBProtocol.CON_FAIL){
					showTip(R.string.tip_checkNetwork);//连接失败
					message.setStatus(2);
				}
				mAdapter.notifyDataSetChanged();
				super.onPostExecute(result);
			}
		}
	}
	
	/**
	 * 唤醒手表
	 */
	class WakeUpTask extends AsyncTask<Void, Void, Void> {
		SResponse response;

		@Override
		protected Void doInBackground(Void... params) {
			// The server wake-up command; an OK goes straight to polling, while a FAIL falls back
			// to an SMS sent from this phone.
			response = SBHttpClient.dedicatedSimCommand(
					application.getWristbandId(), 1);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (isRunning && response != null) {
				if (response.getCode() == SBProtocol.OK) {
					// The message whose send failed is the one retried.
					new GetOnlineTask().execute(failedMessage);
					// Although GetOnlineTask is started first, its onPostExecute runs later on the
					// UI thread, so a status 2 it sets still overrides this reset.
					failedMessage.setStatus(0);
					mAdapter.notifyDataSetChanged();
					Toast.makeText(PhoneChargeActivity.this,
							R.string.toast_wakenSended_phoneChargeChat,
							Toast.LENGTH_LONG).show();
				} else if (response.getCode() == SBProtocol.FAIL) { 
					// The SMS goes to the SIM number stored in the watch map; the message is then
					// reset to status 0 and retried once the watch is found online.
					MySendMessage("*#WAKEUP#*,",
							(String) application.getOnWatch("WatchMap_SimNo"));
					failedMessage.setStatus(0);
					mAdapter.notifyDataSetChanged();
					new GetOnlineTask().execute(failedMessage);
					Toast.makeText(PhoneChargeActivity.this,
							R.string.toast_wakenSended_phoneChargeChat,
							Toast.LENGTH_LONG).show();
				} else {
					// Any other code, such as a connection failure, only shows a tip and leaves
					// the failed message at status 2.
					showTip(R.string.connectFail);
				}
				super.onPostExecute(result);
			}
		}
	}
}
