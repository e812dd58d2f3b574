package com.solvenix.mileagetracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solvenix.mileagetracker.control.ControlData;

/**
 * This class gets called when the "cancel task" notification gets tapped. 
 * 
 * 
 */
public class CancelTaskNotificationBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive( Context context, Intent intent ) {

		// The incoming intent is not read. Any broadcast to this receiver turns off trip update
		// notifications.
		ControlData.makeBToast( "notification canceled" );
		ControlData.setDisplayTripUpdateNotificationEnabled(false);
		
	}

}
