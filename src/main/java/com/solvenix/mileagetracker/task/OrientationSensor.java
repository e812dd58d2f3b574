/*
 * Blocks a caller until the device is turned or tilted away from a stored reference reading, or
 * until the watch is stopped. start() runs a five-second test that only counts accelerometer and
 * magnetic-field events. Those counts later choose between comparing full rotation matrices (both
 * sensors reported) and comparing the raw accelerometer vector (only the accelerometer reported).
 * enterOrientationSleepMode() then either polls averaged samples through SensorAccumulator on a
 * fixed interval or registers listeners that feed computeOrientation(). The waits and wake-ups in
 * the sleep loops and SensorAccumulator go through the shared monitor, so stop() and
 * setOrientationChanged() release a blocked caller early.
 */
package com.solvenix.mileagetracker.task;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.CountDownTimer;
import android.os.Looper;

import com.solvenix.log.Syslog;
import com.solvenix.mileagetracker.MainActivity;
import com.solvenix.mileagetracker.control.NotificationHelper;
import com.solvenix.mileagetracker.control.NotificationPosition;
import com.solvenix.mileagetracker.control.Prop;
import com.solvenix.util.DateUtil;

import java.util.Locale;

public class OrientationSensor implements NotificationPosition {

	/**
	 * Length in milliseconds of the counting test started by testSensors(). It is also the pause
	 * taken when no sensor ever reported.
	 */
	private static final long testPeriod = 5000;
	private static final boolean verbose = false;
	/**
	 * Number of errors tolerated. The alert fires on the eleventh, because every check uses a
	 * strict greater-than.
	 */
	private static final int errorThreshold = 10;

	/**
	 * Wait between polled rotation readings, and the watchdog interval of the magnetic event
	 * driver.
	 */
	private static final int POLL_SLEEP_LONG_MILLIS = 10000;
	/**
	 * Wait between polled accelerometer readings, and the watchdog interval of the
	 * accelerometer-only event driver.
	 */
	private static final int POLL_SLEEP_GRAVITY_MILLIS = 5000;
	/**
	 * Longest time SensorAccumulator.read waits for its samples from each sensor before it throws.
	 */
	private static final int gravitySensorTimeout = 8000;
	private static final int magneticSensorTimeout = 5000;

	/**
	 * Starting value for the best-accuracy fields, so that the first reported accuracy of zero or
	 * more replaces it.
	 */
	private static final int NO_SENSOR_CONTACT = -1;
	private static final int SENSOR_SPEED = SensorManager.SENSOR_DELAY_GAME;

	private static final int ERROR_SLEEP_MILLIS = 2000;

	/**
	 * One-shot timer that calls terminateTest() once testPeriod has elapsed. It is cancelled and
	 * replaced if a test is restarted.
	 */
	private CountDownTimer testTimer;
	/**
	 * True until computeOrientation() has captured the reference reading for the current sleep.
	 */
	private boolean first;
	/**
	 * Set by computeOrientation() or setOrientationChanged(). It ends the event-driven wait loops.
	 */
	private boolean orientationChanged;
	/**
	 * Cleared by stop() to end the wait loops. start() sets it only after the test has been
	 * launched.
	 */
	private boolean runnable;
	/**
	 * Reset at the start of each event-driven session. The listeners use these flags so that a
	 * rotation matrix is built only once both sensors have delivered a value since the reset.
	 */
	private boolean hasMagneticEvent;
	private boolean hasGravityEvent;
	private long startTimeMillis;
	/**
	 * Lock and condition for the polling sleeps, the SensorAccumulator reads and the
	 * orientation-change wake-ups.
	 */
	private final Object monitor = new Object();
	private SensorManager sensorManager;
	private Sensor magneticSensor;
	private Sensor gravitySensor;
	/**
	 * The reference copies are what each new reading is compared with. Vectors have 3 elements (x,
	 * y, z) and rotation matrices have 9 elements (3x3).
	 */
	private final float[] referenceGravity = new float[3];
	private final float[] gravity = new float[3];
	private final float[] magnetic = new float[3];
	private final float[] currentRotation = new float[9];
	private final float[] referenceRotation = new float[9];
	/**
	 * Receives the inclination matrix that getRotationMatrix produces alongside the rotation
	 * matrix.
	 */
	private final float[] inertia = new float[9];
	/**
	 * True, the default, selects timed polling through SensorAccumulator. False selects registered
	 * listeners in enterOrientationSleepMode().
	 */
	private boolean usePolledSensors;
	private Context context;
	/**
	 * Limits alertSensorMalfunction() to one sound and one notification until start() or
	 * clearErrors() resets it.
	 */
	private boolean notified;
	/**
	 * Set while the counting test runs. enterOrientationSleepMode() returns at once while it is
	 * true.
	 */
	private boolean testInProgress;

