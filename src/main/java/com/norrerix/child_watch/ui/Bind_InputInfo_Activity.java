/*
 * Collects a remark (nickname) for a watch being bound and passes it on to the relation-choice
 * screen. onCreate reads the fromMenu flag and wires the views, and onResume reads open_map and
 * machine_no from the launching intent's extras and shows the number. The relation button hides
 * the keyboard, checks the remark through verityWatchName, then starts
 * Bind_ChoiceRelation_Activity with the device number, remark and both flags.
 */
package com.norrerix.child_watch.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.norrerix.child_watch.R;
import com.norrerix.child_watch.util.StringUtils;

/**
 * 绑定手表--输入手表信息
 */
public class Bind_InputInfo_Activity extends BaseActivity {
	
	/**
	 * Device number from the launching intent, read in onResume; it is shown on screen and
	 * forwarded unchanged.
	 */
	private String machineNO;
	private boolean isShowMap;
	private EditText input_remark;
	private boolean isFromMenu;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Defaults to false when the extra is absent; this screen only passes it along.
		isFromMenu = getIntent().getBooleanExtra("fromMenu", false);
		setContentView(R.layout.activity_bind_inputinfo);
		initView();
	}
	private void initView() {
		findViewById(R.id.ib_doBack_bindInputInfo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		//进入选择关系页面
		findViewById(R.id.btn_relation_bind_inputInfo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//强制隐藏软键盘
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				// Uses the remark field's token; input_remark is assigned at the end of initView,
				// which has finished before any click can arrive.
				imm.hideSoftInputFromWindow(input_remark.getWindowToken(), 0);
				// The next screen opens only on a valid remark; on failure verityWatchName has
				// already shown a tip.
				if(verityWatchName()){
					Intent intent = new Intent(Bind_InputInfo_Activity.this, Bind_ChoiceRelation_Activity.class);
					intent.putExtra("machine_no", machineNO);
					intent.putExtra("watch_remark", input_remark.getText().toString());
					intent.putExtra("open_map", isShowMap);
					intent.putExtra("fromMenu", isFromMenu);
					startActivity(intent);
				}
			}
		});
		input_remark = (EditText) findViewById(R.id.et_nickName_bind_inputInfo);
	}
	
	/**
	 * 验证设备姓名长度
	 * @return 长度有效时为true
	 */
	protected boolean verityWatchName() {
		// Empty field gives the gm_inputRemark tip; otherwise a measured length of 29 passes while
		// 30 or more gives the too-long tip.
		boolean flag = false;
		if(input_remark.length()>0){
			if(StringUtils.calculateTextLength(input_remark.getText().toString())<30){
				flag = true;
			}else{
				showTip(R.string.tip_nikename_too_long);
			}
		}else{
			showTip(R.string.gm_inputRemark);
		}
		return flag;
	}
	@Override
	protected void onResume() {
		// Extras are re-read on every resume, always from the intent that started this activity.
		super.onResume();
		//获取到地图上的标志
		isShowMap = getIntent().getExtras().getBoolean("open_map");
		//获取智能设备编号
		machineNO = getIntent().getExtras().getString("machine_no");
		TextView machineNOTv = (TextView) findViewById(R.id.tv_machineNo_bind_inputInfo);
		machineNOTv.setText(getResources().getString(R.string.bound_no)+machineNO);
	}
}
