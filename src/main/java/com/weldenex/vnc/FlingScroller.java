/*
 * Animates a fling: fling() stores the velocity and posts this Runnable on the handler, and each
 * run pans the activity's canvas by velocity times the number of elapsed 50 ms periods. The
 * callback then shrinks the velocity, and the run reposts itself until the pan or the callback
 * returns false.
 */
package com.weldenex.vnc;

import android.graphics.PointF;
import android.os.Handler;
import android.os.SystemClock;

/**
 * 惯性滑动：每 50ms 按速度平移画布，由回调衰减速度并决定是否继续
 */
class FlingScroller implements Runnable {

	interface StepCallback {
		/**
		 * @return 是否继续滑动
		 */
		boolean step(PointF point, long maxDeltaMs);
	}

	private final VncCanvasActivity activity;
	private final Handler handler;
	private final PointF velocity = new PointF();
	private StepCallback callback;
	private long lastUptime;

	FlingScroller(VncCanvasActivity activity, Handler handler) {
		this.activity = activity;
		this.handler = handler;
	}

	void fling(float velocityX, float velocityY, StepCallback callback) {
		// Drops any pending step first, so only one fling chain runs at a time.
		handler.removeCallbacks(this);
		this.callback = callback;
		velocity.x = velocityX;
		velocity.y = velocityY;
		lastUptime = SystemClock.uptimeMillis();
		handler.postDelayed(this, 50);
	}

	void stop() {
		handler.removeCallbacks(this);
	}

	@Override
	public void run() {
		// Scales the pan by real elapsed time, so a run delayed to 75 ms gives steps 1.5 and the
		// distance stays proportional to velocity.
		long interval = SystemClock.uptimeMillis() - lastUptime;
		lastUptime += interval;
		double steps = interval / 50.0;
		// 平移不动（已到边缘）或速度衰减完毕时停止
		if (activity.canvas.pan((int) (velocity.x * steps), (int) (velocity.y * steps), 0, 0)
				&& callback.step(velocity, interval)) {
			handler.postDelayed(this, 50);
		} else {
			stop();
		}
	}
}