	/**
	 * Highest accuracy status seen during the test. A magnetic value of UNRELIABLE can trigger the
	 * calibration notification.
	 */
	private int gravitySensorBestAccuracy = NO_SENSOR_CONTACT;
	private int magneticSensorBestAccuracy = NO_SENSOR_CONTACT;
	/**
	 * Event counts are reset and filled by the test, then keep growing while the event-driven
	 * listeners are registered. A zero count marks that sensor as unusable for orientation.
	 */
	private int gravitySensorCounts;
	private int magneticSensorCounts;
	/**
	 * Counts read failures or stalled watchdog intervals. The loops and hasErrors() compare it
	 * with errorThreshold.
	 */
	private int stationaryErrorCount;

	/**
	 * Allowed change of any rotation angle, pi/4 radians or 45 degrees, before a change is
	 * reported.
	 */
	private static final float tolerance = (float) (Math.PI / 4.0);
	/**
	 * Allowed change per accelerometer axis, in m/s^2. Example: tilting about 15 degrees from flat
	 * puts about 9.8 x sin 15 = 2.5 of gravity on a side axis, which exceeds this and counts as a
	 * change.
	 */
	private static final float gTolerance = 2.1f;
	
	/**
	 * If the system has no SensorManager, the constructor logs and returns with both sensors left
	 * null. A sensor is also null when the device lacks it or reports another type.
	 */
	public OrientationSensor(Context context) {
		// prioritize polled mode for sensors.
		usePolledSensors = true;
		this.context = context;

		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		if (sensorManager == null) {
			Syslog.e("no sensor manager");
			return;
		}
		gravitySensor = getSensor(Sensor.TYPE_ACCELEROMETER);
		magneticSensor = getSensor(Sensor.TYPE_MAGNETIC_FIELD);
	}

	/**
	 * Test-only listener. It counts accelerometer events and keeps the highest accuracy reported;
	 * canUse...Orientation() and terminateTest() read the results.
	 */
	private SensorEventListener gravityListenerInitializer = new SensorEventListener() {

		@Override
		public void onSensorChanged(SensorEvent event) {
			gravitySensorCounts++;
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			if (accuracy > gravitySensorBestAccuracy)
				gravitySensorBestAccuracy = accuracy;
		}
	};

	/**
	 * Same as the accelerometer test listener, but for the magnetic-field sensor.
	 */
	private SensorEventListener magneticListenerInitializer = new SensorEventListener() {

		@Override
		public void onSensorChanged(SensorEvent event) {
			magneticSensorCounts++;
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			if (accuracy > magneticSensorBestAccuracy)
				magneticSensorBestAccuracy = accuracy;
		}
	};
	/**
	 * Ends the counting test from the timer. It clears testInProgress and notifies waiters on this
	 * object (not on monitor) before it unregisters the counting listeners and reports.
	 */
	private synchronized void terminateTest() {
		if (testTimer!=null) {
			testTimer.cancel();
			testTimer = null;
		}
		this.testInProgress = false;
		notifyAll();
		sensorManager.unregisterListener(magneticListenerInitializer);
		sensorManager.unregisterListener(gravityListenerInitializer);
		// No events from either sensor is a failed test. This is also what makes hasErrors()
		// return true.
		if (gravitySensorCounts == 0 && magneticSensorCounts == 0)

			Syslog.e("Orientation sensor calibration failed " + testPeriod + " ms gravity=" + gravitySensorCounts
					+ " magnetic=" + magneticSensorCounts);
		else {
			// The calibration notice requires more than ten magnetic events whose best reported
			// accuracy was UNRELIABLE. If no accuracy was ever reported, the value stays
			// NO_SENSOR_CONTACT and the notice is cancelled instead.
			if (magneticSensorCounts > 10 && isPoorMagneticSensorAccuracy()) {
				Syslog.e("magnetic sensor needs calibration - placing notification so user can fix code="
						+ magneticSensorBestAccuracy + " count=" + magneticSensorCounts);
				NotificationHelper.showNotificationBigStyle(context, NOTIFY_SENSOR_FAIL, null,
						"Magnetic sensor error", "Magnetic sensor needs calibration",
						"Please wave your device in a big-figure-8 motion to calibrate the magnetic sensor"
								+ " then cycle the autostarter switch off then on"
								+ " to retest the motion sensors."
								+ " If error doesn't clear try restarting the device."
								+ " MilesforTax will try to use other sensors."
								+ " When the error is on-going be sure to turn your device upside down"
								+ " to wake the autostarter or turn the battery saver off");
			} else
				NotificationHelper.cancelNotification(context, NOTIFY_SENSOR_FAIL);

			Syslog.i("Orientation sensor calibration complete " + testPeriod + " ms gravity=" + gravitySensorCounts
					+ " accuracy=" + gravitySensorBestAccuracy + " magnetic=" + magneticSensorCounts + " accuracy="
					+ magneticSensorBestAccuracy);
		}
	}

