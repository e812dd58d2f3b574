/*
 * Plain holder for one engine snapshot: time, rpm, speed, time since engine start, running state
 * and distance since reset. Each of rpm, speed and distance has a paired availability flag, so a
 * caller can tell a real reading from a default. Rpm and speed are stored as short but returned as
 * int, and distance is stored as float but returned as double.
 */
package com.solvenix.mileagetracker.obd;

/**
 * Simple container for engine readings.
 */
public class ObdEngineData
{
  private long time;
  private short rpm;
  private short speed;
  private int timeSinceEngineStart;
  private boolean engineRunning;
  private float distanceSinceResetKm;
  /**
   * The availability flags are set independently of the values, so a value may be non-zero while
   * its flag is false.
   */
  private boolean rpmAvailable;
  private boolean distanceAvailable;
  private boolean speedAvailable;

  public long getTime() {
    return time;
  }

  public void setTime(long time) {
    this.time = time;
  }

  /**
   * Widens the stored short, so a negative stored value stays negative.
   */
  public int getRpm() {
    return rpm;
  }

  public void setRpm(short rpm) {
    this.rpm = rpm;
  }

  public int getTimeSinceEngineStart() {
    return timeSinceEngineStart;
  }

  public void setTimeSinceEngineStart(int timeSinceEngineStart) {
    this.timeSinceEngineStart = timeSinceEngineStart;
  }

  public boolean isEngineRunning() {
    return engineRunning;
  }

  public void setEngineRunning(boolean engineRunning) {
    this.engineRunning = engineRunning;
  }

  public double getDistanceSinceResetKm() {
    return distanceSinceResetKm;
  }

  public void setDistanceSinceResetKm(float distanceSinceResetKm) {
    this.distanceSinceResetKm = distanceSinceResetKm;
  }

  public void setRpmAvailable(boolean v) {
    rpmAvailable = v;
  }

  public boolean isRpmAvailable() {
    return rpmAvailable;
  }

  public void setDistanceAvailable(boolean v) {
    distanceAvailable = v;
  }

  public void setSpeedAvailable(boolean v) {
    speedAvailable = v;    
  }

  public void setSpeed(short s) {
    speed = s;    
  }

  public boolean isDistanceAvailable() {
    return distanceAvailable;
  }

  public boolean isSpeedAvailable() {
    return speedAvailable;
  }

  public int getSpeed() {
    return speed;
  }
}
