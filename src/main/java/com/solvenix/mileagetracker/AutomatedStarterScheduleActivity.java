/*
 * Shows the weekly time-off schedule for the GPS auto-starter as a gantt chart that reads its
 * rules from the rules file and writes each edit back to it. Every edit reloads the auto-start
 * scheduler. The schedule switch syncs the scheduler with its own state and, when turned on, runs
 * a drive-start subscription check that raises an upgrade alert on failure or expiry. Each touch
 * restarts a one-hour countdown that moves the chart's time pointer every minute and dismisses the
 * panel when the hour runs out.
 */
package com.solvenix.mileagetracker;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.solvenix.mileagetracker.data.LicenseManager;
import com.solvenix.mileagetracker.data.TimeOfDayBasedRuleManager;
import com.solvenix.mileagetracker.task.AutomatedStartScheduler;
import com.solvenix.milesfortax.R;
import com.solvenix.support.GpsAutoStarterScheduleDayOfWeekGantt;
import com.solvenix.support.PreferenceView;
import com.solvenix.support.SwitchPreferenceView;
import com.solvenix.ui.ContentView;
import com.solvenix.ui.ContentViewActivity;
import com.solvenix.ui.DialogButton;
import com.solvenix.ui.UIEIgnored;
import com.solvenix.util.DateUtil;

@ContentView( R.layout.activity_gps_autostarter_schedule )
@UIEIgnored
public class AutomatedStarterScheduleActivity extends ContentViewActivity {


	GpsAutoStarterScheduleDayOfWeekGantt	timeOffScheduleChart;
	
	@Override
	protected void onCreate( Bundle savedInstanceState) {
		
		
		
		super.onCreate(savedInstanceState);
		// The layout must be set before findViewById, or the chart lookup below returns null and
		// the next line throws.
		setContentView(R.layout.activity_gps_autostarter_schedule);
		
		timeOffScheduleChart	= (GpsAutoStarterScheduleDayOfWeekGantt) findViewById( R.id.useTimeOfDayClassifierDetail );
		
		timeOffScheduleChart.setReadFromFile( TimeOfDayBasedRuleManager.getGpsTimeOffRulesFile(this));
		// Edits are saved back to the same rules file the chart was read from.
		timeOffScheduleChart.setWriteOnChanges(true);
		timeOffScheduleChart.setModelChangeListener( new Runnable() {
			
			public void run() {
				//
				//The user has changed the schedule. stop the schedular ( in case it is running ) and then restart
				//it with the new schedule
				AutomatedStartScheduler.getInstance().reload( getContext());
			}
		});
		timeOffScheduleChart.setEnabled(true);
		final SwitchPreferenceView	gpsAutoStartScheduleSwitch	= (SwitchPreferenceView) findViewById( R.id.prefGpsAutoStartScheduleSwitch );
		
		gpsAutoStartScheduleSwitch.setPostClickListener( new PreferenceView.PostClickListener() {
			
			public void onValueChanged( View view ) {
				

				// The scheduler is synced before the license check and whatever its outcome, so
				// turning the switch on enables the schedule even without a subscription, as the
				// upgrade alert text tells the user.
				AutomatedStartScheduler.getInstance().synSchedulerStateWithSwitch(getContext());
				
				if ( gpsAutoStartScheduleSwitch.isChecked()) {
				
					LicenseManager.checkSubscribedForDriveStart( MilesforTaxApp.getContext(), new LicenseManager.ValidationCallback() {
						
						public void licenseValid(int daysToExpiry) {
							
						}
						
						public void licenseFailed( String debugMessage) {
							showLicenseRequired();
						}
						
						public void licenseExpired( long msTimeOfExpiration ) {
							showLicenseRequired();
						}
					});
					
				}
				
			}
		});
		
		
	}
	
	private void showLicenseRequired() {

		super.alertCancellable("Upgrade Notice", 
				"An upgrade is required to actually start automated drive recordings.\n\n"
				+"The scheduler is enabled and will turn ON the automated start however the drive recording may not start.\n\n"
				+"Please upgrade to enables Gps and Bluetooth autostarters for starting drives.\n", 
				new DialogButton("OK") {
					
					public void onClick(DialogInterface dialog, int which) {
						
					}
				}, new DialogButton("Upgrade") {
					
					public void onClick(DialogInterface dialog, int which) {
						startActivity( SubscribeViaGooglePlayActivity.class);		
					}
				});
		
	}

	@Override
	public boolean onTouchEvent( MotionEvent event) {
		
		// Every touch cancels and recreates the timer, so the one-hour limit counts from the last
		// touch rather than from opening the screen.
		createTimer();
			

		return super.onTouchEvent(event);
	}
	
	@Override
	protected void onDestroy() {
		
		// Cancelling here stops the minute ticks and the final dismiss from running after the
		// activity is destroyed.
		if ( timer != null ) {
			timer.cancel();
		}
		super.onDestroy();
	}

	private CountDownTimer timer;

	private synchronized void createTimer() {
		
		if ( timer != null ) {
			timer.cancel();
		}
	
		// Runs for one hour with a tick every minute, so about 60 pointer updates happen before
		// onFinish dismisses the panel.
		timer = new CountDownTimer( DateUtil.hoursToMillis(1),  DateUtil.minutesToMillis(1L)) {

			@Override
			public void onTick(long millisUntilFinished) {	
				if ( timeOffScheduleChart != null ) {
					timeOffScheduleChart.updateTimePointer();
				}				
			}

			@Override
			public void onFinish() {
				dismissPanel();
			}
		};
		
		timer.start();
	}	

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_gps_autostarter_schedule, menu);
		return super.onCreateOptionsMenu(menu);
	}

		
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Help opens the page for this screen, add and delete-all are handed to the chart, and any
		// other item goes to the superclass.
		int itemId = item.getItemId();
		if(itemId == R.id.menu_item_help ) {

			startHelpActivity( "activity_gps_autostarter_schedule.html");
			return true;
		}
		else if (itemId == R.id.menu_item_add_time_of_day_rules ) {
			timeOffScheduleChart.addGeneric();
			return true;
		}else if (itemId == R.id.menu_item_delete_time_of_day_rules ) {
			timeOffScheduleChart.askToDeleteAll();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
