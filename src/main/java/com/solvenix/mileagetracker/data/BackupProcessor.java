/*
 * Keeps a daily rolling zip backup of chosen app data directories. One shared instance runs a
 * daemon thread that polls every ten minutes. Each pass names today's file, with a _gps suffix
 * when GPS data is included. If the delay has passed, no drive is being recorded and that file is
 * missing, processBackup writes the zip to a temp file and renames it into place.
 * getBackupFilesInRotation then picks the files beyond the newest seven for deletion. stop and
 * cancel clear runnable and wake the thread; processBackup checks isRunnable between directories,
 * so a stop drops the partial backup.
 */
package com.solvenix.mileagetracker.data;

import android.content.Context;
import android.os.Looper;

import com.solvenix.log.Syslog;
import com.solvenix.mileagetracker.MilesforTaxApp;
import com.solvenix.mileagetracker.control.ControlData;
import com.solvenix.mileagetracker.control.Prop;
import com.solvenix.mileagetracker.task.MileageRecorderTask;
import com.solvenix.ui.ForTesting;
import com.solvenix.ui.FutureImplementation;
import com.solvenix.ui.TaskController;
import com.solvenix.util.DateUtil;
import com.solvenix.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * creates daily rolling backups of the named directories under /files that can be restored later.
 *
 */
public class BackupProcessor implements TaskController
{
    /**
     * Relative to the parent of the app's files directory; backed up only when the GPS setting is
     * on.
     */
    public final static String gpsDirName = "files/gpsdata/reduced";
    /**
     * Paths relative to the parent of the app's files directory; each path is also passed to the
     * zip as the name for that directory's contents.
     */
    public final static String[] dirNames = new String[]
            {
                    "files/rates"
                    , "files/vehicles"
                    , "files/device"
                    , "files/locations"
                    , "files/drives"};

    /**
     * Backup names are this prefix, a yyyyMMdd day stamp, an optional "_gps", then ".zip";
     * rotation and date parsing rely on it.
     */
    public static final String ROLLING_PREFIX = "rolling_backup_";
    private final static long POLL_TIME_MS = DateUtil.minutesToMillis(10);
    /**
     * Day stamp in the device time zone; a fixed-width year-month-day string sorts by name in date
     * order.
     */
    private final static SimpleDateFormat localTimeBackup = new SimpleDateFormat("yyyyMMdd", Locale.US);

    private final Context context;
    /**
     * The next backup is allowed once the current time passes fileCreateDate + delayTimeMillis.
     */
    private long delayTimeMillis = 0;
    private long fileCreateDate;
    private static BackupProcessor instance;
    private Thread worker;
    private boolean runnable;
    private final Object workerMonitor = new Object();
    /**
     * Rewritten on every pass by the worker thread.
     */
    private String backupFileName;

    private BackupProcessor
            (
                    Context context
            )
    {
        this.context = context;
    }

    public static synchronized BackupProcessor getInstance()
    {
        if (instance == null)
        {
            instance = new BackupProcessor(MilesforTaxApp.getContext());
        }
        return instance;
    }


    /**
     * Stores the setting, then starts or stops the shared instance to match it.
     */
    public void setEnabled(final boolean enabled)
    {
        Prop.setBoolean
                (
                        context
                        , "rollingBackupOnOffSwitch"
                        , enabled
                );
        if (enabled)
        {
            if (!getInstance().isRunning())
            {
                getInstance().start();
            }
        } else
        {
            if (getInstance().isRunning())
            {
                getInstance().stop();
            }
        }
    }

    public synchronized void start()
    {
        synchronized (workerMonitor)
        {
            if (runnable)
            {
                Syslog.w("already running");
            } else
            {
                Syslog.i("starting queued thread for backup-processor ...");
                // Starting twice only logs a warning; the flag is set before the thread exists so
                // its loop condition holds.
                runnable = true;
                // an early creation date so the first backup is not delayed
                fileCreateDate = DateUtil.minutesToMillis(1);
                startSenderThread();
            }
        }
    }

    public synchronized void stop()
    {
        synchronized (workerMonitor)
        {
            if (!runnable)
            {
                Syslog.w("was not running");
            }

            // Clearing runnable ends the worker loop after its wait and makes processBackup stop
            // after the current directory.
            runnable = false;
            workerMonitor.notifyAll();
        }
    }

    @Override
    public void cancel()
    {
        stop();
    }

    @Override
    public boolean isRunnable()
    {
        return runnable;
    }

