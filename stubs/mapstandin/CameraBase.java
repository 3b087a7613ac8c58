// Shared part of the camera stand-ins (AMap and Google CameraPosition, Baidu MapStatus): a camera target and zoom.
package mapstandin;

public abstract class CameraBase<L> {

	public final L target;
	public final float zoom;

	protected CameraBase(L target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
