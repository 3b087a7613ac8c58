// Stand-in for the Baidu map SDK's SupportMapFragment: a support-v4 Fragment whose map exists from the start and whose view is the stand-in map view.
package com.baidu.mapapi.map;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

	private final BaiduMap map = new BaiduMap();
	private BaiduMapOptions options = new BaiduMapOptions();

	public SupportMapFragment() {
	}

	public static SupportMapFragment newInstance(BaiduMapOptions options) {
		SupportMapFragment fragment = new SupportMapFragment();
		fragment.options = options;
		return fragment;
	}

	public BaiduMap getBaiduMap() {
		return map;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The options from newInstance are not applied here; the SDK's fragment builds its map
		// with them.
		return map.frame(inflater.getContext());
	}
}
