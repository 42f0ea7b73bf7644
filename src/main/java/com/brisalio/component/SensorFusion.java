package com.brisalio.component;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Turns the device sensors into a rotation matrix R (device to world: east, north, up) for the
 * delegate. Uses the platform's rotation vector, which fuses the gyroscope, when present, and
 * otherwise the accelerometer with the magnetometer.
 */
public class SensorFusion implements SensorEventListener {

	public interface Delegate {
		void onOrientationUpdate(float[] R);
	}

	private final SensorManager sensorManager;
	private final Delegate delegate;
	private final Sensor rotation, accelerometer, magnetometer;
	private float[] gravity, geomagnetic;

	public SensorFusion(Context context, Delegate delegate) {
		this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		this.delegate = delegate;
		this.rotation = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
		this.accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		this.magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
	}

	/**
	 * True when the accelerometer and magnetometer exist and, if required, the gyroscope.
	 */
	public boolean areSensorsSupported(boolean requireGyroscope) {
		return accelerometer != null && magnetometer != null
				&& (!requireGyroscope || sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null);
	}

	public void onPause() {
		sensorManager.unregisterListener(this);
	}

	public void onResume() {
		if (rotation != null) {
			sensorManager.registerListener(this, rotation, SensorManager.SENSOR_DELAY_GAME);
		} else {
			sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
			sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_GAME);
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float[] R = new float[9];
		if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
			SensorManager.getRotationMatrixFromVector(R, event.values);
		} else {
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
				gravity = event.values.clone();
			else
				geomagnetic = event.values.clone();
			if (gravity == null || geomagnetic == null || !SensorManager.getRotationMatrix(R, null, gravity, geomagnetic))
				return;
		}
		delegate.onOrientationUpdate(R);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * Degrees above the horizon that the camera (the back of the device, -Z) points at.
	 */
	public double calculateVerticalTilt(float[] R) {
		return Math.toDegrees(Math.asin(Math.max(-1.0, Math.min(1.0, -R[8]))));
	}

	/**
	 * Compass bearing of the camera direction, 0..360 clockwise from north, or -1 when the camera
	 * points straight up or down and has none.
	 */
	public double calculateHeading(float[] R) {
		double east = -R[2], north = -R[5];
		if (Math.hypot(east, north) < 1e-3)
			return -1.0;
		return (Math.toDegrees(Math.atan2(east, north)) + 360.0) % 360.0;
	}
}