	private boolean isPoorMagneticSensorAccuracy() {
		return magneticSensorBestAccuracy == SensorManager.SENSOR_STATUS_UNRELIABLE;
	}

	/**
	 * The test is restarted before runnable is set. A sleep requested right away therefore
	 * returns, because testInProgress is already true.
	 */
	public void start() {
		testSensors();
		runnable = true;
		stationaryErrorCount = 0;
		notified = false;
	}

	/**
	 * Resets counts and accuracies, registers both counting listeners, and re-arms the one-shot
	 * timer.
	 */
	private synchronized void testSensors() {
		startTimeMillis = System.currentTimeMillis();
		magneticSensorCounts = 0;
		gravitySensorCounts = 0;
		testInProgress  = true;

		magneticSensorBestAccuracy = NO_SENSOR_CONTACT;
		gravitySensorBestAccuracy = NO_SENSOR_CONTACT;

		sensorManager.registerListener(magneticListenerInitializer, magneticSensor, SENSOR_SPEED);
		sensorManager.registerListener(gravityListenerInitializer, gravitySensor, SENSOR_SPEED);

		if (testTimer!=null) {
			testTimer.cancel();
			testTimer = null;
		}

		// Only onFinish matters; onTick is left empty.
		testTimer = new CountDownTimer(testPeriod, testPeriod) {
			@Override
			public void onTick(long millisUntilFinished) {
				// Not in use
			}

			@Override
			public void onFinish() {
				terminateTest();
			}
		};
		testTimer.start();
	}

	/**
	 * Blocks until the orientation changes, stop() is called, the thread is interrupted, a read
	 * fails or the error count passes errorThreshold. It throws if a SensorAccumulator read times
	 * out. Each call resets the change flag, the reference capture and the error count.
	 */
	public void enterOrientationSleepMode() throws OrientationSensorException {

		if (testInProgress) {
			Syslog.e("sensor test in progress - cannot enter sleep mode");
			return;
		}
		synchronized (monitor) {
			long now = System.currentTimeMillis();

			orientationChanged = false;
			first = true;
			stationaryErrorCount = 0;

			// Both sensors reported during the test, so rotation matrices are compared, with the
			// first reading taken as the reference.
			if (canUseMagneticOrientation()) {

				if (usePolledSensors) {

					Syslog.i("using polled sensors - orientation");

					// Takes a reference reading, then polls every 10 seconds. A read that returns
					// false adds an error, and the eleventh such failure in this call raises the
					// alert and returns.
					if (getOrientation(referenceRotation)) {
						while (runnable) {
							if (getOrientation(currentRotation)) {
								if (rotationOrientationChanged(referenceRotation, currentRotation))
									break;
							} else {
								Syslog.e("failed to read changes in orientation");
								stationaryErrorCount++;
								if (stationaryErrorCount > errorThreshold){
									alertSensorMalfunction();
									break;
								}
							}
							// sleep() returns false only when interrupted, which ends polling.
							if (!sleep(POLL_SLEEP_LONG_MILLIS))
								break;
						}
					} else {
						Syslog.e("failed to read initial orientation - ");
						// Pauses before returning so that a caller retrying in a loop does not
						// read again at once.
						sleep(ERROR_SLEEP_MILLIS);
					}
				} else {
					useMagneticBasedEventDriver();
				}
			} else if (canUseGravityOrientation()) {
				if (usePolledSensors) {
					if (readGravitySensor(referenceGravity)) {
						Syslog.i("using polled sensors - acceleration(gravity)");
						while (runnable) {
							if (!readGravitySensor(gravity)) {
								stationaryErrorCount++;
								if (stationaryErrorCount > errorThreshold) {
									alertSensorMalfunction();
									break;
								}
							} else if (gravityOrientationChanged(gravity, referenceGravity))
								break;
							if (!sleep(POLL_SLEEP_GRAVITY_MILLIS))
								break;
						}
					} else {
						Syslog.e("failed to establish baseline for gravity based orientation");
						sleep(ERROR_SLEEP_MILLIS);
					}
				}
				else {
					useGravityBasedEventDriver();
				}
			} else  {
				// Neither sensor reported. Once testPeriod has passed since the test began, the
				// call logs and sleeps 5 seconds. Within the test window it returns at once.
				if (startTimeMillis + testPeriod < now) {
					Syslog.e("did not set the configuration for device started at "
							+ DateUtil.formatDateAndTime(startTimeMillis)
							+ " test Period "
							+ DateUtil.formatDurationText(testPeriod));
					sleep(testPeriod);
				}
			}
		}
	}

