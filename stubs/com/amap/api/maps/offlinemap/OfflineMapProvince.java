// Stand-in for the AMap SDK's OfflineMapProvince: a province of the offline map catalogue and its cities (a municipality has one).
package com.amap.api.maps.offlinemap;

import java.util.ArrayList;

public class OfflineMapProvince {

	private final String provinceName;
	private final ArrayList<OfflineMapCity> cityList;

	OfflineMapProvince(String provinceName, ArrayList<OfflineMapCity> cityList) {
		this.provinceName = provinceName;
		this.cityList = cityList;
	}

	public String getProvinceName() {
		return provinceName;
	}

	public ArrayList<OfflineMapCity> getCityList() {
		return cityList;
	}
}
