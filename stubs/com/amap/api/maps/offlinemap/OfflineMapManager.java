// Stand-in for the AMap SDK's OfflineMapManager: lists the small in-memory catalogue of provinces and cities (sizes in bytes) and records the cities asked for, reporting each on the main looper as waiting (status 2, 0%); it downloads nothing, so none ever completes. An unknown city name throws AMapException.
package com.amap.api.maps.offlinemap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.maps.AMapException;

import java.util.ArrayList;

import mapstandin.OfflineCatalogue;

public class OfflineMapManager {

	public interface OfflineMapDownloadListener {
		void onDownload(int status, int completeCode, String downName);
	}

	static final int WAITING = 2;

	private final OfflineMapDownloadListener listener;
	private final Handler main = new Handler(Looper.getMainLooper());
	private final ArrayList<String> waiting = new ArrayList<String>();

	public OfflineMapManager(Context context, OfflineMapDownloadListener listener) {
		this.listener = listener;
	}

	public ArrayList<OfflineMapProvince> getOfflineMapProvinceList() {
		ArrayList<OfflineMapProvince> provinces = new ArrayList<OfflineMapProvince>();
		for (OfflineCatalogue.Province p : OfflineCatalogue.PROVINCES) {
			ArrayList<OfflineMapCity> cities = new ArrayList<OfflineMapCity>();
			for (OfflineCatalogue.City c : p.cities) {
				cities.add(new OfflineMapCity(c.name, c.size));
			}
			provinces.add(new OfflineMapProvince(p.name, cities));
		}
		return provinces;
	}

	public void downloadByCityName(String cityName) throws AMapException {
		OfflineCatalogue.City city = OfflineCatalogue.city(cityName);
		if (city == null) {
			throw new AMapException("No offline map for city: " + cityName);
		}
		final String name = city.name;
		if (!waiting.contains(name)) {
			waiting.add(name);
		}
		main.post(new Runnable() {
			@Override
			public void run() {
				if (waiting.contains(name) && listener != null) {
					listener.onDownload(WAITING, 0, name);
				}
			}
		});
	}

	/** Drops the requests; no report comes after this. */
	public void destroy() {
		waiting.clear();
		main.removeCallbacksAndMessages(null);
	}
}
