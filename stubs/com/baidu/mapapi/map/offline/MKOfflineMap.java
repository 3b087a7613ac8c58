// Stand-in for the Baidu map SDK's MKOfflineMap: once init is called, lists the small in-memory catalogue of cities (sizes in bytes) and keeps in memory the city maps that the app asked to download, reporting them back; it downloads nothing, so they wait (status 2) or stay paused (3) and never complete.
package com.baidu.mapapi.map.offline;

import java.util.ArrayList;

import mapstandin.OfflineCatalogue;

public class MKOfflineMap {

	static final int WAITING = 2;
	static final int SUSPENDED = 3;

	private final ArrayList<MKOLUpdateElement> elements = new ArrayList<MKOLUpdateElement>();
	private MKOfflineMapListener listener;

	public MKOfflineMap() {
	}

	public boolean init(MKOfflineMapListener listener) {
		// Here the listener is never called; the SDK's offline map reports download progress
		// through it.
		this.listener = listener;
		return true;
	}

	/** A municipality is one record; a province is a record whose childCities are its cities. Null before init. */
	public ArrayList<MKOLSearchRecord> getOfflineCityList() {
		if (listener == null) {
			return null;
		}
		ArrayList<MKOLSearchRecord> list = new ArrayList<MKOLSearchRecord>();
		for (OfflineCatalogue.Province p : OfflineCatalogue.PROVINCES) {
			if (p.cities.length == 1) {
				list.add(record(p.cities[0].id, p.cities[0].name, p.cities[0].size));
				continue;
			}
			MKOLSearchRecord province = record(p.id, p.name, p.size());
			province.childCities = new ArrayList<MKOLSearchRecord>();
			for (OfflineCatalogue.City c : p.cities) {
				province.childCities.add(record(c.id, c.name, c.size));
			}
			list.add(province);
		}
		return list;
	}

	private static MKOLSearchRecord record(int cityID, String cityName, int size) {
		MKOLSearchRecord r = new MKOLSearchRecord();
		r.cityID = cityID;
		r.cityName = cityName;
		r.size = size;
		return r;
	}

	/** The record of that id in the list or among its children, or null. */
	private static MKOLSearchRecord findRecord(ArrayList<MKOLSearchRecord> records, int cityID) {
		if (records == null) {
			return null;
		}
		for (MKOLSearchRecord r : records) {
			if (r.cityID == cityID) {
				return r;
			}
			MKOLSearchRecord child = findRecord(r.childCities, cityID);
			if (child != null) {
				return child;
			}
		}
		return null;
	}

	/** An id that is not in the city list starts nothing. */
	public boolean start(int cityID) {
		MKOLSearchRecord r = findRecord(getOfflineCityList(), cityID);
		if (r == null) {
			return false;
		}
		MKOLUpdateElement e = find(cityID);
		if (e == null) {
			e = new MKOLUpdateElement();
			e.cityID = cityID;
			e.cityName = r.cityName;
			e.size = r.size;
			elements.add(e);
		}
		e.status = WAITING;
		return true;
	}

	public boolean pause(int cityID) {
		MKOLUpdateElement e = find(cityID);
		if (e == null) {
			return false;
		}
		e.status = SUSPENDED;
		return true;
	}

	public boolean remove(int cityID) {
		return elements.remove(find(cityID));
	}

	private MKOLUpdateElement find(int cityID) {
		for (MKOLUpdateElement e : elements) {
			if (e.cityID == cityID) {
				return e;
			}
		}
		return null;
	}

	/** The cities asked for, in the order asked. */
	public ArrayList<MKOLUpdateElement> getAllUpdateInfo() {
		return new ArrayList<MKOLUpdateElement>(elements);
	}
}
