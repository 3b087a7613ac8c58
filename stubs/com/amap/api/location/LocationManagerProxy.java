// Stand-in for the AMap location SDK's LocationManagerProxy: for each listener, reports the fix that Android's LocationManager last knew, every minTime ms (or once when minTime <= 0, besides the listener's periodic reports), until removed; it invents no position.
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.util.HashMap;
import java.util.Map;

import mapstandin.FixReporter;

public class LocationManagerProxy {

	private static LocationManagerProxy instance;

	private final Context context;
	private final Map<AMapLocationListener, FixReporter> requests = new HashMap<AMapLocationListener, FixReporter>();

	private LocationManagerProxy(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized LocationManagerProxy getInstance(Context context) {
		if (instance == null) {
			instance = new LocationManagerProxy(context);
		}
		return instance;
	}

	/** The provider name ("lbs") is not used: the fix comes from GPS, else the network. The distance is not used either. */
	public void requestLocationData(String provider, long minTime, float minDistance, AMapLocationListener listener) {
		FixReporter reporter = requests.get(listener);
		if (reporter == null) {
			reporter = reporterFor(listener);
			requests.put(listener, reporter);
		}
		reporter.start(minTime);
	}

	public void removeUpdates(AMapLocationListener listener) {
		FixReporter reporter = requests.remove(listener);
		if (reporter != null) {
			reporter.stop();
		}
	}

	public boolean isProviderEnabled(String provider) {
		try {
			return ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(provider);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	/** Stops every request; the next getInstance makes a new proxy. */
	public void destory() {
		for (FixReporter reporter : requests.values()) {
			reporter.stop();
		}
		requests.clear();
		synchronized (LocationManagerProxy.class) {
			if (instance == this) {
				instance = null;
			}
		}
	}

	private FixReporter reporterFor(final AMapLocationListener listener) {
		return new FixReporter(context) {
			@Override
			protected void report(Location fix) {
				listener.onLocationChanged(new AMapLocation(fix));
			}
		};
	}
}
