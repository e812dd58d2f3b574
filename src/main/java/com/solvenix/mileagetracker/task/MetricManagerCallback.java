/*
 * Result codes and completion hook for an asynchronous metric upload.
 */
package com.solvenix.mileagetracker.task;

public interface MetricManagerCallback {
	int SUCCESS=0;
	int FAILURE=1;

	void callComplete(int result);
}
