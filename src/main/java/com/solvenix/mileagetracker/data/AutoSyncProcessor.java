/*
 * Runs a background thread that decides on a schedule whether to start an automatic data sync, and
 * runs it. One shared instance is created on the first getInstance call, and start launches the
 * worker. Each loop pass checks the enable setting, that no drive is being recorded and that the
 * network is allowed. It then calls workCycle and waits on workerMonitor for at least five
 * minutes. workCycle reads the schedule setting and the last sync time: hourly schedules compare
 * elapsed time, and daily ones use canRunSyncAtTimeOfDay. stop turns the setting off and wakes the
 * loop so it exits; cycleCount lets waitForCycles block until passes have happened.
 */
package com.solvenix.mileagetracker.data;

import android.content.Context;
import android.os.Looper;

import com.solvenix.log.Syslog;
import com.solvenix.mileagetracker.MilesforTaxApp;
import com.solvenix.mileagetracker.control.DaemonThread;
import com.solvenix.mileagetracker.control.Prop;
import com.solvenix.mileagetracker.task.MileageRecorderTask;
import com.solvenix.util.DateUtil;
import com.solvenix.util.NetworkUtil;
import com.solvenix.util.StringUtil;

import java.io.IOException;

public class AutoSyncProcessor
{
	/**
	 * Created lazily by the synchronized getInstance methods and never cleared.
	 */
	private static AutoSyncProcessor instance;
	/**
	 * Replaced on each start; run clears runnable only while this field still points at that
	 * thread.
	 */
	private DaemonThread workerThread;
	/**
	 * Lock and wait/notify object shared by the worker loop, stop, waitForCycles and
	 * setMailBoxStatusChanged.
	 */
	private final Object workerMonitor = new Object();
	private boolean runnable;
	/**
	 * Raised once per loop pass under workerMonitor and never reset, so it counts every pass since
	 * construction.
	 */
	private int cycleCount;
	private final MilesforTaxApp milesforTaxApp;

	/**
	 * Clock handed to canRunSyncAtTimeOfDay, which reads the current time through the TimeProvider
	 * interface.
	 */
	private final TimeProvider provider = new TimeProvider()
	{
		@Override
		public long currentTimeMillis()
		{
			return System.currentTimeMillis();
		}
	};

	AutoSyncProcessor(MilesforTaxApp milesforTaxApp)
	{
		this.milesforTaxApp = milesforTaxApp;
	}

	public static synchronized AutoSyncProcessor getInstance()
	{
		return getInstance(MilesforTaxApp.getContext());
	}

	/**
	 * The argument is used only on the first call; later calls return the existing instance
	 * whatever they pass.
	 */
	public static synchronized AutoSyncProcessor getInstance(final MilesforTaxApp milesforTaxApp)
	{
		if (instance == null)
		{
			instance = new AutoSyncProcessor(milesforTaxApp);
		}
		return instance;
	}

	public static boolean isAutoSyncEnabled(final Context context)
	{
		return Prop.getBoolean(context, "dataTools_sync_autoSyncEnabled");
	}

	public static boolean isStagingDataEnabled(final Context context)
	{
		// Staging is on when auto sync is on, or when the separate staging setting is on.
		return Prop.getBoolean(context, "dataTools_sync_autoSyncEnabled") || Prop.getBoolean(context, "prefStageModifiedDataToSendToServer");
	}

	public static void setAutoSyncEnabled
	(
		Context context
		, boolean autoSyncEnabled
	)
	{
		Prop.setBoolean(context, "dataTools_sync_autoSyncEnabled", autoSyncEnabled);
	}

	public static void resetAutoSyncTime
	(
		Context context
	)
	{
		// Setting the last sync to the earliest marker date makes the elapsed-time checks in
		// workCycle pass on the next cycle.
		setLastSyncTime(context, DateUtil.getEarliestMarkerDate());
	}

	public static void setLastSyncTime
	(
		Context context
		, long dateTime
	)
	{
		Prop.setLong(context, "dataTools_last_auto_sync_time", dateTime);
	}

	public static long getLastSyncTime
	(
		Context context
	)
	{
		return Prop.getLong(context, "dataTools_last_auto_sync_time");
	}

	private static boolean isEnabledForCurrentNetwork(Context context)
	{
		// Any non-mobile network is allowed; a mobile network only when the cellular setting is
		// on.
		return !NetworkUtil.isOnMobileNetwork(context) || Prop.getBoolean(context, "prefSyncDataWhileOnCellularNetwork");
	}

