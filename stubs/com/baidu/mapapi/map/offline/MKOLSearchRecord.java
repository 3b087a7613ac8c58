// Stand-in for the Baidu map SDK's MKOLSearchRecord: one entry of the offline city list, a city or a province with its cities.
package com.baidu.mapapi.map.offline;

import java.util.ArrayList;

public class MKOLSearchRecord {

	public int cityID;
	public String cityName;
	public int size;
	/** The province's cities; null for a city. */
	public ArrayList<MKOLSearchRecord> childCities;
}
