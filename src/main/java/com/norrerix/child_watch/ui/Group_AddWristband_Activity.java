/*
 * Invites a wristband, entered by machine number, into an existing group. The request runs on a
 * worker thread, and the result comes back through a main-thread Handler. The group id and the
 * machine numbers already in the group come from the launching Intent, and input is checked
 * against them before anything is sent. On success the fields are cleared and the screen stays
 * open, so several wristbands can be invited in turn.
 */
package com.norrerix.child_watch.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norrerix.child_watch.R;
import com.norrerix.child_watch.SBHttpClient;
import com.norrerix.child_watch.SBProtocol;
import com.norrerix.child_watch.bean.SResponse;
import com.norrerix.child_watch.util.StringUtils;
import com.norrerix.child_watch.widgets.CustomProgressDialog;

import java.util.ArrayList;

public class Group_AddWristband_Activity extends BaseActivity {
	private ImageButton back;
	private EditText machineNo;
	private EditText addOns;
	private TextView send;
	private CustomProgressDialog progressDialog;

	private TextView title;
	private int groupId;
	/**
	 * Machine numbers already in the group; this is null when the Intent has no "members" extra,
	 * which verifyInput treats as an empty group.
	 */
	private ArrayList<String> menberList;
	
	private LinearLayout switcher;
	private LinearLayout voiceLimit;
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only what 0 is posted, by addWristband; "msg" is present only when the server code
			// was FAIL, otherwise getString yields null.
			switch (msg.what) {
			case 0:
				progressDialog.dismiss();
				Bundle bundle0 = msg.getData();
				int code = bundle0.getInt("code");
				if (code == SBProtocol.OK.intValue()) {
					showTip(R.string.tip_sendSuc);
					machineNo.setText("");
					addOns.setText("");
				}else{
					handleConnectionNotSuc(code, bundle0.getString("msg"), true);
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
		// getExtras() must be non-null here, so the caller has to supply at least the groupId
		// extra.
		groupId = getIntent().getExtras().getInt("groupId");
		menberList = getIntent().getStringArrayListExtra("members");
		initView();

	}

	private void initView() {
		back = (ImageButton) findViewById(R.id.ib_doBack_addGroup);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		progressDialog = new CustomProgressDialog(this);
		progressDialog.setMessage(getString(R.string.tip_submitting));
		title = (TextView) findViewById(R.id.tv_title_addGroup);
		title.setText(getString(R.string.group_addWristband));
		machineNo = (EditText) findViewById(R.id.et_name_addGroup);
		machineNo.setHint(getString(R.string.tip_inputMachineNo));
		machineNo.setInputType(InputType.TYPE_CLASS_NUMBER);
		addOns = (EditText) findViewById(R.id.et_remark_addGroup);
		addOns.setHint(getString(R.string.tip_inputInviteInfo));
		send = (TextView) findViewById(R.id.tv_send_addGroup);
		send.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(verifyInput()){
					progressDialog.show();
					addWristband();
				}
			}
		});
		switcher = (LinearLayout)findViewById(R.id.group_add_group_switcher_ll);
		voiceLimit = (LinearLayout)findViewById(R.id.group_add_group_voice_limit_ll);
		// The layout is shared with the group edit screen, and its voice switch and limit rows do
		// not apply to inviting a wristband.
		switcher.setVisibility(View.GONE);
		voiceLimit.setVisibility(View.GONE);
	}
	
	/**
	 * 验证输入信息
	 */
	private boolean verifyInput() {
		String name = machineNo.getText().toString();
		if (StringUtils.isEmpty(name)) {
			Toast.makeText(this, R.string.tip_inputMachineNo,
					Toast.LENGTH_SHORT).show();
			return false;
		}
		if (StringUtils.isEmpty(addOns.getText().toString())) {
			Toast.makeText(this, R.string.tip_inputInviteInfo,
					Toast.LENGTH_SHORT).show();
			return false;
		}
		// The duplicate check is an exact string match, so for example "0123" and "123" count as
		// different machine numbers.
		if(menberList!=null&& menberList.size()!=0){
			for(String menberMachineId : menberList){
				if(menberMachineId.equals(name)){
					Toast.makeText(this, R.string.group_already_addWristband,
							Toast.LENGTH_SHORT).show();
					return false;
				}
			}
		}
		return true;
	}


	private void addWristband() {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				SResponse response = SBHttpClient.addWristband2Group(groupId, machineNo.getText().toString(), addOns.getText().toString());
				// Null only when logged in elsewhere; toLogin closes this screen.
				if (response == null) {
					return;
				}
				// The result is passed to the handler because the progress dialog and text fields
				// may only be touched on the main thread.
				Message msg = handler.obtainMessage();
				msg.what = 0;
				Bundle b = new Bundle();
				b.putInt("code", response.getCode());
				if(response.getCode()==SBProtocol.FAIL){
					b.putString("msg",response.getMsg());
				}
				msg.setData(b);
				handler.sendMessage(msg);
			}
		}).start();
	}
}
