/*
 * Builds the side menu of the map screens from data held in SBApplication: the guardian's avatar
 * and phone at the top and one row per bound watch with its unread total. refresh rebuilds all of
 * it when the view is created, on every resume, on the icon-updated broadcast and through
 * updateUnread. updateUnread first checks that the watch data still exists. Tapping a watch row
 * broadcasts TBIT_GO_SET_WATCH with that watch's id and remark.
 */
package com.norrerix.child_watch.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norrerix.child_watch.R;
import com.norrerix.child_watch.SBApplication;
import com.norrerix.child_watch.SBProtocol;
import com.norrerix.child_watch.bean.Bound;
import com.norrerix.child_watch.bean.WatchListInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 地图界面的侧边栏：监护人自己（进入个人信息）和绑定的手表列表。点手表头像切换手表，点其余部分进入手表设置。
 */
public class LeftSlidingMenuFragment_new extends Fragment {

	/**
	 * Counts that make up a watch's unread badge: new voice, new alarm, group, friend and system
	 * notices.
	 */
	private final String[] UNREAD_KEYS = { "WatchMap_Voice_hasNew", "WatchMap_Alarm_hasNew",
			"WatchMap_Group_New", "WatchMap_Friend_New", "WatchMap_System_New" };

	private SBApplication application;
	private ImageView userIcon;
	private TextView userPhone;
	/**
	 * Shared with the WatchAdapter; refresh clears and refills this same object.
	 */
	private List<WatchListInfo> list = new ArrayList<WatchListInfo>();
	private WatchAdapter adapter;
	private BroadcastReceiver iconReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		application = SBApplication.getInstance();
		// DownIconManager sends tbit_updateIcon once the avatars are downloaded.
		iconReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				refresh();
			}
		};
		// Registered with the host activity, so it must be unregistered with the same activity in
		// onDestroy.
		getActivity().registerReceiver(iconReceiver, new IntentFilter(SBProtocol.TBIT_UPDATE_ICON));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_left_menu, container, false);
		userIcon = (ImageView) view.findViewById(R.id.iv_userIcon_leftMenu);
		userPhone = (TextView) view.findViewById(R.id.tv_userPhone_leftMenu);
		view.findViewById(R.id.ll_userInfo_leftMenu).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), Left_UserInfo_Activity.class));
			}
		});
		ListView watchList = (ListView) view.findViewById(R.id.lv_watches_leftMenu);
		adapter = new WatchAdapter(getActivity(), list);
		watchList.setAdapter(adapter);
		watchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				WatchListInfo info = list.get(position);
				Intent intent = new Intent();
				intent.setAction(SBProtocol.TBIT_GO_SET_WATCH);
				intent.putExtra(SBProtocol.TBIT_INTENT_WATCH_REMARK, info.getWristbandRemark());
				// The id is a wrapper, unboxed with intValue so the extra is stored as an int.
				intent.putExtra(SBProtocol.TBIT_INTENT_WATCH_ID, info.getWristbandId().intValue());
				getActivity().sendBroadcast(intent);
			}
		});
		// Fills the rows at once; onResume refreshes again, so the first showing runs refresh
		// twice.
		refresh();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		refresh();
	}

	/**
	 * Reloads the watch list with its unread counts. With the watch data gone the map screen can't
	 * go on, so it is closed through its appError.
	 */
	public void updateUnread() {
		// A null watchs means the session's watch data is gone. Each known map screen is told
		// through appError, and any other host is left alone with nothing refreshed.
		if (application.watchs == null) {
			if (getActivity() instanceof MapActivity)
				((MapActivity) getActivity()).appError();
			else if (getActivity() instanceof MapActivity_Baidu)
				((MapActivity_Baidu) getActivity()).appError();
			else if (getActivity() instanceof MapActivity_google)
				((MapActivity_google) getActivity()).appError();
			return;
		}
		refresh();
	}

	private void refresh() {
		// Before onCreateView the adapter is null, and without watch data there is nothing to
		// show, so either case skips the refresh.
		if (adapter == null || application.watchs == null)
			return;
		Object guardianId = application.getOnWatch(-1, SBProtocol.WATCHMAP_GUARDIAN_ID);
		// Example: guardian id 42 gives TBIT_FILE_ICON plus "g42.jpg". With no id the path is
		// still built, but the null check below falls back to the default icon.
		String iconPath = SBProtocol.TBIT_FILE_ICON + "g" + guardianId + ".jpg";
		if (guardianId != null && new File(iconPath).exists())
			userIcon.setImageBitmap(BitmapFactory.decodeFile(iconPath));
		else
			userIcon.setImageResource(R.drawable.icon_guardian);
		userPhone.setText(application.getGuardianPhone());

		list.clear();
		// Rows follow the order of watchId; an id whose stored bound entry is missing or not a
		// Bound gets no row.
		for (int id : application.watchId) {
			Object bound = application.getOnWatch(id, SBProtocol.WATCHMAP_BOUND);
			if (!(bound instanceof Bound))
				continue;
			WatchListInfo info = new WatchListInfo();
			info.setWristbandId(id);
			info.setWristbandRemark(((Bound) bound).getWristbandRemark());
			info.setMachineNO(((Bound) bound).getMachineNO());
			Object simNo = application.getOnWatch(id, SBProtocol.WATCHMAP_NO_SIM);
			info.setSimNO(simNo instanceof String ? (String) simNo : null);
			int unread = 0;
			// Counts that are missing or not an Integer add nothing. Example: voice 2, alarm 1 and
			// the rest absent give an unread sum of 3.
			for (String key : UNREAD_KEYS) {
				Object count = application.getOnWatch(id, key);
				if (count instanceof Integer)
					unread += (Integer) count;
			}
			info.setUnreadSum(unread);
			list.add(info);
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate, on the same activity.
		getActivity().unregisterReceiver(iconReceiver);
	}
}
