// Shared part of the BitmapDescriptor stand-ins (Baidu, AMap, Google): a marker icon, kept as the bitmap or the resource id it was made from.
package mapstandin;

import android.graphics.Bitmap;

public abstract class Icon {

	final Bitmap bitmap;
	final int resourceId;

	protected Icon(Bitmap bitmap, int resourceId) {
		this.bitmap = bitmap;
		this.resourceId = resourceId;
	}
}
