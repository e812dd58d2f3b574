/*
 * Keeps fixes in arrival order, oldest first, trimming from the front on each add. Fixes lying
 * maxTime or more before the new one are dropped, and when maxCount is positive, at most maxCount
 * remain. Reads return the newest or oldest fix, the last N fixes, or the fixes in a time window
 * as new lists. Counters record each add and each fix dropped for count rather than age.
 */
package com.solvenix.mileagetracker.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class GpsDataBuffer implements Serializable, Iterable<GpsData>{
	
	private long maxTime;
	private int maxCount;
	private LinkedList<GpsData> data = new LinkedList<GpsData>();
	private int overflow;
	private int addCount;
	
	/**
	 * Only a negative time limit is rejected. With 0, every add removes all earlier front fixes
	 * whose time is not after the new one.
	 */
	public GpsDataBuffer(long maximumTimeDifferenceOfAllPoints, int maxPoints) {
		this.maxTime= maximumTimeDifferenceOfAllPoints;
		this.maxCount=maxPoints;
		if (maxTime<0) throw new IllegalStateException("cannot set up for time difference of 0 ms");
	}
	
	public synchronized void add(GpsData gpsData) {
		// Age is checked first against the front entry. With maxTime 10000 and fixes at 0 and
		// 5000, adding one at 10000 drops the fix at 0 and keeps 5000. The count check runs only
		// once the front is young enough; a full buffer then loses its front and overflow grows,
		// repeating until there is room.
		while (data.size()>0){
			GpsData oldestPoint = data.getFirst();
			if (gpsData.time-oldestPoint.time>=maxTime){
				data.removeFirst();
				continue;
			}
			if (maxCount<=0 || data.size()<maxCount){
				break;
			}
			overflow++;
			data.removeFirst();
		}
		addCount++;
		data.add(gpsData);
	}

	/**
	 * Iterates the live list directly, outside the monitor.
	 */
	public Iterator<GpsData> iterator() {
		return data.iterator();
	}

	public synchronized GpsData getMostRecent(){
		if (data.isEmpty()){
			return null;
		}
		return data.getLast();
	}
	
	public synchronized GpsData getOldest(){
		if (data.isEmpty()){
			return null;
		}
		return data.getFirst();
	}

	
	/**
	 * Returns the last count fixes oldest first, or all fixes when count exceeds the size. A count
	 * of 0 or less gives an empty list.
	 */
	public synchronized List<GpsData> getMostRecentCount(int count){
		int dataCount = data.size();
		int firstIx = dataCount-count;
		if (firstIx<0){
			firstIx=0;
		}
		List<GpsData> window = new ArrayList<GpsData>();
		for (int ix=firstIx;ix<dataCount;ix++){
			window.add(data.get(ix));
		}
		return window;	
	}
	
	public int size() {
		return data.size();
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		Iterator<GpsData> allData = this.iterator() ;
		while (allData.hasNext()){
			GpsData next = allData.next();
			sb.append(next.toString()+ "\n");
		}
		return sb.toString();
	}

	/**
	 * Only the fixes are removed; addCount and overflow keep their values.
	 */
	public synchronized void clear() {
		data.clear();		
	}

	public boolean isEmpty() {
		return data.isEmpty();
	}

	/**
	 * Returns the newest time minus the oldest, which is 0 for an empty buffer or a single fix.
	 */
	public synchronized long getTimeSpan() {
		if (this.isEmpty())	{
			return 0;
		}
		return getMostRecent().time-getOldest().time;
	}

	public int getAddCount() {
		return addCount;
	}

	public GpsData get(int index) {
		return this.data.get(index);
	}

	public void put(GpsData gpsData) {
		add(gpsData);
	}

	public int getOverflow() {
		return overflow;
	}

	/**
	 * Anchors the window at the newest fix. With the newest at 50000 and timeSpan 20000, it
	 * returns fixes timed 30000 through 50000.
	 */
	public synchronized List<GpsData> getMostRecentWindow(long timeSpan) {
		if (data.isEmpty()==false){
			long windowHeadTime = data.getLast().time;
			long windowStartTime = windowHeadTime-timeSpan;
			return getMostRecentWindow(windowStartTime,timeSpan);
		}
		return new ArrayList<GpsData>();
	}

	/**
	 * The second argument is a length added to startTimeMs, not an end time.
	 */
	public synchronized List<GpsData> getMostRecentWindow(long startTimeMs, long lastTimeMs) {
		return this.getInWindow(startTimeMs, startTimeMs+lastTimeMs);
	}

	/**
	 * Both bounds are inclusive.
	 */
	public synchronized List<GpsData> getInWindow(long startTimeMs,long endTimeMs) {
		List<GpsData> window = new ArrayList<GpsData>();
		for (GpsData nextData : data){
			if (nextData.time>=startTimeMs && nextData.time<=endTimeMs){
				window.add(nextData);
			}
		}
		return window;
	}

}
