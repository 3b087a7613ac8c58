/*
 * Lists feedback entries fetched from the server and opens a detail screen for the one tapped.
 * originData holds the parsed Feedback objects, and data holds one map per entry with describe,
 * time and status strings, which the SimpleAdapter binds to item_feedback rows. updateData
 * rebuilds data from originData in the same order, so row i and entry i always match. onCreate
 * shows an empty list, then UpdateDataTask fetches in the background and, on the main thread,
 * replaces originData, rebuilds data and notifies the adapter. finish clears isRunning so a result
 * that arrives later is dropped.
 */
package com.norrerix.child_watch.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.norrerix.child_watch.R;
import com.norrerix.child_watch.SBApplication;
import com.norrerix.child_watch.SBHttpClient;
import com.norrerix.child_watch.SBProtocol;
import com.norrerix.child_watch.bean.Feedback;
import com.norrerix.child_watch.bean.SResponse;
import com.norrerix.child_watch.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FeedbackActivity extends BaseActivity {
	/**
	 * Row maps keyed by DESCRIBE, TIME and STATUS; this same list object is given to the adapter,
	 * so updateData refills it in place.
	 */
	private List<HashMap<String, String>> data;
	/**
	 * Parsed entries whose positions match the rows in data; the click listener indexes into this
	 * list.
	 */
	private List<Feedback> originData;
	private SimpleAdapter mAdapter;
	private ListView listView;
	/**
	 * True from onCreate until finish; onPostExecute ignores results once it is false.
	 */
	private boolean isRunning;
	private SBApplication application;
	
	private final String DESCRIBE = "describe";
	private final String TIME = "time";
	private final String STATUS = "status";
	
	public FeedbackActivity(){
		data = new ArrayList<HashMap<String,String>>();
		originData = new ArrayList<Feedback>();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listview_with_right_top_text);
		isRunning = true;
		application = SBApplication.getInstance();
		// originData is still empty here, so the list is first shown with no rows until the task
		// completes.
		updateData();
		initView();
		new UpdateDataTask().execute();
	}
	
	private void initView(){
		listView = (ListView)findViewById(R.id.lv_showWarnInfo_message);
		((TextView)findViewById(R.id.tv_title)).setText(R.string.feedback_list);
		findViewById(R.id.ib_doBack_message).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.view_right_top_line).setVisibility(View.GONE);
		// The key array and id array pair up by position: describe goes to feedback_describe, time
		// to feedback_time, status to feedback_status.
		mAdapter = new SimpleAdapter(this, data, R.layout.item_feedback, 
				new String[]{DESCRIBE, TIME, STATUS}, 
				new int[]{R.id.feedback_describe, R.id.feedback_time, R.id.feedback_status});
		listView.setAdapter(mAdapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			   public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				 Intent intent = new Intent(FeedbackActivity.this, FeedbackDetailActivity.class);
				 // The clicked row position is used directly on originData, which relies on data
				 // being built in the same order; the cast requires Feedback to be Parcelable, and
				 // FeedbackDetailActivity reads it back under the same "detail" key.
				 intent.putExtra("detail", (Parcelable) originData.get(arg2));
				 startActivity(intent);
			   }
		});
		
		mAdapter.notifyDataSetChanged();
	}
	
	private void updateData(){
		if (data == null){
			data = new ArrayList<HashMap<String,String>>();
		}
		data.clear();
		HashMap<String, String> temp;
		for (Feedback feedback : originData){
			temp = new HashMap<String, String>();
			temp.put(DESCRIBE, feedback.getDescribe());
			temp.put(TIME, StringUtils.formatTime(feedback.getFeedbackTime()));
			// Converts the handled flag into a localized label rather than showing the raw
			// boolean.
			temp.put(STATUS, feedback.isIsHandle() ? getString(R.string.handled) : getString(R.string.not_handled));
			data.add(temp);
		}
	}
	
	@Override
	public void finish() {
		super.finish();
		isRunning = false;
	}

	class UpdateDataTask extends AsyncTask<Void, Void, Void>{
		
		SResponse response;
		
		@Override
		protected Void doInBackground(Void... params) {
			// Runs on a worker thread; the response is kept in a field and read later in
			// onPostExecute on the main thread.
			response = SBHttpClient.getFeedBack();
			return null;
		}
		
		
		@Override
		protected void onPostExecute(Void result) {
			if(!isRunning){
				return;
			}
			if (response != null) {
				if (response.getCode() == SBProtocol.OK) {
					List <Feedback> temp;
					try {
						// Parses the result's string form as a JSON array; if getResult returns
						// null, the NullPointerException is caught and the current list is left
						// unchanged.
						temp = JSON.parseArray(response.getResult().toString(), Feedback.class);
						// The list is cleared only after parsing succeeds, so a failed parse keeps
						// the entries already shown.
						originData.clear();
						originData.addAll(temp);
						updateData();
						mAdapter.notifyDataSetChanged();
					} catch (ClassCastException e){
						e.printStackTrace();
					} catch (NullPointerException e){
						e.printStackTrace();
					}
				} else if (response.getCode() == SBProtocol.FAIL) {
					handleConnectionNotSuc(response.getCode(), response.getMsg(), true);
				} else if (response.getCode() == SBProtocol.CON_FAIL) {
					// A new task instance is passed for the retry because an AsyncTask can be
					// executed only once.
					application.showErrorDialog(FeedbackActivity.this, new UpdateDataTask(), getString(R.string.feedback_list));
				}
				super.onPostExecute(result);
			}
		}
	}
	
}
