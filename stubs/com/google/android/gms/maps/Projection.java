// Stand-in for Google Maps' Projection: converts between places and view pixels with the map's Web-Mercator camera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

import mapstandin.ProjectionBase;

public class Projection extends ProjectionBase<LatLng> {

	Projection(GoogleMap map) {
		super(map);
	}
}
