/*
 * Lists AMap's offline map cities and starts their downloads. onCreate builds the manager with
 * this activity as its download listener, flattens the provinces into records through initRecords
 * and gives them to OfflineAdapter. Clicks end in download, which asks the manager for the city by
 * name. Progress arrives in onDownload, which finds the matching record by that name and shows the
 * percent above the list. The manager is released in onDestroy.
 */
package com.norrerix.child_watch.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps.AMapException;
import com.amap.api.maps.offlinemap.OfflineMapCity;
import com.amap.api.maps.offlinemap.OfflineMapManager;
import com.amap.api.maps.offlinemap.OfflineMapProvince;
import com.norrerix.child_watch.R;
import com.norrerix.child_watch.bean.OfflineRecordsBean;
import com.norrerix.child_watch.util.TbitUtil;

import java.util.ArrayList;

/**
 * 离线地图（高德）：按省列出可下载的城市，点击城市开始下载，下载进度显示在列表上方。
 * A province with several cities is a header over them; a province with one city is a single
 * row.
 */
public class OfflineMapActivity extends BaseActivity implements OfflineMapManager.OfflineMapDownloadListener,
		ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener {

	/**
	 * Created in onCreate before initRecords, which reads the province list from it, and destroyed
	 * in onDestroy.
	 */
	private OfflineMapManager offlineMapManager;
	/**
	 * Top-level rows. Each is either a province header with a child list or a lone city with none.
	 * Clicks and find tell the two apart only by whether getChild is null.
	 */
	private ArrayList<OfflineRecordsBean> records = new ArrayList<OfflineRecordsBean>();
	private OfflineAdapter adapter;
	private ExpandableListView listView;
	private TextView tvStatus;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_offline_map_amap);

		findViewById(R.id.ib_doBack_offlineMap).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		tvStatus = (TextView) findViewById(R.id.tv_status_offlineMap);
		listView = (ExpandableListView) findViewById(R.id.elv_offlineMap);

		// Must come before initRecords and the adapter, because the records are read from this
		// manager.
		offlineMapManager = new OfflineMapManager(this, this);
		initRecords();
		adapter = new OfflineAdapter(this, records);
		listView.setAdapter(adapter);
		listView.setOnGroupClickListener(this);
		listView.setOnChildClickListener(this);
	}

	private void initRecords() {
		// Cleared first so that a repeat call rebuilds the list rather than appending to it.
		records.clear();
		ArrayList<OfflineMapProvince> provinces = offlineMapManager.getOfflineMapProvinceList();
		// With no province list, records stays empty and the list shows nothing.
		if (provinces == null)
			return;
		for (OfflineMapProvince province : provinces) {
			ArrayList<OfflineMapCity> cities = province.getCityList();
			// A province with no cities adds no row at all.
			if (cities == null || cities.size() == 0)
				continue;
			if (cities.size() == 1) {
				// A one-city province (a municipality) is downloaded by its city's name.
				records.add(toBean(cities.get(0)));
			} else {
				OfflineRecordsBean group = new OfflineRecordsBean();
				group.setRecordName(province.getProvinceName());
				ArrayList<OfflineRecordsBean> child = new ArrayList<OfflineRecordsBean>();
				for (OfflineMapCity city : cities) {
					child.add(toBean(city));
				}
				group.setChild(child);
				records.add(group);
			}
		}
	}

	private OfflineRecordsBean toBean(OfflineMapCity city) {
		OfflineRecordsBean bean = new OfflineRecordsBean();
		// Only the name and size are set. The name is the key that download and find use later.
		bean.setRecordName(city.getCity());
		bean.setRecordSize(String.valueOf(TbitUtil.formatDataSize((int) city.getSize())));
		return bean;
	}

	@Override
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
		OfflineRecordsBean group = adapter.getGroup(groupPosition);
		// A header expands or collapses as usual; a single row downloads.
		if (group.getChild() != null) {
			// Returning false hands the click back to ExpandableListView. Returning true marks it
			// handled, so a lone row never tries to expand.
			return false;
		}
		download(group);
		return true;
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		// Children exist only under headers, so every child click is a city and starts a download.
		download(adapter.getChild(groupPosition, childPosition));
		return true;
	}

	private void download(OfflineRecordsBean city) {
		try {
			// The manager is asked by name, so the name stored in toBean is what it receives. On
			// AMapException the fail tip is shown instead of the start tip.
			offlineMapManager.downloadByCityName(city.getRecordName());
			showTip(String.format(getString(R.string.offline_startDownload), city.getRecordName()));
		} catch (AMapException e) {
			e.printStackTrace();
			showTip(String.format(getString(R.string.offline_downloadFail), city.getRecordName()));
		}
	}

	/**
	 * Progress of the city being downloaded: its state and percent are kept on its record and
	 * shown above the list.
	 */
	@Override
	public void onDownload(int status, int completeCode, String downName) {
		// downName is matched against city names, looking inside headers. A name not found still
		// updates the status line; only the record update is skipped.
		OfflineRecordsBean city = find(records, downName);
		if (city != null) {
			city.setStatusCode(status);
			city.setDownloadRatio(completeCode);
		}
		// For example, downName X with completeCode 40 fills offline_status with X and 40,
		// whatever the status code is.
		tvStatus.setText(String.format(getString(R.string.offline_status), downName, completeCode));
		tvStatus.setVisibility(View.VISIBLE);
	}

	private OfflineRecordsBean find(ArrayList<OfflineRecordsBean> beans, String name) {
		// Depth-first search by name. A header is searched through its children and is never
		// matched itself, and the first matching city wins.
		if (beans == null || name == null)
			return null;
		for (OfflineRecordsBean bean : beans) {
			if (bean.getChild() != null) {
				OfflineRecordsBean found = find(bean.getChild(), name);
				if (found != null)
					return found;
			} else if (name.equals(bean.getRecordName())) {
				return bean;
			}
		}
		return null;
	}

	@Override
	protected void onDestroy() {
		// Releases the manager made in onCreate, which holds this activity as its listener.
		offlineMapManager.destroy();
		super.onDestroy();
	}
}