    /**
     * E.g. amountInHours 24: no backup is made until 24 hours after this call; a finished backup
     * then resets the start point.
     */
    @FutureImplementation
    public void updateDelayCreateFile(int amountInHours)
    {
        fileCreateDate = System.currentTimeMillis();
        delayTimeMillis = DateUtil.hoursToMillis(amountInHours);
    }

    // ---------------------------------------------------
    // Implementation
    // ---------------------------------------------------


    private void startSenderThread()
    {
        synchronized (workerMonitor)
        {
            // Each start replaces worker; the loop condition worker == this lets an older thread
            // stop once a newer one exists.
            worker = new Thread("daily-rolling-backup")
            {
                @Override
                public void run()
                {
                    Looper.prepare();
                    Syslog.d(worker.getName() + " thread started");
                    final File folder = getRollingBackupsDirectory();
                    while (runnable && worker == this)
                    {
                        // The name is chosen on every pass, so switching the GPS setting mid-day
                        // gives a second file for that day.
                        if (Prop.getBoolean(context, "rollingBackupIncludeGpsData"))
                        {
                            backupFileName = ROLLING_PREFIX + localTimeBackup.format(System.currentTimeMillis()) + "_gps.zip";
                        } else
                        {
                            backupFileName = ROLLING_PREFIX + localTimeBackup.format(System.currentTimeMillis()) + ".zip";
                        }
                        final File targetFile = new File(folder, backupFileName);
                        // create today's backup if it does not exist yet
                        if (System.currentTimeMillis() > fileCreateDate + delayTimeMillis)
                        {
                            if (MileageRecorderTask.isNotDriving())
                            {
                                // At most one backup per file name per day, because an existing
                                // target skips the work.
                                if (!targetFile.exists())
                                {
                                    processBackup(folder, targetFile);
                                    List<File> pastThirtyDays = new ArrayList<File>();
                                    // The file just made counts among the seven kept. GPS and
                                    // plain files share one rotation, since both match the prefix
                                    // and ".zip".
                                    getBackupFilesInRotation(folder, 7, pastThirtyDays);
                                    // delete backups beyond the newest 7
                                    for (File backupFile : pastThirtyDays)
                                    {
                                        if (backupFile.exists())
                                        {
                                            if (!backupFile.delete())
                                            {
                                                Syslog.w("unable to delete old backup matching pattern: " + backupFile);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        synchronized (workerMonitor)
                        {
                            try
                            {
                                // Sleeps up to ten minutes; stop wakes it early, and an interrupt
                                // ends the loop.
                                workerMonitor.wait(POLL_TIME_MS);
                            } catch (Exception e)
                            {
                                break;
                            }
                        }
                    }
                    Syslog.d(worker.getName() + " thread exited");
                }
            };

            // Daemon, so the thread does not keep the process alive on its own.
            worker.setDaemon(true);
            worker.start();
        }
    }


    private void processBackup(File folder, File targetFile)
    {
        // The temp file sits in the same folder as the target. Its "work_" name and ".tmp" suffix
        // keep it out of the rotation.
        final File targetTempFile = new File(folder, "work_" + localTimeBackup.format(System.currentTimeMillis()) + ".tmp");
        ZipOutputFileManager zipFiles = null;
        try
        {
            Syslog.i("Creating rolling backup " + targetFile.getName());
            List<String> dirsToBackup = new ArrayList<String>(Arrays.asList(BackupProcessor.dirNames));
            if (Prop.getBoolean(context, "rollingBackupIncludeGpsData"))
            {
                dirsToBackup.add(BackupProcessor.gpsDirName);
            }
            zipFiles = new ZipOutputFileManager(targetTempFile);

            // The manifest goes in as the first entry, before any directory contents.
            zipFiles.addZipContents
                    (
                            "manifest.json"
                            , ControlData.createManifestForBackup
                            (
                                    "backup"
                            )
                                    .toJSON(true)
                                    .getBytes()
                    );

            for (String backupDir : dirsToBackup)
            {
                // E.g. "files/rates" resolves under the parent of getFilesDir(), the app's data
                // directory. Missing directories are logged and skipped.
                final File backedupDir = new File(context.getFilesDir().getParent(), backupDir);
                if (backedupDir.exists())
                {
                    // Passes this processor as the task controller and a listener that ignores
                    // progress.
                    zipFiles.zipRecursively
                            (
                                    backedupDir
                                    , backupDir
                                    , this
                                    , new ZipOutputFileManager.ProgressListener()
                                    {
                                        @Override
                                        public void progress(int percentageComplete, File source)
                                        {

                                        }
                                    }
                            );
                } else
                {
                    Syslog.w("rolling backup file does not exists - " + backedupDir);
                }
                // Stop is checked after each directory, and the remaining ones are skipped.
                if (!isRunnable())
                {
                    break;
                }
            }
            // Closed before the rename so the finished zip is what gets moved.
            zipFiles.close();

            // Only a run still marked runnable is renamed into place; a stopped run's temp file is
            // deleted instead.
            if (runnable)
            {
                // The old target is deleted first, since renameTo can fail when the destination
                // exists.
                if (targetFile.exists())
                {
                    if (!targetFile.delete())
                    {
                        Syslog.e("cannot delete existing zip file for rename " + targetFile);
                        return;
                    }
                }
                if (!targetTempFile.renameTo(targetFile))
                {
                    Syslog.e("cannot rename temp file to " + targetFile);
                    return;
                }
                Syslog.d("successfully created " + targetFile);
                //for next periodic run.
                fileCreateDate = System.currentTimeMillis();
            } else
            {
                if (targetTempFile.exists())
                {
                    if (!targetTempFile.delete())
                    {
                        Syslog.e("cannot delete temporary file" + targetTempFile);
                    }
                }
            }

        } catch (IOException e)
        {
            // On an I/O failure the zip is closed and the temp file removed. The target stays
            // missing, so the next poll tries again.
            if (zipFiles != null)
            {
                try
                {
                    zipFiles.close();
                } catch (Exception ignored)
                {
                }
            }
            if (targetTempFile.exists())
            {
                if (!targetTempFile.delete())
                {
                    Syslog.e("unable to delete temporary backup file after failure " + targetTempFile);
                }
            }

        }

    }

    /**
     * backup/rolling under the external path
     *
     * @return the file directory where we will be writing the rolling backups.
     */
    private File getRollingBackupsDirectory()
    {
        // Backups live under backup/rolling inside the external path, not in the data directories
        // they copy.
        final String extPath = ControlData.getExternalPath(context);
        return new File(extPath, "backup/rolling");
    }

    /**
     * determines which backup files fall out of the rotation, e.g. for removing old backups.
     *
     * @param folder      the dir containing rotated backups
     * @param keepFiles   the number of newest backups to retain.
     * @param rotationOut list receiving the matching backup files older than the newest keepFiles.
     */
    public static void getBackupFilesInRotation
    (
            File folder
            , int keepFiles
            , List<File> rotationOut
    )
    {
        final File[] matchingFiles = FileUtils.listFileOrEmpty(folder);
        // get the list of candidate files matching the search criteria.
        final List<File> filesInRotation = new ArrayList<File>();
        for (File f : matchingFiles)
        {
            final String name = f.getName();
            if (name.startsWith(ROLLING_PREFIX) && name.endsWith(".zip"))
            {
                // candidate for rotation
                filesInRotation.add(f);
            }
        }
        // sort in reverse order of name so the first item is the newest
        Collections.sort
                (
                        filesInRotation,
                        new Comparator<File>()
                        {
                            @Override
                            public int compare(File filea, File fileb)
                            {
                                // Reverse name order; with the yyyyMMdd stamp this puts the newest
                                // backup first.
                                return fileb.getName().compareTo(filea.getName());
                            }
                        }
                );
        // E.g. keepFiles 7 and 10 matching files: indices 7, 8 and 9, the three oldest, are added.
        // With seven or fewer, nothing is added.
        for (int oldBackups = keepFiles; oldBackups < filesInRotation.size(); oldBackups++)
        {
            final File nthOldBackup = filesInRotation.get(oldBackups);
            rotationOut.add(nthOldBackup);
        }
    }

    /**
     * parses the date portion of a rolling backup file name.
     *
     * @param fileName string to parse for the date portion of the file name to extract
     * @return 0 if file is not a backup file matching convention or cannot be parsed, else the date contained in the file name.
     */
    @ForTesting
    public static long getEntryDateFromFileName
    (
            final String fileName
    )
    {
        if (fileName.startsWith(ROLLING_PREFIX) && fileName.endsWith(".zip"))
        {
            // startsWith already passed, so index is never negative.
            final int index = fileName.lastIndexOf(ROLLING_PREFIX);
            if (index >= 0)
            {
                final String dateString = fileName.substring(index + ROLLING_PREFIX.length());
                try
                {
                    // DateFormat.parse(String) reads from the start and ignores trailing text, so
                    // the ".zip" left on the string does no harm. The result is local midnight of
                    // the named day; bad digits are logged and give 0.
                    final Date date = localTimeBackup.parse(dateString);
                    return date.getTime();
                } catch (ParseException e)
                {
                    Syslog.e(e);
                }
            }
        }
        return 0;
    }

    /**
     * Reports the same flag as isRunnable.
     */
    public boolean isRunning()
    {
        return runnable;
    }
}
