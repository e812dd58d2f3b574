/*
 * Turns the general auto-starter off for a given delay and counts down to turning it back on. The
 * target time is kept under the stored key reEnableAutoStarterOnStartupDateMs so it survives a
 * restart. reEnableAutoStart writes the key and starts a one-second CountDownTimer whose ticks ask
 * the messenger to refresh status, and its finish calls enableAutoStartSwitch.
 * testAndReEnableAutoStarterSwitch resumes from the stored value, either restarting the countdown
 * for the time left or re-enabling at once. All state is static, and a stored value of 0 means
 * nothing is pending.
 */
package com.solvenix.mileagetracker;

import android.content.Context;
import android.os.CountDownTimer;

import com.solvenix.mileagetracker.control.ControlData;
import com.solvenix.mileagetracker.control.KeepAliveMessenger;
import com.solvenix.mileagetracker.control.Prop;
import com.solvenix.mileagetracker.task.AutomatedStartScheduler;
import com.solvenix.util.DateUtil;

public class AutoStarterCountDownManager {
    /**
     * Null when no countdown is active; replaced on each reEnableAutoStart.
     */
    private static CountDownTimer reEnableAutoStarterCountDownTimer;

    private static boolean autoStarterCountDownTimerRunning;
    /**
     * Last rounded minute count passed on as a status refresh; reset to 0 so the first tick above
     * two minutes always notifies.
     */
    private static long timeChangeForNotification;

    public static void setMainActivity(MainActivity mainActivity) {
        // no operation
    }

    /**
     * Example: stored 10000 with now at 4000 restarts a 6000 ms countdown; a stored time already
     * past clears the key and re-enables immediately; 0 does nothing.
     */
    public static void testAndReEnableAutoStarterSwitch(Context context) {
        long reEnableDateMs = Prop.getLong(context, "reEnableAutoStarterOnStartupDateMs");
        if (reEnableDateMs > 0) {
            if (reEnableDateMs > System.currentTimeMillis()) {
                reEnableAutoStart(context, reEnableDateMs - System.currentTimeMillis());
            } else {
                cancelReEnableAutoStarterTimer(context);
                enableAutoStartSwitch(context);
            }
        }
    }

    public static boolean isAutoStarterCountDownTimerRunning() {
        return autoStarterCountDownTimerRunning;
    }

    /**
     * Stops the countdown and zeroes the stored time without turning auto-start back on.
     */
    public synchronized static void cancelReEnableAutoStarterTimer(Context context) {
        autoStarterCountDownTimerRunning = false;
        if (reEnableAutoStarterCountDownTimer != null) {
            reEnableAutoStarterCountDownTimer.cancel();
            reEnableAutoStarterCountDownTimer = null;
        }
        Prop.setLong(context, "reEnableAutoStarterOnStartupDateMs", 0);
    }

    /**
     * The message is dropped when no messenger exists.
     */
    private static void sendMessage(String what) {
        KeepAliveMessenger messenger = MilesforTaxApp.getMessenger();
        if (messenger != null) {
            messenger.sendMessage(what, null, MainActivity.class);
        }
    }

    /**
     * Cancels any earlier countdown so only one runs, disables general auto-start, persists the
     * target time, then announces the clock time and duration before starting the timer.
     */
    public synchronized static void reEnableAutoStart(final Context context, long delayMs) {
        if (reEnableAutoStarterCountDownTimer != null) {
            reEnableAutoStarterCountDownTimer.cancel();
        }
        ControlData.setGeneralAutoStartEnabled(context, false);
        autoStarterCountDownTimerRunning = true;
        timeChangeForNotification = 0;

        final long reEnableAt = System.currentTimeMillis() + delayMs;
        Prop.setLong(context, "reEnableAutoStarterOnStartupDateMs", reEnableAt);

        String s = "Auto-starter off, re-enabled at " +
                DateUtil.getLocalTimeFormatter("h:mm:ss a").format(reEnableAt) + " in " +
                DateUtil.formatDuration(delayMs);
        sendMessage(s);
        reEnableAutoStarterCountDownTimer =
            new CountDownTimer(delayMs, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Rounds up to the next whole second: 61400 becomes 62000; an exact multiple
                    // such as 62000 gains a full second to 63000.
                    millisUntilFinished += 1000 - (millisUntilFinished % 1000);
                    if (millisUntilFinished < DateUtil.minutesToMillis(2)) {
                        checkStatus();
                    } else {
                        // Above two minutes the refresh is sent only when this rounded minute
                        // count changes, instead of on every tick.
                        long d = (millisUntilFinished + DateUtil.secondsToMillis(29)) / DateUtil.minutesToMillis(1);
                        if (timeChangeForNotification != d) {
                            timeChangeForNotification = d;
                            checkStatus();
                        }
                    }
                }
                @Override
                public void onFinish() {
                    enableAutoStartSwitch(context);
                    // Cleared after re-enabling, so a later cancel finds no timer.
                    reEnableAutoStarterCountDownTimer = null;
                }
            };
        reEnableAutoStarterCountDownTimer.start();
    }

    private static void checkStatus() {
        KeepAliveMessenger messenger = MilesforTaxApp.getMessenger();
        if (messenger != null) {
            messenger.checkStatus();
        }
    }

    /**
     * Clears the pending state and resyncs the scheduler. If the schedule switch is on, the
     * scheduler reloads and MainActivity takes its state from it; otherwise general auto-start is
     * enabled directly and MainActivity's switch is synced to the saved state.
     */
    private synchronized static void enableAutoStartSwitch(Context context) {
        autoStarterCountDownTimerRunning = false;
        Prop.setLong(context, "reEnableAutoStarterOnStartupDateMs", 0);
        AutomatedStartScheduler.getInstance().synSchedulerStateWithSwitch(context);
        if (Prop.getBoolean(context,"prefGpsAutoStartScheduleSwitch")) {
            AutomatedStartScheduler.getInstance().reload(context);
            MainActivity mainActivity = ContentViewRegistry.getCurrentActivityIfMainActivity();
            if (mainActivity != null) {
                mainActivity.setAutoGeneralAutoStartFromState();
            }
        } else {
            ControlData.setGeneralAutoStartEnabled(context, true);
            MainActivity mainActivity = ContentViewRegistry.getCurrentActivityIfMainActivity();
            if (mainActivity != null) {
                mainActivity.syncAutoStarterSwitchFromSavedState();
            }
        }
        checkStatus();
    }
}
