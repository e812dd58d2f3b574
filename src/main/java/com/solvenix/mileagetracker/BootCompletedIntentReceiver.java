/*
 * Reacts to boot and app-update broadcasts by starting the app's foreground services through
 * MilesforTaxApp. After a boot it first sets up a two-minute GPS check that requests GPS updates
 * and records each fix in static fields. When the timer ends, or sooner once onStartCalled is
 * true, it removes the listener, releases the wake lock and decides whether to post a warning
 * notification. The static flags record each stage of this check for reading elsewhere.
 */
package com.solvenix.mileagetracker;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Looper;
import android.os.PowerManager;

import androidx.core.app.ActivityCompat;

import com.solvenix.log.Syslog;
import com.solvenix.mileagetracker.control.NotificationHelper;
import com.solvenix.mileagetracker.task.GpsLocationAdaptor;
import com.solvenix.util.DateUtil;
import com.solvenix.util.StringUtil;

/**
 * this should start the foreground services when the product is rebooted/ installed / upgraded
 * 
 * 
 */
public class BootCompletedIntentReceiver extends BroadcastReceiver {

	/**
	 * Static so the outcome of the boot test outlives this receiver instance.
	 */
	public static boolean rebootExecuted;
	public static boolean gotGpsAfterReboot;
	public static long lastLocationReceivedTimeMs;
	public static boolean gpsPermissionDenied;
	public static boolean gpsTestCompleted;
	public static boolean gpsTestConclusive;
	public static boolean gpsContinuedAtEndOfTest;
	public static long lastSampleAgeMs;

	private PowerManager.WakeLock wakeLock;
	private LocationManager locationManager;
	public static int dataCount;
	public static boolean onStartCalled;

	@Override
	public void onReceive( Context context, Intent intent) {

		if (intent != null) {
			String action = intent.getAction();

			if ( StringUtil.equalsIgnoreCase( action, "android.intent.action.PACKAGE_REPLACED")) {
				// PACKAGE_REPLACED can name any package, so the data's scheme-specific part must
				// equal this app's package name before services are started.
				if (intent.getData() != null && context.getPackageName().equals( intent.getData().getSchemeSpecificPart()) ) {

					Syslog.i( "starting sub-services on update" );

					MilesforTaxApp.startStopForeground();
				}
			} else if (StringUtil.equalsIgnoreCase( action, "android.intent.action.MY_PACKAGE_REPLACED")) {
				// MY_PACKAGE_REPLACED goes to the updated app alone, with no data
				Syslog.i("starting sub-services on package replaced");
				MilesforTaxApp.startStopForeground();
			} else if (StringUtil.equalsIgnoreCase( action, "android.intent.action.BOOT_COMPLETED")) {

				rebootExecuted = true;
				// This only sets up the GPS check; its listener and timer run later on the main
				// looper.
				this.testGpsReceiver(context, action); // test gps receiver first..
				Syslog.i( "starting boot-completed" ); 
				MilesforTaxApp.startStopForeground();
			}
		}
	}

