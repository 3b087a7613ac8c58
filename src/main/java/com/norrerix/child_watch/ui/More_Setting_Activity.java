/*
 * Shows a settings screen with four controls: a local alert-tone switch, a server-backed
 * push-notification switch, a link to the offline-map screen, and a button that switches between
 * two map types. The push switch is read and written on background threads. Each worker packs the
 * server reply into a Message for the Handler, which updates the switch on the UI thread. The tone
 * switch and the map type are kept only in the SharedPreferences that onCreate attaches to the
 * shared application object. Confirming a map switch stores the new type, reports RESULT_OK and
 * closes the screen.
 */
package com.norrerix.child_watch.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.norrerix.child_watch.R;
import com.norrerix.child_watch.SBApplication;
import com.norrerix.child_watch.SBHttpClient;
import com.norrerix.child_watch.SBProtocol;
import com.norrerix.child_watch.bean.SResponse;
import com.norrerix.child_watch.widgets.LongTimeHandleDialog;
import com.norrerix.child_watch.widgets.SwitchMenuItem;
import com.umeng.analytics.MobclickAgent;

/**
 * 消息推送，是否提示警报听，离线地图
 */
public class More_Setting_Activity extends BaseActivity {
	/**
	 * Message `what` codes, one per background request, which tell the handler whether a reply
	 * answers a read or a write.
	 */
	private final int HANDLER_PUSH_GET = 1, HANDLER_PUSH_SET = 2;
	private SwitchMenuItem tone, push;
	private SBApplication application ;
	private Handler handler;
	private LongTimeHandleDialog mDialog;
	private Button mapSwitchButton ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more_setting);

		application = SBApplication.getInstance() ;
		// The preferences object is set on the shared application here, and both the tone switch
		// and the map dialog write through it, so it must be set before findAndInitView runs.
		application.sp = getSharedPreferences(SBApplication.SP_NAME,
				Context.MODE_PRIVATE);
		// The handler is created before any request starts, because the worker threads post their
		// replies to it.
		handler = createHandler();// 实例化handler
		findAndInitView();
		// update() runs before the first fetch. If the server returns no response at all, no
		// message is sent and the switch stays as update() left it.
		push.update();
		getPushStatus();
	}

	@SuppressLint("HandlerLeak")
	private Handler createHandler() {
		return new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				Bundle data = msg.getData();
				// Both workers always put "code". They put "msg" only on SBProtocol.FAIL, so for
				// any other error code the message passed on is null.
				int code = msg.getData().getInt("code");
				switch (msg.what) {
				/******获取自动推送开关*********/
				case HANDLER_PUSH_GET:
					if (code == SBProtocol.OK) {
						if (data.getBoolean("push")) {
							push.setSwitch(true);
						} else {
							push.setSwitch(false);
						}
					} else {
						handleConnectionNotSuc(code, data.getString("msg"),
								true);
						// After a failed read, the tip invites a tap, and the click listener's
						// ITEM_RETRY case runs the fetch again.
						push.setTip(R.string.clickToRetry);
					}
					break;
				/******设置推送开关*********/
				case HANDLER_PUSH_SET:
					if (code == SBProtocol.OK) {
						if (data.getBoolean("push")) {
							push.setSwitch(true);
						} else {
							push.setSwitch(false);
						}
						// needPush changes only after the server confirms the new value.
						application.needPush = data.getBoolean("push") ;
					} else {
						// "push" holds the value that was requested, so on failure the switch is
						// set to the opposite, which is the state before the tap.
						if (!data.getBoolean("push")) {
							push.setSwitch(true);
						} else {
							push.setSwitch(false);
						}
						handleConnectionNotSuc(code, data.getString("msg"),
								true);
					}
					break;
				}
			}
		};
	}

	/**
	 * 绑定控件+初始化
	 */
	private void findAndInitView() {
		tone = (SwitchMenuItem) findViewById(R.id.smi_tipVoice_setting);
		// The tone setting lives only in local preferences under "sp_tipVoice" and is on when
		// nothing has been saved yet.
		tone.setSwitch(application.sp.getBoolean("sp_tipVoice",
				true));
		tone.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(More_Setting_Activity.this, "umeng_tone");
				boolean isOn = false ;
				// Only ITEM_OFF turns the switch on. Any other state turns it off and saves false.
				if (tone.getCurState() == SwitchMenuItem.ITEM_OFF) {
					isOn = true ;
					tone.setSwitch(true);
				} else {
					tone.setSwitch(false);
				}
				application.sp.edit().putBoolean("sp_tipVoice", isOn)
				.commit();
			}
		});
		push = (SwitchMenuItem) findViewById(R.id.smi_push_setting);
		push.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(More_Setting_Activity.this, "umeng_offlineMessage");
				// Each case calls update() before its request, and the handler sets the final
				// state when the reply arrives. ITEM_OFF asks for true, ITEM_ON asks for false.
				switch (push.getCurState()) {
				case SwitchMenuItem.ITEM_RETRY:
					push.update();
					getPushStatus();
					break;
				case SwitchMenuItem.ITEM_OFF:
					push.update();
					setPushStatus(true);
					break;
				case SwitchMenuItem.ITEM_ON:
					push.update();
					setPushStatus(false);
					break;
				}
			}
		});
		findViewById(R.id.ib_doBack_setting).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
		findViewById(R.id.btn_downOffLineMap_setting).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						MobclickAgent.onEvent(More_Setting_Activity.this, "umeng_offlineMap");
						// 地图选择
						if (SBApplication.getInstance().getMapType()== SBProtocol.MAP_BAIDU) {
							enterActivity(OfflineMapActivityBaidu.class);
						}else {
							enterActivity(OfflineMapActivity.class);
						}

					}
				});
		
		/**
		 * 切换地图
		 */
		mapSwitchButton = (Button) findViewById(R.id.btn_switchMap) ;
		// The label names the other map type, which is the one that confirming the dialog will
		// store.
		if (application.getMapType() == SBProtocol.MAP_BAIDU) {
			mapSwitchButton.setText(R.string.map_changeMap_Gaode);
		}else{
			mapSwitchButton.setText(R.string.map_changeMap_Baidu);
		}
		mapSwitchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				MobclickAgent.onEvent(More_Setting_Activity.this, "umeng_switchMap");
				showDialog();
			}
		});
		
	}

	/**
	 * 弹出dialog
	 */
	private void showDialog() {
		mDialog = new LongTimeHandleDialog(More_Setting_Activity.this,
				R.string.changeMap);
		mDialog.setDialogText(R.string.switch_map_tip);
		// 设置左右按钮
		mDialog.setCancleListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				mDialog.hide();
			}
		});
		mDialog.setConfirmListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				mDialog.hide();
				/**
				 * 保存地图类型到sp上
				 */
				if (application.getMapType() == SBProtocol.MAP_BAIDU) {
					application.sp.edit()
							.putInt("MAP_TYPE_Globle", SBProtocol.MAP_GAODE).commit();
				} else {
					application.sp.edit()
							.putInt("MAP_TYPE_Globle",SBProtocol.MAP_BAIDU).commit();
				}
				// RESULT_OK reaches an activity that started this one for a result, so that
				// activity can react to the changed map type.
				setResult(RESULT_OK) ;
				finish() ;
			}
		});
		mDialog.show();
	}

	/**
	 * 获取自动推送开关
	 */
	private void getPushStatus() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				SResponse sResponse = SBHttpClient.getPushStatus();
				// A null response sends no message, so the handler never runs for this request.
				if (sResponse != null) {
					Message message = new Message();
					Bundle data = new Bundle();
					message.what = HANDLER_PUSH_GET;
					data.putInt("code", sResponse.getCode());
					if (sResponse.getCode() == SBProtocol.OK) {
						data.putBoolean("push", (Boolean) sResponse.getResult());
						// needPush is also written here, on the worker thread, as soon as a read
						// succeeds.
						application.needPush = (Boolean) sResponse.getResult() ;
					}
					if (sResponse.getCode() == SBProtocol.FAIL) {
						data.putString("msg", sResponse.getMsg());
					}
					message.setData(data);
					handler.sendMessage(message);
				}
			}
		}).start();
	}

	/**
	 * 设置自动推送开关
	 */
	private void setPushStatus(final boolean on) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				SResponse sResponse = SBHttpClient.setPushStatus(on);
				if (sResponse != null) {
					Message message = new Message();
					Bundle data = new Bundle();
					message.what = HANDLER_PUSH_SET;
					data.putInt("code", sResponse.getCode());
					if (sResponse.getCode() == SBProtocol.FAIL) {
						data.putString("msg", sResponse.getMsg());
					}
					// The requested value is always packed, whether the request succeeded or not,
					// so the handler can either apply it or revert the switch.
					data.putBoolean("push", on);
					message.setData(data);
					handler.sendMessage(message);
				}
			}
		}).start();
	}

}
