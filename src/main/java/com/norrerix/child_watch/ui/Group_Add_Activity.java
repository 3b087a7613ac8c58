/*
 * Creates a group or, when the Intent's isAdd extra is false, edits one, including a voice limit
 * and a voice switch for an existing group. Each server call runs on its own worker thread and
 * posts its result code to one main-thread Handler, keyed by msg.what. Edits are chained through
 * that Handler: editGroup (what 1) triggers saveVoiceLimit (what 3), which triggers setSwitch
 * (what 2), while non-creators start the chain at saveVoiceLimit. Creating a group (what 0) closes
 * the screen with result 1, and a successful edit sets isChange so finish() also returns result 1.
 */
package com.norrerix.child_watch.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.norrerix.child_watch.R;
import com.norrerix.child_watch.SBApplication;
import com.norrerix.child_watch.SBHttpClient;
import com.norrerix.child_watch.SBProtocol;
import com.norrerix.child_watch.bean.GroupDetail;
import com.norrerix.child_watch.bean.SResponse;
import com.norrerix.child_watch.util.StringUtils;
import com.norrerix.child_watch.widgets.CustomProgressDialog;
import com.norrerix.child_watch.widgets.SwitchButton;

public class Group_Add_Activity extends BaseActivity {
	private SBApplication application;
	private ImageButton back;
	private EditText groupName;
	private EditText groupRemark;
	private EditText voiceLimit;
	private TextView send;
	private CustomProgressDialog progressDialog;

	private TextView title;
	/**
	 * The what code for the group-detail reply; the other requests use the literals 0 to 3.
	 */
	private final int HANDLE_GET_GROUP_DETAIL=4;