	/**
	 * checks whether a sync may run now, given the last sync time and a window of the day
	 * defined by start and end times in milliseconds since local midnight.
	 *
	 * @param startTimeMillis start of the window; if it is after endTimeMillis the window crosses midnight.
	 * @return true if the current time of day is inside the window and enough time has passed since the last sync.
	 */
	protected static boolean canRunSyncAtTimeOfDay
	(
		TimeProvider provider
		, long lastSyncTimeMillis
		, long startTimeMillis
		, long endTimeMillis
	)
	{
		long currentTimeMillis = provider.currentTimeMillis();
		// Time of day in milliseconds since local midnight, compared against the window bounds.
		long timeOfDayMillis = DateUtil.utcTimeToTimeSinceMidnightLocalTime(currentTimeMillis);

		// Window wraps midnight, e.g. start 21h and end 3h: at least 3 + 24 - 21 = 6 hours must
		// have passed since the last sync. Any time at or after 21:00, or at or before 03:00, then
		// qualifies.
		if (endTimeMillis < startTimeMillis)
		{
			// transition at midnight
			if ((currentTimeMillis - lastSyncTimeMillis) < (endTimeMillis + DateUtil.hoursToMillis(24) - startTimeMillis))
			{
				return false;
			}
			if (timeOfDayMillis >= startTimeMillis)
			{
				return true;
			}
			else if (timeOfDayMillis <= endTimeMillis)
			{
				return true;
			}
			return false;
		}
		else
		{
			// Plain window, e.g. 9h to 15h: more than 6 hours must have passed. Here exactly 6
			// hours blocks, while in the wrapping branch it passes.
			if ((currentTimeMillis - lastSyncTimeMillis) <= (endTimeMillis - startTimeMillis))
			{
				return false;
			}
			// Both bounds are inclusive, so 15:00 exactly still qualifies for a 9h-15h window.
			if (timeOfDayMillis < startTimeMillis || timeOfDayMillis > endTimeMillis)
			{
				return false;
			}
		}
		return true;
	}


	/**
	 * A second start while running only logs a warning, and the delay it passes is ignored.
	 */
	public synchronized void start(final long delayBeforeRunMs)
	{
		synchronized (workerMonitor)
		{
			if (runnable)
			{
				Syslog.w("already running");
			}
			else
			{
				runnable = true;
				startSenderThread(delayBeforeRunMs);
			}
		}
	}

	public boolean isRunning()
	{
		return runnable;
	}

	/**
	 * Also turns the auto sync setting off, so the loop stays stopped until the setting is turned
	 * on again. notifyAll cuts short the loop's timed wait and releases waitForCycles callers.
	 */
	public synchronized void stop()
	{
		synchronized (workerMonitor)
		{
			setAutoSyncEnabled(milesforTaxApp, false);
			if (!runnable)
			{
				Syslog.w("was not running");
			}
			if (workerThread != null)
			{
			    workerThread.cancel();
			}
			runnable = false;
			workerMonitor.notifyAll();
		}
	}

	private void startSenderThread(final long delayBeforeRunMs)
	{
		workerThread = new DaemonThread("sync-processor")
		{
			@Override
			public void run()
			{
				// Gives this thread an Android Looper, which some platform APIs need when called
				// off the main thread.
				Looper.prepare();
				final String period = Prop.getString(milesforTaxApp, "dataTools_autoSyncFrequency");
				Syslog.d(workerThread.getName() + " thread started period=[" + period + "]");
				try
				{
					if (delayBeforeRunMs > 0)
					{
						// An interrupt during this delay lands in the catch below, and the thread
						// ends without running a cycle.
						Thread.sleep(delayBeforeRunMs);
					}
					workerLoop();
				}
				catch (Exception e)
				{
					Syslog.e(e);
				}
				// Only the current worker clears runnable, so a thread that has been replaced
				// cannot mark a newer one stopped.
				synchronized (workerMonitor)
				{
					if (workerThread == this)
					{
						runnable = false;
						workerMonitor.notifyAll();
					}
				}
				Syslog.d(workerThread.getName() + " thread exited");
			}
		};
		synchronized (workerMonitor)
		{
			workerThread.start();
		}
	}

	private void workerLoop()
	{
		// Five minutes is also the wait when the cycle is skipped or throws.
		long nextSleepTimeMillis = DateUtil.minutesToMillis(5);
		while (runnable)
		{
			// Turning the setting off ends the loop; run's exit block then clears runnable.
			if (!isAutoSyncEnabled(milesforTaxApp))
			{
				Syslog.d("auto sync is not enabled");
				break;
			}
			// While a drive is recorded, or on a disallowed mobile network, the cycle is skipped
			// but the loop still waits.
			if (MileageRecorderTask.isNotDriving() && isEnabledForCurrentNetwork(milesforTaxApp))
			{
				try
				{
					nextSleepTimeMillis = workCycle();
					// Floors the wait at five minutes: workCycle returns one minute after an
					// hourly sync, and that becomes five.
					if (nextSleepTimeMillis < DateUtil.minutesToMillis(5))
					{
						nextSleepTimeMillis = DateUtil.minutesToMillis(5);
					}
				}
				catch (Exception e)
				{
					Syslog.e(e);
				}
			}
			synchronized (workerMonitor)
			{
				// Counted and notified before waiting, so waitForCycles sees each pass.
				cycleCount++;
				workerMonitor.notifyAll();
				try
				{
					// stop or setMailBoxStatusChanged can end this wait early; an interrupt ends
					// the loop.
					workerMonitor.wait(nextSleepTimeMillis);
				}
				catch (Exception e)
				{
					break;
				}
			}
		}
	}

