// Shared part of the LatLngBounds stand-ins (Baidu, AMap, Google): the south-west and north-east corners of a box.
package mapstandin;

public abstract class BoundsBase<L> {

	public final L southwest;
	public final L northeast;

	protected BoundsBase(L southwest, L northeast) {
		this.southwest = southwest;
		this.northeast = northeast;
	}
}
