/*
 * Keeps running totals of logged drives in a JSON property file under the app's files directory,
 * and uploads them to the server on a background thread. writeMetric loads or zero-fills the
 * totals, adds one drive to the bucket chosen by how it was started, and writes the file back.
 * sendMetric merges the file into a signed request, posts it, and reports the result to the
 * callback on the main thread. When the server asks, the file is deleted so totals restart at
 * zero. A repeating wake-up alarm, set by initializeMetricAlarm, drives the daily upload.
 */
package com.solvenix.mileagetracker.task;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.solvenix.datatools.property.PropertyData;
import com.solvenix.log.Syslog;
import com.solvenix.mileagetracker.MainActivity;
import com.solvenix.mileagetracker.MetricAlarmBroadcastReceiver;
import com.solvenix.mileagetracker.MilesforTaxApp;
import com.solvenix.mileagetracker.control.ControlData;
import com.solvenix.mileagetracker.control.DaemonThread;
import com.solvenix.mileagetracker.control.EnvironmentHosting;
import com.solvenix.mileagetracker.control.NotificationHelper;
import com.solvenix.mileagetracker.control.Prop;
import com.solvenix.transport.HttpCategory;
import com.solvenix.transport.HttpHandler;
import com.solvenix.util.DateUtil;
import com.solvenix.util.StringUtil;

import java.io.File;
import java.net.HttpURLConnection;
import java.text.DecimalFormat;

/**
 * Write and ferry app usage metrics to server
 */
public class MetricManager {
	public static final int MANUAL_ENTRY=0;
	public static final int MANUAL_START=1;
	public static final int AUTO_START=2;

	/**
	 * Relative to context.getFilesDir(), so the file sits in a "config" subfolder of app-private
	 * storage.
	 */
	private static final String METRIC_DRIVE_FILE_NAME="config/metric_drive.json";

	private static final String MANUAL_ENTRY_COUNT="manualEntryCount";
	private static final String MANUAL_ENTRY_DISTANCE="manualEntryDistance";
	private static final String MANUAL_START_DRIVE_COUNT="manualStartDriveCount";
	private static final String MANUAL_START_DURATION_MS="manualStartDurationMs";
	private static final String MANUAL_START_DRIVE_DISTANCE="manualStartDriveDistance";
	private static final String AUTO_START_DRIVE_COUNT="autoStartDriveCount";
	private static final String AUTO_START_DURATION_MS="autoStartDurationMs";
	private static final String AUTO_START_DRIVE_DISTANCE="autoStartDriveDistance";

	/**
	 * The server reply is checked under both spellings, and either one set to true triggers the
	 * reset.
	 */
	private static final String RESET_METRIC="resetmetric";
	private static final String RESET_METRIC_CAMEL="resetMetric";
	private static final String SUBSCRIPTION_MESSAGE="subscriptionMessage";
	private static final String NOTIFICATION_MESSAGE="notificationMessage";
	private static final String NOTIFICATION_TITLE="notificationTitle";
	private static final String STATUS_SUCCESS="success";
	private static final String STATUS_COMPLETE="complete";

	private static final int HTTP_CONNECT_TIMEOUT = 30000;

	private static File getMetricFile(Context context) {
		return new File(context.getFilesDir(),METRIC_DRIVE_FILE_NAME);
	}

	/**
	 * Add drive to metrics
	 * @param how how launched
	 * @param durationMs time in ms of drive
	 * @param distance distance of drive
	 */
	public static void writeMetric(Context context,int how,long durationMs,double distance) {
		if(context!=null) {
			File metricFile=getMetricFile(context);
			PropertyData properties=new PropertyData();
			// A missing file and an unreadable one both start from all-zero totals, so a load
			// failure drops earlier totals when the file is next written.
			if (!metricFile.exists()) {
				initializeMetric(properties);
			} else {
				try {
					properties.load(metricFile);
				} catch (Exception e) {
					initializeMetric(properties);
					Syslog.e(e);
				}
			}

			try {
				if(how==MANUAL_ENTRY) {
					addInt(properties,MANUAL_ENTRY_COUNT,1);
					addDouble(properties,MANUAL_ENTRY_DISTANCE,distance);
				} else if(how==MANUAL_START) {
					addInt(properties,MANUAL_START_DRIVE_COUNT,1);
					addLong(properties,MANUAL_START_DURATION_MS,durationMs);
					addDouble(properties,MANUAL_START_DRIVE_DISTANCE,distance);
				} else {
					addInt(properties,AUTO_START_DRIVE_COUNT,1);
					addLong(properties,AUTO_START_DURATION_MS,durationMs);
					addDouble(properties,AUTO_START_DRIVE_DISTANCE,distance);
				}
				// Adding zero rewrites both distances through addDouble, so they are always stored
				// as two-decimal strings even when this drive went to another bucket.
				addDouble(properties,AUTO_START_DRIVE_DISTANCE,0);
				addDouble(properties,MANUAL_START_DRIVE_DISTANCE,0);
				// Totals are persisted only here, so in-memory changes are lost if an exception is
				// thrown before this line.
				properties.writeToFileNoException(metricFile);
			} catch (Exception e) {
				Syslog.e(e);
			}
		}
	}

