/*
 * Wraps Baidu's MKOfflineMap for the offline map screen. onCreate makes and inits the map, and
 * onCreateView inflates the page and binds the host activity. initView then turns the offline city
 * list into records for OfflineAdapter, recursing into child cities. A click on a lone row or a
 * child calls download, which starts the city by id, shows a toast and switches the host to its
 * download tab. The public list, start, pause and remove methods are thin passes to the same map
 * and need onCreate to have run.
 */
package com.norrerix.child_watch.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.baidu.mapapi.map.offline.MKOLSearchRecord;
import com.baidu.mapapi.map.offline.MKOLUpdateElement;
import com.baidu.mapapi.map.offline.MKOfflineMap;
import com.baidu.mapapi.map.offline.MKOfflineMapListener;
import com.norrerix.child_watch.R;
import com.norrerix.child_watch.bean.OfflineRecordsBean;
import com.norrerix.child_watch.util.TbitUtil;

import java.util.ArrayList;

/**
 * The provinces tab of OfflineMapActivityBaidu: lists the cities that have an offline map, a
 * province as a header over its cities. Tapping a city starts its download and opens the download
 * tab. It owns the offline map, so the download tab acts through startDownload, stopDownload,
 * remove and getDownloadLists.
 */
public class OfflineMapFragment extends Fragment implements ExpandableListView.OnGroupClickListener,
        ExpandableListView.OnChildClickListener {
    /**
     * Set in onCreateView. download uses it, so it is null until the view exists.
     */
    private OfflineMapActivityBaidu parentActivity;
    /**
     * The one offline map shared by both tabs. It is made in onCreate, so the public methods throw
     * NullPointerException before that.
     */
    private MKOfflineMap offlineMap;
    private ArrayList<OfflineRecordsBean> records = new ArrayList<OfflineRecordsBean>();
    private OfflineAdapter adapter;
    private ExpandableListView listView;

    /**
     * The inflated page, kept so initView can find the list inside it.
     */
    private View view;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here rather than in onCreateView so the download tab can ask for the list as
        // soon as both pages exist.
        offlineMap = new MKOfflineMap();
        // init runs before any list, start or update call below. The listener given here ignores
        // every state change.
        offlineMap.init(new MKOfflineMapListener() {
            @Override
            public void onGetOfflineMapState(int type, int state) {
                // The download tab reads progress through getDownloadLists.
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false, so the inflated view is not added to container here.
        view = inflater.inflate(R.layout.fragment_offline_map, container, false);
        // The host must be an OfflineMapActivityBaidu, otherwise this cast throws
        // ClassCastException.
        parentActivity = (OfflineMapActivityBaidu) getActivity();
        initView();
        return view;
    }

    private void initView() {
        listView = (ExpandableListView) view.findViewById(R.id.elv_offline_provinces);
        // Cleared because the fragment, and this list, can outlive its view; without it a
        // recreated view would double the rows.
        records.clear();
        ArrayList<MKOLSearchRecord> cities = offlineMap.getOfflineCityList();
        // A null city list leaves the page empty.
        if (cities != null) {
            for (MKOLSearchRecord city : cities) {
                records.add(toBean(city));
            }
        }
        adapter = new OfflineAdapter(getActivity(), records);
        listView.setAdapter(adapter);
        listView.setOnGroupClickListener(this);
        listView.setOnChildClickListener(this);
    }

    /**
     * A record with child cities becomes a header whose children are those cities; a record
     * without them stays a single row.
     */
    private OfflineRecordsBean toBean(MKOLSearchRecord record) {
        OfflineRecordsBean bean = new OfflineRecordsBean();
        // The id, not the name, is what startDownload later passes to the map.
        bean.setRecordId(record.cityID);
        bean.setRecordName(record.cityName);
        bean.setRecordSize(String.valueOf(TbitUtil.formatDataSize(record.size)));
        // For example, a province record with three child cities becomes one header with three
        // children, each built by toBean in turn, so deeper nesting is kept. A null or empty child
        // list skips setChild.
        if (record.childCities != null && record.childCities.size() > 0) {
            ArrayList<OfflineRecordsBean> child = new ArrayList<OfflineRecordsBean>();
            for (MKOLSearchRecord city : record.childCities) {
                child.add(toBean(city));
            }
            bean.setChild(child);
        }
        return bean;
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        OfflineRecordsBean group = adapter.getGroup(groupPosition);
        // A header expands or collapses as usual; a single row downloads.
        if (group.getChild() != null) {
            // false lets ExpandableListView expand or collapse the header; true marks the lone
            // row's click as handled.
            return false;
        }
        download(group);
        return true;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        download(adapter.getChild(groupPosition, childPosition));
        return true;
    }

    private void download(OfflineRecordsBean city) {
        // Starts by the record's id; the toast and the tab switch follow no matter what start did.
        startDownload(city.getRecordId());
        Toast.makeText(getActivity(), String.format(getString(R.string.offline_startDownload),
                city.getRecordName()), Toast.LENGTH_SHORT).show();
        // Switching pages refills the download tab from getDownloadLists.
        parentActivity.toDownloadTab();
    }

    /**
     * The offline maps asked for, downloaded or not, with their state. Never null.
     */
    public ArrayList<MKOLUpdateElement> getDownloadLists() {
        // A null from the map becomes a new empty list on each call. Adding to that empty list
        // changes nothing the map keeps.
        ArrayList<MKOLUpdateElement> list = offlineMap.getAllUpdateInfo();
        return list == null ? new ArrayList<MKOLUpdateElement>() : list;
    }

    public void startDownload(int id) {
        // Ids are the cityID values stored by toBean.
        offlineMap.start(id);
    }

    public void stopDownload(int id) {
        // Pauses rather than removes; remove is the separate call that drops the map.
        offlineMap.pause(id);
    }

    public void remove(int id) {
        offlineMap.remove(id);
    }
}
