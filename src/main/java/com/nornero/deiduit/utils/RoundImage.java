/*
 * Paints a bitmap clipped to an oval through one shader-backed paint. The constructor sets the
 * shader once, draw fills an oval the size of the bitmap, and alpha and colour-filter changes go
 * to that same paint and ask for a redraw. With a null bitmap no shader is set, nothing is drawn
 * and both intrinsic sizes are 0.
 */
package com.nornero.deiduit.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Draws a bitmap as a circle. A null bitmap draws nothing.
 */
public class RoundImage extends Drawable {

	private final Bitmap bitmap;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public RoundImage(Bitmap bitmap) {
		this.bitmap = bitmap;
		if (bitmap != null) {
			// CLAMP on both axes repeats the edge pixels outside the bitmap, but the oval drawn
			// below never reaches past the bitmap's own area.
			paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		}
	}

	@Override
	public void draw(Canvas canvas) {
		if (bitmap != null) {
			// The oval uses the bitmap's size from the origin, not getBounds(), so a 100x60 bitmap
			// gives an ellipse and only a square one gives a circle.
			canvas.drawOval(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), paint);
		}
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter filter) {
		paint.setColorFilter(filter);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		// The corners outside the oval stay transparent, so the result is never opaque.
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public int getIntrinsicWidth() {
		return bitmap == null ? 0 : bitmap.getWidth();
	}

	@Override
	public int getIntrinsicHeight() {
		return bitmap == null ? 0 : bitmap.getHeight();
	}
}
