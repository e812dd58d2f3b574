/*
 * Runs submitted tasks one at a time on a single daemon worker thread while the caller waits up to
 * a timeout. start launches the worker and blocks until it reports ready; execute places a task in
 * the shared item field, then waits on this object's monitor until the worker clears item, stores
 * an exception or the deadline passes. stop clears runnable and wakes every waiter. start must run
 * before execute, so that a worker exists to take the task.
 */
package com.solvenix.support;

import com.solvenix.log.Syslog;
import com.solvenix.mileagetracker.control.DaemonThread;

import java.util.concurrent.TimeoutException;

/**
 * This class provides a convenience for executing an action on a background thread, and micro-managing the interaction 
 */
public class TimedExecutor {
	public static interface TimedExecutorRunnable {
		void run() throws Exception;
	}
	
	private TimedExecutorRunnable item;
	private Exception exception;
	private boolean ready;
	public TimedExecutor(String instanceName) {
		name = "io-timer-" + instanceName;
	}
	public void start() {
		synchronized (this) {
			if (runnable) {
				Syslog.e(new Exception("TimedExecutor is already activated"));
			} else {
				runnable = true;
				new DaemonThread(name) {
					@Override
					public void run() {
						workTask();
					};
				}.start();
				try {
					synchronized (this) {
						item = null;
						exception = null;
                        while (!ready) {
                            // wait releases the monitor even though start holds it twice, letting
                            // the worker enter its synchronized block and set ready; the flag is
                            // checked every 100 ms.
                            this.wait(100);
                        }
					}
				} catch (Exception e) {
					Syslog.e(e);
				}
			}
		}
	}
	
	public void execute(int timeoutMs, TimedExecutorRunnable runnable) throws Exception {
		final long startTime = System.currentTimeMillis(); 
		final long endTime = startTime + timeoutMs;
		synchronized (this) {
			// A previous task still held gets one wait of up to timeoutMs before this request
			// fails.
			if (item != null) {
				wait(timeoutMs);
				if (item != null) throw new Exception("executor busy from previous request " + name);
			}
			item = runnable;
			exception = null;
			this.notifyAll();
		}
		while (this.runnable) {
			final long waitMs = endTime - System.currentTimeMillis();
			synchronized (this) {
				if (waitMs > 0) {
					// the worker may have finished before this wait began; its notify is then gone
					if (item != null) wait(waitMs);
					if (exception != null) {
						final Exception exceptionToThrow = exception;
						exception = null;
						item = null;
						throw exceptionToThrow;
                    } else if (item == null) {
                        break;
                    }
				} else {
					// The deadline counts from entry, so time spent on a previous request counts
					// too: with 1000 ms and 300 ms lost waiting, 700 remain.
					throw new TimeoutException("operation timed out after " + timeoutMs + " ms");
				}
			}
		}
		synchronized (this) {
			if (!this.runnable && item == runnable) {
				item = null;
				throw new Exception("executor stopped " + name);
			}
		}
		
	}
	
	private void workTask() {
		try {
            while (runnable) {
                synchronized (this) {
                    while (item == null) {
                        if (runnable) {
                            ready = true;
                            this.notifyAll();
                            wait();
                        }
                        else {
                            return;
                        }
                    }
                }
                try {
                    item.run();
                } catch (Exception e) {
                    // Kept for execute to rethrow on the calling thread.
                    exception = e;
                }
                synchronized (this) {
                    this.notifyAll();
                    item = null;
                }
            }
		} catch (InterruptedException e) {
			runnable = false;
		}
		finally {
			ready = false;
		}
	}
	public void stop() {
		synchronized (this) {
			runnable = false;
			notifyAll();
		}
	}
	private String name;
	private boolean runnable;

}
