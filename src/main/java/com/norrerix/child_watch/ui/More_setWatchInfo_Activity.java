/*
 * Shows and edits the settings of the current watch, which are read from and written to a remote
 * service through blocking SBHttpClient calls. onCreate starts several jobs in parallel: a batch
 * parameter read, a language-list read and two feature-support checks. Apart from GetSupportTask,
 * each job runs on its own thread and posts a Message whose Bundle carries a service code to the
 * one Handler built by createHandler. That handler updates views on the main thread and drops
 * every message once isRunning is false. Fields such as boundInfo, currentLngCode,
 * time_silence_type and the tone pair are written by workers or by the handler, and are later read
 * by click listeners and dialogs. The watch icon goes through a pipeline of pick, crop, scale,
 * save, upload and re-download.
 */
package com.norrerix.child_watch.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.norrerix.child_watch.R;
import com.norrerix.child_watch.SBApplication;
import com.norrerix.child_watch.SBHttpClient;
import com.norrerix.child_watch.SBProtocol;
import com.norrerix.child_watch.bean.Bound;
import com.norrerix.child_watch.bean.LngBean;
import com.norrerix.child_watch.bean.SResponse;
import com.norrerix.child_watch.util.DownIconManager;
import com.norrerix.child_watch.util.FilePathTrans;
import com.norrerix.child_watch.util.StringUtils;
import com.norrerix.child_watch.widgets.CustomDialog;
import com.norrerix.child_watch.widgets.CustomProgressDialog;
import com.norrerix.child_watch.widgets.LongTimeHandleDialog;
import com.norrerix.child_watch.widgets.SwitchButton;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Every change that arrives from background work is gated on isRunning, which is cleared in both
 * finish and onDestroy, so late replies never touch views of a closing screen.
 */
public class More_setWatchInfo_Activity extends BaseActivity{
	private CustomDialog dialog;
	private TextView guardianRemark, watchRemark;
	private SwitchButton switchReplayTones, switchVolume, switchStrangerCall, switchDropWarn;
	private LinearLayout silenceTime;
	private ImageView getIconWaitting, watchIcon;
	private SBApplication application;
	private LinearLayout llLang;
	private TextView tvLang;
	private Bound boundInfo;
	private DownIconManager downIconManager;
	private CustomProgressDialog progressDialog;
	/**
	 * currentTone holds the BELLTYPE value last confirmed by the watch. selectedTone is the
	 * pending choice, and it is copied into currentTone only when a BELLTYPE set reply comes back
	 * OK.
	 */
	private int currentTone, selectedTone;
	private Handler handler;
	/**
	 * These are the what codes of Messages posted to handler; handleMessage switches on them, so
	 * each value must stay distinct.
	 */
	private final int 
		HANDLE_BOUND_GET=2, HANDLER_WATCH_INFO_CHANGE=3, HANDLER_PARAMETER_GET=4, HANDLER_PARAMETER_SET=5,
		MSG_WATCH_GET_ICON=6, MSG_WATCH_SET_ICON=7,HANDLER_SHORTPHONE_SET=8,HANDLE_SET_LANG = 9,
		HANDLER_FACTORY_SETTING = 10;
	public final static String INTENT_TIMES_TYPE = "times_type";
	public final static int INTENT_POSITION = 1;
	/**
	 * INTENT_POSITION is the request code for the image picker and INTENT_SILENCE_NEW the one for
	 * the crop step; onActivityResult tells the two stages apart by these codes.
	 */
	public final static int INTENT_SILENCE = 2 ,INTENT_SILENCE_NEW=3;
	/**
	 * Parameter keys sent to the service; the handler matches replies against the same strings, so
	 * a key must be identical on both paths.
	 */
	public final String PARAM_VOICE = "BELLTYPE", PARAM_REPLAY = "RPTON";
	private final String 
		PARAM_VOLUME = "VOLUME", PARAM_LANG = "LANG",
		PARAM_CALLDISP = "CALLDISP",PARAM_VIBRATE = "VIBRATOR",PARAM_DROP_WARN="DPSKG";
	private final String PARAM_CALLBELLTYPE="CALLBELLTYPE";

	private final int
		DIALOG_INPUT_REMARK_WATCH = 1, DIALOG_INPUT_REMARK_GUARDIAN = 2,DIALOG_INPUT_VOLUME=3,DIALOG_INPUT_TONE = 4,
		DIALOG_INPUT_SHORTPHONE = 5, DIALOG_INPUT_SET_LANG = 6;
	/**
	 * Language code for automatic selection. It is the default of currentLngCode and is inserted
	 * as the first row of the language list.
	 */
	private final int CODE_LNG_AUTO = 255;
	EditText watch_info_guardian_shortphone,watch_info_wristband_shortphone;
	private ListView langList;
	private SetLangAdapter lngAdapter;
	ArrayList<LngBean> lngBeans;
	private final String
		HANDLER_WATCH_INFO_CHANGE_WATCHREMARK ="watch_remark",
		HANDLER_WATCH_INFO_CHANGE_GUARDIANREMARK ="guardian_remark";
	/**
	 * SharedPreferences key under which getLang stores the raw language-list JSON; whether this
	 * key exists decides if the language dialog can be built.
	 */
	private final String SHARE_PREF_LANG_JSON = "tbit.languagejson";
	private boolean isRunning, isVibSwitchShow=false;
	private String vibString="";
	Bound bound;
	private int currentLngCode=CODE_LNG_AUTO;
	/**
	 2:按时间静音；
	 3:按日期静音；
	 */
	private int time_silence_type = 2; 

