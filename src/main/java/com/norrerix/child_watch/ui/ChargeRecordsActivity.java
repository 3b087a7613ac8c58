/*
 * Lists charge records for the current wristband. Each onResume starts UpdateFirst, which fetches
 * records with second argument 1, clears and refills the shared data list, then chains UpdateTask,
 * which fetches with argument 2 and appends its rows. Both tasks turn each ChargeRecord into a map
 * keyed by the four column constants that SimpleAdapter binds to row views. isRunning, cleared in
 * onDestroy, keeps a finished task from touching views after the activity is gone, and the title
 * button opens PayActivity.
 */
package com.norrerix.child_watch.ui;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.norrerix.child_watch.R;
import com.norrerix.child_watch.SBApplication;
import com.norrerix.child_watch.SBHttpClient;
import com.norrerix.child_watch.SBProtocol;
import com.norrerix.child_watch.bean.ChargeRecord;
import com.norrerix.child_watch.bean.SResponse;
import com.norrerix.child_watch.widgets.CustomProgressDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 充值记录
 *
 */
public class ChargeRecordsActivity extends BaseActivity{
	/**
	 * Backing list shared by the adapter and both tasks; it is changed only in onPostExecute, on
	 * the UI thread, before the adapter is notified.
	 */
	private List<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
	/**
	 * These keys are both map keys and the adapter's "from" names; their order must match the view
	 * id order given at the adapter's creation.
	 */
	private final String ORDER_ID = "orderId";
    private final String CHARGE_COST = "chargeCost";
    private final String TIME = "time";
    private final String ORDER_STATUS = "orderStatus";
	private ListView warnInfo;
	private SimpleAdapter adapter;
	private TextView addButton;
	private SBApplication application;
	private CustomProgressDialog progressDialog;
	/**
	 * Column header row; this code only ever makes it visible, when UpdateFirst receives a
	 * non-empty list.
	 */
	private LinearLayout llHeader;
	/**
	 * Starts true and turns false in onDestroy; both tasks check it before handling a response.
	 */
	private boolean isRunning = true;
	
