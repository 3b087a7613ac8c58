/*
 * Reads the screen height in pixels once, at construction, from the context's display metrics.
 */
package com.norrerix.util.wheelView;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * The height of the screen in pixels.
 */
public class ScreenInfo {
	private int height;

	public ScreenInfo(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		height = metrics.heightPixels;
	}

	public int getHeight() {
		return height;
	}
}