	/**
	 * isGetParamSuc is set by a successful batch read; when the bound read fails, the handler uses
	 * it to choose whether to retry only the bound read or the batch read again.
	 */
	private boolean isGetParamSuc = false,isCallToneSupport = false,isCallToneOn=false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more_watchinfo);
		isRunning = true;
		application = SBApplication.getInstance();
		progressDialog = new CustomProgressDialog(this);
		// The handler must exist before any worker starts, because the workers call
		// handler.obtainMessage and sendMessage on it.
		handler = createHandler();
		// Views are looked up before the fetches start because every handler branch writes into
		// these fields.
		initView();
		// 批量获取参数
		progressDialog.setMessage(getString(R.string.tip_acquireWatchInfo));
		progressDialog.show();
		// Each key in this list produces one HANDLER_PARAMETER_GET message, posted in this order,
		// with OK and the value, or FAIL when the reply lacks the key.
		new Thread(getBatchWatchParam(PARAM_VOICE,PARAM_REPLAY,PARAM_VOLUME,"QTT","QTTN",PARAM_LANG,
				PARAM_CALLDISP,PARAM_VIBRATE,PARAM_CALLBELLTYPE,PARAM_DROP_WARN )).start();
		
		// true marks a startup fetch, so a successful reply only builds the list and does not pop
		// up the language dialog.
		getLang(true);
		
		// 查询通讯录功能是否支持(3)  陌生人来电提醒(1)
		new GetSupportTask().execute(3);
		// Each task keeps its own code, and onPostExecute uses it to choose which hidden row to
		// reveal.
		new GetSupportTask().execute(1);
	}
	
	/**
	 * Asks the service whether the watch supports a feature code. On OK with a true result, it
	 * reveals the matching row: code 3 shows the contacts row, code 1 shows the stranger-call row.
	 */
	class GetSupportTask extends AsyncTask<Integer, Void, Void>{
		int getSupportCode;
		SResponse response;
		@Override
		protected Void doInBackground(Integer... params) {
			getSupportCode = params[0];
			response = SBHttpClient.checkFunctionSupport(application.getWristbandId(), getSupportCode);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			if(isRunning&&response!=null){
				if(response.getCode() == SBProtocol.OK){
					try {
						// The result is unboxed to Boolean. A null or non-Boolean result lands in
						// the catches below and leaves the rows hidden.
						boolean sup = (Boolean) response.getResult();
						if(sup==true){
							if(getSupportCode==3){
								findViewById(R.id.line_contact_watchInfo).setVisibility(View.VISIBLE);
								((LinearLayout)findViewById(R.id.ll_contact_watchInfo)).setVisibility(View.VISIBLE);
							}else if(getSupportCode==1){
								findViewById(R.id.line_strangerCall_watchInfo).setVisibility(View.VISIBLE);
								((LinearLayout)findViewById(R.id.ll_setStrangerCall_watchInfo)).setVisibility(View.VISIBLE);
							}
						}
					} catch (ClassCastException e) {
						e.printStackTrace();
					} catch (NullPointerException e) {
						e.printStackTrace();
					}
				}
				super.onPostExecute(result);
			}
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler createHandler(){
		// The handler is created in onCreate on the main thread, so handleMessage runs there even
		// though every sender is a worker thread.
		return new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if(!isRunning) return;
				super.handleMessage(msg);
				Bundle b;
				SwitchButton mSwitchButton = null;
				switch(msg.what){
					// Posted by getBoundRunnable with the service code, and by a failed batch read
					// with CON_FAIL. On OK the remarks go to the views and to the shared Bound.
					// Otherwise handleConnectionNotSuc gets a retry job: the bound read alone if
					// parameters already arrived, or else a four-key batch read.
					case HANDLE_BOUND_GET:
						b = msg.getData();
						int code = b.getInt("code");
						if(code == SBProtocol.OK){
							progressDialog.dismiss();
							// boundInfo was assigned by the worker thread before it sent this
							// message.
							guardianRemark.setText(boundInfo.getGuardianRemark());
							watchRemark.setText(boundInfo.getWristbandRemark());
							
							// The Bound kept by the application under "WatchMap_Bound" is updated
							// as well, so other screens that read it see the same remarks.
							Bound b1 = (Bound) application.getOnWatch("WatchMap_Bound");
							b1.setWristbandRemark(boundInfo.getWristbandRemark());
							b1.setGuardianRemark(boundInfo.getGuardianRemark());
						}else{
							Runnable doAgain;
							if(isGetParamSuc)//如果参数获取成功
								doAgain = getBoundRunnable();
							else 
								doAgain = getBatchWatchParam(//参数
									PARAM_VOICE,PARAM_REPLAY,PARAM_VOLUME,"QTT");
							handleConnectionNotSuc(code,b.getString("msg"),true,doAgain,R.string.watchInfo);
						}
						break;
					// Reply from doModification. The bundle echoes both remarks as they were sent,
					// so on OK the views show what the service accepted. The dialog is dismissed
					// only on success, so a failed edit can be confirmed again.
					case HANDLER_WATCH_INFO_CHANGE:
						b = msg.getData();
						int c = b.getInt("code");
						progressDialog.dismiss();
						if(c == SBProtocol.OK){
							showTip(R.string.tip_setSuc);
							guardianRemark.setText(b.getString(HANDLER_WATCH_INFO_CHANGE_GUARDIANREMARK));
							watchRemark.setText(b.getString(HANDLER_WATCH_INFO_CHANGE_WATCHREMARK));
							
							boundInfo.setGuardianRemark(guardianRemark.getText().toString());
							boundInfo.setWristbandRemark(watchRemark.getText().toString());
							Bound b1 = (Bound) application.getOnWatch("WatchMap_Bound");
							b1.setWristbandRemark(boundInfo.getWristbandRemark());
							b1.setGuardianRemark(boundInfo.getGuardianRemark());
							dialog.dismiss();
						}else{
							handleConnectionNotSuc(c,R.string.tip_setFail);
						}
						break;
					// One message per requested key. The first chain picks the switch that belongs
					// to the key. QTT, QTTN, VIBRATOR and CALLBELLTYPE are fully handled there and
					// break out early, while LANG and the switch keys fall through to the second
					// chain. On FAIL the chosen switch shows a not-supported tip; for example, a
					// reply without DPSKG tips switchDropWarn and leaves its row hidden.
					case HANDLER_PARAMETER_GET:
						b = msg.getData();
						int code_paramGet = b.getInt(HANDLER_CODE);
						String paramGet = b.getString(HANDLER_PARAM);
						String valueGet = b.getString("data");
						if(paramGet.equals(PARAM_REPLAY)){
							mSwitchButton = switchReplayTones;
						}else if(paramGet.equals(PARAM_VOLUME)){
							mSwitchButton = switchVolume;
						}else if(paramGet.equals(PARAM_CALLDISP)){
							mSwitchButton = switchStrangerCall;
						}else if(paramGet.equals(PARAM_DROP_WARN)){
							mSwitchButton = switchDropWarn;
						}else if(paramGet.equals("QTT")){
							// QTT and QTTN reveal the same silence row. Messages arrive in request
							// order, so when both come back OK, QTTN is processed last and leaves
							// time_silence_type at 3.
							if(code_paramGet==SBProtocol.OK){
								time_silence_type = 2;
								silenceTime.setVisibility(View.VISIBLE);
								findViewById(R.id.v_silenceLine_watchInfo).setVisibility(View.VISIBLE);
							}
							break;
						}else if(paramGet.equals("QTTN")){
							if(code_paramGet==SBProtocol.OK){
								time_silence_type = 3;
								silenceTime.setVisibility(View.VISIBLE);
								findViewById(R.id.v_silenceLine_watchInfo).setVisibility(View.VISIBLE);
							}
							break;
						}else if(paramGet.equals(PARAM_VIBRATE)){
							if(code_paramGet==SBProtocol.OK){
								isVibSwitchShow = true;
								vibString = valueGet;
							}else{
								isVibSwitchShow = false;
							}break;
						}else if(paramGet.equals(PARAM_CALLBELLTYPE)){//来电彩铃总开关  1(on) or 0(off)
							if(code_paramGet==SBProtocol.OK){
								isCallToneSupport = true;
								isCallToneOn = StringUtils.parseBoolean(valueGet);
							}else{
								isCallToneSupport = false;
							}break;
						}else if(paramGet.equals(PARAM_LANG)){
							if(code_paramGet==SBProtocol.OK){
								llLang.setVisibility(View.VISIBLE);
								try {
									// The value must parse as an int. 255 is labelled automatic
									// and any other number manual; unparsable text is labelled
									// automatic but leaves currentLngCode unchanged.
									int lcode = Integer.parseInt(valueGet);
									currentLngCode = lcode;
									if(lcode == CODE_LNG_AUTO){
										tvLang.setText(getString(R.string.ws_lang_auto));
									}else{
										tvLang.setText(getString(R.string.ws_lang_manual));
									}
								} catch (NumberFormatException e) {
									e.printStackTrace();
									tvLang.setText(getString(R.string.ws_lang_auto));
								}
								
								
							}			
						}

						if(code_paramGet == SBProtocol.OK){
							if(paramGet.equals(PARAM_VOLUME)){
								// The volume is kept only as the switch's text; the volume dialog
								// later parses this text back with Integer.parseInt.
								mSwitchButton.setText(valueGet);
							}else if(paramGet.equals(PARAM_VOICE)){
								// BELLTYPE has no switch of its own; the value seeds both tone
								// fields so nothing is pending at start.
								currentTone = Integer.parseInt(valueGet);
								selectedTone = currentTone;
							}else if(paramGet.equals(PARAM_CALLDISP)){
								mSwitchButton.setSwitch(StringUtils.parseBoolean(valueGet));
							}else if(paramGet.equals(PARAM_REPLAY)){
								mSwitchButton.setSwitch(StringUtils.parseBoolean(valueGet));
							}
							else if(paramGet.equals(PARAM_DROP_WARN)){
								// The drop-warning row stays hidden until the watch reports this
								// key with OK.
								findViewById(R.id.line_dropWarn).setVisibility(View.VISIBLE);
								((LinearLayout)findViewById(R.id.ll_setDropWarn_watchInfo)).setVisibility(View.VISIBLE);
								mSwitchButton.setSwitch(StringUtils.parseBoolean(valueGet));
							}
						}else if(code_paramGet == SBProtocol.FAIL){
							if(mSwitchButton!=null)
								mSwitchButton.setTip(R.string.ws_versionNoSupport);
						}
						break;
					// Reply from setWatchParm, where HANDLER_DATA holds the value that was sent.
					// For switch keys, OK sets the switch to that value and failure sets it to the
					// inverse, undoing the local flip that handleSwitchItem made before sending.
					case HANDLER_PARAMETER_SET:
						b = msg.getData();
						int code_paramSet = b.getInt(HANDLER_CODE);
						String paramSet = b.getString(HANDLER_PARAM);
						if(paramSet.equals(PARAM_REPLAY)){
							mSwitchButton = switchReplayTones;
						}else if(paramSet.equals(PARAM_CALLDISP)){
							mSwitchButton = switchStrangerCall;
						}else if(paramSet.equals(PARAM_DROP_WARN)){
							mSwitchButton = switchDropWarn;
						}
						
						// For volume, a failure leaves the dialog open with the chosen level still
						// on screen, so the user can confirm again.
						if(code_paramSet == SBProtocol.OK){
							if(paramSet.equals(PARAM_VOLUME)){
								showTip(R.string.tip_setSuc);
								switchVolume.setText(b.getString(HANDLER_DATA));
								dialog.dismiss();
							}else if(paramSet.equals(PARAM_VOICE)){
								showTip(R.string.tip_setSuc);
								currentTone = selectedTone;
							}else if(paramSet.equals(PARAM_LANG)){
								showTip(R.string.tip_setSuc);
							}else if(paramSet.equals(PARAM_VIBRATE)){
								showTip(R.string.tip_setSuc);
							}
							else{
								mSwitchButton.setSwitch(StringUtils.parseBoolean(b.getString(HANDLER_DATA)));
							}
						}else{
							if(paramSet.equals(PARAM_VOLUME)
								||paramSet.equals(PARAM_VOICE)||paramSet.equals(PARAM_LANG)||paramSet.equals(PARAM_VIBRATE)){
								// nothing
							}else{
								mSwitchButton.setSwitch(!StringUtils.parseBoolean(b.getString(HANDLER_DATA)));
							}
							handleConnectionNotSuc(code_paramSet, b.getString(HANDLER_MSG),true);
						}
						break;
					// Posted by DownIconManager after a download. The icon is made visible in
					// every outcome, which undoes the INVISIBLE set when a refresh or upload
					// started.
					case MSG_WATCH_GET_ICON:
						b = msg.getData();
						int code_getIcon = b.getInt("code");
						if(code_getIcon == SBProtocol.OK){
							showTip(R.string.tip_getIconSuc);
							showWatchIcon();
						}else{
							String msg_getIconFail = b.getString("msg");
							if(msg_getIconFail != null && !msg_getIconFail.equals(""))
								showTip(SBProtocol.getErrorInfo(b.getString("msg"),getResources()));
							else
								showTip(R.string.connectFail);
						}
						watchIcon.setVisibility(View.VISIBLE);
						break;
					// After a successful upload the icon is downloaded again, so the image on
					// screen is the one the service now holds. The manager is created lazily and
					// shared with the refresh button.
					case MSG_WATCH_SET_ICON:
						Bundle bundle_setIcon = msg.getData();
						int code_setIcon = bundle_setIcon.getInt("code");
						if(code_setIcon == SBProtocol.OK){
							if(downIconManager == null)
								downIconManager = new DownIconManager(More_setWatchInfo_Activity.this);
							downIconManager.downCurWatchIcon(handler,MSG_WATCH_GET_ICON);
						}else{
							showTip(R.string.tip_setIconFail);
							watchIcon.setVisibility(View.VISIBLE);
						}
						break;
					case HANDLER_SHORTPHONE_SET:
						Bundle shortphone_Bundle = msg.getData();
						int shortphone_Code = shortphone_Bundle.getInt("code");
						if (shortphone_Code == SBProtocol.OK) {
							showTip(R.string.watch_info_wristband_shortphone_succ);
							// The reply carries only a code, so the numbers are read back from the
							// dialog's EditTexts, which were assigned when that dialog was built.
							bound = (Bound) application.getOnWatch("WatchMap_Bound");
							bound.setShortPhone(watch_info_guardian_shortphone.getText().toString());
							bound.setWatchShortPhone(watch_info_wristband_shortphone.getText().toString());
						} else {
							showTip(R.string.watch_info_wristband_shortphone_fail);
						}
						break;
					// Reply from getLang. On OK the list is rebuilt from the JSON just stored. If
					// the fetch came from a tap rather than startup, the dialog is reopened now
					// that the list exists.
					case HANDLE_SET_LANG:
						Bundle lng_bundle = msg.getData();
						int setlang_code = lng_bundle.getInt("code");
						if(setlang_code == SBProtocol.OK){
							initLngView();
							if(!lng_bundle.getBoolean("isFromStart")&&
									application.sp.contains(SHARE_PREF_LANG_JSON)){
								showInputDialog(DIALOG_INPUT_SET_LANG);//点击后重新获取成功，显示语言选择框
							}
						}else{
							handleConnectionNotSuc(setlang_code, lng_bundle.getString("msg"),true);
						}
						break;
					case HANDLER_FACTORY_SETTING:
						int reset_code = msg.getData().getInt("code");
						// After a successful reset the screen is closed rather than refreshed.
						if(reset_code == SBProtocol.OK){
							showTip(R.string.ws_reset_suc);
							finish();
						}else{
							handleConnectionNotSuc(reset_code, msg.getData().getString("msg"),true);
						}
						break;
				}
			}

		};
	}

	/**
	 * Builds a job that reads all keys in one request, joining them with
	 * StringUtils.arrayParseStr. On OK it starts the bound read and posts one message per key. On
	 * any other code it posts a single bound-failure message, and a null response posts nothing.
	 */
	private Runnable getBatchWatchParam(final String...params){
		return new Runnable(){
			public void run() {
				SResponse response = SBHttpClient.getBatchSyncParam(application.getWristbandId(), StringUtils.arrayParseStr(params));
				if(response!= null){
					if(response.getCode() == SBProtocol.OK){
						// Set before the bound read starts, so if that read fails the handler
						// retries only the bound read.
						isGetParamSuc = true;
						getBoundInfo();
						@SuppressWarnings("unchecked")
						HashMap<String,String> map = (HashMap<String,String>) response.getResult();
						for(String param:params){
							Message msg = handler.obtainMessage();
							msg.what = HANDLER_PARAMETER_GET;
							Bundle b = new Bundle();
							if(response.getCode() == SBProtocol.OK){
								if(map.containsKey(param)){
									b.putInt(HANDLER_CODE,SBProtocol.OK);
									b.putString(HANDLER_DATA,map.get(param));
									b.putString(HANDLER_PARAM, param);
								}else{
									b.putInt(HANDLER_CODE,SBProtocol.FAIL);
									b.putString(HANDLER_PARAM, param);
								}
							}
							msg.setData(b);
							handler.sendMessage(msg);
						}
					}else{
						// A failed batch read is reported through the bound-read path with
						// CON_FAIL, so the handler's retry branch runs for it.
						Bundle b = new Bundle();
						Message msgGetBound = handler.obtainMessage();
						msgGetBound.what = HANDLE_BOUND_GET;
						b.putInt(HANDLER_CODE, SBProtocol.CON_FAIL);
						msgGetBound.setData(b);
						handler.sendMessage(msgGetBound);
					}
				}

			}
		};
	}
	
	private void getBoundInfo(){
		new Thread(getBoundRunnable()).start();
	}
	/**
	 * Reads every binding of the wristband and keeps the first entry whose guardian id equals the
	 * current guardian's. boundInfo is written before the message is sent, so the handler sees it.
	 * A service message is attached only for FAIL.
	 */
	private Runnable getBoundRunnable(){
		return new Runnable(){
			public void run() {
				SResponse response = SBHttpClient.getByWristbandId(application.getWristbandId());
				if(response != null){
					Message msg = new Message();
					Bundle b = new Bundle();
					msg.what = HANDLE_BOUND_GET;
					b.putInt("code", response.getCode());
					if(response.getCode() == SBProtocol.OK){
						@SuppressWarnings("unchecked")
						List<Bound> temp = (List<Bound>)response.getResult();
						if(temp != null && temp.size() > 0){
							for(Bound b1 : temp){
								if(b1.getGuardianId() == application.getGuardianId()){
									boundInfo = b1;
									break;
								}
							}
						}
					}else if(response.getCode() == SBProtocol.FAIL)
						b.putString("msg", response.getMsg());
					msg.setData(b);
					handler.sendMessage(msg);
				}
			}
		};
	}
	
	/**
	 * paramFlag is the value and param is the key. They are passed to setSyncParam as (id, key,
	 * value), and the value is echoed in HANDLER_DATA so the handler can apply it or revert it.
	 */
	private Runnable setWatchParm(final String paramFlag, final String param){
		return new Runnable(){
			public void run() {
				SResponse response = SBHttpClient.setSyncParam(application.getWristbandId(), param,paramFlag);
				if(response!=null){
					Message msg = new Message();
					Bundle b = new Bundle();
					msg.what = HANDLER_PARAMETER_SET;
					b.putInt(HANDLER_CODE, response.getCode());
					b.putString(HANDLER_PARAM,param);
					if(response.getCode() == SBProtocol.FAIL)
						b.putString(HANDLER_MSG,response.getMsg());
					b.putString(HANDLER_DATA,paramFlag);
					msg.setData(b);
					handler.sendMessage(msg);
				}
			}
		};
	}
	
	
	/**
	 * Both remarks are always sent together; the caller fills the unchanged one from the current
	 * view text.
	 */
	private void doModification(final String watchRemark, final String guardianRemark){
		new Thread(new Runnable() {
			public void run() {
				SResponse response = SBHttpClient.modifyBound(application.getWristbandId(), watchRemark, guardianRemark);
				if(response != null){
					Message msg = new Message();
					Bundle b = new Bundle();
					msg.what = HANDLER_WATCH_INFO_CHANGE;
					b.putInt("code", response.getCode());
					b.putString(HANDLER_WATCH_INFO_CHANGE_WATCHREMARK, watchRemark);
					b.putString(HANDLER_WATCH_INFO_CHANGE_GUARDIANREMARK, guardianRemark);
					msg.setData(b);
					handler.sendMessage(msg);
				}
			}
		}).start();
	}
	
	/**
	 * Sends both short numbers in one request. An empty string is allowed here, and the dialog's
	 * own check accepts empty input as a way to clear a number.
	 */
	private void set_shortphone(final Integer wristbandId, final Integer guardianId,
			final String shortPhone,final String watchShortPhone) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				SResponse response = SBHttpClient.edit_short_phone(wristbandId, guardianId, shortPhone, watchShortPhone);
				if(response != null){
					Message msg = new Message();
					Bundle b = new Bundle();
					msg.what = HANDLER_SHORTPHONE_SET;
					b.putInt("code", response.getCode());
					msg.setData(b);
					handler.sendMessage(msg);
				}
			}
		}).start();
	}
	
	private void initView(){
		findViewById(R.id.iv_refresh_watchInfo).setOnClickListener(btnClickListener);
		findViewById( R.id.ib_doBack_moreWatchInfo ).setOnClickListener(btnClickListener);
		findViewById(R.id.ll_contact_watchInfo).setOnClickListener(btnClickListener);
		findViewById(R.id.ll_showAlarmClock_watchInfo).setOnClickListener(btnClickListener);
		findViewById(R.id.ll_showTimeFrame_watchInfo).setOnClickListener(btnClickListener);
		
		// The flag is stored per wristband id. When it is true, the time-frame row and its divider
		// are hidden.
		String key = application.getWristbandId()+"sp_supportWIFI";
		if(application.sp.getBoolean(key, false)){
			findViewById(R.id.line_showTimeFrame).setVisibility(View.GONE);
			((LinearLayout)findViewById(R.id.ll_showTimeFrame_watchInfo)).setVisibility(View.GONE);
		}
		
		findViewById(R.id.ll_showElectronFence_watchInfo).setOnClickListener(btnClickListener);
		findViewById(R.id.ll_showWorkMode_watchInfo).setOnClickListener(btnClickListener);
		
		
		( (LinearLayout)(findViewById(R.id.ll_setWatchShortPhone_watchInfo))).setOnClickListener(btnClickListener);
		((LinearLayout)findViewById(R.id.ll_setWatchVoice_watchInfo)).setOnClickListener(btnClickListener);
		((LinearLayout)findViewById(R.id.ll_setWatchReplay_watchInfo)).setOnClickListener(btnClickListener);
		((LinearLayout)findViewById(R.id.ll_setWatchVolume_watchInfo)).setOnClickListener(btnClickListener);
		((LinearLayout)findViewById(R.id.ll_setStrangerCall_watchInfo)).setOnClickListener(btnClickListener);
		((LinearLayout)findViewById(R.id.ll_setDropWarn_watchInfo)).setOnClickListener(btnClickListener);
		((LinearLayout) findViewById(R.id.ll_factory_setting)).setOnClickListener(btnClickListener);
		findViewById(R.id.rl_setRemark_watchInfo).setOnClickListener(btnClickListener);
		findViewById(R.id.rl_setRelation_watchInfo).setOnClickListener(btnClickListener);
		
		
		llLang = ((LinearLayout)findViewById(R.id.ll_lang_set));
		llLang.setOnClickListener(btnClickListener);
		tvLang = ((TextView) findViewById(R.id.tv_lang_set));
		
		switchReplayTones = (SwitchButton) findViewById(R.id.sb_replayTones_watchInfo);
		switchVolume = (SwitchButton) findViewById(R.id.sb_volume_watchInfo);
		switchStrangerCall = (SwitchButton) findViewById(R.id.sb_stranger_watchInfo);
		switchDropWarn = (SwitchButton) findViewById(R.id.sb_drop_watchInfo);
		watchRemark = (TextView) findViewById(R.id.tv_watchRemark_watchInfo);
		guardianRemark = (TextView) findViewById(R.id.tv_watchRelation_watchInfo);
		
		
		//静音时段
		silenceTime = (LinearLayout)findViewById(R.id.ll_showSilenceTimes_watchInfo);
		silenceTime.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// Type 2 opens Times_Activity with the type as an extra; type 3 opens
				// More_SilenceTime_Activity, which gets no extra. The value comes from whichever
				// QTT or QTTN reply was processed last.
				if(time_silence_type==2)
				{
					intent.setClass(More_setWatchInfo_Activity.this, Times_Activity.class);
					intent.putExtra("times_type", time_silence_type);
				}
				else if(time_silence_type==3)
				{
					intent.setClass(More_setWatchInfo_Activity.this, More_SilenceTime_Activity.class);
					
				}
				startActivity(intent);
			}
		});
		
		getIconWaitting = (ImageView)findViewById(R.id.iv_waitting_watchInfo);
		((AnimationDrawable)getIconWaitting.getBackground()).start();
		watchIcon = (ImageView)findViewById(R.id.iv_showChildIcon_watchInfo);
		watchIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(More_setWatchInfo_Activity.this, "umeng_changeIcon");
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("image/*");
				// The picked image returns to onActivityResult under INTENT_POSITION, which then
				// starts the crop step.
				startActivityForResult(Intent.createChooser(intent, "选择图片"), INTENT_POSITION);
			}
		});
		
		showWatchIcon();
	}
	
	/**
	 * Parses the stored JSON into LngBean rows and inserts the automatic entry at index 0, so list
	 * positions are one higher than in the stored list. A tap only marks a row; nothing is sent
	 * until the dialog is confirmed.
	 */
	private void initLngView(){
		
		langList = new ListView(More_setWatchInfo_Activity.this);
		lngBeans = (ArrayList<LngBean>) JSON.parseArray(
				application.sp.getString(SHARE_PREF_LANG_JSON, ""), LngBean.class);
		LngBean autoLng = new LngBean();
		autoLng.setLanguageCode(CODE_LNG_AUTO);
		autoLng.setLanguageName(getString(R.string.ws_lang_auto));
		lngBeans.add(0, autoLng);
		lngAdapter = new SetLangAdapter(More_setWatchInfo_Activity.this, lngBeans);
		langList.setAdapter(lngAdapter);
		langList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Only logs the tapped row and marks it in the adapter; the watch is not changed
				// here.
				Log.d("asd", "lang code: "+lngBeans.get(position).getLanguageCode());
				lngAdapter.setClicked(position);
			}
		});
	}
	
	/**
	 * Routes taps by view id: some open other screens, some open dialogs, and some toggle a watch
	 * parameter.
	 */
	private View.OnClickListener btnClickListener = new View.OnClickListener(){
		public void onClick(View v) {
			switch(v.getId()){
				case R.id.ib_doBack_moreWatchInfo:
					finish();
					break;
				case R.id.iv_refresh_watchInfo:
					// The icon stays hidden until the MSG_WATCH_GET_ICON reply makes it visible
					// again.
					watchIcon.setVisibility(View.INVISIBLE);
					if(downIconManager == null)
						downIconManager = new DownIconManager(More_setWatchInfo_Activity.this);
					downIconManager.downCurWatchIcon(handler, MSG_WATCH_GET_ICON);
					break;
				case R.id.rl_setRemark_watchInfo:
					MobclickAgent.onEvent(More_setWatchInfo_Activity.this, "umeng_watchNickname");
					showInputDialog(DIALOG_INPUT_REMARK_WATCH);
					break;
				case R.id.rl_setRelation_watchInfo:
					MobclickAgent.onEvent(More_setWatchInfo_Activity.this, "umeng_myNickname");
					showInputDialog(DIALOG_INPUT_REMARK_GUARDIAN);
					break;
				case R.id.ll_setWatchShortPhone_watchInfo:
					enterActivity(ShortnumMgrActivity.class);
					break;
				case R.id.ll_setWatchVoice_watchInfo:
					SetToneActivity.startActivity(More_setWatchInfo_Activity.this);
					break;
				case R.id.ll_setWatchReplay_watchInfo:
					MobclickAgent.onEvent(More_setWatchInfo_Activity.this, "umeng_repeat");
					handleSwitchItem(switchReplayTones,PARAM_REPLAY);
					break;
				case R.id.ll_setWatchVolume_watchInfo:
					// The volume dialog is refused while the switch is in ITEM_RETRY, because then
					// no volume number is known and the dialog parses the switch text as an int.
					switch(switchVolume.getCurState()){
						case SwitchButton.ITEM_RETRY: // 状态未知
							showTip(R.string.error_104);
							break;
						default:
							MobclickAgent.onEvent(More_setWatchInfo_Activity.this, "umeng_volume");
							showInputDialog(DIALOG_INPUT_VOLUME);
							break;
					}
					break;
				case R.id.ll_setDropWarn_watchInfo:
					handleSwitchItem(switchDropWarn,PARAM_DROP_WARN);
					break;
				
				case R.id.ll_setStrangerCall_watchInfo:
					MobclickAgent.onEvent(More_setWatchInfo_Activity.this, "umeng_stranger");
					handleSwitchItem(switchStrangerCall,PARAM_CALLDISP);
					break;	
				case R.id.ll_contact_watchInfo:
					enterActivity(ContactsActivity.class);
					break;	
				case R.id.ll_showAlarmClock_watchInfo:
					enterActivity(More_AlarmClock_Activity.class);
					break;
				case R.id.ll_showElectronFence_watchInfo:
					enterActivity(Geo_Activity.class);
					break;	
				case R.id.ll_showWorkMode_watchInfo:
					enterActivity(WorkMode_Activity.class);
					break;
				case R.id.ll_showTimeFrame_watchInfo:
					
					Intent intent = new Intent(More_setWatchInfo_Activity.this, Times_Activity.class);
					intent.putExtra(INTENT_TIMES_TYPE, 1);
					startActivity(intent);
					
					break;
				case R.id.ll_lang_set:
					MobclickAgent.onEvent(More_setWatchInfo_Activity.this, "umeng_setLanguage");
					showInputDialog(DIALOG_INPUT_SET_LANG);
					break;
				case R.id.ll_factory_setting:
					MobclickAgent.onEvent(More_setWatchInfo_Activity.this, "umeng_factoryMode");
					showSelectiveDialog();
					break;
			}
		}
	};
	
	/**
	 * The switch is flipped locally with update() and the opposite value is sent. ITEM_LOADING is
	 * ignored, so a second tap during a pending request sends nothing, and any other state shows
	 * an error tip.
	 */
	private void handleSwitchItem(SwitchButton mSwitchButton,String param) {
		switch(mSwitchButton.getCurState()){
			case SwitchButton.ITEM_ON: // 当前为开
				mSwitchButton.update();
				new Thread(setWatchParm(SWITCH_OFF,param)).start();
				break;
			case SwitchButton.ITEM_OFF: // 当前为关
				mSwitchButton.update();
				new Thread(setWatchParm(SWITCH_ON,param)).start();
				break;
			case SwitchButton.ITEM_LOADING:
				break;
			default:
				showTip(R.string.error_104);
				break;
		}
	}
	
	private void showWatchIcon(){
		// The file name is built from the wristband id, so each watch has its own cached icon. The
		// default avatar is used when no file exists.
		String iconPath = SBProtocol.TBIT_FILE_ICON+"w"+application.getWristbandId()+"_0"+".jpg";
		if((new File(iconPath)).exists())
			watchIcon.setImageBitmap(BitmapFactory.decodeFile(iconPath));
		else
			watchIcon.setImageResource(R.drawable.tavatar);
	}
	
	/**
	 * One CustomDialog is reused for every kind, and each call replaces its title, custom view and
	 * confirm listener. Every path ends with refreshLayout and show.
	 */
	private void showInputDialog( int typeCode ) {
		if(dialog == null){
			dialog = new CustomDialog(More_setWatchInfo_Activity.this, "", 2);
		}
		switch(typeCode){
			case DIALOG_INPUT_REMARK_WATCH:
				dialog.setWhichViewShow(3, "", "", "", watchRemark.getText().toString());
				dialog.setTitle(R.string.tip_inputWatchRemark);
				dialog.setCustomView(null);
				dialog.setConfirmBtnListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Validated against the current view text with type 0, so the watch remark
						// is sent only when it is new, non-empty and at most 15 characters.
						String text = dialog.getInputString();
						if(verifyInput(text,0)){
							doModification(text, guardianRemark.getText().toString());
						}
					}
				});
				break;
			case DIALOG_INPUT_REMARK_GUARDIAN:
				dialog.setWhichViewShow(3, "", "", "", guardianRemark.getText().toString());
				dialog.setTitle(R.string.tip_inputRelation);
				dialog.setCustomView(null);
				dialog.setConfirmBtnListener(new View.OnClickListener() {
					public void onClick(View v) {
						String text = dialog.getInputString();
						if(verifyInput(text,1)){
							doModification(watchRemark.getText().toString(), text);
						}
					}
				});
				break;
			case DIALOG_INPUT_VOLUME:
				View inputVolume = getLayoutInflater().inflate(R.layout.view_volume, null);
				// SeekBar progress is zero-based while volume starts at one. For example, volume 5
				// sets progress 4, and the label shows progress+1, which is 5.
				final int volume = Integer.parseInt(switchVolume.getText());
				final TextView curVolume = (TextView)inputVolume.findViewById(R.id.tv_selectVolume_volume);
				curVolume.setText(volume+"");
				final SeekBar selectVolume = (SeekBar) inputVolume.findViewById(R.id.sb_selectVolume_volume);
				selectVolume.setProgress(volume-1);
				selectVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						curVolume.setText(Integer.toString(progress+1));
					}
				});
				dialog.setCustomView(inputVolume);
				dialog.setTitle(R.string.ws_watchVolume);
				dialog.setConfirmBtnListener(new View.OnClickListener() {
					public void onClick(View v) {
						String curVolumeCount = curVolume.getText().toString();
						// Confirming compares the label text with the starting volume. For
						// example, confirming "5" when the start was 5 only shows the no-change
						// tip.
						if(curVolumeCount.equals(String.valueOf(volume))){
							showTip(R.string.tip_noChange);
						}else{
							// The dialog stays open here; the HANDLER_PARAMETER_SET branch
							// dismisses it only on success.
							new Thread(setWatchParm(curVolumeCount,PARAM_VOLUME)).start(); //handler sucess to show
						}
					}
				});
				break;
			case DIALOG_INPUT_SHORTPHONE:
				View inputShortPhone = getLayoutInflater().inflate(
						R.layout.dialog_layout_set_shortphone, null);
				watch_info_guardian_shortphone = (EditText) inputShortPhone
						.findViewById(R.id.watch_info_guardian_shortphone);
				watch_info_wristband_shortphone = (EditText) inputShortPhone
						.findViewById(R.id.watch_info_wristband_shortphone);
				// The fields are prefilled from the shared Bound only when it holds non-empty
				// numbers.
				bound = (Bound) application.getOnWatch("WatchMap_Bound");
				if (bound!=null && bound.getWatchShortPhone()!=null&& !"".equals(bound.getWatchShortPhone())) {
					watch_info_wristband_shortphone.setText(bound.getWatchShortPhone());
				}
				if (bound != null && bound.getShortPhone() != null&& !"".equals(bound.getShortPhone())) {
					watch_info_guardian_shortphone.setText(bound.getShortPhone());
				}
				dialog.setCustomView(inputShortPhone);
				dialog.setTitle(R.string.tip_inputWatchShortPhone);
				dialog.setConfirmBtnListener(new View.OnClickListener() {
					public void onClick(View v) {
						String guardian_shortphone = watch_info_guardian_shortphone.getText().toString();
						String wristband_shortphone = watch_info_wristband_shortphone.getText().toString();
						// Lengths 0 or 3 to 15 pass, and 1, 2 or more than 15 are refused. For
						// example, "12" is refused, while "" passes and clears the number.
						if (guardian_shortphone.length() == 1 || guardian_shortphone.length() == 2 || guardian_shortphone.length()>15) {
							showTip("请输入3~15位的数字短号，或者空白取消短号");
						} else if(wristband_shortphone.length() == 1 || wristband_shortphone.length() == 2  ||  wristband_shortphone.length()>15){
							showTip("请输入3~15位的数字短号，或者空白取消短号");
						} else {
							set_shortphone(bound.getWristbandId(), bound.getGuardianId(), 
									guardian_shortphone,wristband_shortphone);
							dialog.dismiss();
						}
					}
				});
				break;
			case DIALOG_INPUT_TONE:
				break;
			
			case DIALOG_INPUT_SET_LANG:
				// Both the stored JSON and the built list are needed. Otherwise getLang(false)
				// fetches the list, and its handler branch reopens this dialog.
				if(application.sp.contains(SHARE_PREF_LANG_JSON) && langList != null){
					if (lngAdapter != null) {
						// Preselects the row whose code equals currentLngCode, so the dialog opens
						// on the active language.
						lngAdapter.setClickedByCode(currentLngCode);
					}
					
					dialog.setCustomView(langList);
					dialog.setTitle(R.string.ws_select_lang);
					dialog.setConfirmBtnListener(new View.OnClickListener() {
						public void onClick(View v) {
							
							if (lngAdapter != null) {
								// -1 means no row was chosen, and the user is asked to pick one.
								int code = lngAdapter.getItemOnclicked();
								if (code != -1) {
									Log.d("asd", "language select: "+code);
									new Thread(setWatchParm(code+"",PARAM_LANG)).start(); //handler to show
									// The label and currentLngCode change at once, without waiting
									// for the reply; the handler only shows a tip on success.
									currentLngCode = code;
									if(code == CODE_LNG_AUTO){
										tvLang.setText(R.string.ws_lang_auto);
									}else{
										tvLang.setText(R.string.ws_lang_manual);
									}
									dialog.dismiss();
								}else {
									Toast.makeText(More_setWatchInfo_Activity.this,
											R.string.tip_pls_select, Toast.LENGTH_SHORT).show();
								}
							}
						}
					});
				}else {
					getLang(false);
				}
				break;
		}
		dialog.refreshLayout();
		dialog.show();
	}
	
	private void showSelectiveDialog() {
		// Asks for confirmation before resetting. Confirm starts factorySetting and hides the
		// dialog, and cancel only hides it.
		final LongTimeHandleDialog selectDialog = new LongTimeHandleDialog(this, R.string.ws_factory_setting);
		selectDialog.showAndHideView(true, false);

		selectDialog.setConfirmListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				factorySetting();
				selectDialog.hide();
			}
		});

		selectDialog.setCancleListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selectDialog.hide();
			}
		});

		selectDialog.setDialogText(R.string.ws_is_reset_tip);
		selectDialog.show();
	}
	/*****
	 * 恢复出厂设置
	 */
	private void factorySetting() {
		// Sends the reset request. The reply is posted with sendToTarget, the message being bound
		// to handler by obtainMessage, and on OK the handler closes the screen.
		new Thread(new Runnable() {

			@Override
			public void run() {
				SResponse r = SBHttpClient.resetSettings(application.getWristbandId());
				if (r != null) {
					Message msg = handler.obtainMessage();
					Bundle b = new Bundle();
					msg.what = HANDLER_FACTORY_SETTING;
					b.putInt("code", r.getCode());
					if (r.getCode() != SBProtocol.OK) 
						b.putString("msg", r.getMsg());
					
					msg.setData(b);
					msg.sendToTarget();
				}
			}
		}).start();
	}
	
	/**
	 * The list is stored with commit, which writes before the message is sent, so initLngView in
	 * the handler reads the new JSON. isFromStart is passed through so the handler knows whether
	 * to reopen the dialog.
	 */
	private void getLang(final boolean isFromStart){
		new Thread(new Runnable() {
			@Override
			public void run() {
				SResponse response = SBHttpClient.getSupportLang(application.getWristbandId());
				if(response != null){
					Message msg = handler.obtainMessage();
					msg.what = HANDLE_SET_LANG;
					Bundle b = new Bundle();
					b.putInt("code", response.getCode());
					b.putBoolean("isFromStart", isFromStart);
					if(response.getCode() == SBProtocol.OK){
						application.sp.edit().putString(SHARE_PREF_LANG_JSON, response.getResult().toString()).commit();
					}else{
						b.putString("msg", response.getMsg());
					}
					msg.setData(b);
					msg.sendToTarget();
				}
			}
		}).start();
	}
	
	/**
	 * Returns false after showing a tip for empty text, for text equal to the current remark (type
	 * 0 is the watch remark, type 1 the guardian remark), or for more than 15 characters; a
	 * 16-character entry gets the too-many tip.
	 */
	public boolean verifyInput(String text,int type){
		if(text.equals("")||text==null){
			showTip(R.string.tip_inputNotNull);
			return false;
		}else if(type==0&&text.equals(watchRemark.getText().toString())){
			showTip(R.string.tip_noChange);
			return false;
		}else if(type==1&&text.equals(guardianRemark.getText().toString())){
			showTip(R.string.tip_noChange);
			return false;
		}else if(text.length()>15){
			showTip(
				String.format(getString(R.string.tip_tooMany),
					getString(type==0 ? R.string.remark : R.string.relation)));
			return false;
		}
		return true;
	}
	
	
	@Override
	public void finish() {
		// isRunning is cleared first so replies that arrive during or after closing are dropped by
		// the handler; any icon download in progress is cancelled.
		isRunning = false;
		if(downIconManager != null)
			downIconManager.cancle();
		if(progressDialog != null)
			progressDialog.dismiss();
		super.finish();
	}
	
	@Override
	protected void onDestroy() {
		// Also cleared here in case the activity is destroyed without passing through finish.
		isRunning = false;
		super.onDestroy();
	}
	
	/**
	 * Uploads the icon for the wristband; only the id is sent. onActivityResult calls saveIcon
	 * before starting this job.
	 */
	private Runnable setWatchIcon(){
		return new Runnable(){
			public void run() {
				SResponse response = SBHttpClient.setWatchIcon(application.getWristbandId()+"");
				if(response!=null){
					Message msg = new Message();
					Bundle b = new Bundle();
					msg.what = MSG_WATCH_SET_ICON;
					b.putInt("code", response.getCode());
					msg.setData(b);
					handler.sendMessage(msg);
				}
			}
		};
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results without data are ignored, which covers a cancelled picker or crop.
		if(data != null){
			switch (requestCode) {
				case INTENT_POSITION:
					// Below API 19 the picker's URI goes straight to the crop. Otherwise it is
					// turned into a file path by FilePathTrans and wrapped as a file URI; any
					// failure there is printed and stops the flow.
					if ( Build.VERSION.SDK_INT < 19){
						startPhotoZoom(data.getData());
					}
					else{
						try {
							File file = new File(FilePathTrans.getPath(this, data.getData()));
							startPhotoZoom(Uri.fromFile(file));
						} catch (Exception e) {
							e.printStackTrace();
						}
						
					}
					break;
					case INTENT_SILENCE_NEW:
						try {
							Bundle extras = data.getExtras();
							if (extras != null) {
								// The cropped bitmap comes back in the "data" extra because the
								// crop intent asks for return-data.
								Bitmap myBitmap = extras.getParcelable("data");
								// Scaled to 96 pixels high. A null from getSmall shows the
								// wrong-image tip instead of uploading.
								myBitmap = getSmall(myBitmap, 96);
								if (myBitmap != null) {
									saveIcon(myBitmap);
									watchIcon.setVisibility(View.INVISIBLE);
									new Thread(setWatchIcon()).start();
								} else {
									showTip(R.string.tip_noRightImg);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					break;
				default:
					break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Writes the bitmap as temp.jpg in the icon folder at JPEG quality 100, creating the folder if
	 * it is missing; any error is only printed.
	 */
	private void saveIcon(Bitmap bitmap1){
		if(bitmap1 != null){
			String path = SBProtocol.TBIT_FILE_ICON+"temp"+".jpg";
			try {
				File fs = new File(SBProtocol.TBIT_FILE_ICON);
				if(!fs.exists()){
					fs.mkdir();
				}
				String filename = "temp.jpg";
				File file = new File(fs, filename);
				file.createNewFile();
				FileOutputStream fos = new FileOutputStream(path);
				bitmap1.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				fos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/** 
	 * 从InputStream中读取数据，转换成byte[] 
	 */ 
	public static byte[] readStream(InputStream inStream) throws Exception { 
		// Copies the stream in 1024-byte chunks until read returns -1, then closes both streams
		// and returns the collected bytes.
		byte[] buffer = new byte[1024]; 
		int len = -1; 
		ByteArrayOutputStream outStream = new ByteArrayOutputStream(); 
		
		while ((len = inStream.read(buffer)) != -1) { 
			outStream.write(buffer, 0, len); 
		} 
		byte[] data = outStream.toByteArray(); 
		outStream.close(); 
		inStream.close(); 
		return data; 
	} 
	
	
	/** 
	* 把字节数组解码为Bitmap 
	*/ 
	public static Bitmap getPicFromBytes(byte[] bytes, 
		BitmapFactory.Options opts) throws Exception { 
		// Returns null for null bytes or when decoding throws; opts are used only when given.
		try{
			if (bytes != null) 
				if (opts != null) { 
					return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts); 
				}
				else { 
					return BitmapFactory.decodeByteArray(bytes, 0, bytes.length); 
				}
			}catch(Exception e){}
			return null; 
	} 
	
	/**
	 * Scales both axes by orign_size divided by the height, which keeps the aspect ratio. For
	 * example, 150x150 with size 96 gives 0.64 and 96x96, while 300x150 gives 192x96. Returns null
	 * if anything throws, for example on a null bitmap.
	 */
	public Bitmap getSmall(Bitmap bm, int orign_size ){
		Bitmap bm1 = null;
		try{
			int width = bm.getWidth();  //得到图片的宽，高   
			int height = bm.getHeight();
			int newWidth = orign_size;  //指定缩放高宽   
			int newHeight = orign_size;  
			float scaleHeight = ((float) newHeight) / height;  //取得想要缩放的matrix参数   
			Matrix matrix = new Matrix();   
			if( newWidth > newHeight ){
				matrix.postScale(newWidth, newWidth);
			}else{
				matrix.postScale(scaleHeight, scaleHeight); 
			}
			bm1 = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
		}catch(Exception e){}
		return bm1;
	}
	
	public void startPhotoZoom(Uri uri) {
        // Starts the platform crop action on the picked image and asks for a 1:1 crop of 150x150
        // pixels. The result returns under INTENT_SILENCE_NEW.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // crop为true是设置在开启的intent中设置显示的view可以剪裁
        intent.putExtra("crop", "true");
 
        // aspectX aspectY 是宽高的比例，这里设置的是正方形
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
 
        // outputX,outputY 是剪裁图片的宽高
        intent.putExtra("outputX", 150);
        intent.putExtra("outputY", 150);
        
        // Asks the crop activity to return the bitmap in the result extras, which onActivityResult
        // reads from the "data" key.
        intent.putExtra("return-data", true);
 
        startActivityForResult(intent, INTENT_SILENCE_NEW);
	}
}