	private static void initializeMetric(PropertyData properties) {
		properties.setProperty(MANUAL_ENTRY_COUNT, 0);
		properties.setProperty(MANUAL_ENTRY_DISTANCE, 0);

		properties.setProperty(MANUAL_START_DRIVE_COUNT, 0);
		properties.setProperty(MANUAL_START_DURATION_MS, 0);
		properties.setProperty(MANUAL_START_DRIVE_DISTANCE, 0);

		properties.setProperty(AUTO_START_DRIVE_COUNT, 0);
		properties.setProperty(AUTO_START_DURATION_MS, 0);
		properties.setProperty(AUTO_START_DRIVE_DISTANCE, 0);
	}

	private static void addInt(PropertyData properties, String propertyName, int addon) {
		// An absent key is read as 0, so incrementing a key that was never initialized starts from
		// zero.
		int i=properties.getInt(propertyName,0);
		i=i+addon;
		properties.setProperty(propertyName,i);
	}

	private static void addLong(PropertyData properties, String propertyName, long addon) {
		long l=properties.getLong(propertyName,0);
		l=l+addon;
		properties.setProperty(propertyName,l);
	}

	private static void addDouble(PropertyData properties, String propertyName, double addon) {
		double d=properties.getDouble(propertyName,0);
		d=d+addon;
		// Rounded to two decimals before storing, e.g. 12.3456 + 0 is stored as "12.35".
		String number=new DecimalFormat("0.00").format(d);
		properties.setProperty(propertyName,number);
	}

	public static void sendMetric(final MilesforTaxApp milesforTaxApp,final MetricManagerCallback callback) {
		// With no email set, FAILURE is reported at once on the calling thread and nothing is
		// sent.
		if(StringUtil.isEmpty(ControlData.getEmail())) {
			Syslog.w("not sending metric - no email");
			callback.callComplete(MetricManagerCallback.FAILURE);
		} else {
			final PropertyData req=ControlData.createRequestForTicket();
			try {
				File metricFile = getMetricFile(milesforTaxApp);
				if (metricFile.exists()) {
					// File contents are merged into the ticket request on the calling thread; if
					// that read fails, the request is still sent without metrics.
					req.putAll(new PropertyData(metricFile));
				}
			} catch (Exception e) {
				Syslog.e(e);
			}

			new DaemonThread("metric-sender") {
				@Override
				public void run() {
					Looper.prepare();
					String service = "userMetric.jsp";
					HttpHandler httpHandler = milesforTaxApp.getHttpHandler(HttpCategory.METRIC_DATA);
					httpHandler.setConnectTimeOut(HTTP_CONNECT_TIMEOUT);

					try {
						req.setSignature();
						httpHandler.doPost(service, req);
						// Each failure path posts FAILURE and returns early, so the SUCCESS post
						// after the try is reached only when the whole success path finished.
						if (httpHandler.getResultCode() != HttpURLConnection.HTTP_OK) {
							Syslog.e("unable to send metric to server: " + service);
							doeFailureMetricAction();
							return;
						}

						PropertyData properties = httpHandler.toPropertiesData();
						String status = properties.getStatus();
						// Either "success" or "complete", in any letter case, counts as an
						// accepted reply.
						if(!STATUS_SUCCESS.equalsIgnoreCase(status) && !STATUS_COMPLETE.equalsIgnoreCase(status)) {
							Syslog.e("failed insert metric: " + properties.getMessage());
							doeFailureMetricAction();
							return;
						}
						Syslog.d("success in posting metric to " + service);
						// This runs inside the try, so an exception while resetting or showing the
						// notification turns the outcome into FAILURE.
						doSuccessfulMetricAction(httpHandler.toPropertiesData());
					} catch (Exception e) {
						String errMsg=e+"\n    failed connect for service: " + service;
						Syslog.e(errMsg);
						doeFailureMetricAction();
						return;
					}

					// Posting to the main looper makes the callback run on the main thread, not on
					// this worker thread.
					Handler threadHandler = new Handler(Looper.getMainLooper());
					threadHandler.post(new Runnable() {
						@Override
						public void run() {
							try {
								callback.callComplete(MetricManagerCallback.SUCCESS);
							} catch (Exception e) {
								Syslog.e(e);
							}
						}
					});
				}

				private void doeFailureMetricAction() {
					Handler threadHandler = new Handler(Looper.getMainLooper());
					threadHandler.post(new Runnable() {
						@Override
						public void run() {
							try {
								callback.callComplete(MetricManagerCallback.FAILURE);
							} catch (Exception e) {
								Syslog.e(e);
							}
						}
					});
				}

				private void doSuccessfulMetricAction(PropertyData response) {
					boolean resetMetric = response.getBoolean(RESET_METRIC, false) || response.getBoolean(RESET_METRIC_CAMEL, false);

					// Deleting the file makes the next writeMetric start from zeros, so totals
					// already sent are not counted again.
					if (resetMetric) {
						try {
							File metricFile = getMetricFile(milesforTaxApp);
							if (metricFile.exists()) {
								if (!metricFile.delete()) {
									Syslog.e("cannot delete " + metricFile);
								}
							}
						} catch (Exception e) {
							Syslog.e(e);
						}
					}

					// Recorded after every accepted reply, whether or not a reset was requested.
					MetricManager.writeLastPingTime(milesforTaxApp);

					String notificationMessage = response.getString(NOTIFICATION_MESSAGE);
					if (!StringUtil.isEmpty(notificationMessage)) {
						String title = response.getString(NOTIFICATION_TITLE);
						NotificationHelper.showNotification(milesforTaxApp, 2, title, notificationMessage, MainActivity.class);
					}
				}
			}.start();
		}
	}

