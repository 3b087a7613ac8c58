// Shared part of the map stand-ins (Baidu, AMap, Google) over MapCore: the map type, and the map-click, marker-click and marker-drag listeners that the SDKs' own listener interfaces extend, called with the SDK's LatLng and Marker.
package mapstandin;

public abstract class MapBase<L extends LatLngBase, M> extends MapCore {

	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;

	public interface MapClickListener<L> {
		void onMapClick(L point);
	}

	public interface MarkerClickListener<M> {
		boolean onMarkerClick(M marker);
	}

	public interface MarkerDragListener<M> {
		void onMarkerDragStart(M marker);

		void onMarkerDrag(M marker);

		void onMarkerDragEnd(M marker);
	}

	private int mapType = MAP_TYPE_NORMAL;
	private MapClickListener<L> mapClickListener;
	private MarkerClickListener<M> markerClickListener;
	private MarkerDragListener<M> markerDragListener;

	protected MapBase(float zoom, float minZoom, float maxZoom) {
		super(zoom, minZoom, maxZoom);
	}

	/** The SDK's LatLng of a place. */
	protected abstract L latLng(double lat, double lng);

	public int getMapType() {
		return mapType;
	}

	public void setMapType(int mapType) {
		this.mapType = mapType;
	}

	public void setOnMapClickListener(MapClickListener<L> listener) {
		mapClickListener = listener;
	}

	public void setOnMarkerClickListener(MarkerClickListener<M> listener) {
		markerClickListener = listener;
	}

	public void setOnMarkerDragListener(MarkerDragListener<M> listener) {
		markerDragListener = listener;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected boolean markerClicked(Object marker) {
		return markerClickListener != null && markerClickListener.onMarkerClick((M) marker);
	}

	@Override
	protected void mapClicked(double lat, double lng) {
		if (mapClickListener != null) {
			mapClickListener.onMapClick(latLng(lat, lng));
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void markerDragged(Object marker, int phase) {
		if (markerDragListener == null) {
			return;
		}
		if (phase == DRAG_START) {
			markerDragListener.onMarkerDragStart((M) marker);
		} else if (phase == DRAG_MOVE) {
			markerDragListener.onMarkerDrag((M) marker);
		} else {
			markerDragListener.onMarkerDragEnd((M) marker);
		}
	}
}
