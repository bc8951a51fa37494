/*
 * Keeps a single shared gyroscope listener that tilts registered GyroscopeImageView instances
 * while their hosting Activity is resumed. Views enter viewStates with an active flag.
 * onActivityResume and onActivityPause switch the flags of views whose context is that Activity,
 * and register or unregister the listener. onSensorChanged integrates angular rate over elapsed
 * time into each active view's angleX and angleY, clamps them to plus or minus maxAngle, and
 * passes them to setAngles as fractions of maxAngle. Every view's context must be an Activity,
 * because getActivity casts it.
 */
package com.weldenex.gyroscope;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GyroscopeController implements SensorEventListener {
	private static final String tag = "a";
	
	private SensorManager sensorManager;
	private long lastTimestamp;
	/**
	 * Maps each registered view to whether it currently receives sensor updates; onSensorChanged
	 * only moves entries whose value is true.
	 */
	private Map<GyroscopeImageView, Boolean> viewStates;
	/**
	 * Activities that have resumed and not yet paused; a view is switched on only when its context
	 * is one of these.
	 */
	private List<Activity> activities;
	/**
	 * Clamp limit in radians, π/2 (90°); angles are divided by it, so setAngles receives values in
	 * [-1, 1].
	 */
	private double maxAngle;
	
	/**
	 * Holder idiom: INSTANCE is built when getInstance first touches this class, and class
	 * initialization makes that happen once.
	 */
	private static class SingletonHolder {
		private static final GyroscopeController INSTANCE = new GyroscopeController();
	}
	
	public static GyroscopeController getInstance() {
		return SingletonHolder.INSTANCE;
	}

	private GyroscopeController() {
		viewStates = new HashMap<GyroscopeImageView, Boolean>(9);
		activities = new ArrayList<Activity>();
		maxAngle = Math.PI / 2;
	}
	
	/**
	 * 注册View，所在Activity已激活时View立即响应陀螺仪
	 */
	protected void registerView(GyroscopeImageView view) {
		// A view registered before its Activity resumes starts inactive; onActivityResume switches
		// it on later.
		Activity activity = getActivity(view);
		if (activities.contains(activity)) {
			viewStates.put(view, true);
		} else {
			viewStates.put(view, false);
		}
	}

	/**
	 * 注销View
	 */
	protected void unregisterView(GyroscopeImageView view) {
		viewStates.remove(view);
	}

	/**
	 * 激活Activity中的View并注册陀螺仪监听
	 */
	public void onActivityResume(Activity activity) {
		activities.add(activity);
		// Rechecks every registered view against all resumed activities, so views of other
		// activities that are still resumed stay true too.
		for (GyroscopeImageView view : viewStates.keySet()) {
			for (Activity resumedActivity : activities) {
				if (getActivity(view) == resumedActivity) {
					viewStates.put(view, true);
				}
			}
		}
		// The manager is cleared in onActivityPause, so each resume looks it up again through the
		// resuming Activity.
		if (sensorManager == null) {
			sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		}
		if (sensorManager != null) {
			Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
			// Resetting lastTimestamp right after registering makes the first event only record a
			// time, instead of integrating across the paused interval.
			sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
			// 重置上次事件的时间戳
			lastTimestamp = 0;
		}
	}

	/**
	 * 停用Activity中的View并注销陀螺仪监听
	 */
	public void onActivityPause(Activity activity) {
		// Every pause unregisters the listener and clears the manager, whatever else remains in
		// activities; the next onActivityResume restores both.
		activities.remove(activity);
		for (GyroscopeImageView view : viewStates.keySet()) {
			if (getActivity(view) == activity) {
				viewStates.put(view, false);
			}
		}
		sensorManager.unregisterListener(this);
		sensorManager = null;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() != Sensor.TYPE_GYROSCOPE)
			return;
		// Zero marks "no previous event", so no delta can be computed yet.
		if (lastTimestamp != 0) {
			for (Map.Entry<GyroscopeImageView, Boolean> entry : viewStates.entrySet()) {
				// Timestamps are in nanoseconds, so the delta times 1e-9 gives seconds, and the
				// factor 2 doubles the turn. For example, 0.5 rad/s over 20,000,000 ns adds 0.5 ×
				// 0.02 × 2 = 0.02 rad.
				if (entry.getValue()) {// 只有状态为true的View才会被处理
					// X轴角速度对时间积分
					entry.getKey().angleX += (event.values[0] * (event.timestamp - lastTimestamp) * (1f / 1000000000) * 2);
					// Y轴角速度对时间积分
					entry.getKey().angleY += (event.values[1] * (event.timestamp -lastTimestamp) * (1f / 1000000000) * 2);
					// 此处限制陀螺仪的最大值为绝对值的90°
					if (entry.getKey().angleX > maxAngle) {
						// An angle past the limit stays pinned at it, so turning back starts from
						// the limit rather than from the overshoot.
						entry.getKey().angleX = maxAngle;
					}
					if (entry.getKey().angleX < -maxAngle) {
						entry.getKey().angleX = -maxAngle;
					}
					if (entry.getKey().angleY > maxAngle) {
						entry.getKey().angleY = maxAngle;
					}
					if (entry.getKey().angleY < -maxAngle) {
						// Clamping before the division keeps each ratio in [-1, 1]; angleY = π/4
						// gives 0.5. setAngles receives the Y ratio first and the X ratio second.
						entry.getKey().angleY = -maxAngle;
					}
					// 把弧度转换为百分比
					entry.getKey().setAngles(entry.getKey().angleY / maxAngle, entry.getKey().angleX / maxAngle);
				}
			}
		}
		// Stored on every gyroscope event, even when no view is active, so the next delta covers
		// only the time since this event.
		lastTimestamp = event.timestamp;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	/**
	 * A view whose context is not an Activity makes this cast throw ClassCastException.
	 */
	private Activity getActivity(View view) {
		return (Activity) view.getContext();
	}
}