	private static void writeLastPingTime(Context context) {
		Prop.setLong(context,"metricMangerLastPingTime",System.currentTimeMillis());
	}

	public static long readLastPingTime(Context context) {
		return Prop.getLong(context,"metricMangerLastPingTime");
	}

	public static void setMetricAlarm(Context context,AlarmManager alarmManager,long startTime,long repeatTime) {
		Intent metricBroadcastIntent = new Intent(context, MetricAlarmBroadcastReceiver.class);
		// Request code 0 and the same intent target yield one shared PendingIntent, so cancel
		// clears any earlier metric alarm before the new one is set.
		PendingIntent metricAlarmIntent = PendingIntent.getBroadcast(context, 0, metricBroadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		alarmManager.cancel(metricAlarmIntent);
		// RTC_WAKEUP uses wall-clock time and wakes the device; startTime is the first firing,
		// repeatTime the gap between firings.
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,startTime,repeatTime,metricAlarmIntent);
	}

	public static void initializeMetricAlarm(MilesforTaxApp milesforTaxApp,EnvironmentHosting environmentHosting,boolean sendAtOnce) {
		AlarmManager alarmManager=null;
		try {
			alarmManager=(AlarmManager)milesforTaxApp.getSystemService(Context.ALARM_SERVICE);
			if(alarmManager==null) {
				Syslog.e("initializing alarm - no alarm manager on this device for "+environmentHosting.name());
				return;
			}

			final long endOfTomorrow=DateUtil.getEndOfDay(System.currentTimeMillis(),0);
			final long minutes10=DateUtil.minutesToMillis(10);

			// pick a random time between 10 minutes and 3 hours 10 minutes after the end of the day
			final long startTime=endOfTomorrow+minutes10+(long)(Math.random()*DateUtil.hoursToMillis(3));
			long interval=DateUtil.daysToMillis(1);
			// Debuggable builds fire first six hours from now and may send at once, ignoring that
			// send's result; both branches repeat daily.
			if(ControlData.isDebuggable()) {
				//add 6 hours from now
				final long sendAtTime=System.currentTimeMillis()+DateUtil.hoursToMillis(6);

				if(sendAtOnce) {
					sendMetric(milesforTaxApp, new MetricManagerCallback() {
						@Override
						public void callComplete(int result) {
						}
					});
				}
				Syslog.i("initializing alarm to "+environmentHosting.name());
				setMetricAlarm(milesforTaxApp,alarmManager,sendAtTime,interval);
			} else {
				Syslog.i("initializing alarm to "+environmentHosting.name());
				setMetricAlarm(milesforTaxApp,alarmManager,startTime,interval);
			}
		} catch (NullPointerException e) {
			Syslog.e(e+" wake alarm alarm failed");
		} catch(Throwable t) {
			Syslog.e(t);
		}
	}
}
