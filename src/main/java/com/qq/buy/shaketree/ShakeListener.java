/*
 * Turns accelerometer readings into shake start and stop callbacks. The constructor stops any
 * previous instance and registers this one at game rate. Each onSensorChanged, at most once per 70
 * ms, estimates speed from the change in acceleration and flips the private shaking flag. It calls
 * onShake when shaking starts and onShakeStoped when it ends. The public pause and isShaked flags
 * block only onShake; once a shake has started, its stop is still reported.
 */
package com.qq.buy.shaketree;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * 摇一摇监听。创建时即注册加速度传感器，晃动速度超过阈值时回调onShake，
 * 之后停下来时回调onShakeStoped。pause或isShaked为true时不回调。
 * 回调在创建它的线程（主线程）上执行。同一时间只有最后创建的一个在监听。
 */
public class ShakeListener implements SensorEventListener {

	// 速度阈值
	private static final int SPEED_SHRESHOLD = 3000;

	// 两次检测的最小时间间隔（毫秒）
	private static final int UPTATE_INTERVAL_TIME = 70;

	// 最后创建的实例，新建时停掉旧的，避免重复注册
	private static ShakeListener sCurrent;

	private SensorManager sensorManager;

	private OnShakeListener onShakeListener;

	// 暂停（页面不可见或弹窗时）
	public boolean pause = false;

	// 本轮已摇过，一轮结束前不再回调
	public boolean isShaked = false;

	/**
	 * True between an onShake and the matching onShakeStoped. It is set only when onShake is
	 * actually called.
	 */
	private boolean shaking = false;

	private float lastX;
	private float lastY;
	private float lastZ;
	private long lastUpdateTime;

	public ShakeListener(Context context) {
		// The class lock makes the swap of sCurrent atomic when instances are created or stopped
		// on different threads.
		synchronized (ShakeListener.class) {
			if (sCurrent != null) {
				sCurrent.stop();
			}
			sCurrent = this;
		}
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		// Without a sensor manager or an accelerometer nothing is registered, and no callback ever
		// comes.
		if (sensorManager != null) {
			Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			if (sensor != null) {
				sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
			}
		}
	}

	/**
	 * 注销传感器
	 */
	public void stop() {
		if (sensorManager != null) {
			sensorManager.unregisterListener(this);
		}
		synchronized (ShakeListener.class) {
			// Clears sCurrent only if it still points here, so stopping an older instance does not
			// drop a newer one.
			if (sCurrent == this) {
				sCurrent = null;
			}
		}
	}

	public void setOnShakeListener(OnShakeListener listener) {
		onShakeListener = listener;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		long currentUpdateTime = System.currentTimeMillis();
		long timeInterval = currentUpdateTime - lastUpdateTime;
		// Events closer than 70 ms are dropped without updating lastUpdateTime, so the interval is
		// measured from the last accepted event.
		if (timeInterval < UPTATE_INTERVAL_TIME) {
			return;
		}
		lastUpdateTime = currentUpdateTime;

		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];
		float deltaX = x - lastX;
		float deltaY = y - lastY;
		float deltaZ = z - lastZ;
		lastX = x;
		lastY = y;
		lastZ = z;

		// Example: a change of 25 m/s² over 80 ms gives 25 / 80 × 10000 = 3125, which is at least
		// 3000 and counts as shaking; the same change over 100 ms gives 2500, which does not.
		double speed = Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ)
				/ timeInterval * 10000;
		if (speed >= SPEED_SHRESHOLD) {
			if (!shaking && !pause && !isShaked && onShakeListener != null) {
				shaking = true;
				onShakeListener.onShake();
			}
		} else if (shaking) {
			shaking = false;
			if (onShakeListener != null) {
				onShakeListener.onShakeStoped();
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * 摇一摇回调
	 */
	public interface OnShakeListener {
		void onShake();

		void onShakeStoped();
	}
}
