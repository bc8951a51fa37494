/*
 * Draws the renderer's bitmap at its own size, leaving placement and scale to the view's image
 * matrix, and paints a small cursor marker over it.
 */
package com.weldenex.vnc;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * 绘制远程桌面位图，并在鼠标位置画一个小光标
 */
class VncDrawable extends Drawable {

	// 光标所在区域（远程桌面坐标）
	final Rect dirtyRect = new Rect();

	private final VncRenderer renderer;
	private final Paint whitePaint = new Paint();
	private final Paint blackPaint = new Paint();

	VncDrawable(VncRenderer renderer) {
		this.renderer = renderer;
		whitePaint.setColor(Color.WHITE);
		blackPaint.setColor(Color.BLACK);
	}

	/**
	 * 光标移动到 (x, y)
	 */
	void setOffset(int x, int y) {
		// A 6×6 square around the cursor, so (100, 50) gives 97..103 by 47..53. draw fills it
		// white and then a black square inset by 1 pixel, leaving a black block with a white
		// border.
		dirtyRect.set(x - 3, y - 3, x + 3, y + 3);
	}

	@Override
	public void draw(Canvas canvas) {
		if (renderer.bitmap != null && !renderer.bitmap.isRecycled()) {
			canvas.drawBitmap(renderer.bitmap, 0, 0, null);
		}
		canvas.drawRect(dirtyRect, whitePaint);
		canvas.drawRect(dirtyRect.left + 1, dirtyRect.top + 1, dirtyRect.right - 1, dirtyRect.bottom - 1, blackPaint);
	}

	@Override
	public int getIntrinsicWidth() {
		// The intrinsic size equals the frame, so the ImageView's matrix works in frame pixels.
		return renderer.bitmapWidth;
	}

	@Override
	public int getIntrinsicHeight() {
		return renderer.bitmapHeight;
	}

	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
	}

	@Override
	public int getOpacity() {
		return PixelFormat.OPAQUE;
	}
}
