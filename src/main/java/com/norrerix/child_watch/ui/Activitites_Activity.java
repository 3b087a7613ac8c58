/*
 * Shows the message-centre activity list. onCreate shows a progress dialog and runs UpdateTask,
 * which fetches the list in the background and refills the shared activities list on the main
 * thread. Tapping a row whose isRead is false runs a ReadTask for that bean. On success ReadTask
 * flips the bean in place and lowers the global "WatchMap_Activity" count. Both tasks check
 * isRunning before touching views, so results that arrive after onDestroy are dropped.
 */
package com.norrerix.child_watch.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.norrerix.child_watch.R;
import com.norrerix.child_watch.SBApplication;
import com.norrerix.child_watch.SBHttpClient;
import com.norrerix.child_watch.SBProtocol;
import com.norrerix.child_watch.bean.ActivityBean;
import com.norrerix.child_watch.bean.SResponse;
import com.norrerix.child_watch.widgets.CustomProgressDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity (promotion) list of the message centre. Tapping an unread activity marks it read on
 * the server and lowers the unread count that the message centre shows.
 */
public class Activitites_Activity extends BaseActivity implements AdapterView.OnItemClickListener {

	private SBApplication application;
	private ListView listView;
	private Activitites_Adapter adapter;
	/**
	 * The adapter holds this same list object, so it is refilled in place with clear/addAll.
	 */
	private List<ActivityBean> activities = new ArrayList<ActivityBean>();
	private CustomProgressDialog progressDialog;
	/**
	 * Cleared in onDestroy so results that arrive after the screen is gone touch nothing.
	 */
	private boolean isRunning = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_activities);
		application = SBApplication.getInstance();
		progressDialog = new CustomProgressDialog(this);

		findViewById(R.id.ib_doBack_activities).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		listView = (ListView) findViewById(R.id.lv_activities);
		// The adapter and this activity share the activities list object; every change goes
		// through that object and is followed by notifyDataSetChanged.
		adapter = new Activitites_Adapter(this, activities);
		listView.setAdapter(adapter);
		listView.setEmptyView(findViewById(R.id.emptyView_activities));
		listView.setOnItemClickListener(this);

		progressDialog.setMessage(getString(R.string.loading));
		progressDialog.show();
		new UpdateTask().execute();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position indexes the same list the adapter draws, so the tapped row and the bean
		// match; rows already read send no request.
		ActivityBean activity = activities.get(position);
		if (!activity.getIsRead()) {
			new ReadTask().execute(activity);
		}
	}

	@Override
	protected void onDestroy() {
		isRunning = false;
		// Dismissed here too, because a task that finishes after this point skips its own dismiss.
		progressDialog.dismiss();
		super.onDestroy();
	}

	/**
	 * Loads the list. CON_FAIL offers a retry with a fresh UpdateTask, because an AsyncTask can
	 * execute only once.
	 */
	class UpdateTask extends AsyncTask<Void, Void, Void> {
		private SResponse response;

		@Override
		protected Void doInBackground(Void... params) {
			response = SBHttpClient.getActivityMsg();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Every step, including dismissing the dialog, needs a non-null response and a live
			// screen.
			if (response != null && isRunning) {
				progressDialog.dismiss();
				// Only OK, FAIL and CON_FAIL are handled; any other code leaves the list as it
				// was.
				if (response.getCode() == SBProtocol.OK) {
					try {
						// The list is cleared before parsing, so a parse error or a null parse
						// result leaves an empty list rather than the old rows.
						activities.clear();
						// The result is turned back into text with String.valueOf and parsed as a
						// JSON array of ActivityBean.
						List<ActivityBean> temp = JSON.parseArray(String.valueOf(response.getResult()),
								ActivityBean.class);
						if (temp != null)
							activities.addAll(temp);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					adapter.notifyDataSetChanged();
				} else if (response.getCode() == SBProtocol.FAIL) {
					handleConnectionNotSuc(response.getCode(), response.getMsg(), true);
				} else if (response.getCode() == SBProtocol.CON_FAIL) {
					application.showErrorDialog(Activitites_Activity.this, new UpdateTask(),
							getString(R.string.message_centre_activity));
				}
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Marks one activity read. On OK the row loses its unread marker and the unread count kept for
	 * the message centre drops by one.
	 */
	class ReadTask extends AsyncTask<ActivityBean, Void, Void> {
		private SResponse response;
		private ActivityBean activity;

		@Override
		protected Void doInBackground(ActivityBean... params) {
			// The bean is kept so that onPostExecute updates the very object the list holds.
			activity = params[0];
			response = SBHttpClient.setActivityRead(activity.getActivityId());
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (response != null && isRunning) {
				if (response.getCode() == SBProtocol.OK) {
					activity.setIsRead(true);
					adapter.notifyDataSetChanged();
					// Example: a count of 3 becomes 2, while a count of 0 is left alone, so the
					// count never goes below zero.
					int unread = (Integer) application.getNobelong("WatchMap_Activity");
					if (unread > 0)
						application.putNobelongGlobal("WatchMap_Activity", unread - 1);
				} else {
					// Any non-OK code, CON_FAIL included, goes to handleConnectionNotSuc; unlike
					// the list load, no retry task is offered.
					handleConnectionNotSuc(response.getCode(), response.getMsg(), true);
				}
			}
			super.onPostExecute(result);
		}
	}
}
