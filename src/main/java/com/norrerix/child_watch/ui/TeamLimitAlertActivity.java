/*
 * Lists per-watch team limit entries held on the application singleton, with a header row first.
 */
package com.norrerix.child_watch.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.norrerix.child_watch.R;
import com.norrerix.child_watch.SBApplication;
import com.norrerix.child_watch.bean.TeamMessageLimitBean;

import java.util.ArrayList;
import java.util.List;

public class TeamLimitAlertActivity extends BaseActivity {
	private SBApplication application;
	private ListView listView;
	private TeamLimitAlertAdapter adapter;
	private List<TeamMessageLimitBean> alarmData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_team_limit_alert);
		application = SBApplication.getInstance();
		// updateData must run before initView, since the adapter is built with the alarmData list
		// and reads it directly.
		updateData();
		initView();
	}

	private void initView() {
		listView = (ListView) findViewById(R.id.lv_show_teamLimitAlert);
		findViewById(R.id.ib_doBack_message).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						TeamLimitAlertActivity.this.finish();
					}
				});
		adapter = new TeamLimitAlertAdapter(TeamLimitAlertActivity.this,
				alarmData, application);
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	private void updateData() {
		if (alarmData == null) {
			alarmData = new ArrayList<TeamMessageLimitBean>();
		}
		alarmData.clear();
		// 第一行为表头
		alarmData.add(new TeamMessageLimitBean());
		alarmData.addAll(application.teamLimitMessages);
	}
}
