/*
 * An IOException carrying only a message; SensorAccumulator throws it on a read timeout.
 */
package com.solvenix.mileagetracker.task;

import java.io.IOException;

public class OrientationSensorException extends IOException
{
	public OrientationSensorException(String message) {
		super(message);
	}

}