	/**
	 * Wakes a blocked caller. Event-driven loops then exit; polled loops only wake early and keep
	 * checking readings.
	 */
	public void setOrientationChanged() {
		synchronized (monitor) {
			orientationChanged = true;
			monitor.notifyAll();
		}
	}

	private void showOrientation(String msg, float[] values) {
		Syslog.d(msg + String.format(Locale.US, "x=%.2f y=%.2f z=%.2f",
				values[0],
				values[1],
				values[2]));
	}

	/**
	 * Watchdog loop for the accelerometer-only listener. Every 5 seconds, an interval with no new
	 * event adds an error, and any other interval resets the count. The listener ends the loop by
	 * setting orientationChanged.
	 */
	private void useGravityBasedEventDriver() {
		first = true;
		hasMagneticEvent = false;
		hasGravityEvent = false;
		int eventCount = gravitySensorCounts;

		sensorManager.registerListener(gravityListener, gravitySensor,
				SENSOR_SPEED);

		while (runnable && !orientationChanged && sleep(POLL_SLEEP_GRAVITY_MILLIS)) {
			if (runnable && !orientationChanged && eventCount == gravitySensorCounts) {
				stationaryErrorCount++;
				eventCount = gravitySensorCounts;
				if (stationaryErrorCount > errorThreshold) {
					alertSensorMalfunction();
				}
			} else {
				stationaryErrorCount = 0;
				eventCount = gravitySensorCounts;
			}
		}

		sensorManager.unregisterListener(gravityListener);
	}

	/**
	 * Works like the accelerometer driver, but with both listeners and a 10-second interval. An
	 * interval counts as stalled if either sensor delivered nothing. Example: 11 stalled
	 * intervals, about 110 seconds, raise the alert.
	 */
	private void useMagneticBasedEventDriver() {
		first = true;
		hasMagneticEvent = false;
		hasGravityEvent = false;
		int gravityEventCount = gravitySensorCounts;
		int magneticEventCount = magneticSensorCounts;

		sensorManager.registerListener(magneticListener, magneticSensor,
				SENSOR_SPEED);
		sensorManager.registerListener(gravityListener, gravitySensor,
				SENSOR_SPEED);


		while (runnable && !orientationChanged && sleep(POLL_SLEEP_LONG_MILLIS)) {
			if (runnable && !orientationChanged
					&& (gravityEventCount == gravitySensorCounts
					|| magneticEventCount == magneticSensorCounts)) {
				stationaryErrorCount++;
				gravityEventCount = gravitySensorCounts;
				magneticEventCount = magneticSensorCounts;
				if (stationaryErrorCount > errorThreshold) {
					alertSensorMalfunction();
				}
			} else {
				stationaryErrorCount = 0;
				gravityEventCount = gravitySensorCounts;
				magneticEventCount = magneticSensorCounts;
			}
		}

		sensorManager.unregisterListener(magneticListener);
		sensorManager.unregisterListener(gravityListener);
	}

	/**
	 * True when any axis differs by more than gTolerance. The argument order does not matter.
	 */
	private boolean gravityOrientationChanged(float[] x, float[] y) {
		float dx = abs(x[0] - y[0]);
		float dy = abs(x[1] - y[1]);
		float dz = abs(x[2] - y[2]);
		return dx > gTolerance || dy > gTolerance || dz > gTolerance;
	}