	@Override
	@SuppressLint("HandlerLeak")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listview_with_right_top_text);
		
		//右上角添加
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.title_chargeRecords);
		((TextView) findViewById(R.id.tv_tipNoInfo_message)).setText(R.string.emptyList_tip_chargeRecords);
        addButton = (TextView) findViewById(R.id.btn_title);
        addButton.setText(R.string.titleButton_chargeRecords);
        addButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				enterActivity(PayActivity.class);
			}
		});
        
		application = SBApplication.getInstance();
		progressDialog = new CustomProgressDialog(this);
		
		findViewById(R.id.ib_doBack_message).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		warnInfo = (ListView) findViewById(R.id.lv_showWarnInfo_message);
		adapter = new SimpleAdapter(this, data, R.layout.item_charge_record, new String[]{ORDER_ID, CHARGE_COST,TIME,ORDER_STATUS}, new int[]{
				R.id.tv_orderId_chargeRrcords,R.id.tv_charge_cost_chargeRecords,R.id.tv_time_chargeRecords,R.id.tv_status_chargeRecords});
		warnInfo.setAdapter(adapter);
		// Shown instead of the list while data is empty, e.g. after a failed parse.
		warnInfo.setEmptyView(findViewById(R.id.emptyView));
		llHeader = (LinearLayout) findViewById(R.id.header);
	}
	@Override
	protected void onResume() {
		// A new task is created on each resume because an AsyncTask instance can be executed only
		// once.
		new UpdateFirst().execute();
		super.onResume();
	}
	@Override
	protected void onDestroy() {
		isRunning = false;
		super.onDestroy();
	}
	
	/**
	 * 获取订单当前状态
	 * @param code	状态码
	 * @return	对应状态值
	 */
	private String getState(int code) {
		// Codes 0, 1 and 2 map to unpaid, paid and processed; any other code, such as 3, gives an
		// empty string and so a blank status cell.
		String state = "";
		switch (code) {
		case 0:
			state = "未支付";
			break;
		case 1:
			state = "已支付";
			break;
		case 2:
			state = "已处理";
			break;
		default:
			break;
		}
		return state;
	}
	class UpdateFirst extends AsyncTask<Void, Void, Void>{
		/**
		 * Written on the background thread and read in onPostExecute; when it is null nothing is
		 * shown and UpdateTask is not started.
		 */
		SResponse response;
		@Override
		protected Void doInBackground(Void... params) {
			response = SBHttpClient.getChargeRecord(
					application.getWristbandId(), 1);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (response != null && isRunning) {
				if (response.getCode() == SBProtocol.OK) {
					try {
						// Clearing first stops rows from piling up across resumes; the adapter is
						// told about the change once this call finishes.
						data.clear();
						// On a JSON, null-result or cast exception the data list stays cleared,
						// and the finally block still notifies, so the list shows empty.
						List<ChargeRecord> temp = JSON.parseArray(response.getResult().toString(),ChargeRecord.class);
						if(temp!=null&&temp.size()>0){
							llHeader.setVisibility(View.VISIBLE);
						}
						// A null parse result makes this loop throw NullPointerException, which is
						// caught below, so UpdateTask is not started.
						for (ChargeRecord chargeBean : temp) {
							HashMap<String, String> map = new HashMap<String, String>();
							map.put(ORDER_ID, chargeBean.getOrderNumber());
							// Money is prefixed with the yuan sign, e.g. 50 becomes "￥50".
							map.put(CHARGE_COST, "￥"+chargeBean.getMoney());
							// Rows from this request show creation time, while UpdateTask's rows
							// show handle time.
							map.put(TIME, chargeBean.getCreateTime());
							map.put(ORDER_STATUS, getState(chargeBean.getState()));
							data.add(map);
						}
						
						// Runs only after this list parsed without error, so its rows always
						// follow these.
						new UpdateTask().execute();
					}catch (JSONException e) {
						e.printStackTrace();
					}
					catch (NullPointerException e) {
						e.printStackTrace();
					}catch (ClassCastException e) {
						e.printStackTrace();
					}finally {
						adapter.notifyDataSetChanged();
					}
				}else if(response.getCode() == SBProtocol.FAIL){
					// FAIL passes the server message to handleConnectionNotSuc; no rows are
					// changed.
					handleConnectionNotSuc(response.getCode(), response.getMsg(), true);
				}else if(response.getCode() == SBProtocol.CON_FAIL){//连接有问题
					// The retry is handed an UpdateFirst, so it reloads both lists.
					application.showErrorDialog(ChargeRecordsActivity.this, new UpdateFirst(), getString(R.string.title_chargeRecords));
				}
				super.onPostExecute(result);
			}
		}
	}
	class UpdateTask extends AsyncTask<Void, Void, Void> {
		SResponse response;
		@Override
		protected Void doInBackground(Void... params) {
			response = SBHttpClient.getChargeRecord(
					application.getWristbandId(), 2);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (response != null && isRunning) {
				if (response.getCode() == SBProtocol.OK) {
					try {
						// Rows are appended without clearing, after those UpdateFirst added.
						List<ChargeRecord> temp = JSON.parseArray(response.getResult().toString(),ChargeRecord.class);
						for (ChargeRecord chargeBean : temp) {
							HashMap<String, String> map = new HashMap<String, String>();
							map.put(ORDER_ID, chargeBean.getOrderNumber());
							map.put(CHARGE_COST, "￥"+chargeBean.getMoney());
							// Handle time, not creation time, fills the time column for these
							// rows.
							map.put(TIME, chargeBean.getHandleTime());
							map.put(ORDER_STATUS, getState(chargeBean.getState()));
							data.add(map);
						}
						// Tells the adapter about the rows added by this call.
						adapter.notifyDataSetChanged();
					}catch (JSONException e) {
						e.printStackTrace();
					}
					catch (NullPointerException e) {
						e.printStackTrace();
					}catch (ClassCastException e) {
						e.printStackTrace();
					}
				}else if(response.getCode() == SBProtocol.FAIL){
					handleConnectionNotSuc(response.getCode(), response.getMsg(), true);
				}else if(response.getCode() == SBProtocol.CON_FAIL){//连接有问题
					// The retry repeats only this second request and appends its rows again.
					application.showErrorDialog(ChargeRecordsActivity.this, new UpdateTask(), getString(R.string.title_chargeRecords));
				}
			}
			super.onPostExecute(result);
		}
	}
}
