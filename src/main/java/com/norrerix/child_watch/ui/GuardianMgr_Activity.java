/*
 * Lists the guardians bound to the current wristband and lets the user unbind themselves, hand the
 * main role to another guardian, remove other guardians or add a vice guardian. Every server call
 * runs on a new thread and reports back through the single Handler from createHandler, sending a
 * Message whose "what" picks the case and whose Bundle carries "code" and, on FAIL, "msg".
 * getAllGuardianRunnable loads the bound list, orders it with setBoundsOrder, keeps the user's own
 * entry in userBoundInfo and refills tempList, guardianListInfo and guardianBeans, which the list
 * adapter and the main-guardian picker share. After the user's own bound is removed,
 * getWristbandInfo reloads the watch list into the application and the activity finishes with
 * result 1 or 2.
 */
package com.norrerix.child_watch.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.norrerix.child_watch.AppManager;
import com.norrerix.child_watch.R;
import com.norrerix.child_watch.SBApplication;
import com.norrerix.child_watch.SBHttpClient;
import com.norrerix.child_watch.SBProtocol;
import com.norrerix.child_watch.bean.Bound;
import com.norrerix.child_watch.bean.LngBean;
import com.norrerix.child_watch.bean.SResponse;
import com.norrerix.child_watch.popWindow.SpinerPopWindow;
import com.norrerix.child_watch.util.NumWithCircleTranslater;
import com.norrerix.child_watch.util.StringUtils;
import com.norrerix.child_watch.widgets.CircleImageView;
import com.norrerix.child_watch.widgets.CustomDialog;
import com.norrerix.child_watch.widgets.CustomProgressDialog;
import com.norrerix.child_watch.widgets.LongTimeHandleDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GuardianMgr_Activity extends BaseActivity {

	private TextView text_beforeUserName;

	private TextView userName;

	private CircleImageView myIcon;

	private TextView guardianNo;

	private ListView guardianInfo;

	private GuardianMgrAdapter adapter;
	
	/**
	 * Values of Message.what that route each background result to its case in the handler; the
	 * add, remove and watch-list requests each send one value, and changeMainGuardian sends one of
	 * two.
	 */
	private final int HANDLER_ALL_BOUND_GET = 0;

	private final int HANDLER_BOUND_REMOVE = 1;

	private final int HANDLER_MAIN_GUARDIAN_CHANGE = 2;

	private final int HANDLER_VICE_GUARDIAN_ADD = 3;

	private final int HANDLER_WATCH_BOUND_GET = 4;

	/**
	 * Sent by changeMainGuardian when the handover is the first step of the user unbinding
	 * themselves; its success case then starts removeBound for the user.
	 */
	private final int HANDLER_MAIN_GUARDIAN_CHANE_AND_UNBIND = 5; 

	/**
	 * Has the value 1, the same literal that is passed to startActivityForResult and checked in
	 * onActivityResult.
	 */
	private final int REQUEST_ADD_GUARDIAN = 1;

	private SBApplication application;

	/**
	 * One map per other guardian, with the keys name, guardianId, wristbandId and isMain, in the
	 * same order as guardianListInfo, so a list row position indexes both.
	 */
	private List<Map<String, Object>> tempList = new ArrayList<Map<String, Object>>();

	private ImageButton showDialogAddGuardian;

	// 显示提示信息
	private CustomProgressDialog progressDialog;
	
	/**
	 * A single confirmation dialog reused for every yes/no prompt; showTipDialog replaces its text
	 * and both listeners each time.
	 */
	private LongTimeHandleDialog tipDialog;
	
	/**
	 * Other guardians, excluding the user, backing the list adapter; it is only cleared and
	 * refilled on the UI thread.
	 */
	private ArrayList<Bound> guardianListInfo = new ArrayList<Bound>();

	private CustomDialog addDialog;

	private EditText mAddVice_Phone;

	private EditText mAddVice_WatchRemark;

	private EditText mAddVice_relation;

	/**
	 * Relation choices for setRelation, which ignores any position outside this list.
	 */
	private List<String> nameList = new ArrayList<String>();

	// 自定义弹出窗体
	private SpinerPopWindow mSpinerPopWindow;

	/**
	 * The user's own bound entry, assigned on the loading thread when an entry's guardian id
	 * matches the application's guardian id.
	 */
	private Bound userBoundInfo;

	/**
	 * Set in onCreate and cleared by finish and onDestroy; the handler and the load runnable check
	 * it so that late results are dropped.
	 */
	private boolean isRunning;

	private Handler handler;

	/**
	 * True while the pending removal is the user's own bound, which makes a successful
	 * HANDLER_BOUND_REMOVE reload the watch list instead of the guardian list.
	 */
	private boolean isUnbindMe = false;
	/**
	 * Picker of vice guardians for the main-guardian handover; each LngBean carries a guardian id
	 * as its language code and the guardian remark as its name.
	 */
	private SetLangAdapter guardAdapter;
	private ArrayList<LngBean> guardianBeans = new ArrayList<LngBean>();
	private ListView guardList;
	/**
	 * Main-guardian picker, created on first use in showChangeBondDialog and reused afterwards.
	 */
	private CustomDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guardianmgr);
		isRunning = true;
		application = SBApplication.getInstance();
		tipDialog = new LongTimeHandleDialog(this, R.string.guardianManager);
		progressDialog = new CustomProgressDialog(this);
		// The handler must exist before getAllGuradian starts its thread, because that thread
		// posts to it; the progress dialog stays up until the HANDLER_ALL_BOUND_GET case dismisses
		// it.
		handler = createHandler();
		initView();
		progressDialog.setMessage(getString(R.string.gm_gettingGuardianInfo));
		progressDialog.show();
		getAllGuradian();

	}

	private void initView() {
		text_beforeUserName = (TextView) findViewById(R.id.tv_im_guardianMgr);

		userName = (TextView) findViewById(R.id.tv_userName_guardianMgr);

		guardianNo = (TextView) findViewById(R.id.tv_guardian_no);

		// Needs userBoundInfo from a successful load. A main guardian with other guardians must
		// first hand over the main role through the picker; anyone else confirms and is unbound
		// directly.
		findViewById(R.id.btn_doCancleMyBound_guardianMgr).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (userBoundInfo.getIsMain() == 1
								&& guardianListInfo.size() > 0) {
							showChangeBondDialog();
						} else {
							// Makes the handler's success branch for the coming removal reload the
							// watch list, because the user will no longer be bound to this
							// wristband.
							isUnbindMe = true;
							showTipDialog(R.string.gm_tip_unbind, new OnClickListener() {
								
								@Override
								public void onClick(View arg0) {
									progressDialog.setMessage(getString(R.string.gm_unbounding));
									progressDialog.show();
									removeBound(application.getWristbandId(),
											application.getGuardianId());
									tipDialog.hide();
								}
							}, new OnClickListener() {
								
								@Override
								public void onClick(View arg0) {
									tipDialog.hide();
								}
							});
						}
						
					}
				});

		findViewById(R.id.ib_doBack_guardianMgr).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});

		myIcon = (CircleImageView) findViewById(R.id.cv_myIcon_guardianMgr);

		showDialogAddGuardian = (ImageButton) findViewById(R.id.ib_addGuardian_guardianMgr);
		showDialogAddGuardian.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes the watch remark to the add screen; when it returns RESULT_OK,
				// onActivityResult reloads the guardian list.
				Intent intent = new Intent(GuardianMgr_Activity.this, ActivityAddSeconderyGuardian.class);
				intent.putExtra("watch_remark", userBoundInfo.getWristbandRemark());
				startActivityForResult(intent, 1);
			}
		});

		guardianInfo = (ListView) findViewById(R.id.lv_showGuardian_guradianMgr);
		// The adapter wraps guardianListInfo itself, so refilling that list and calling
		// notifyDataSetChanged refreshes the rows.
		adapter = new GuardianMgrAdapter(GuardianMgr_Activity.this,guardianListInfo);
		guardianInfo.setAdapter(adapter);
	}
	/**
	 * Builds a new picker ListView and adapter over guardianBeans; the handler calls it on every
	 * successful load, so guardList and guardAdapter are replaced each time.
	 */
	private void initLngView(){
		guardList = new ListView(this);
		guardAdapter = new SetLangAdapter(this, guardianBeans);
		guardList.setAdapter(guardAdapter);
		guardList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Log.d("asd", "lang code: " + guardianBeans.get(position).getLanguageCode());
				// Records the chosen row; the picker's confirm button reads it back through
				// getItemOnclicked as a guardian id, with -1 meaning nothing chosen.
				guardAdapter.setClicked(position);
			}
		});
	}
	/**
	 * 验证输入是否合格
	 * 
	 * @return
	 */
	private boolean verifyInput() {
		// Copies the three fields into the toAdd_ strings that addViceGuardian later sends. The
		// first empty field stops with its own tip; after that, remark and relation are each
		// capped at 30 by calculateTextLength, so a 31-unit remark shows tip_tooMany filled with
		// the remark label and returns false.
		toAdd_phone = mAddVice_Phone.getText().toString();
		toAdd_wirstbandReamrk = mAddVice_WatchRemark.getText().toString();
		toAdd_relation = mAddVice_relation.getText().toString();
		if (toAdd_phone.equals("") || toAdd_phone == null) {
			showTip(R.string.tip_inputPhoneNumber);
			return false;
		}
		if (toAdd_wirstbandReamrk.equals("") || toAdd_wirstbandReamrk == null) {
			showTip(R.string.tip_inputWatchRemark);
			return false;
		}
		if (toAdd_relation.equals("") || toAdd_relation == null) {
			showTip(R.string.tip_inputRelation);
			return false;
		}

		if (StringUtils.calculateTextLength(toAdd_wirstbandReamrk) > 30) {
			showTip(String.format(getString(R.string.tip_tooMany),
					getString(R.string.gm_watchRemark)));
			return false;
		} else if (StringUtils.calculateTextLength(toAdd_relation) > 30) {

			showTip(String.format(getString(R.string.tip_tooMany),
					getString(R.string.relation)));
			return false;
		}

		return true;

	}

	private void setRelation(final int pos) {
		// Only a position inside nameList changes the relation text; any other position leaves it
		// untouched.
		if (pos >= 0 && pos < nameList.size()) {
			String value = nameList.get(pos);
			mAddVice_relation.setText(value);
		}
	}

	private void showSpinWindow() {
		// Gives the popup the width of the relation field and opens it directly below that field.
		mSpinerPopWindow.setWidth(mAddVice_relation.getWidth());
		mSpinerPopWindow.showAsDropDown(mAddVice_relation);

	}

	@SuppressLint("HandlerLeak")
	private Handler createHandler() {
		// Created in onCreate on the main thread, so the no-argument Handler binds to the main
		// looper and every case runs on the UI thread; nothing is handled once isRunning is false.
		return new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if(isRunning){
					super.handleMessage(msg);
					Bundle b = msg.getData();
					// Read once for all cases; Bundle.getInt returns 0 when the key is absent.
					int code = b.getInt("code");
					switch(msg.what){
					case HANDLER_ALL_BOUND_GET:
						if(code == SBProtocol.OK){
							progressDialog.dismiss();
							// 获取监护人信息成功
							initLngView();
							// No entry matched the user's guardian id, so the user is treated as
							// unbound: a tip is shown and the watch list is reloaded instead of
							// drawing this screen.
							if(userBoundInfo == null){
								showTip(R.string.tip_hadUnbinded);
								progressDialog.setMessage(getString(R.string.load_loadWatchInfo));
								progressDialog.show();
								new Thread(getWristbandInfo()).start();
								return;
							}
							int textColor;
							String temp;
							// The loader puts "isMain" only for a main user, and getBoolean falls
							// back to false, so a missing key selects the vice layout without row
							// actions or the add button.
							if(b.getBoolean("isMain")){
								textColor = getResources().getColor(R.color.orange);
								temp = getString(R.string.gm_main);
								setListItemClick();
								showDialogAddGuardian.setVisibility(View.VISIBLE);
								myIcon.setImageResource(R.drawable.ic_main_guardian);
							}else{
								textColor = getResources().getColor(R.color.gray_6);
								temp = getString(R.string.gm_vice);
								guardianInfo.setOnItemClickListener(null);
								showDialogAddGuardian.setVisibility(View.GONE);
								myIcon.setImageResource(R.drawable.ic_vice_guardian);
							}
							text_beforeUserName.setText(String.format(getResources().getString(
									R.string.before_userName), temp));
							userName.setTextColor(textColor);
							userName.setText(userBoundInfo.getGuardianRemark());
							// Shows the order number that setBoundsOrder gave the user's entry,
							// converted by NumWithCircleTranslater.
							guardianNo.setText(getString(R.string.gm_guardian_no)+ NumWithCircleTranslater.getNumWithCircle(userBoundInfo.getGuardianOrder()));
							adapter.notifyDataSetChanged();
							// A saved icon for this guardian id replaces the default drawable
							// chosen above when the file exists.
							String iconPath = SBProtocol.TBIT_FILE_ICON + "g"+application.getGuardianId()+".jpg";
							if( new File(iconPath).exists()){
								myIcon.setImageBitmap(BitmapFactory.decodeFile(iconPath));
							}
						}else {
							// The load runnable is handed over so that the request can be
							// repeated.
							handleConnectionNotSuc(code, b.getString("msg"), true,getAllGuardianRunnable(), R.string.gm_guardianInfo);
						}
						break;
						
					case HANDLER_MAIN_GUARDIAN_CHANGE:
						progressDialog.dismiss();
						if(code == SBProtocol.OK){
							showTip(R.string.tip_setMainGuardianSuc);
							// After the handover the user is no longer main, so the add button is
							// hidden and the reload switches the screen to the vice layout.
							showDialogAddGuardian.setVisibility(View.GONE);
							getAllGuradian();
							
						}else {
							handleConnectionNotSuc(code, b.getString("msg"), true);
						}
						break;
					case HANDLER_BOUND_REMOVE:
						progressDialog.dismiss();
						if(code == SBProtocol.OK){
							showTip(R.string.tip_releaseBoundSuc);
							// A removal of the user's own bound leaves nothing to list, so the
							// watch list is fetched instead of the guardians.
							if(isUnbindMe){
								progressDialog.setMessage(getString(R.string.load_loadWatchInfo));
								progressDialog.show();
								new Thread(getWristbandInfo()).start();
							}else{
								getAllGuradian();
							}
						}else{
							handleConnectionNotSuc(code, b.getString("msg"), true);
							// Both failure codes clear the flag, so a later removal of another
							// guardian reloads the guardian list again.
							if(code == SBProtocol.FAIL){
								isUnbindMe = false;
							}else if(code == SBProtocol.CON_FAIL){
								isUnbindMe = false;
							}
						}
						break;
						
					case HANDLER_VICE_GUARDIAN_ADD:
						progressDialog.dismiss();
						if(code == SBProtocol.OK){
							showTip(R.string.tip_addViceGuardianSuc);
							getAllGuradian();
							addDialog.dismiss();
						}else{
							handleConnectionNotSuc(code, b.getString("msg"), true);
						}
						break;
								
					case HANDLER_WATCH_BOUND_GET:
						code = b.getInt("code");
						if (code == SBProtocol.OK) {
							progressDialog.dismiss();
							// Picks the first remaining watch, broadcasts the "tbit.position"
							// action and returns result 1; with no watch ids it turns off auto
							// login and returns result 2.
							if(application.watchId != null && application.watchId.size() != 0){
								
								application.setWristbandId(application.watchId.get(0));
								Intent intent = new Intent();
								intent.setAction("tbit.position");
								sendBroadcast(intent);
								setResult(1);
								finish();
							}else{
								application.sp.edit().putBoolean("sp_autoLogin", false).commit();
								setResult(2);
								finish();
							}
							// 获取宝贝信息成功
						}else {
							// Offers a retry of the same watch-list request, or a return to login.
							showErrorDialog(GuardianMgr_Activity.this, getWristbandInfo(), getString(R.string.bound_watchList));
						}
						break;
					case HANDLER_MAIN_GUARDIAN_CHANE_AND_UNBIND:
						// The main role has moved away, so the user's own bound can now be
						// removed; the flag sends the following HANDLER_BOUND_REMOVE result to the
						// watch-list reload.
						if(code == SBProtocol.OK){
							showDialogAddGuardian.setVisibility(View.GONE);
							isUnbindMe = true;
							removeBound(application.getWristbandId(), application.getGuardianId());
						}else{
							handleConnectionNotSuc(code, b.getString("msg"), true);
						}
						break;
					}
				}
			}
			
			
		};
	}

	
	/**
	 * Each call starts a new thread, so repeated reloads may overlap.
	 */
	private void getAllGuradian() {
		new Thread(getAllGuardianRunnable()).start();
	}
	
	/**
	 * Returned as a Runnable so that the failure path in the handler can run the same load again.
	 */
	private Runnable getAllGuardianRunnable(){
		return new Runnable() {
			@Override
			public void run() {
				if(isRunning){
					SResponse response = SBHttpClient.getByWristbandId(application.getWristbandId());
					// A null response sends no message, so the progress dialog stays on screen.
					if(response != null){
						Message message = new Message();
						Bundle b = new Bundle();
						message.what = HANDLER_ALL_BOUND_GET;
						b.putInt("code", response.getCode());
						if(response.getCode() == SBProtocol.OK){
							// All three lists are built anew and swapped in on the UI thread, so a
							// reload never appends duplicates.
							final List<Map<String, Object>> newTempList = new ArrayList<Map<String, Object>>();
							final List<Bound> newGuardians = new ArrayList<Bound>();
							final List<LngBean> newBeans = new ArrayList<LngBean>();
							List<Bound> tempBounds = (List<Bound>) response.getResult();
							// Orders the list in place before it is split into the user's own
							// entry and the other guardians.
							setBoundsOrder(tempBounds);
							
							for (Bound b2 : tempBounds) {
								if(b2.getGuardianId().intValue() == application.getGuardianId()){// 判断是否为我自己
									userBoundInfo = b2;
									if(b2.getIsMain() == 1){
										// Set only for the user's main entry; the handler reads it
										// with a false default.
										b.putBoolean("isMain", true);
									}
								}else{
									newGuardians.add(b2);
									Map<String, Object> map = new HashMap<String, Object>();
									map.put("name", b2.getGuardianRemark());
									map.put("guardianId", b2.getGuardianId());
									map.put("wristbandId", b2.getWristbandId());
									map.put("isMain", (b2.getIsMain()==1));
									newTempList.add(map);
									// Only vice guardians become choices for taking over the main
									// role.
									if(b2.getIsMain() != 1){
										LngBean bean = new LngBean();
										bean.setLanguageCode(b2.getGuardianId());
										bean.setLanguageName(b2.getGuardianRemark());
										newBeans.add(bean);
									}
								}
							}
							
							// Posted before sendMessage on the same queue, so the lists are
							// refilled before the HANDLER_ALL_BOUND_GET case calls
							// notifyDataSetChanged.
							handler.post(new Runnable() {
								@Override
								public void run() {
									tempList.clear();
									tempList.addAll(newTempList);
									guardianListInfo.clear();
									guardianListInfo.addAll(newGuardians);
									guardianBeans.clear();
									guardianBeans.addAll(newBeans);
									adapter.notifyDataSetChanged();
									if (guardAdapter != null) {
										guardAdapter.notifyDataSetChanged();
									}
								}
							});
						}if(response.getCode() == SBProtocol.FAIL){
							b.putString("msg", response.getMsg());
						}
						message.setData(b);
						handler.sendMessage(message);
					}
				}
			}
		};
	}
	
	/**
	 * Gives the main guardian order 1 and moves it to the front, then numbers the rest from 2 in
	 * ascending guardianId. Example: ids 7 (main), 12 and 5 become the list [7, 5, 12] with orders
	 * 1, 2 and 3.
	 */
	private void setBoundsOrder(List<Bound> bounds){
		Bound mainGuard = null;
		int order = 2;
		for (int i=0;i<bounds.size();i++) {
			Bound b = bounds.get(i);
			if(b.getIsMain() == 1){
				b.setGuardianOrder(1);
				mainGuard = b;
				bounds.remove(i);
			}
		}
		
		Collections.sort(bounds, new BoundComparetor());
		for (int i=0;i<bounds.size();i++) {
			Bound b = bounds.get(i);
			b.setGuardianOrder(order);
			order++;
		}
		bounds.add(0, mainGuard);
	}
	
	/**
	 * Sorts bounds by guardianId in ascending order, comparing the unboxed ids by subtraction.
	 */
	class BoundComparetor implements Comparator<Bound>{
		@Override
		public int compare(Bound lhs, Bound rhs) {
			return lhs.getGuardianId() - rhs.getGuardianId();
		}
	}

	/**
	 * Written by verifyInput on the UI thread and read by the addViceGuardian thread.
	 */
	private String toAdd_phone;
	private String toAdd_wirstbandReamrk;
	private String toAdd_relation;

	/**
	 * On OK the handler shows a tip, reloads the list and dismisses addDialog; on failure the
	 * dialog stays open.
	 */
	private void addViceGuardian() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				SResponse response = SBHttpClient.addAssistant(application
						.getWristbandId(), toAdd_phone, toAdd_wirstbandReamrk,
						toAdd_relation);
				if (response != null) {
					Message message = new Message();
					Bundle b = new Bundle();
					message.what = HANDLER_VICE_GUARDIAN_ADD;
					b.putInt("code", response.getCode());
					if(response.getCode() == SBProtocol.FAIL){
						b.putString("msg", response.getMsg());
					}
					message.setData(b);
					handler.sendMessage(message);
				}
			}
		}).start();
	}
	
	/**
	 * Serves both the user's own unbinding and the removal of another guardian; the handler tells
	 * them apart through isUnbindMe.
	 */
	private void removeBound(final int wristbandId, final int guardianId){
		new Thread(new Runnable() {
			@Override
			public void run() {
				SResponse response = SBHttpClient.removeBound(wristbandId, guardianId);
				if(response != null){
					Message message = new Message();
					Bundle b = new Bundle();
					message.what = HANDLER_BOUND_REMOVE;
					b.putInt("code", response.getCode());
					if(response.getCode() == SBProtocol.FAIL){
						b.putString("msg", response.getMsg());
					}
					message.setData(b);
					handler.sendMessage(message);
				}
			}
		}).start();
	}
	
	/**
	 * isUnbondNeeded only selects the Message.what, so a single tranMain request drives both the
	 * plain handover and handover-then-unbind.
	 */
	private void changeMainGuardian(final int wristbandId, final int guardianId, final boolean isUnbondNeeded){
		new Thread(new Runnable() {
			@Override
			public void run() {
				SResponse response = SBHttpClient.tranMain(wristbandId, guardianId);
				if(response != null){
					Message message = new Message();
					Bundle b = new Bundle();
					if(isUnbondNeeded){
						message.what = HANDLER_MAIN_GUARDIAN_CHANE_AND_UNBIND;
					}else{
						message.what = HANDLER_MAIN_GUARDIAN_CHANGE;
					}
					b.putInt("code", response.getCode());
					if(response.getCode()== SBProtocol.FAIL){
						b.putString("msg", response.getMsg());
					}
					message.setData(b);
					handler.sendMessage(message);
				}
			}
		}).start();
	}
	
	private Runnable getWristbandInfo() {
		return new Runnable() {
			@Override
			public void run() {
				// On OK the application's watch ids are cleared first; an empty result goes to
				// login without sending a message, and otherwise each watch gets a fresh global
				// map holding its bound, SIM number and machine number.
				SResponse response = SBHttpClient.getByGuardianIdAndOther();
				if (response != null) {
					Message message = new Message();
					Bundle b = new Bundle();
					message.what = HANDLER_WATCH_BOUND_GET;
					b.putInt("code", response.getCode());
					if (response.getCode() == SBProtocol.OK) {
						//先清空再放
						application.watchId.clear();
						if(((List<Bound>)response.getResult()).size() <= 0){
							AppManager.toLogin(false);
							return;
						}
						for (Bound b2 : (List<Bound>) response.getResult()) {
							HashMap<String, Object> watchMap = new HashMap<String, Object>();
							application.putGlobal(b2.getWristbandId(), watchMap);
							application.watchId.add(b2.getWristbandId());
							// 绑定信息
							application.putOnWatch(b2.getWristbandId(), "WatchMap_Bound", b2);
							// A failure while storing the SIM or machine number is only printed,
							// and the loop goes on to the next watch.
							try {
								application.putOnWatch(b2.getWristbandId(), "WatchMap_SimNo", b2.getSimNO());
								application.putOnWatch(b2.getWristbandId(), "WatchMap_MachineNo", b2.getMachineNO());
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					message.setData(b);
					handler.sendMessage(message);
				}
			}
		};
	}
	
	/**
	 * Installed only for a main guardian; each row offers "set as main" and "release bind", and
	 * both ask for confirmation first.
	 */
	private void setListItemClick(){
		guardianInfo.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, final int position,
					long arg3) {
				String[] dialogText = new String[]{
						getString(R.string.gm_setAsMainGuardian),
						getString(R.string.gm_releaseBind),
				};
				new AlertDialog.Builder(GuardianMgr_Activity.this)
				.setTitle((String)tempList.get(position).get("name"))
				.setItems(dialogText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The row position indexes tempList, which is kept in the same order as
						// the adapter's guardianListInfo.
						final int guardianId = (Integer)tempList.get(position).get("guardianId");
						final int wristbandId = (Integer)tempList.get(position).get("wristbandId");
						switch (which) {
						case 0:
							progressDialog.setMessage(getString(R.string.operation_setMainGuradian));
							progressDialog.dismiss();
							showTipDialog(R.string.gm_tip_change_guardian, new OnClickListener() {
								
								@Override
								public void onClick(View v) {
									changeMainGuardian(wristbandId, guardianId, false);
									tipDialog.hide();
								}
							}, new OnClickListener() {
								
								@Override
								public void onClick(View v) {
									tipDialog.hide();
								}
							});
							break;
						case 1:
							progressDialog.setMessage(getString(R.string.operation_removeGuardian));
							progressDialog.dismiss();
							showTipDialog(R.string.gm_tip_remove_guardian, new OnClickListener() {
								
								@Override
								public void onClick(View arg0) {
									removeBound(wristbandId, guardianId);
									tipDialog.hide();
								}
							}, new OnClickListener() {
								
								@Override
								public void onClick(View arg0) {
									tipDialog.hide();
								}
							});
							break;
						default:
							break;
						}
					}
				}).show();
			}
		});
	}
	
	public void showErrorDialog(Activity context,final Runnable doAgain,String showInfo){
        // Cannot be cancelled, so the user must choose: cancel goes to login, and retry runs
        // doAgain on a new thread.
        final Dialog dialog = new Dialog(context, R.style.AwakenDialog);
        dialog.setContentView(R.layout.dialog_err_tip);
        dialog.setCancelable(false);
        ((Button)dialog.findViewById(R.id.btn_doCancle_errorDialog)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				AppManager.toLogin(false);
			}
		});
        ((Button)dialog.findViewById(R.id.btn_doAgain_errorDialog)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				new Thread(doAgain).start();
			}
		});
        ((TextView)dialog.findViewById(R.id.tv_content_errorDialog)).setText(String.format(getResources().getString(R.string.getInfo_error), showInfo));
        dialog.show();
	}


	/**
	 * 监护人列表选择对话框
	 */
	private void showChangeBondDialog() {
		// Built once and then reused; on first use it returns without showing anything if
		// initLngView has not yet created guardList.
		if (dialog == null)  {
			dialog = new CustomDialog(this, R.string.gm_select_main_guardian, 2);
			if (guardList == null) {
				return;
			}
			dialog.setCustomView(guardList);

			dialog.setConfirmBtnListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The picker's selection is used directly as the guardian id for the handover;
					// -1 means no row was chosen.
					int code = guardAdapter.getItemOnclicked();
					if (code != -1) {
						changeMainGuardian(application.getWristbandId(), code, true);
						dialog.hide();
					} else {
						Toast.makeText(GuardianMgr_Activity.this, R.string.tip_pls_select, Toast.LENGTH_SHORT).show();
					}
				}
			});

		}

		dialog.show();
	}
	
	private void showTipDialog(int content, OnClickListener confirmListener, OnClickListener cancleListener){
		// Sets up the shared tipDialog for a two-button prompt and installs the given text and
		// listeners before showing it.
		tipDialog.showAndHideView(true, false);
		tipDialog.setConfirmListener(confirmListener);
		tipDialog.setCancleListener(cancleListener);
		tipDialog.setDialogText(content);
		tipDialog.show();
	}
	

	@Override
	public void finish() {
		// Clears isRunning before super.finish so that queued handler messages are ignored, and
		// dismisses the progress dialog so it does not outlive the activity.
		isRunning = false;
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		super.finish();
	}
	
	@Override
	protected void onDestroy() {
		// Cleared here as well, for an activity destroyed without finish being called.
		isRunning = false;
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reloads the guardian list only when the add-guardian screen, started with request code
		// 1, returns RESULT_OK.
		if(requestCode == 1 && resultCode == RESULT_OK){
			Log.d("asd", "result from addguardian");
			getAllGuradian();
		}
	}

}
