// Stand-in for the Baidu map SDK's UiSettings: holds the gesture setting; the stand-in map has no rotate gesture either way.
package com.baidu.mapapi.map;

public final class UiSettings {

	private boolean rotateGesturesEnabled = true;

	UiSettings() {
	}

	public void setRotateGesturesEnabled(boolean enabled) {
		rotateGesturesEnabled = enabled;
	}
}
