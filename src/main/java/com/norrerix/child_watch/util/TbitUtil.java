/*
 * Collects stateless helpers for pixels, map distances, avatar bitmaps and byte counts. The three
 * public getDistance overloads unpack each map SDK's LatLng into one haversine formula on a
 * sphere. StringUtils.isTooFar compares that distance against its jump limit. The other helpers
 * read display metrics or draw into a fresh bitmap.
 */
package com.norrerix.child_watch.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import java.util.Locale;

/**
 * Screen sizes, distances between map points, round avatars and data sizes.
 */
public class TbitUtil {

	/**
	 * The sphere's radius is in metres, so getDistance returns metres.
	 */
	private static final double EARTH_RADIUS = 6378137.0;

	public static int dip2px(Context context, int dip) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the cast rounds to the nearest pixel: 10 dip at density 1.5 gives 15,
		// and 3 dip gives 4.5+0.5, which is 5.
		return (int) (dip * scale + 0.5f);
	}

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/** Great-circle distance in metres. */
	private static double getDistance(double lat1, double lng1, double lat2, double lng2) {
		double radLat1 = Math.toRadians(lat1);
		double radLat2 = Math.toRadians(lat2);
		double a = radLat1 - radLat2;
		double b = Math.toRadians(lng1) - Math.toRadians(lng2);
		// Haversine form: with this radius, one degree of latitude along a meridian comes to about
		// 111 km.
		double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2)
				+ Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)));
		return s * EARTH_RADIUS;
	}

	public static double getDistance(com.amap.api.maps.model.LatLng a, com.amap.api.maps.model.LatLng b) {
		return getDistance(a.latitude, a.longitude, b.latitude, b.longitude);
	}

	public static double getDistance(com.baidu.mapapi.model.LatLng a, com.baidu.mapapi.model.LatLng b) {
		return getDistance(a.latitude, a.longitude, b.latitude, b.longitude);
	}

	public static double getDistance(com.google.android.gms.maps.model.LatLng a,
			com.google.android.gms.maps.model.LatLng b) {
		return getDistance(a.latitude, a.longitude, b.latitude, b.longitude);
	}

	/**
	 * The bitmap scaled to size x size and cut to a circle. Without a bitmap the circle is plain
	 * grey.
	 */
	public static Bitmap createCircleBitmap(Bitmap source, int size) {
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		if (source != null && source.getWidth() > 0 && source.getHeight() > 0) {
			BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			Matrix matrix = new Matrix();
			// Each axis is scaled on its own, so a source that is not square is stretched, not
			// cropped, to fill the circle.
			matrix.setScale((float) size / source.getWidth(), (float) size / source.getHeight());
			shader.setLocalMatrix(matrix);
			paint.setShader(shader);
		} else {
			paint.setColor(Color.GRAY);
		}
		// The circle fills the square, and pixels outside it keep the new ARGB_8888 bitmap's
		// transparent start.
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		return output;
	}

	/** Bytes as text: "512B", "1.5K", "20.3M", "1.2G". */
	public static String formatDataSize(long size) {
		// Each step divides by 1024 once more: 1536 gives "1.5K" and 3221225472 gives "3.0G".
		if (size < 1024) {
			return size + "B";
		} else if (size < 1024 * 1024) {
			return String.format(Locale.US, "%.1fK", size / 1024.0);
		} else if (size < 1024L * 1024 * 1024) {
			return String.format(Locale.US, "%.1fM", size / 1024.0 / 1024.0);
		}
		return String.format(Locale.US, "%.1fG", size / 1024.0 / 1024.0 / 1024.0);
	}
}
