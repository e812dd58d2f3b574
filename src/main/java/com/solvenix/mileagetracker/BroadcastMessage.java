/*
 * Action strings for broadcasts about the OBD adapter connecting or disconnecting and the engine
 * starting or stopping.
 */
package com.solvenix.mileagetracker;

public class BroadcastMessage {

	public final static String	OBD_CONNECTED		= "com.solvenix.obd2.CONNECTED";

	public final static String	OBD_DISCONNECTED	= "com.solvenix.obd2.DISCONNECTED";

	public final static String	OBD_ENGINE_START	= "com.solvenix.obd2.ENGINE_START";

	public final static String	OBD_ENGINE_STOP		= "com.solvenix.obd2.ENGINE_STOP";

}
