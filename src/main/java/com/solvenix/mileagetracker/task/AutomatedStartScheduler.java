/*
 * Runs one background thread that checks the loaded time-of-day rules every ten seconds. It turns
 * the general auto-start setting on when a rule is active and off when none is. The single shared
 * instance holds the thread, the rule list and the last switch state; start launches the thread,
 * which first calls reload, and stop cancels it. reload, stop and waitSleep share the instance
 * monitor, so notifyAll in reload or stop wakes a caller blocked in waitSleep. Each change of the
 * setting is followed by checkStatus, and static helpers compute the time until the next
 * rule-driven on or off event.
 */
package com.solvenix.mileagetracker.task;

import android.content.Context;
import android.os.Looper;

import com.solvenix.log.Syslog;
import com.solvenix.mileagetracker.ContentViewRegistry;
import com.solvenix.mileagetracker.MainActivity;
import com.solvenix.mileagetracker.MilesforTaxApp;
import com.solvenix.mileagetracker.control.ControlData;
import com.solvenix.mileagetracker.control.DaemonThread;
import com.solvenix.mileagetracker.control.KeepAliveMessenger;
import com.solvenix.mileagetracker.control.NotificationHelper;
import com.solvenix.mileagetracker.control.Prop;
import com.solvenix.mileagetracker.data.TimeOfDayBasedRule;
import com.solvenix.mileagetracker.data.TimeOfDayBasedRuleManager;

import java.util.ArrayList;
import java.util.List;

public class AutomatedStartScheduler {
	private static final boolean changeSwitchStateWithScheduleChange = false;
	private DaemonThread thread;
	private List<TimeOfDayBasedRule> activeRules = new ArrayList<TimeOfDayBasedRule>();
	private static final AutomatedStartScheduler instance = new AutomatedStartScheduler();
	/**
	 * Last state the thread acted on. The thread only acts when the rule outcome differs from this
	 * value, and reload resets it from the saved setting.
	 */
	private boolean switchState;

	public static AutomatedStartScheduler getInstance() {
		return instance;
	}

	/**
	 * Reads the saved preference and starts or stops the thread only when its running state
	 * differs, calling startStopForeground after either change. When the two already agree,
	 * nothing happens.
	 */
	public void synSchedulerStateWithSwitch(final Context context) {
		if (Prop.getBoolean(context, "prefGpsAutoStartScheduleSwitch")) {
			if (!isRunning()) {
				start(context);
				MilesforTaxApp.startStopForeground();
			}
		} else {
			if (isRunning()) {
				stop();
				MilesforTaxApp.startStopForeground();
			}
		}
	}

	public synchronized void start(final Context context) {
		// A second call while the thread is still runnable returns without creating another
		// thread.
		if (thread != null && thread.isRunnable()) {
			return;
		} else {
			thread = new DaemonThread("general-auto-starter-scheduler") {
				@Override
				public void run() {
					Looper.prepare();
					reload(context);
					while (runnable) {
						// While the count-down suspension time has not passed, rule changes are
						// ignored and switchState stays as it was. A pending transition is
						// therefore acted on once the suspension ends.
						if (isSuspendedByCountDownAlarm(context,
								System.currentTimeMillis())) {
							Syslog.noop();
						} else {

							TimeOfDayBasedRule actRule = TimeOfDayBasedRuleManager
									.findActiveRule(activeRules,
											System.currentTimeMillis());
							// The setting is written only when switchState changes, and only if
							// the saved setting differs. A manual toggle made while a rule stays
							// active is therefore left alone until the next rule change.
							if (actRule != null) {
								if (switchState == false) {
									switchState = true;
									if(ControlData.isGeneralAutoStartEnabled(context)==false){
										if (Prop.getBoolean(context,"prefVibrateOnStartStop")){
										NotificationHelper.vibrate(context,
											50);
										}											
										Syslog.i("turned on scheduler according to rule");
										ControlData.setGeneralAutoStartEnabled(
											context, true);
										checkStatus();
									}
								}
							} else {
								if (switchState == true) {
									switchState = false;
									if(ControlData.isGeneralAutoStartEnabled(context)==true){
										if (Prop.getBoolean(context,
											"prefVibrateOnStartStop")) {
										NotificationHelper.vibrate(context,
											50, 100, 50);
										}
										Syslog.i("turned off scheduler according to rule");
										ControlData.setGeneralAutoStartEnabled(
											context, false);
										checkStatus();
									}
								}
							}
						}

						// Polling at ten-second intervals means a rule edge can be seen up to
						// about ten seconds late.
						waitSleep(10000);
					}
				}
			};
			thread.start();
		}

	}

	/**
	 * Tells the messenger to recheck its state, and posts the switch refresh to the UI thread,
	 * where the activity's views must be touched. Each step is skipped when its target is null.
	 */
	private void checkStatus() {
		final KeepAliveMessenger messenger = MilesforTaxApp.getMessenger();
		if (messenger != null) {
			messenger.checkStatus();
		}
		final MainActivity mainActivity = ContentViewRegistry
				.getCurrentActivityIfMainActivity();
		if (mainActivity != null) {
			mainActivity.runOnUiThread(new Runnable() {
				public void run() {
					mainActivity.syncAutoStarterSwitchFromSavedState();
				}
			});
		}
	}

