// Stand-in for the Baidu map SDK's BaiduMapOptions: holds the options given; the stand-in map shows no compass or zoom controls either way.
package com.baidu.mapapi.map;

public class BaiduMapOptions {

	boolean compassEnabled = true;
	boolean zoomControlsEnabled = true;

	public BaiduMapOptions() {
	}

	public BaiduMapOptions compassEnabled(boolean enabled) {
		compassEnabled = enabled;
		return this;
	}

	public BaiduMapOptions zoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
		return this;
	}
}
