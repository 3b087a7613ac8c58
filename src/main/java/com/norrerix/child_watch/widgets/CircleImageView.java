/*
 * Draws the view's bitmap as the largest circle that fits inside the padding. The bitmap is scaled
 * to cover that circle and centred on it, much like a centre crop. Drawables that are not bitmaps,
 * or that hold no bitmap, fall back to ImageView's normal drawing. The paint and matrix are reused
 * across draws, while a new shader is made each time.
 */
package com.norrerix.child_watch.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An avatar image cut to a circle. A picture that is not a bitmap (e.g. a shape) is drawn as it
 * is.
 */
public class CircleImageView extends ImageView {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Matrix matrix = new Matrix();

	public CircleImageView(Context context) {
		super(context);
	}

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable drawable = getDrawable();
		if (!(drawable instanceof BitmapDrawable) || ((BitmapDrawable) drawable).getBitmap() == null) {
			super.onDraw(canvas);
			return;
		}
		Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		// Nothing is drawn when the content area or the bitmap is empty, which also keeps the
		// scale below from dividing by zero.
		if (width <= 0 || height <= 0 || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
			return;
		}
		float diameter = Math.min(width, height);
		// Scales the bitmap so that it covers the circle, centred.
		float scale = Math.max(diameter / bitmap.getWidth(), diameter / bitmap.getHeight());
		float cx = getPaddingLeft() + width / 2f;
		float cy = getPaddingTop() + height / 2f;
		matrix.setScale(scale, scale);
		// Example: a 100x80 view with no padding and a 200x100 bitmap gives diameter 80 and scale
		// max(0.4, 0.8) = 0.8, so the image becomes 160x80. The translate is (50-80, 40-40) =
		// (-30, 0), which puts the bitmap's middle under the circle's centre at (50, 40).
		matrix.postTranslate(cx - bitmap.getWidth() * scale / 2f, cy - bitmap.getHeight() * scale / 2f);
		// CLAMP would repeat the edge pixels for anything outside the bitmap; with cover scaling,
		// the circle stays within it.
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		shader.setLocalMatrix(matrix);
		paint.setShader(shader);
		canvas.drawCircle(cx, cy, diameter / 2f, paint);
	}
}
