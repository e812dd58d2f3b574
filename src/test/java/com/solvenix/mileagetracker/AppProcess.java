package com.solvenix.mileagetracker;

import com.solvenix.mileagetracker.data.AutoSyncProcessor;
import com.solvenix.mileagetracker.data.BackupProcessor;
import com.solvenix.mileagetracker.task.GpsAutoStarter;

import org.robolectric.util.ReflectionHelpers;

/**
 * Test helper: the app's per-process singletons outlive a test's application, as Robolectric runs
 * every test in one process. These give them to this test's application, as a new process would.
 */
public final class AppProcess {
    private AppProcess() {
    }

    /** The GPS auto-starter of an earlier application is stopped; the next getInstance serves this one. */
    public static void freshGpsAutoStarter() {
        GpsAutoStarter.getInstance().stop();
        ReflectionHelpers.setStaticField(GpsAutoStarter.class, "instance", null);
    }

    /**
     * As when the system ends the app's process and starts it again: the threads of the rolling
     * backup and auto sync end with their singletons, the stored settings stay, and the
     * application's start runs again.
     */
    public static void restart() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("daily-rolling-backup") || thread.getName().equals("sync-processor")) {
                thread.interrupt();
            }
        }
        ReflectionHelpers.setStaticField(BackupProcessor.class, "instance", null);
        ReflectionHelpers.setStaticField(AutoSyncProcessor.class, "instance", null);
        MilesforTaxApp.getContext().onCreate();
    }
}