	/**
	 * Waits on this object's monitor for up to sleepMillis, so notifyAll in reload or stop ends
	 * the wait early. Zero or a negative value returns at once.
	 */
	public synchronized void waitSleep(long sleepMillis) {
		if (sleepMillis <= 0) {
			return;
		}
		try {
			wait(sleepMillis);
		} catch (Exception e) {
			Syslog.e(e);
		}
	}

	public synchronized boolean isRunning() {
		return (thread != null && thread.isRunnable());
	}

	public void reload(Context context) {
		try {
			// The rules and switchState are replaced under the monitor, and notifyAll wakes any
			// waiter so the new rules apply without waiting out the poll. If reading the file
			// throws, the error is logged and the previous rules stay.
			synchronized (this) {
				activeRules = TimeOfDayBasedRuleManager
						.readFromFile(TimeOfDayBasedRuleManager
								.getGpsTimeOffRulesFile(context));
				switchState = ControlData.isGeneralAutoStartEnabled(context);
				notifyAll();
				checkStatus();
			}
			
		} catch (Exception e) {
			Syslog.e(e);
		}
	}

	/**
	 * Cancels and drops the thread, then calls notifyAll so a thread waiting in waitSleep returns
	 * early.
	 */
	public synchronized void stop() {
		if (thread != null) {
			thread.cancel();
			thread = null;
			notifyAll();
		}
	}

	/**
	 * True only when there is at least one rule and a runnable thread. It reads the fields without
	 * taking the monitor.
	 */
	public boolean isFutureActionEnabled() {
		if (activeRules.isEmpty() == false && thread != null
				&& thread.isRunnable()) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the smallest positive remaining time across the rules. It returns 0 when the list is
	 * empty or no rule gives a positive value; for example, rule results 0, 300000 and 120000 give
	 * 120000.
	 */
	public static long getTimeRemainingUntilNextTurnOnEvent(
			List<TimeOfDayBasedRule> rules, long now) {
		if (rules.isEmpty()) {
			return 0;
		}
		boolean firstFound = true;
		long minFound = 0;
		for (TimeOfDayBasedRule rule : rules) {
			long remainingThisRule = rule
					.getTimeRemainingUntilNextTurnOnEvent(now);
			if (remainingThisRule <= 0) {
				continue;
			}
			if (firstFound) {
				minFound = remainingThisRule;
				firstFound = false;
			} else if (remainingThisRule < minFound) {
				minFound = remainingThisRule;
			}
		}
		return minFound;
	}

	/**
	 * Same minimum search as the turn-on variant, but rules whose stop time falls inside another
	 * rule's span are skipped. With rules 480–600 and 600–900, the stop at 600 is skipped and only
	 * the stop at 900 counts.
	 */
	public static long getTimeRemainingUntilNextTurnOffEvent(
			List<TimeOfDayBasedRule> rules, long now) {
		if (rules.isEmpty()) {
			return 0;
		}
		boolean firstFound = true;
		long minFound = 0;
		for (TimeOfDayBasedRule rule : rules) {
			if (isOverlappedByOtherRule(rule, rules)) {
				continue;
			}
			long remainingThisRule = rule
					.getTimeRemainingUntilNextTurnOffEvent(now);
			if (remainingThisRule <= 0) {
				continue;
			}
			if (firstFound) {
				minFound = remainingThisRule;
				firstFound = false;
			} else if (remainingThisRule < minFound) {
				minFound = remainingThisRule;
			}
		}
		return minFound;
	}

	/**
	 * True when another rule starts at or before this rule's stop time and that stop time is no
	 * later than the other rule's stop. Example: stop 600 against another rule running 600 to 900
	 * gives true. Rules are compared by identity.
	 */
	public static boolean isOverlappedByOtherRule(TimeOfDayBasedRule rule,
			List<TimeOfDayBasedRule> rules) {
		for (TimeOfDayBasedRule otherRule : rules) {
			if (otherRule == rule) {
				continue;
			}
			long stopMinutes = rule.getStopTimeOfDay();
			if (otherRule.getStartTimeOfDay() <= stopMinutes
					&& stopMinutes <= otherRule.getStopTimeOfDay()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Uses the rules loaded by the latest reload.
	 */
	public long getTimeRemainingUntilNextTurnOnEvent(long now) {
		return getTimeRemainingUntilNextTurnOnEvent(activeRules, now);
	}

	/**
	 * Suspended while the current time is before the stored re-enable timestamp. Once now reaches
	 * that value, the thread resumes rule checks.
	 */
	public boolean isSuspendedByCountDownAlarm(Context context, long now) {
		return now < Prop.getLong(context,
				"reEnableAutoStarterOnStartupDateMs");
	}

}
