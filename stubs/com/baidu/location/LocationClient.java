// Stand-in for the Baidu location SDK's LocationClient: between start and stop, reports to its listeners the fix that Android's LocationManager last knew, every scan span (or once); it invents no position.
package com.baidu.location;

import android.content.Context;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

import mapstandin.FixReporter;

public final class LocationClient {

	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private final FixReporter reporter;

	public LocationClient(Context context) {
		reporter = new FixReporter(context) {
			@Override
			protected void report(Location fix) {
				for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
					listener.onReceiveLocation(new BDLocation(fix));
				}
			}
		};
	}

	public void registerLocationListener(BDLocationListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		listeners.remove(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		reporter.start(option.scanSpan >= 1000 ? option.scanSpan : 0);
	}

	public void stop() {
		reporter.stop();
	}
}