	// Listens to gps for a fixed time after boot and notifies the user if no location data keeps arriving.
	private void testGpsReceiver(final Context context, String action) {

		PowerManager systemService	= (PowerManager) context.getSystemService( Context.POWER_SERVICE );
		locationManager = (LocationManager)context.getSystemService( Context.LOCATION_SERVICE);
		
		// A 120 s test window; the wake lock below is held 2 s longer so the CPU stays awake until
		// the timer finishes.
		long waitTime	= DateUtil.secondsToMillis(120);
		Syslog.b( "testing gps receiver SDK allowing gps to run in background action=" + action );
		
		// A missing or disabled location service later makes the result inconclusive, so no
		// failure notification is posted; the disabled check needs API 28.
		if ( locationManager == null ) {
			
			gpsLocationServiceMissing	= true;
		} else if ( Build.VERSION.SDK_INT >= 28 ) {
			
			if ( !locationManager.isLocationEnabled()) {
				gpsLocationServiceDisabled 	= true;
			}
		}
		if ( locationManager != null && systemService != null ) {
			wakeLock	= systemService.newWakeLock( PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getName());
			wakeLock.acquire( 2000 + waitTime );
			Looper	loop	= context.getMainLooper();
			 
			if ( ActivityCompat.checkSelfPermission( context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ) {
				// Without the fine location permission, no updates are requested and no timer or
				// notification follows. The wake lock then ends by its timeout.
				gpsPermissionDenied			= true;
				return; 
	        }
			// Asks for a GPS fix every 1000 ms with no minimum distance, delivered on the main
			// looper.
			locationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 1000, 0, listener, loop);
			
			new CountDownTimer(waitTime, 1000L) {
				public void onTick(long arg0 ) {
					// Once onStartCalled is set the test is cut short: onFinish runs at once, the
					// timer is cancelled, and removeListener then marks the result inconclusive.
					if  ( BootCompletedIntentReceiver.onStartCalled ) {
						onFinish();
						this.cancel();
					}
					
				}
				public void onFinish() {
					// If no fix ever arrived, the last-fix time is 0 and the age is the full
					// current time, so gps counts as stopped; a fix 5 s before the end gives 5000
					// < 20000 and counts as still running.
					lastSampleAgeMs	= System.currentTimeMillis() - lastLocationReceivedTimeMs;
					// gps is considered still running if a sample arrived within the last 20 seconds.
					BootCompletedIntentReceiver.gpsContinuedAtEndOfTest	= lastSampleAgeMs < DateUtil.secondsToMillis(20);
					removeListener();
					checkAndShowFailureNotification( context );
				}
			}.start();
		}	
	}

	GpsLocationAdaptor listener = new GpsLocationAdaptor( "gps") {
		@Override
		public void onLocationChanged( Location location ) {
			gotLocation();
		}
		};

	
	private void gotLocation() {
	
		// Each fix updates the time, count and got-gps flag that the end of the test reads.
		lastLocationReceivedTimeMs 		= System.currentTimeMillis();
		dataCount++;
		gotGpsAfterReboot 				= true;
	}
	
	private synchronized void removeListener() {
		gpsTestCompleted	= true;
		// Conclusive only if the test ran its full time with onStartCalled still false and the
		// location service was present and enabled.
		gpsTestConclusive	= !this.onStartCalled && !gpsLocationServiceMissing && !gpsLocationServiceDisabled;

		locationManager.removeUpdates(listener);
		try {

			if ( wakeLock != null ) {
				// Any failure on release is logged so the notification check that follows still
				// runs.
				wakeLock.release();				
			}
		} catch ( Exception e ) {
			Syslog.e(e);
		}
	}
	public static boolean gpsLocationServiceMissing;
	public static boolean gpsLocationServiceDisabled;

	
	/**
	 * Posts only when the result is conclusive and gps had stopped by the end. With auto-start on,
	 * the user is asked to open the app; otherwise a GPS failure notice links to the help page.
	 * Both use id 2, so one replaces the other.
	 */
	private void checkAndShowFailureNotification( Context context) {
		if ( gpsTestConclusive ) {
			if ( !gpsContinuedAtEndOfTest ) {
			
				if ( AutomatedStartService.isAutoStartingEnabled(context)) {
					NotificationHelper.showNotificationBigStyle( context, 2, MainActivity.class, "Additional action required", "Please tap here to open the MilesforTax", "Please tap here to open Milesfortax. Users need to open MilesforTax once following a restart to allow gps autostarters to work." );
				} else {

		    		NotificationHelper.showNotificationBigStyleRedirectsToUrl(context, 2, "Error: Gps provider failure", "Gps provider failure - data not received ", "Milesfortax did not receive location data after system restart for more than 2 mins. Please check your device.\nThe autostarter or gps mileage recording may not work. Ignore this message if not using autostarter or gps mileage recording. Tap here to see your options", 
		    					"error_gps_auto_starter.html#provider_issues_on_boot");
				}
			}
		}
	}
}
