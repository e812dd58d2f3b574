/*
 * Tracks the screens that have been started and not yet removed, and fans recorder, GPS and system
 * events out to them. Registration keeps one entry per screen, with the most recently started
 * screen last, which is the one getCurrentActivity returns. Each public event method wraps its
 * hook call in an Event. forward then delivers it to a snapshot of the list, handing the call to
 * each screen's UI thread so the hooks run there, whatever thread raised the event.
 */
package com.solvenix.mileagetracker;

import com.solvenix.log.Syslog;
import com.solvenix.mileagetracker.task.GpsDataQueue;
import com.solvenix.mileagetracker.task.MileageRecorderTask;
import com.solvenix.ui.ContentViewActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the started screens, newest last, and hands the recorder, GPS and system events to their
 * hooks on the UI thread, from whichever thread the event comes.
 */
public class ContentViewRegistry {

    /**
     * Guarded by the class lock: the static synchronized methods and the synchronized block in
     * forward both hold it.
     */
    private static final List<ContentViewActivity> activities = new ArrayList<>();

    private ContentViewRegistry() {
    }

    /**
     * Called on each start; a screen started again becomes the current one.
     */
    public static synchronized void registerActivity(ContentViewActivity activity) {
        // Removing first keeps one entry per screen and moves a re-registered screen to the end.
        activities.remove(activity);
        activities.add(activity);
    }

    public static synchronized void removeActivity(ContentViewActivity activity) {
        activities.remove(activity);
    }

    public static synchronized void clear() {
        activities.clear();
    }

    /**
     * The screen started last that is still registered, or null.
     */
    public static synchronized ContentViewActivity getCurrentActivity() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }

    /**
     * Gives null when no screen is registered or when the current one is of another type.
     */
    public static synchronized MainActivity getCurrentActivityIfMainActivity() {
        ContentViewActivity activity = getCurrentActivity();
        return activity instanceof MainActivity ? (MainActivity) activity : null;
    }

    public static void mileageTaskStarted(final MileageRecorderTask task) {
        // The task reference is captured now; each screen's hook receives it when its UI-thread
        // post runs.
        forward(new Event() {
            @Override
            public void send(ContentViewActivity activity) {
                activity.mileageTaskStarted(task);
            }
        });
    }

    public static void mileageTaskFileUpdated(final MileageRecorderTask task) {
        forward(new Event() {
            @Override
            public void send(ContentViewActivity activity) {
                activity.mileageTaskFileUpdated(task);
            }
        });
    }

    public static void mileageTaskUpdatesReady(final MileageRecorderTask task) {
        forward(new Event() {
            @Override
            public void send(ContentViewActivity activity) {
                activity.mileageTaskUpdatesReady(task);
            }
        });
    }

    public static void mileageTaskEnded(final MileageRecorderTask task) {
        forward(new Event() {
            @Override
            public void send(ContentViewActivity activity) {
                activity.mileageTaskEnded(task);
            }
        });
    }

    public static void gpsDataUpdateReady(final GpsDataQueue queue, final int size) {
        // queue and size are captured together, so each screen sees the size as it was when the
        // update was raised, whatever the queue holds by then.
        forward(new Event() {
            @Override
            public void send(ContentViewActivity activity) {
                activity.gpsDataUpdateReady(queue, size);
            }
        });
    }

    public static void systemBluetoothStateChanged() {
        forward(new Event() {
            @Override
            public void send(ContentViewActivity activity) {
                activity.systemBluetoothStateChanged();
            }
        });
    }

    public static void systemLocationProviderStateChanged() {
        forward(new Event() {
            @Override
            public void send(ContentViewActivity activity) {
                activity.systemLocationProviderStateChanged();
            }
        });
    }

    public static void systemStatusChanged() {
        forward(new Event() {
            @Override
            public void send(ContentViewActivity activity) {
                activity.systemStatusChanged();
            }
        });
    }

    private interface Event {
        void send(ContentViewActivity activity);
    }

    /**
     * Each registered screen gets the event on its UI thread; a failing hook is logged and does not
     * keep the event from the others.
     */
    private static void forward(final Event event) {
        List<ContentViewActivity> targets;
        synchronized (ContentViewRegistry.class) {
            // Copied under the lock, so a screen that registers or removes itself, even from a
            // hook, cannot disturb the loop, and the lock is not held while posting.
            targets = new ArrayList<>(activities);
        }
        for (final ContentViewActivity activity : targets) {
            // Called from the UI thread, this runs the hook at once; from another thread it is
            // posted and runs later.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        event.send(activity);
                    } catch (Exception e) {
                        // Only Exception is caught; an Error thrown by a hook still propagates on
                        // the UI thread.
                        Syslog.e(e);
                    }
                }
            });
        }
    }
}
