// Stand-in for the AMap SDK's Projection: converts between places and view pixels with the map's Web-Mercator camera.
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;

import mapstandin.ProjectionBase;

public class Projection extends ProjectionBase<LatLng> {

	Projection(AMap map) {
		super(map);
	}
}
