/*
 * Screen where the user types a watch number or starts QR scanning to continue binding. Typed
 * numbers go to Bind_InputInfo_Activity with the open-map and fromMenu flags, and the scanner gets
 * only the open-map flag. The public constants are the extra keys that the later bind screens
 * read.
 */
package com.norrerix.child_watch.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.norrerix.child_watch.R;
import com.zijunlin.Zxing.Demo.CaptureActivity;

/**
 * 绑定界面的第二界面，手动输入手表编号
 *
 */
public class Bind_DoBind_Activity extends BaseActivity {

	/**
	 * Extra keys shared with Bind_ChoiceRelation_Activity, which reads machine number, remark and
	 * open-map flag under these names.
	 */
	public final static String BIND_OPEN_MAP = "open_map";
	public final static String BIND_MACHINE_NO = "machine_no";
	public final static String BIND_WATCH_REMARK = "watch_remark";
	private EditText machineNo;
	private boolean isFromMenu;
	private boolean isOpenMap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bind_dobind);
		isFromMenu = getIntent().getBooleanExtra("fromMenu", false);
		initView();
	}

	/**
	 * 初始化布局
	 */
	private void initView() {
		// 点击事件：返回上一界面
		findViewById(R.id.ib_doBack_bindDoBind).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});

		machineNo = (EditText) findViewById(R.id.et_inputNum_bind_doBind);
		// 点击事件：绑定手表
		findViewById(R.id.btn_doBind_bind_doBind).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(machineNo.getWindowToken(),
								0);
						String number = machineNo.getText().toString();
						// Only an empty string is rejected; any other text, including spaces, is
						// passed on as the watch number.
						if (number.equals("")) {
							showTip(R.string.bound_inputWatchNo);
						} else {
							Intent intent = new Intent();
							intent.setClass(Bind_DoBind_Activity.this,
									Bind_InputInfo_Activity.class);
							intent.putExtra(BIND_MACHINE_NO, number);
							intent.putExtra(BIND_OPEN_MAP, isOpenMap);
							intent.putExtra("fromMenu", isFromMenu);
							startActivity(intent);
						}
					}
				});
		// 点击事件：二维码扫描
		findViewById(R.id.btn_doScan_bind_doBind).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.putExtra(BIND_OPEN_MAP, isOpenMap);
						intent.setClass(Bind_DoBind_Activity.this,
								CaptureActivity.class);
						startActivity(intent);
					}
				});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// isOpenMap is read from the launching intent on every resume, before any button click can
		// forward it.
		isOpenMap = getIntent().getExtras().getBoolean(BIND_OPEN_MAP);
	}
}
