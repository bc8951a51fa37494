/*
 * Holds the zoom of one VncCanvas and rebuilds its image matrix whenever the scale or the view
 * size changes, then re-clamps and re-applies the visible position.
 */
package com.weldenex.vnc;

import android.graphics.Matrix;
import android.widget.ImageView;

/**
 * 画布缩放：最小为整个桌面放进画布，最大4倍；连接建立后经事件总线交给界面线程应用
 */
public class ZoomScaler {

	private static final float MAX_SCALE = 4f;

	private final Matrix matrix = new Matrix();
	private VncCanvas canvas;
	// 0 表示尚未应用，首次应用时取最小缩放
	private float scale;

	float getScale() {
		return scale == 0 ? 1f : scale;
	}

	/**
	 * 设为画布的缩放方式（旋转后再次调用以适应新的画布大小）
	 */
	void apply(VncCanvas canvas) {
		this.canvas = canvas;
		canvas.scaling = this;
		canvas.setScaleType(ImageView.ScaleType.MATRIX);
		float min = getMinimumScale();
		// 画布还没有尺寸时暂不定缩放，尺寸确定后（VncCanvas.onSizeChanged）再应用
		if (scale == 0 ? canvas.getWidth() > 0 : scale < min) {
			scale = min;
		}
		updateMatrix();
	}

	/**
	 * 按手势比例调整缩放
	 */
	void adjust(float factor) {
		if (canvas == null) {
			return;
		}
		scale = Math.max(getMinimumScale(), Math.min(MAX_SCALE, getScale() * factor));
		updateMatrix();
	}

	private float getMinimumScale() {
		if (canvas.bitmapData == null || canvas.getWidth() == 0 || canvas.getHeight() == 0) {
			return 1f;
		}
		// The smallest scale that shows the whole frame, never above 1: a 1920×1080 frame in a
		// 1080×1920 view gives min(0.5625, 1.78) = 0.5625.
		float fit = Math.min((float) canvas.getWidth() / canvas.bitmapData.bitmapWidth,
				(float) canvas.getHeight() / canvas.bitmapData.bitmapHeight);
		return Math.min(fit, 1f);
	}

	/**
	 * 位图先按画布与帧的尺寸差居中，再缩放；随后按新的缩放重新定位可见区域
	 */
	private void updateMatrix() {
		matrix.reset();
		if (canvas.bitmapData != null) {
			matrix.preTranslate((canvas.getWidth() - canvas.bitmapData.bitmapWidth) / 2f,
					(canvas.getHeight() - canvas.bitmapData.bitmapHeight) / 2f);
		}
		matrix.postScale(getScale(), getScale());
		canvas.setImageMatrix(matrix);
		// pan re-clamps the position but scrolls only when it changed, so scrollToAbsolute still
		// runs to apply the new scale.
		canvas.pan(0, 0, 0, 0);
		canvas.scrollToAbsolute();
	}
}
