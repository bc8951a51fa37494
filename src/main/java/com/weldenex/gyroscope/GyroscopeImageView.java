/*
 * Draws its picture scaled up by SCALE about the centre, then shifts it by the two tilt ratios, so
 * the cropped border gives room to move. setAngles stores the ratios and asks for a redraw.
 */
package com.weldenex.gyroscope;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 随陀螺仪倾斜而移动的图片。The picture is drawn enlarged and shifted inside the view by the tilt
 * ratios that GyroscopeController passes to setAngles. The view is registered with the controller
 * while it is attached to a window.
 */
public class GyroscopeImageView extends ImageView {
	// 放大倍数，放大出的部分用于移动
	private static final float SCALE = 1.2f;

	// 陀螺仪积分得到的角度（弧度），由GyroscopeController更新
	double angleX;
	double angleY;

	// 倾斜比例，-1 到 1
	private float horizontalRatio;
	private float verticalRatio;

	public GyroscopeImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The view is registered only after attach and removed before detach, so a view that is
		// off screen gets no updates.
		GyroscopeController.getInstance().registerView(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		GyroscopeController.getInstance().unregisterView(this);
		super.onDetachedFromWindow();
	}

	/**
	 * 设置倾斜比例：绕Y轴的比例使图片水平移动，绕X轴的比例使图片垂直移动
	 */
	public void setAngles(double yRatio, double xRatio) {
		horizontalRatio = (float) yRatio;
		verticalRatio = (float) xRatio;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// At ratio 1 the enlarged picture is moved by its whole overflow on that side.
		float maxDx = getWidth() * (SCALE - 1) / 2 / SCALE;
		// Example: a width of 100 gives maxDx = 100 × 0.2 / 2 / 1.2 ≈ 8.33. The scale turns that
		// into 10 screen pixels, which is exactly what the enlarged picture overflows on each
		// side.
		float maxDy = getHeight() * (SCALE - 1) / 2 / SCALE;
		canvas.save();
		canvas.scale(SCALE, SCALE, getWidth() / 2f, getHeight() / 2f);
		// The translation comes after canvas.scale, so it is in unscaled units; that is why maxDx
		// and maxDy are divided by SCALE.
		canvas.translate(horizontalRatio * maxDx, verticalRatio * maxDy);
		super.onDraw(canvas);
		canvas.restore();
	}
}
