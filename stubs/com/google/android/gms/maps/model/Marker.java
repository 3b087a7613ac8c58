// Stand-in for Google Maps' Marker: a point on its map with icon, title and snippet; the map uses its place for taps, drags and its info window.
package com.google.android.gms.maps.model;

import mapstandin.MapCore;

public final class Marker {

	private final MapCore map;
	private final MapCore.Spot spot;
	private BitmapDescriptor icon;
	private final String title;
	private final String snippet;

	public Marker(MapCore map, MarkerOptions options) {
		this.map = map;
		spot = new MapCore.Spot(this, options.position.latitude, options.position.longitude);
		spot.draggable = options.draggable;
		icon = options.icon;
		title = options.title;
		snippet = options.snippet;
		map.add(this, spot);
	}

	public LatLng getPosition() {
		return new LatLng(spot.lat, spot.lng);
	}

	public void setPosition(LatLng position) {
		spot.lat = position.latitude;
		spot.lng = position.longitude;
		map.spotMoved();
	}

	public void setIcon(BitmapDescriptor icon) {
		this.icon = icon;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	public void setDraggable(boolean draggable) {
		spot.draggable = draggable;
	}

	public void showInfoWindow() {
		if (map.has(this)) {
			map.showInfo(spot);
		}
	}

	public void hideInfoWindow() {
		if (map.infoShownFor(spot)) {
			map.hideInfo();
		}
	}

	public boolean isInfoWindowShown() {
		return map.infoShownFor(spot);
	}

	public void remove() {
		map.remove(this);
	}
}
