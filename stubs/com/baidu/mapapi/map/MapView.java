// Stand-in for the Baidu map SDK's MapView: a FrameLayout that holds its BaiduMap from the start; it keeps no resources, so its lifecycle calls have nothing to do.
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;

import mapstandin.MapFrame;

public class MapView extends MapFrame {

	private final BaiduMap map = new BaiduMap();

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		attach(map);
	}

	public BaiduMap getMap() {
		return map;
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}
}