	/**
	 * a work cycle will determine if work can be executed based on the last sync date and the sync period.
	 *
	 * @return number of milliseconds to sleep before running another work cycle.
	 * @throws IOException thrown during storage errors.
	 */
	long workCycle() throws IOException
	{
		long sleepTimeMillis = DateUtil.minutesToMillis(5);
		long currentTime = provider.currentTimeMillis();
		long lastSyncTime = Prop.getLong(milesforTaxApp, "dataTools_last_auto_sync_time");
		final String scheduleType = Prop.getString(milesforTaxApp, "dataTools_autoSyncFrequency");
		// The hourly schedule accepts two spellings of the setting.
		if (StringUtil.equalsIgnoreCase("1hour", scheduleType) || StringUtil.equalsIgnoreCase(scheduleType, "Every Hour"))
		{
			// E.g. last sync at 10:00: a cycle at 10:59 does nothing, and one at 11:00 syncs.
			if ((currentTime - lastSyncTime) >= DateUtil.hoursToMillis(1))
			{
				runAutoSync();
				sleepTimeMillis = DateUtil.minutesToMillis(1);
			}
		}
		else if (StringUtil.equalsIgnoreCase("2hour", scheduleType))
		{
			if ((currentTime - lastSyncTime) >= DateUtil.hoursToMillis(2))
			{
				runAutoSync();
				sleepTimeMillis = DateUtil.minutesToMillis(1);
			}
		}
		else if (StringUtil.equalsIgnoreCase(scheduleType, "Per day 9pm-3am"))
		{
			if ( canRunSyncAtTimeOfDay(provider, lastSyncTime, DateUtil.hoursToMillis(21), DateUtil.hoursToMillis(3)))
			{
				runAutoSync();
			}
		}
		else if (StringUtil.equalsIgnoreCase(scheduleType, "Per day 3am-9am"))
		{
			if (canRunSyncAtTimeOfDay(provider, lastSyncTime, DateUtil.hoursToMillis(3), DateUtil.hoursToMillis(9)))
			{
				runAutoSync();
			}
		}
		else if (StringUtil.equalsIgnoreCase(scheduleType, "Per day 9am-3pm"))
		{
			if (canRunSyncAtTimeOfDay(provider, lastSyncTime, DateUtil.hoursToMillis(9), DateUtil.hoursToMillis(15)))
			{
				runAutoSync();
			}
		}
		else if (StringUtil.equalsIgnoreCase(scheduleType, "Per day 3pm-9pm"))
		{
			if (canRunSyncAtTimeOfDay(provider, lastSyncTime, DateUtil.hoursToMillis(15), DateUtil.hoursToMillis(21)))
			{
				runAutoSync();
			}
		}
		else
		{
			// A missing or unknown schedule value falls back to the 21h-3h window.
			Syslog.w("cannot find sync period period for " + scheduleType + " defaults to 9pm-3am");
			if (canRunSyncAtTimeOfDay(provider, lastSyncTime, DateUtil.hoursToMillis(21), DateUtil.hoursToMillis(3)))
			{
				runAutoSync();
			}
		}
		// Five minutes unless an hourly schedule synced, which gives one minute.
		return sleepTimeMillis;
	}

	/**
	 * Synchronized on this instance, the same lock start and stop take, so stop blocks until a
	 * running sync returns.
	 */
	private synchronized void runAutoSync() throws IOException
	{
		// The progress sink discards every message.
		DataSyncManagerProgress progress = new DataSyncManagerProgress()
		{
			@Override
			public void write(String upDownInfo)
			{
				// progress output is not shown during auto sync
			}
		};
		DataSyncManager.runAutoSync(milesforTaxApp, progress);
	}

	/**
	 * block the calling thread until N number of cycles have passed or the processor stops.
	 *
	 * @param minCycles cycles to see happen
	 */
	void waitForCycles(int minCycles)
	{
		try
		{
			synchronized (workerMonitor)
			{
				// cycleCount counts from construction, so a caller passing a count already reached
				// returns at once.
				while (cycleCount < minCycles && runnable)
				{
					workerMonitor.wait();
				}
			}
			Syslog.d("completed " + cycleCount + " runnable=" + runnable);
		}
		catch (Exception e)
		{
			Syslog.e(e);
		}
	}

	/**
	 * Wakes the worker early so the next pass starts without waiting out its sleep.
	 */
	public void setMailBoxStatusChanged()
	{
		synchronized (workerMonitor)
		{
			workerMonitor.notifyAll();
		}
	}
}
