package com.solvenix.mileagetracker.obd;

import com.solvenix.log.Syslog;

public class RunStopSleepingLock
{
  private boolean runnable; // runnable is false at first

  public synchronized boolean isRunnable() {
    return runnable;
  }

  /**
   * notifyAll wakes any sleeper, so setRunnable(false) ends a sleep early.
   */
  public synchronized void setRunnable(boolean runnable) {
    this.runnable = runnable;
    notifyAll();
  }

  public synchronized void sleep(long milliseconds) {
    if (milliseconds <= 0 || !runnable) {
      return;
    }
    long endTime = System.currentTimeMillis() + milliseconds;
    long toWait;
    try {
      do {
        if (!runnable) {
          // if not runnable then immediately leave the method
          return;
        }
        // The remaining time is recomputed each pass because wait can return before the timeout.
        toWait = endTime - System.currentTimeMillis();
        if (toWait <= 0) {
          // if not more to wait then immediately leave the method
          return;
        }
        wait(toWait);
      } while (runnable);
    } catch (Exception e) {
      if (e instanceof InterruptedException) {
        Thread.currentThread().interrupt();
      }
      Syslog.e(e);
    }
  }

}
