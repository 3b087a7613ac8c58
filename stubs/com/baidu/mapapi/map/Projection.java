// Stand-in for the Baidu map SDK's Projection: converts between places and view pixels with the map's Web-Mercator camera.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import mapstandin.ProjectionBase;

public final class Projection extends ProjectionBase<LatLng> {

	Projection(BaiduMap map) {
		super(map);
	}
}
