// Stand-in for the Baidu map SDK's MKOLUpdateElement: one offline city map that was asked for, with its download state.
package com.baidu.mapapi.map.offline;

public class MKOLUpdateElement {

	public int cityID;
	public String cityName;
	public int ratio;
	public int status;
	public int size;
	public boolean update;
}
