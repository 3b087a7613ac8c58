// Shared part of the AMap and Google Marker stand-ins: a point on its map with icon, title and snippet; the map uses its place for taps, drags and its info window.
package mapstandin;

public abstract class MarkerBase<L extends LatLngBase, B> {

	private final MapBase<L, ?> map;
	private final MapCore.Spot spot;
	private B icon;
	private final String title;
	private final String snippet;

	protected MarkerBase(MapBase<L, ?> map, MarkerOptionsBase<L, B, ?> options) {
		this.map = map;
		spot = new MapCore.Spot(this, options.position.latitude, options.position.longitude);
		spot.draggable = options.draggable;
		icon = options.icon;
		title = options.title;
		snippet = options.snippet;
		map.add(this, spot);
	}

	public L getPosition() {
		return map.latLng(spot.lat, spot.lng);
	}

	public void setPosition(L position) {
		spot.lat = position.latitude;
		spot.lng = position.longitude;
		map.spotMoved();
	}

	/**
	 * The new icon is only stored; nothing in this stub reads or draws it, whereas an SDK marker
	 * shows the new icon.
	 */
	public void setIcon(B icon) {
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

	/** Takes the marker off its map (the SDKs' destroy or remove). */
	protected void removeFromMap() {
		map.remove(this);
	}
}
