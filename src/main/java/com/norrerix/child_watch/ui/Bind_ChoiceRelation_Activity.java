/*
 * Lets the user pick their relation to a watch from a six-cell grid or type a custom one, confirms
 * the choice in a dialog, then binds the watch and runs the follow-up steps. Worker threads post
 * Messages to one Handler, and each what code starts the next step. The chain runs from the bind
 * result, to the wristband id for machineNO, to the watch's SIM number, and then to either the
 * secondary-guardian screen or the SIM-setup screen. A failed id lookup, or an OK result from a
 * child screen, falls back to loading the watch list. machineNO, watchRemark and isShowMap come
 * from intent extras read in onResume, and watchRelation must be set by the grid or the custom
 * dialog before doBind sends it.
 */
package com.norrerix.child_watch.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.igexin.sdk.PushManager;
import com.norrerix.child_watch.AppManager;
import com.norrerix.child_watch.R;
import com.norrerix.child_watch.SBApplication;
import com.norrerix.child_watch.SBHttpClient;
import com.norrerix.child_watch.SBProtocol;
import com.norrerix.child_watch.bean.Bound;
import com.norrerix.child_watch.bean.SResponse;
import com.norrerix.child_watch.bean.Wristband;
import com.norrerix.child_watch.push.PushReceiver;
import com.norrerix.child_watch.widgets.CustomDialog;
import com.norrerix.child_watch.widgets.CustomProgressDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 绑定界面的第二界面，选择与手表对应的关系
 *
 */
public class Bind_ChoiceRelation_Activity extends BaseActivity{

	private SBApplication application;
	private CustomDialog dialog;
	private CustomProgressDialog progressDialog;
	private boolean isFromMenu;
	private boolean isShowMap;
	private TextView choiceName;
	private ImageView choiceImage;
	private SimpleAdapter adapter;
	/**
	 * Relation text sent with the bind request; set by a grid tap or by the custom-input dialog,
	 * and shown in the confirm dialog.
	 */
	private String watchRelation;
	private String watchRemark;
	/**
	 * Watch number from the launching intent; used for the bind request and to find the matching
	 * entry among the guardian's bound watches in getWristbandId.
	 */
	private String machineNO;
	/**
	 * Created in onCreate on the main thread, so every message posted by the worker threads is
	 * handled on the UI thread.
	 */
	private Handler handler;
	
