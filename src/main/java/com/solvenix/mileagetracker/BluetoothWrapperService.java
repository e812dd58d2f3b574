/*
 * Returns the device Bluetooth adapter, taken from the Bluetooth system service on API 18 and
 * later, and from the default adapter on older versions or when that service is unavailable.
 */
package com.solvenix.mileagetracker;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;

public class BluetoothWrapperService {

	public static BluetoothAdapter getBluetoothAdapter(Context context) {

		if (Build.VERSION.SDK_INT >= 18) {

			BluetoothManager systemService = (BluetoothManager) context.getSystemService( Context.BLUETOOTH_SERVICE);
			
			if ( systemService == null ) {
				return BluetoothAdapter.getDefaultAdapter();
			}
			return systemService.getAdapter();
		} else {
			return BluetoothAdapter.getDefaultAdapter();
		}
	}
}