	/**
	 * getAngleChange receives y as the current matrix and x as the previous one. An angle beyond
	 * 45 degrees in either direction counts as a change.
	 */
	private boolean rotationOrientationChanged(float[] x, float[] y) {
		float[] difference = new float[3];
		SensorManager.getAngleChange(difference, y, x);
		if (abs(difference[0]) > tolerance || abs(difference[1]) > tolerance || abs(difference[2]) > tolerance) {
			Syslog.d("orientation changed more than tol %f", tolerance);
			return true;
		}
		return false;
	}

	/**
	 * Reads averaged magnetic samples, then accelerometer samples; either read may throw on
	 * timeout. It builds the 3x3 rotation matrix into the argument. It returns false if either
	 * read averaged to all zeros.
	 */
	private boolean getOrientation(float[] rotation) throws OrientationSensorException {
		float[] inertiaMatrix = new float[9];
		float[] localGravity = new float[3];
		float[] localMagnetic = new float[3];

		if (!readMagneticSensor(localMagnetic))
			return false;

		if (!readGravitySensor(localGravity))
			return false;

		SensorManager.getRotationMatrix(rotation, inertiaMatrix, localGravity,
				localMagnetic);
		return true;
	}

	/**
	 * Takes one reading into currentRotation or gravity, choosing by the test counts, and leaves
	 * the reference untouched. It is used with rotationOrientationChanged() and
	 * storeLastOrientation().
	 */
	public boolean measureOrientation() throws OrientationSensorException {
		if (canUseMagneticOrientation()) {
			if (getOrientation(currentRotation))
				return true;
		} else if (canUseGravityOrientation()) {
			if (readGravitySensor(gravity))
				return true;
		}
		return false;
	}

	private boolean canUseGravityOrientation() {
		return gravitySensorCounts > 0;
	}

	private boolean canUseMagneticOrientation() {
		return gravitySensorCounts > 0 && magneticSensorCounts > 0;
	}

	/**
	 * Compares the latest measureOrientation() result with the stored reference, using the same
	 * sensor choice as measureOrientation().
	 */
	public boolean rotationOrientationChanged() {
		if (canUseMagneticOrientation())
			return rotationOrientationChanged(referenceRotation, currentRotation);
		return gravityOrientationChanged(referenceGravity, gravity);
	}

	/**
	 * Copies both the rotation matrix and the gravity vector to the reference, whichever mode
	 * produced the latest reading.
	 */
	public void storeLastOrientation() {
		fCopy(currentRotation, referenceRotation, currentRotation.length);
		fCopy(gravity, referenceGravity, gravity.length);
	}
	/**
	 * Blocking read of averaged accelerometer samples. On the main thread it only logs a warning
	 * and still blocks.
	 */
	private boolean readGravitySensor(float[] rotation) throws OrientationSensorException {

		if (Looper.myLooper()==Looper.getMainLooper()) {
			Syslog.w("readGravitySensor with the main thread");
		}
		return new SensorAccumulator(gravitySensor, 3)
				.read(rotation, gravitySensorTimeout);
	}

	private boolean readMagneticSensor(float[] rotation) throws OrientationSensorException {

		if (Looper.myLooper()==Looper.getMainLooper()) {
			Syslog.w("readMagneticSensor with the main thread");
		}
		return new SensorAccumulator(magneticSensor, 3).read(rotation,
				magneticSensorTimeout);
	}

