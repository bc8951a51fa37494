/*
 * Keeps the whole remote frame as a row-major ARGB int array, indexed y * bitmapWidth + x, and
 * mirrors changed areas into a bitmap of the same size. Raw decoding, CopyRect and solid fills
 * write into pixels first and then call fillRect, which copies that area into the bitmap.
 * finishFrame then asks the view to redraw once per update rather than once per rectangle.
 */
package com.weldenex.vnc;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.IOException;
import java.util.Arrays;

/**
 * 在内存中保存整帧远程桌面的 VncRenderer：像素数组为准，改动的区域再写入位图
 */
class FullFrameRenderer extends VncRenderer {

	FullFrameRenderer(RfbConnection rfb, VncCanvas canvas) {
		super(rfb, canvas);
		bitmapWidth = width;
		bitmapHeight = height;
		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		pixels = new int[width * height];
		running = true;
	}

	/**
	 * 请求整帧的更新
	 */
	@Override
	void processUpdate(boolean incremental) throws IOException {
		rfb.writeFramebufferUpdateRequest(0, 0, width, height, incremental);
	}

	/**
	 * 一次更新处理完，重绘画布
	 */
	@Override
	void finishFrame() {
		canvasView.postInvalidate();
	}

	@Override
	VncDrawable createDrawable() {
		return new VncDrawable(this);
	}

	@Override
	int getPixelAt(int x, int y) {
		return pixels[y * bitmapWidth + x];
	}

	/**
	 * 光标移动后重绘光标
	 */
	@Override
	void setCursorPosition(int newX, int newY) {
		canvasView.offsetX = newX;
		canvasView.offsetY = newY;
		invalidateRegion();
	}

	/**
	 * CopyRect：区域可重叠，按行从远离目标的一侧开始复制
	 */
	@Override
	void copyRect(Rect srcRect, Rect dstRect, Paint paint) {
		int w = dstRect.width();
		int h = dstRect.height();
		// When the destination lies below the source, rows are copied bottom-up so overlapping
		// source rows are read before they are overwritten: source top 10, destination top 20,
		// height 30 starts at row 29. Within a single row, System.arraycopy already copes with
		// overlap.
		if (dstRect.top > srcRect.top) {
			for (int row = h - 1; row >= 0; row--) {
				System.arraycopy(pixels, (srcRect.top + row) * bitmapWidth + srcRect.left,
						pixels, (dstRect.top + row) * bitmapWidth + dstRect.left, w);
			}
		} else {
			for (int row = 0; row < h; row++) {
				System.arraycopy(pixels, (srcRect.top + row) * bitmapWidth + srcRect.left,
						pixels, (dstRect.top + row) * bitmapWidth + dstRect.left, w);
			}
		}
		fillRect(dstRect.left, dstRect.top, w, h);
	}

	/**
	 * 整帧都在内存中，滚动时无需重新取数据
	 */
	@Override
	void scrollRegion(int left, int top, int srcX, int srcY) {
	}

	/**
	 * 把像素数组中的一块写入位图，超出帧范围时返回 false
	 */
	@Override
	synchronized boolean fillRect(int left, int top, int width, int height) {
		// Rejects any area reaching outside the frame, and every call once running is false,
		// leaving the bitmap untouched.
		if (!running || left < 0 || top < 0 || left + width > bitmapWidth || top + height > bitmapHeight) {
			return false;
		}
		if (width > 0 && height > 0) {
			bitmap.setPixels(pixels, top * bitmapWidth + left, bitmapWidth, left, top, width, height);
		}
		return true;
	}

	/**
	 * 用画笔颜色填充一块区域
	 */
	@Override
	void drawRegion(int regionX, int regionY, int regionWidth, int regionHeight, Paint paint) {
		int color = paint.getColor();
		for (int row = regionY; row < regionY + regionHeight; row++) {
			int offset = row * bitmapWidth + regionX;
			Arrays.fill(pixels, offset, offset + regionWidth, color);
		}
		fillRect(regionX, regionY, regionWidth, regionHeight);
	}
}
