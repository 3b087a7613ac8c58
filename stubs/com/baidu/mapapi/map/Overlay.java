// Stand-in for the Baidu map SDK's Overlay: something the app added to a BaiduMap, which it can remove.
package com.baidu.mapapi.map;

public abstract class Overlay {

	BaiduMap map;

	public void remove() {
		if (map != null) {
			map.remove(this);
		}
	}
}
