/*
 * Base for sync progress: counters for vehicles, drives, GPS data and addresses that were
 * uploaded, downloaded, added, modified, deleted or skipped. It forwards cancellation and runnable
 * checks to an optional background task. Subclasses can override the empty clear and write hooks.
 */
package com.solvenix.mileagetracker.data;

import com.solvenix.mileagetracker.BackgroundTask;

public abstract class DataSyncManagerProgress {

    /**
     * The vehicle counters are public; the other counters are visible only within this package.
     */
    public int vehiclesUploaded;
    public int vehiclesDownloaded;

    public int vehiclesAdded;
    public int vehiclesModified;
    public int vehiclesDeleted;
    public int vehiclesSkipped;

    public int vehiclesAlreadyInOutbox;


    int drivesUploaded;
    int drivesDownloaded;

    int drivesAdded;
    int drivesModified;
    int drivesDeleted;
    int drivesSkipped;

    int drivesAlreadyInOutbox;

    int gpsDataUploaded;
    int gpsDownloaded;

    int gpsDataAdded;
    int gpsDataModified;
    int gpsDataDeleted;
    int gpsDataSkipped;

    int addressUploaded;
    int addressDownloaded;

    int addressAdded;
    int addressModified;
    int addressDeleted;
    int addressSkipped;

    int addressAlreadyInOutbox;

    protected BackgroundTask backgroundTask;

    public void cancel() {
        if (backgroundTask != null) {
            backgroundTask.cancel();
        }
    }

    /**
     * With no background task attached, it always reports runnable, so a sync started without a
     * task runs to the end.
     */
    public boolean isRunnable() {
        if (backgroundTask != null) {
            return backgroundTask.isRunnable();
        }

        return true;
    }

    public void setBackgroundTask(BackgroundTask backgroundTask) {
        this.backgroundTask = backgroundTask;
    }

    /**
     * Empty hooks; the base class ignores clear calls and progress messages.
     */
    public void clear() {
    }

    public void write(String message) {
    }
}