	private final int HANDLE_BIND = 1;//绑定后的操作
	private final int HANDLE_GET_WATCHINFO = 2;//获取手表信息后的操作
	private final int HANDLE_HAD_SIM = 3;//手表已设置好SIM卡，可直接进入添加副监护人界面
	private final int HANDLE_HAD_NO_SIM = 4;//手表尚未设置SIM卡，需进入设置SIM卡界面
	private final int HANDLER_SIM_CHECK = 5;//准备轮询检测SIM卡
	private final int HANDLER_GET_WRISTBANID = 6;//获取WatchId
	/**
	 * Parallel to relationImg: index i of both arrays forms one grid cell, so both must hold at
	 * least six entries, because initView reads indices 0 to 5.
	 */
	private String[] relationName = {"爸爸","妈妈","爷爷","奶奶","外公","外婆"};//手表对应的关系名称
	private int[] relationImg = {R.drawable.ic_father,R.drawable.ic_mother,R.drawable.ic_grandpa_f,R.drawable.ic_grandma_f,R.drawable.ic_grandpa_m,R.drawable.ic_grandma_m};//手表对应关系的图片id
	private List<HashMap<String, Object>> list = null;//显示手表绑定的关系
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.activity_bind_relation);
		isFromMenu = getIntent().getBooleanExtra("fromMenu", false);
		application = SBApplication.getInstance();
		// The handler is created before initView wires any listener, so no worker thread can post
		// to a null handler.
		handler = createHandler();
		progressDialog = new CustomProgressDialog(this);
		// One dialog instance is reused for custom input, bind confirmation and the success
		// notice; each use resets title, content view and confirm listener before show.
		dialog = new CustomDialog(this, R.string.relation, 2);
		initView();
	}
	/**
	 * 初始化界面
	 */
	private void initView(){
		//点击事件：返回上一界面
		findViewById(R.id.ib_doBack_bindRelation).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		GridView mGridView = (GridView) findViewById(R.id.gv_allRelation_bindRelation);
		
		// An empty StateListDrawable has no states, so the grid draws no highlight of its own; the
		// selection is shown through setSelected on the cell's image and text.
		StateListDrawable selectDrawable = new StateListDrawable();
		
		mGridView.setSelector(selectDrawable);
		list = new ArrayList<HashMap<String, Object>>();
		for(int i=0;i<6;i++){
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("image", relationImg[i]);
			map.put("name", relationName[i]);
			list.add(map);
		}
		// Maps the "image" key to the cell's ImageView and the "name" key to its TextView, in that
		// order.
		adapter = new SimpleAdapter(this, list, R.layout.item_relation, new String[]{"image", "name"}, new int[]{R.id.gridview_img,R.id.gridview_text});
		mGridView.setAdapter(adapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ImageView lastImage = (ImageView) view.findViewById(R.id.gridview_img);
				watchRelation = ((TextView)view.findViewById(R.id.gridview_text)).getText().toString();
				// Tapping the cell that is already selected skips reselection but still reopens
				// the confirm dialog. Tapping a new cell selects its image and text and clears the
				// previous pair.
				if(choiceImage != lastImage){
					lastImage.setSelected(true);
					TextView lastName = (TextView) view.findViewById(R.id.gridview_text);
					lastName.setSelected(true);
					if(choiceName != null)
						choiceName.setSelected(false);
					choiceName = lastName;
					
					if(choiceImage != null)
						choiceImage.setSelected(false);
					choiceImage = lastImage;
					watchRelation = choiceName.getText().toString();
				}
				showAddDialog();
				
			}
		});
		//定制自己喜欢的监护人关系
		findViewById(R.id.btn_otherRelation_bindRelation).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.setTitle(R.string.bound_inputGuardianRemark);
				dialog.setBtnText(R.string.confirm);
				dialog.setWhichViewShow(3,new int[]{R.string.bound_inputGuardianRemark});
				dialog.setCustomView(null);
				
				dialog.setConfirmBtnListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						String temp = dialog.getInputString();
						// Empty input or input longer than 15 characters only shows a tip and
						// keeps the dialog open; valid text replaces any grid choice.
						if(temp.equals("") || temp==null){
							showTip(R.string.bound_inputGuardianRemark);
						}else if(temp.length()>15){
							showTip(R.string.tip_relation_too_long);
						}else{
							watchRelation = temp;
							dialog.dismiss();
							showAddDialog();
						}
					}
				});
				dialog.refreshLayout();
				dialog.show();
			}
		});
	}
	
	@SuppressLint("HandlerLeak")
	private Handler createHandler(){
		return new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				Bundle b = msg.getData();
				int code = b.getInt("code");
				switch (msg.what) {
				case HANDLE_BIND://绑定后的操作
					// The binding spinner closes first; on OK it is reopened with the loading
					// message while getWristbandId runs, otherwise the server message goes to
					// handleConnectionNotSuc.
					progressDialog.dismiss();
					if(code == SBProtocol.OK){
						progressDialog.setMessage(getResources().getString(R.string.tip_loadingWatchInfo));
						progressDialog.show();
						showTip(R.string.bound_success);
						getWristbandId();
					}else{
						handleConnectionNotSuc(code, b.getString("msg"), true);
					}
					break;
				case HANDLE_GET_WATCHINFO://获取手表信息后的操作
					code = b.getInt("code");
					if(code != SBProtocol.OK){
						// The error dialog is handed a new getWristbandInfo runnable together with
						// the watch-list label.
						application.showErrorDialog(Bind_ChoiceRelation_Activity.this, getWristbandInfo(),getString(R.string.bound_watchList));
					}else{
						Intent i = new Intent();
						progressDialog.dismiss();
				        // Continues only when the app holds at least one watch id; the first id
				        // becomes the current wristband.
				        if(application.watchId.size()!=0){
				        	i.setAction("tbit.linkFali");
				        	SBApplication.getInstance().sendBroadcast(i);
				        	application.setWristbandId(application.watchId.get(0));
				        	// When the flow started with the map flag, push is initialised with
				        	// heartbeat interval 5, the login check is flagged and the map screen
				        	// opens. Otherwise a non-cancelable success dialog returns to
				        	// More_Activity on confirm.
				        	if(isShowMap){
				        		PushManager.getInstance().initialize(Bind_ChoiceRelation_Activity.this);
				        		PushManager.getInstance().setHeartbeatInterval(Bind_ChoiceRelation_Activity.this, 5);
				        		PushReceiver.isPushSuc = false;
				        		Login_Activity.isNeedCheck = true;
								PushReceiver.push_isOnline();
				        		AppManager.toLogin(false);
				        		Intent intent = new Intent();
				        		intent.setClass(Bind_ChoiceRelation_Activity.this,MapActivity.class);
				        		startActivity(intent);
							}else{
								dialog.setTitle(R.string.boundWatch);
								dialog.setCancelable(false);
								dialog.setButtonType(1);
								dialog.setWhichViewShow(1,new int[]{R.string.bound_success});
								dialog.setCustomView(null);
								dialog.setConfirmBtnListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										dialog.dismiss();
										AppManager.finishTo(More_Activity.class);
									}
								});
								dialog.refreshLayout();
								dialog.show();
							}
				        }
					}
					break;
				case HANDLE_HAD_SIM://手表已设置好SIM卡，可直接进入添加副监护人界面
					if(dialog!=null){
						dialog.cancel();
					}
					Intent intent = new Intent(Bind_ChoiceRelation_Activity.this,ActivityAddSeconderyGuardian.class);
					intent.putExtra("watch_remark", watchRemark);
					intent.putExtra("wristbandid", b.getInt("wristbandid"));
					startActivityForResult(intent, 0);
					break;
				case HANDLE_HAD_NO_SIM://手表尚未设置SIM卡，需进入设置SIM卡界面
					if(dialog!=null)
						dialog.cancel();
					progressDialog.dismiss();
					// -100 is the marker getSimNo sets when the watch has no usable SIM number:
					// the isSetSimNeeded flag is saved and SIM setup opens for this wristband.
					if(code == -100){
						application.sp.edit().putBoolean("isSetSimNeeded", true).commit();
						Toast.makeText(Bind_ChoiceRelation_Activity.this, getString(R.string.more_sms_sim_require), Toast.LENGTH_LONG).show();
						Intent sim_intent = new Intent(Bind_ChoiceRelation_Activity.this,SetSimActivity.class);
						sim_intent.putExtra("watch_remark", watchRemark);
						sim_intent.putExtra("wristbandid", b.getInt("wristbandid"));
						startActivityForResult(sim_intent, 0);
					}else if(code == SBProtocol.CON_FAIL){
						showTip(getString(R.string.tip_checkNetwork));
					}else if(code == SBProtocol.FAIL){
						handleConnectionNotSuc(code, b.getString("msg"), true);
					}
					break;
				case HANDLER_GET_WRISTBANID:
					// With the matching id found, the SIM lookup runs next; otherwise the flow
					// falls back to loading the watch list.
					if(code == SBProtocol.OK){
						int id = b.getInt("wristbandid");
						Thread thread = new Thread(getSimNo(id));
						thread.start();
					}else{
						Thread thread = new Thread(getWristbandInfo());
						thread.start();
					}
					break;
				default:
					break;
				}
			}
		};
	}
	/**
	 * Fetches the guardian's bound watches, records the wristband id whose machine number equals
	 * machineNO and caches the list through initWatchMap. The code becomes FAIL when no entry
	 * matches or the parse throws. A null response posts no message.
	 */
	protected void getWristbandId() {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				SResponse response = SBHttpClient.getByGuardianIdAndOther();
				if(response!=null){
					Message message = new Message();
					Bundle bundle = new Bundle();
					boolean isOk = false;
					message.what = HANDLER_GET_WRISTBANID;
					bundle.putInt("code", response.getCode());
					if(response.getCode()==SBProtocol.OK){
						try {
							@SuppressWarnings("unchecked")
							List<Bound> list = (List<Bound>) response.getResult();
							// The loop does not stop at the first match, so if several entries
							// share machineNO the last one's id is kept.
							for(Bound b:list){
								if(b.getMachineNO().equals(machineNO)){
									bundle.putInt("wristbandid", b.getWristbandId());
									isOk = true;
								}
							}
							application.initWatchMap((List<Bound>) response.getResult());
						} catch (Exception e) {
							e.printStackTrace();
						}
						
					}
					if(!isOk){
						bundle.putInt("code", SBProtocol.FAIL);
					}
					message.setData(bundle);
					handler.sendMessage(message);
				}
			}
		}).start();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Extras are read here rather than in onCreate; every later step that uses machineNO,
		// watchRemark or isShowMap runs after the first onResume.
		Bundle perInfo = getIntent().getExtras();
		machineNO = perInfo.getString(Bind_DoBind_Activity.BIND_MACHINE_NO);
		watchRemark = perInfo.getString(Bind_DoBind_Activity.BIND_WATCH_REMARK);
		isShowMap = perInfo.getBoolean(Bind_DoBind_Activity.BIND_OPEN_MAP);
	}
	/**
	 * 绑定手表和用户
	 */
	private void doBind(){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Sends machine number, remark and chosen relation. The server message is attached
				// only on FAIL, and a null response posts nothing.
				SResponse response = SBHttpClient.addMain(machineNO, watchRemark, watchRelation);
				if(response != null){
					Message message = new Message();
					Bundle bundle = new Bundle();
					message.what = HANDLE_BIND;
					bundle.putInt("code", response.getCode());
					if(response.getCode()==SBProtocol.FAIL)
						bundle.putString("msg", response.getMsg());
					message.setData(bundle);
					handler.sendMessage(message);
				}
			}
		}).start();
	}
	
	/**
	 * Reports OK without a request when watch ids are already cached; otherwise it fetches and
	 * caches them. On a null response the bundle has no code, and the handler's getInt reads 0.
	 */
	private Runnable getWristbandInfo(){
		return new Runnable() {
			
			@Override
			public void run() {
				Message message = new Message();
				Bundle bundle = new Bundle();
				message.what = HANDLE_GET_WATCHINFO;
				if(application.watchId.size()!=0){
					bundle.putInt("code", SBProtocol.OK);
				}else{
					SResponse response = SBHttpClient.getByGuardianIdAndOther();
					if(response!=null){
						bundle.putInt("code", response.getCode());
						if(response.getCode()==SBProtocol.OK)	
							application.initWatchMap((List<Bound>) response.getResult());
					}
				}
				message.setData(bundle);
				handler.sendMessage(message);
			}
		};
	}
	
	/**
	 * 更新绑定手表对话框的内容
	 */
	private void showAddDialog(){
		// Each call inflates a fresh info view showing machine number, remark and relation;
		// confirming shows the spinner and starts doBind.
		View view = getLayoutInflater().inflate(R.layout.dialog_layout_bind_info, null);
		((TextView)view.findViewById(R.id.tv_machineNo_showBoundInfo)).setText(machineNO);
		((TextView)view.findViewById(R.id.tv_watchRemark_showBoundInfo)).setText(watchRemark);
		((TextView)view.findViewById(R.id.tv_relation_showBoundInfo)).setText(watchRelation);
		dialog.setTitle(R.string.boundWatch);
		dialog.setCustomView(view);
		dialog.setBtnText(R.string.add);
		
		dialog.setConfirmBtnListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				progressDialog.setMessage(getString(R.string.bound_bounding));
				progressDialog.show();
				doBind();
			}
		});
		dialog.refreshLayout();
		dialog.show();
	}
	

	/**
	 * A SIM number that is null or at most one character counts as missing, which leads to
	 * HANDLE_HAD_NO_SIM with code -100. A longer one leads to HANDLE_HAD_SIM with the number and
	 * id. CON_FAIL and FAIL also go to HANDLE_HAD_NO_SIM with the server code.
	 */
	private Runnable getSimNo(final int wristbandId){
		return new Runnable() {
			
			@Override
			public void run() {
				SResponse response = SBHttpClient.getWristbandById(wristbandId);
				if(response!=null){
					// obtainMessage leaves what at 0, so a response code other than OK, CON_FAIL
					// or FAIL reaches the handler's default branch.
					Message m = handler.obtainMessage();
					if(response.getCode()==SBProtocol.OK){
						Wristband bandTemp = (Wristband) response.getResult();
						String tempSimNo = bandTemp.getSimNO();
						if(tempSimNo==null || tempSimNo.length()<=1){
							m.what = HANDLE_HAD_NO_SIM;
							Bundle bundle = new Bundle();
							bundle.putInt("code", -100);
							bundle.putInt("wristbandid", wristbandId);
							m.setData(bundle);
						}else{
							Bundle bundle = new Bundle();
							bundle.putString("phone", tempSimNo);
							bundle.putInt("wristbandid", wristbandId);
							m.what = HANDLE_HAD_SIM;
							m.setData(bundle);
						}
					}else if(response.getCode()==SBProtocol.CON_FAIL){
						m.what = HANDLE_HAD_NO_SIM;
						Bundle bundle = new Bundle();
						bundle.putInt("code", response.getCode());
						m.setData(bundle);
					}else if(response.getCode() == SBProtocol.FAIL){
						m.what = HANDLE_HAD_NO_SIM;
						Bundle bundle = new Bundle();
						bundle.putInt("code", response.getCode());
						bundle.putString("msg", response.getMsg());
						m.setData(bundle);
					}
					handler.sendMessage(m);
				}
			}
		};
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A child screen returning RESULT_OK reloads the watch info, which continues in the
		// HANDLE_GET_WATCHINFO branch; any other result is ignored.
		if(resultCode == Activity.RESULT_OK)
			new Thread(getWristbandInfo()).start();
	}
}