	/**
	 * One-shot blocking reader. It registers at the fastest rate and sums the three values of each
	 * event until the desired number arrive, then read() returns their mean. samples and
	 * samplesRead are never reset, so each read needs a new instance.
	 */
	private class SensorAccumulator implements
			SensorEventListener {

		private final Sensor sensor;
		private final int desired;
		private final float[] samples = new float[3];
		private int samplesRead;
		private boolean registered;

		SensorAccumulator(Sensor sensor, int desired) {
			this.sensor = sensor;
			this.desired = desired;
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			synchronized (monitor) {
				add(event.values, samples);
				samplesRead++;
				// Unregisters itself and wakes read() when the desired sample count is reached, or
				// at once if stop() has cleared runnable.
				if (samplesRead == desired || !runnable) {
					monitor.notifyAll();
					sensorManager.unregisterListener(this);
					registered = false;
				}
			}
		}

		private void add(float[] f, float[] tot) {
			for (int i = 0, length = tot.length; i < length; i++)
				tot[i] += f[i];
		}

		private void divide(float[] f, float denom) {
			for (int i = 0, length = f.length; i < length; i++)
				f[i] /= denom;
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			// Not in use
		}

		public boolean isComplete() {
			return samplesRead >= desired;
		}

		/**
		 * Waits up to timeout on monitor. Any notifyAll on monitor, including from stop() or
		 * setOrientationChanged(), ends the wait early, and an incomplete count then throws.
		 * Example: z values 9.7, 9.8 and 9.9 sum to 29.4 and average to 9.8.
		 */
		public boolean read(float[] f, int timeout)
				throws OrientationSensorException {
			synchronized (monitor) {

				long then = System.currentTimeMillis();
				sensorManager.registerListener(this, sensor,
						SensorManager.SENSOR_DELAY_FASTEST);
				registered = true;

				try {
					monitor.wait(timeout);

					// Divides only when more than one sample arrived, because a single sample's
					// sum already equals its value.
					if (samplesRead > 1)
						this.divide(samples, (float) samplesRead);

					fCopy(samples, f, 3);

					boolean success = this.isComplete();

					if (!success) {

						Syslog.e("timeout reading sensor [" + sensor.getName() + "] took "
								+ (System.currentTimeMillis() - then) + " ms readCount="+samplesRead+"/"+desired);
						stationaryErrorCount++;
						throw (new OrientationSensorException("timeout reading sensor ["
								+ sensor.getName()
								+ "] took "
								+ (System.currentTimeMillis() - then) + " ms "
								+ " readCount="+samplesRead+"/"+desired
						));
					}
					// An all-zero average is treated as a failed read, and callers count it as an
					// error.
					if (samples[0] == 0.0 && samples[1]==0.0 && samples[2]==0.0) {
						Syslog.e("sensor "
								+ " [" + sensor.getName() + "] took "
								+ (System.currentTimeMillis() - then) + " ms "
								+ " readCount="+samplesRead
								+ " returned 0, 0, 0 for all axis");
						return false;
					}
					return success;
				} catch (InterruptedException e) {
					Syslog.e(e);
					Thread.currentThread().interrupt();
				} finally {
					// Unregisters if onSensorChanged has not already done so, which includes the
					// case where the timeout throws.
					if (registered)
						sensorManager.unregisterListener(this);
				}

			}
			return false;
		}
	}

	/**
	 * Resets the error count and allows the next malfunction alert.
	 */
	public void clearErrors() {
		stationaryErrorCount = 0;
		notified = false;
	}

	private static final int NOTIFY_SENSOR_FAIL = 7;

	/**
	 * Plays the error ringtone named in the preferences and posts a notification with a restart
	 * intent.
	 */
	private void alertSensorMalfunction() {
		if (!notified) {
			String ringtone = Prop.getString(context,
					"prefDriveRingtoneError");
			NotificationHelper.play(context, ringtone);
			NotificationHelper.showNotification(
					context,
					NOTIFY_SENSOR_FAIL,
					"Check " + "motion sensors.",
					"Check motion sensors and/or restart app",
					MainActivity.getRestartIntent(context));
			notified = true;
		}
	}

	/**
	 * Timed wait on monitor. It returns true without waiting when not runnable, and true after the
	 * wait ends by timeout or notification. It returns false only when interrupted.
	 */
	private boolean sleep(long millis) {
		synchronized (monitor) {
			if (!runnable)
				return true;
			try {
				monitor.wait(millis);
				return true;
			} catch (InterruptedException e) {
				Syslog.e(e);
			}
		}
		return false;
	}

	/**
	 * Returns the default sensor of the type, or null if there is none or its type differs. It
	 * logs the sensor's name and power draw.
	 */
	private Sensor getSensor(int sensorType) {
		Sensor sensor = sensorManager.getDefaultSensor(sensorType);
		if (sensor == null) {
			Syslog.e("cannot load sensor type="+sensorType);
			return null;
		}
		if (sensor.getType() != sensorType) {
			Syslog.e("unexpected sensor returned for "
					+ sensorType + " got "
					+ sensor.getType());
			return null;
		}
		Syslog.i("using sensor [" + sensor.getName() + "] type="
				+ sensor.getType() + " Power " + String.format(Locale.US,"%.1f mA", sensor.getPower()));
		return sensor;
	}