	private boolean isAdd;
	private SwitchButton switcher;
	private LinearLayout llSwitcher;
	private LinearLayout llLimite;
	/**
	 * Set after a successful group edit so finish() reports result 1 even when the user leaves
	 * with the back button.
	 */
	private boolean isChange=false;
	private int groupId;
	private String originalGroupName;
	private String originalGropuRemark;
	/**
	 * The value saveVoiceLimit sends, so it must be assigned before that call starts.
	 */
	private int currenVoiceLimit=0;
	/**
	 * Local switch state, flipped on each click and sent only by setSwitch at the end of the save
	 * chain.
	 */
	private boolean currentVoiceStatus;
	private boolean isCreater=false;
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			int code = bundle.getInt("code");
			switch (msg.what) {
			// Reply to addGroup; on success the caller learns of the new group only through result
			// 1, and the screen closes.
			case 0:
				progressDialog.dismiss();
				if (code == SBProtocol.OK.intValue()) {
					showTip(R.string.geo_addSuc);
					setResult(1);
					finish();
				}else{
					handleConnectionNotSuc(code, bundle.getString("msg"), true);
				}
				break;
			case 1:
				progressDialog.dismiss();
				if (code == SBProtocol.OK.intValue()) {
					// The server now holds the entered name and remark, so they become the new
					// originals; verifyInput has already required a non-empty limit in edit mode.
					isChange = true;
					originalGroupName = groupName.getText().toString();
					originalGropuRemark = groupRemark.getText().toString();
					String temp = voiceLimit.getText().toString();
					currenVoiceLimit = Integer.parseInt(temp);					
					saveVoiceLimit();//先保存语音限制
				}else{
					handleConnectionNotSuc(code,bundle.getString("msg"), true);
				}
				break;
			case 2://保存语音开关状态
				progressDialog.dismiss();
				if (code == SBProtocol.OK.intValue()) {
					showTip(R.string.tip_modificationSuc);
				}else{
					handleConnectionNotSuc(code,bundle.getString("msg"), true);
				}
				break;
			case 3://保存语音限制之后，再设置语音开关状态
				// A failed limit save ends the chain, so setSwitch does not run.
				if (code != SBProtocol.OK.intValue()) {
					handleConnectionNotSuc(code,bundle.getString("msg"), true);
				}else{
					setSwitch();
				}
				break;
			case HANDLE_GET_GROUP_DETAIL://获取分组信息
				if(code ==SBProtocol.OK.intValue()){
					try{
						// Parse errors are only printed, leaving the fields as they were; a non-OK
						// detail reply is ignored.
						GroupDetail groupDetail =JSON.parseObject(bundle.getString("data"), GroupDetail.class);					
						voiceLimit.setText(groupDetail.getMaxRouteCnt()+"");
						currentVoiceStatus = groupDetail.getRouteSwitch();						
						switcher.setSwitch(groupDetail.getRouteSwitch());
						// Keeping currentVoiceStatus and currenVoiceLimit in step with the loaded
						// values means a later save resends them unchanged unless the user edits
						// them.
						currenVoiceLimit =groupDetail.getMaxRouteCnt();
					}catch(Exception e){
						e.printStackTrace();
					}
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		super.setContentView(R.layout.activity_group_add);
		application = SBApplication.getInstance();
		initView();
		// getExtras() must be non-null; the mode is read after initView so that the views it
		// updates already exist.
		isAdd = getIntent().getExtras().getBoolean("isAdd");
		if (!isAdd) {
			title.setText(getString(R.string.group_editGroup));
			send.setText(getString(R.string.save));
			originalGroupName = getIntent().getExtras().getString("groupName");
			groupName.setText(originalGroupName);
			originalGropuRemark = getIntent().getExtras().getString("groupRemark");
			groupRemark.setText(originalGropuRemark);
			groupId = getIntent().getExtras().getInt("groupId");
			// Loads the current limit and switch state asynchronously; until it replies, those
			// fields show their layout defaults.
			getGroupDetail();
			
		}else{
			// Voice settings exist only for a saved group, so they are hidden when creating.
			llSwitcher.setVisibility(View.GONE);
			llLimite.setVisibility(View.GONE);				
		}
		isCreater = getIntent().getBooleanExtra("isCreater", false);
		// Non-creators may change only the voice settings, so the name and remark inputs are
		// hidden and never submitted on their path.
		if(!isCreater){
			groupName.setVisibility(View.GONE);
			groupRemark.setVisibility(View.GONE);						
		}
		
	}

	private void initView() {
		progressDialog = new CustomProgressDialog(this);
		progressDialog.setMessage(getString(R.string.tip_adding));
		back = (ImageButton) findViewById(R.id.ib_doBack_addGroup);
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		title = (TextView) findViewById(R.id.tv_title_addGroup);
		groupName = (EditText) findViewById(R.id.et_name_addGroup);
		groupRemark = (EditText) findViewById(R.id.et_remark_addGroup);
		send = (TextView) findViewById(R.id.tv_send_addGroup);
		send.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// 隐藏键盘
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(groupName.getWindowToken(), 0);
				//依据人员的身份，选择下一步操作逻辑
				if(!isCreater){//普通成员只能修改语音限制,仅当语音限制非空才提交执行
					String temp = voiceLimit.getText().toString();
					// An empty limit sends nothing, so the switch is not saved either; a limit of
					// "5" runs saveVoiceLimit and then setSwitch.
					if(temp != null && temp.length() != 0){
						currenVoiceLimit = Integer.parseInt(temp);					
						saveVoiceLimit();//先保存语音限制
					}
				}
				else{//群主有两种操作逻辑
					if(!verifyInput()){
						return ;
					}
					if(isAdd){//如果是新增分组，直接走新增分组流程，不验证语音限制
						progressDialog.setMessage(getString(R.string.tip_adding));						
						progressDialog.show();
						addGroup();
					}
					else{//否则为修改分组，并验证语音限制
						progressDialog.setMessage(getString(R.string.tip_submitting));					
						progressDialog.show();
						editGroup();	
					}
				}			
			}
		});
		switcher = (SwitchButton)findViewById(R.id.group_add_switch);
		switcher.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The click changes local state only; nothing reaches the server until the save
				// button is pressed.
				currentVoiceStatus = !currentVoiceStatus;
				switcher.setSwitch(currentVoiceStatus);
			}
		});
		voiceLimit = (EditText)findViewById(R.id.group_add_et_voice_limit);
		llSwitcher = (LinearLayout)findViewById(R.id.group_add_group_switcher_ll);
		llLimite = (LinearLayout)findViewById(R.id.group_add_group_voice_limit_ll);
	}

	/**
	 * 验证输入信息
	 */
	private boolean verifyInput() {
		String name = groupName.getText().toString();
		if (StringUtils.isEmpty(name)) {
			Toast.makeText(this, R.string.group_inputName, Toast.LENGTH_SHORT)
					.show();
			return false;
		} else if (name.length() < 6 || StringUtils.isNumeric(name)) {
			showTip(R.string.group_illegalName);
			return false;
		}
		if (StringUtils.isEmpty(groupRemark.getText().toString())) {
			Toast.makeText(this, R.string.group_inputRemark, Toast.LENGTH_SHORT)
					.show();
			return false;
		}
		// Only edit mode needs a limit, because the limit fields are hidden when adding.
		if(!isAdd){
			if(voiceLimit.getText().toString().length()==0){
				showTip(R.string.group_inpus_limit);
				return false;
			}
		}
		return true;
	}

	private void addGroup() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				// The new group is created for the application's current wristband id.
				SResponse response = SBHttpClient.createGroup(groupName.getText()
						.toString(), application.getWristbandId(), groupRemark
						.getText().toString());
				// A null response posts no message, so the handler never runs for this request.
				if (response != null) {
					Message msg = handler.obtainMessage();
					Bundle b = new Bundle();
					msg.what = 0;
					b.putInt("code", response.getCode());
					if(response.getCode()==SBProtocol.FAIL){
						b.putString("msg",response.getMsg());
					}
					msg.setData(b);
					handler.sendMessage(msg);
				}
			}
		}).start();
	}

	private void editGroup() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				SResponse response = SBHttpClient.editGroup(groupId,
						groupName.getText().toString(), groupRemark.getText()
								.toString());
				
				if (response != null) {
					Message msg = handler.obtainMessage();
					Bundle b = new Bundle();
					msg.what = 1;
					b.putInt("code", response.getCode());
					if(response.getCode()==SBProtocol.FAIL){
						b.putString("msg",response.getMsg());
					}
					msg.setData(b);
					handler.sendMessage(msg);
				}
			}
		}).start();
	}

	/**
	 * 修改语音限制
	 */
	private void saveVoiceLimit(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				// groupId is set only in edit mode; the limit applies to the application's current
				// wristband within that group.
				SResponse response = SBHttpClient.setVoiceLimit(groupId, application.getWristbandId(), currenVoiceLimit);
				if (response != null) {
					Message msg = handler.obtainMessage();
					Bundle b = new Bundle();
					msg.what = 3;
					b.putInt("code", response.getCode());
					if(response.getCode()==SBProtocol.FAIL){
						b.putString("msg",response.getMsg());
					}
					msg.setData(b);
					handler.sendMessage(msg);
				}
			}
		}).start();
	}
	
	private void setSwitch(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				SResponse response = SBHttpClient.setTeamSwitch(groupId,
						application.getWristbandId(), currentVoiceStatus);
				if (response != null) {
					Message msg = handler.obtainMessage();
					Bundle b = new Bundle();
					msg.what = 2;
					b.putInt("code", response.getCode());
					if(response.getCode()==SBProtocol.FAIL){
						b.putString("msg",response.getMsg());
					}
					msg.setData(b);
					// sendToTarget delivers to the handler that supplied the message, just as
					// handler.sendMessage does in the other requests.
					msg.sendToTarget();
				}
			}
		}).start();
	}
	
	private void getGroupDetail(){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				SResponse spResponse = SBHttpClient.getGroupDetail(application.getWristbandId(), groupId);
				if(spResponse!=null){
					Message msg = handler.obtainMessage();
					msg.what = HANDLE_GET_GROUP_DETAIL;
					Bundle b = new Bundle();
					b.putInt("code", spResponse.getCode());
					// Only an OK reply carries "data"; its result is turned into a string here and
					// parsed back as JSON in the handler.
					if(spResponse.getCode()== SBProtocol.OK){
						b.putString("data", spResponse.getResult().toString());
					}else{
						b.putString("msg", spResponse.getMsg());
					}
					msg.setData(b);
					msg.sendToTarget();
				}
			}
		}).start();

	}
	@Override
	public void finish() {
		// Any successful edit during this screen's life returns result 1, whichever way the screen
		// closes.
		if(isChange){
			setResult(1);
		}
		super.finish();
	}
}
