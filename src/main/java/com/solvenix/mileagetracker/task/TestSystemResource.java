package com.solvenix.mileagetracker.task;

/**
 * interface called by tests so additional resources can be allocated
 */
public interface TestSystemResource {
	public void allocatedReceiver();
	
	/** returns the current time */
	public long getTimeNow();
	
	/** for a speed test, return the time the test should sleep, in milliseconds,  
	 * before moving to the next operation.
	 */
	public int getTestSleepTime( int timeNowMs);
}