	/**
	 * Event-driven accelerometer listener. It stores the latest vector and re-evaluates
	 * orientation once a magnetic value exists or when no magnetic events were ever counted.
	 */
	private SensorEventListener gravityListener = new SensorEventListener() {

		@Override
		public void onSensorChanged(SensorEvent event) {
			gravitySensorCounts++;
			hasGravityEvent = true;

			fCopy(event.values, gravity, 3);

			if (hasGravityEvent && (hasMagneticEvent || magneticSensorCounts == 0)) {
				computeOrientation();
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			// Not in use
		}
	};

	private void fCopy(float[] from, float[] to, int size) {
		System.arraycopy(from, 0, to, 0, size);
	}

	/**
	 * With counts from both sensors, it builds a rotation matrix; the first result becomes the
	 * reference, and a later change past 45 degrees sets orientationChanged. With only
	 * accelerometer counts, it does the same on the raw vector using gTolerance. It takes monitor
	 * only to publish a change.
	 */
	private void computeOrientation() {
		if (gravitySensorCounts != 0 && magneticSensorCounts != 0) {
			float[] rotation = new float[9];
			SensorManager.getRotationMatrix(rotation, inertia, gravity, magnetic);
			currentRotation[0] = rotation[0];
			currentRotation[1] = rotation[1];
			currentRotation[2] = rotation[2];
			currentRotation[3] = rotation[3];
			currentRotation[4] = rotation[4];
			currentRotation[5] = rotation[5];
			currentRotation[6] = rotation[6];
			currentRotation[7] = rotation[7];
			currentRotation[8] = rotation[8];

			if (first) {
				float[] degrees = new float[3];

				SensorManager.getOrientation(currentRotation, degrees);

				fCopy(currentRotation, referenceRotation,
						currentRotation.length);
				Syslog.d("reference orientation (%+.2f,%+.2f,%+.2f)",
						degrees[0], degrees[1],
						degrees[2]);

				first = false;
			} else if (rotationOrientationChanged(currentRotation, referenceRotation)) {
				// This can occur if the device is in motion and the system is
				// awakened
				// we are using the magnetic sensor along with an accelerometer.
				// this indicates that the device has moved a significant amount
				// since the last saved reference point was set
				synchronized (monitor) {
					orientationChanged = true;
					monitor.notifyAll();
				}
			}
		} else if (gravitySensorCounts != 0) {
			// only gravity readings are available: compare against the reference gravity
			if (first) {
				fCopy(gravity, referenceGravity, 3);
				first = false;
				Syslog.d("reference gravity values (%+.2f,%+.2f,%+.2f)",
						gravity[0], gravity[1],
						gravity[2]);
			} else if (gravityOrientationChanged(gravity, referenceGravity)) {
				synchronized (monitor) {
					orientationChanged = true;
					monitor.notifyAll();
				}
			}
		}

	}

	/**
	 * Event-driven magnetic listener. It stores the latest vector and re-evaluates only after an
	 * accelerometer value has also arrived.
	 */
	private SensorEventListener magneticListener = new SensorEventListener() {

		@Override
		public void onSensorChanged(SensorEvent event) {

			magneticSensorCounts++;
			hasMagneticEvent = true;
			fCopy(event.values, magnetic, 3);

			if (hasMagneticEvent && hasGravityEvent) {
				computeOrientation();
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			// Not in use
		}
	};

	/**
	 * True when the test saw no events from either sensor, or while running with more than
	 * errorThreshold errors.
	 */
	public boolean hasErrors() {
		boolean noSensors = gravitySensorCounts == 0
				&& magneticSensorCounts == 0;
		return noSensors || (runnable && stationaryErrorCount > errorThreshold);
	}

	/**
	 * Notifies and clears runnable under one lock, so woken loops and SensorAccumulator reads see
	 * the stop.
	 */
	public void stop() {
		synchronized (monitor) {
			monitor.notifyAll();
			runnable = false;
		}
	}

	/**
	 * Takes effect on the next enterOrientationSleepMode() call.
	 */
	public void setUsePolledSensors(boolean usePolledSensors) {
		this.usePolledSensors = usePolledSensors;
	}

	private float abs(float f) {
		return f < 0 ? -f : f;
	}
}
