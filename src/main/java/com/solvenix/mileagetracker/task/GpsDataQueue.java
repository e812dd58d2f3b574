/*
 * A fixed-capacity ring of fixes. put writes at putCount modulo capacity, overwriting the oldest
 * once full, while putCount keeps counting, so size is the smaller of putCount and capacity. Index
 * 0 of get is the oldest kept fix, and the filtered get, toArray and the resize methods read
 * through that index.
 */
package com.solvenix.mileagetracker.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GpsDataQueue implements Serializable {

	private int putCount;
	private GpsData[] data;

	public GpsDataQueue(int maxPoints){
		data = new GpsData[maxPoints];
	}

	public boolean isEmpty() {
		return putCount==0 ? true : false;
	}

	/**
	 * Keeps fixes within fromTime..toTime inclusive whose speed in mph is at least minSpeed. When
	 * the accuracy limit is positive, it also requires accuracy at or below it; a NaN speed fails
	 * the speed test.
	 */
	public synchronized ArrayList<GpsData> get(long fromTime,long toTime,float accuracy,float minSpeed) {
		ArrayList<GpsData> ret = new ArrayList<GpsData>();
		int count = size();
		for ( int ix  = 0 ; ix < count; ix ++){
			GpsData gd = this.get(ix);
			if (gd.time< fromTime || gd.time > toTime) continue;
			if (accuracy>0 && !(gd.accuracy <= accuracy ) ) continue;
			if (!(gd.getSpeedMph()>= minSpeed)) continue;
			ret.add(gd);
		}
		return ret;
	}

	public synchronized void clear() {
		this.putCount=0;
		for (int ix = 0; ix<data.length; ix++){
			data[ix]=null;
		}
	}

	public synchronized void put(GpsData gpsData) {
		data[ putCount++ % data.length] = gpsData;
	}

	protected GpsData get(int index) {
		int total = size();
		int head = putCount;
		// Throws when empty, so getMostRecent on an empty queue throws rather than returning null.
		if (putCount==0 || index>=total){
			throw new ArrayIndexOutOfBoundsException ("total count="+total+" cant request index "+index);
		}
		// With capacity 4 and putCount 6, tail is 2. Index 0 then reads slot 2, holding the third
		// put, and index 3 reads slot 1, holding the sixth.
		int tail = head-data.length;
		if (tail<0){
			tail=0;
		}
		return data[ (tail+index) % data.length];
	}

	public int size() {
		return Math.min(putCount,data.length);
	}

	public synchronized GpsData getMostRecent() {
		return get(size()-1);
	}

	public synchronized List<GpsData> getMostRecent(int count) {
		List<GpsData> ret = new ArrayList<GpsData>();
		int end = size()-1;
		int start = end-count;
		if (start<0) start=0;
		for (int ix = start; ix< end; ix++){
			ret.add(get(ix));
		}
		return ret;
	}

	public void addAll(List<GpsData> array) {
		for (GpsData gd : array){
			this.put(gd);
		}
	}

	/**
	 * Re-puts the kept fixes, oldest first, into a new ring, so a smaller size keeps only the
	 * newest.
	 */
	public synchronized void resize2(int size) {
		GpsDataQueue that = new GpsDataQueue(size);
		int n = size();
		for (int ix=0; ix<n; ix++) {
			that.put(this.get(ix));
		}
		this.data = that.data;
		this.putCount=that.putCount;
	}
	/**
	 * Copies the newest min(size, old capacity) fixes, oldest first, to the front of the new array
	 * and sets putCount to that number. With capacity 4, putCount 6 and new size 2, it keeps the
	 * fifth and sixth puts.
	 */
	public synchronized void   resize(int size) {
		GpsData[] newData = new GpsData[size];
		int start = this.putCount-Math.min(size, this.data.length);
		if (start<0){
			start=0;
		}
		int newPutCount=0;
		for (int ix=start;ix<putCount;ix++){
			newData[newPutCount++]=data[ix % this.data.length];
		}
		data = newData;
		putCount=newPutCount;		
	}

	public synchronized List<GpsData> toArray() {
		int size = size();
		List<GpsData> ret =new ArrayList<GpsData>(size);
		for (int ix=0;ix<size;ix++){
			ret.add( get(ix));			
		}
		return ret;
	}
}
