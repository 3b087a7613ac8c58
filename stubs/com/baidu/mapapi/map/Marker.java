// Stand-in for the Baidu map SDK's Marker: a point overlay with its place, icon and title; the map uses its place for taps and drags.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import mapstandin.MapCore;

public final class Marker extends Overlay {

	final MapCore.Spot spot;
	private BitmapDescriptor icon;
	private final String title;

	/**
	 * The anchor is dropped here; the SDK's marker places its icon by the options' anchor.
	 */
	Marker(MarkerOptions options) {
		spot = new MapCore.Spot(this, options.position.latitude, options.position.longitude);
		spot.draggable = options.draggable;
		icon = options.icon;
		title = options.title;
	}

	public LatLng getPosition() {
		return new LatLng(spot.lat, spot.lng);
	}

	public void setPosition(LatLng position) {
		spot.lat = position.latitude;
		spot.lng = position.longitude;
		if (map != null) {
			map.spotMoved();
		}
	}

	public void setIcon(BitmapDescriptor icon) {
		this.icon = icon;
	}

	public void setDraggable(boolean draggable) {
		spot.draggable = draggable;
	}
}
