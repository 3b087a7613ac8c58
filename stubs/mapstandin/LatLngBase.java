// Shared part of the LatLng stand-ins (Baidu, AMap, Google): a latitude and longitude in degrees.
package mapstandin;

public abstract class LatLngBase {

	public final double latitude;
	public final double longitude;

	protected LatLngBase(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
