/*
 * Runs one Bluetooth OBD-II adapter on its own daemon thread. start() launches a thread that calls
 * run() again and again: run() connects, sets up an ObdModem, then polls rpm, speed, VIN and
 * distance since reset until timeouts or stop() end the connection. Engine flags, distance values
 * and the VIN are written on that thread and read through the getters. Listeners are told of
 * connection, engine, session, data, progress and error events, and engine start and stop are also
 * sent as Android broadcasts. The runnable flag of commonLock tells every loop whether to go on,
 * and stop() clears it.
 */
package com.solvenix.mileagetracker.obd;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.solvenix.log.Syslog;
import com.solvenix.mileagetracker.control.DaemonThread;
import com.solvenix.support.BluetoothDeviceProxy;
import com.solvenix.support.ObdBluetoothConnection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * driver that runs an individual (bluetooth) OBD-II device on its own thread
 *
 */
public class Obd2Driver {

    private final ObdBluetoothConnection connection;
    private final BluetoothDeviceProxy btDevice;
    private final Context context;

    /**
     * Milliseconds a running engine may go without a successful rpm read before it is treated as
     * stopped, measured from engineRpmCommand.getSuccessTime().
     */
    private static final int RPM_THRESHOLD_TIME = 20000;
    /**
     * The engine counts as running only when rpm is strictly above this value; 50 or less while
     * running stops it.
     */
    private static final int MIN_RPM = 50;

    private short rpm;
    private short speed;

    /**
     * Timestamp of the current readECMData cycle, used by every time-window check in that cycle.
     */
    private long now;
    /**
     * Set only on a successful rpm read; compared with obdModemStartTime to know whether rpm was
     * read since the current modem setup.
     */
    private long lastRpmReadTime;
    private long engineStartTime;
    private long engineStopTime;
    private boolean engineRunning;

    private boolean connected;

    private String vin;
    /**
     * Cleared on each engine stop, so that vin no longer equals it and the VIN is read again
     * during the first minute of the next engine run.
     */
    private String oldvin;
    /**
     * Only ever incremented here, once per VIN read attempt, whether or not it succeeds.
     */
    private int vinReadAttempts;

    private ObdReadVinNumber readVinCommand;

    private ObdEngineRpm engineRpmCommand;
    private ObdDistanceSinceReset distanceCommand1;
    private ObdDistanceSinceReset distanceCommand2;
    private ObdVehicleSpeed vehicleSpeedCommand;

    private boolean speedSupported;

    private Thread driverThread;
    /**
     * Its runnable flag is shared by start(), stop(), run() and the read loop, and its sleep
     * method is used for every wait.
     */
    private final RunStopSleepingLock commonLock = new RunStopSleepingLock();

    /**
     * Poll periods in milliseconds: between reads while the engine runs, between reads while
     * connected with the engine off, and between connection attempts.
     */
    private int pollPeriodWhenRunning = 2000;
    private int pollPeriodWhenConnectedButNotRunning = 5000;
    private int pollPeriodWhenNotConnected = 10000;

    /**
     * First accepted distance of a session, taken while validDistanceSinceReset is false; set back
     * to 0 on every engine stop.
     */
    private float startUpDistanceSinceReset = 0;
    private float distanceSinceReset = 0;
    /**
     * True after the first accepted distance reading; cleared only in setSessionEnded.
     */
    private boolean validDistanceSinceReset;

    private final List<Obd2DriverListener> monitors = new ArrayList<>();
    /**
     * Counts distance reads since the last engine start or stop; while it is 0, distance reads are
     * given up 120 s after engine start.
     */
    private int successfulDistanceReads;
    private boolean flaggedDistanceReads;
    /**
     * Number of reads in a row that gave a speed above zero; reset to 0 by a zero speed and by
     * each new modem setup.
     */
    private int speedGreaterThanZeroCount;
    /**
     * While true, run() makes no connection attempts and only sleeps 1 s per pass.
     */
    private boolean powerSaveMode;
    private long powerSaveReferenceTime = 0L;
    private boolean readDistanceSinceResentEnabled;
    /**
     * True from the first engine start until setSessionEnded, so sessionStarted fires once per
     * session even over several engine start and stop cycles.
     */
    private boolean engineWasRunning;
    /**
     * Time of the latest modem setup, compared with lastRpmReadTime in readECMData.
     */
    private long obdModemStartTime;

    public Obd2Driver(Context context, BluetoothDeviceProxy dev) {
        super();
        // Commands are built once and reused on every connection; distance uses two separate
        // command objects so that two separate responses can be compared.
        readVinCommand = new ObdReadVinNumber();
        engineRpmCommand = new ObdEngineRpm();
        distanceCommand1 = new ObdDistanceSinceReset();
        distanceCommand2 = new ObdDistanceSinceReset();
        vehicleSpeedCommand = new ObdVehicleSpeed();
        this.btDevice = dev;
        // The connection is bound to the proxy's device here and is started and stopped by start()
        // and stop().
        connection = new ObdBluetoothConnection(context, btDevice.getDevice());
        this.context = context;
    }

    /**
     * Only one driver thread exists at a time; a call while it runs leaves power save, refreshes
     * the reference time and, after a stop, sets it running again.
     */
    public synchronized void start() {
        powerSaveMode = false;
        powerSaveReferenceTime = System.currentTimeMillis();
        if (driverThread == null) {
            connection.start();
            commonLock.setRunnable(true);
            driverThread = new DaemonThread("rfComm_" + btDevice.getName()) {
                public void run() {
                    // Called once per thread, outside the loop, because a thread may prepare a
                    // Looper only once while run() is called again on each pass.
                    Looper.prepare();
                    while (true) {
                        // Returns when the runnable flag is found cleared or when a Throwable
                        // escapes; if start() set the flag again meanwhile, the same thread simply
                        // runs again.
                        Obd2Driver.this.run();
                        // Cleared when the loop returns and no start() came meanwhile, so a
                        // later start() builds a new thread.
                        synchronized (Obd2Driver.this) {
                            if (!commonLock.isRunnable()) {
                                driverThread = null;
                                break;
                            }
                        }
                    }
                }
            };
            driverThread.start();
        } else if (!commonLock.isRunnable()) {
            // The thread is still alive but stopped, so setting the flag again keeps it looping
            // instead of building a second thread.
            connection.start();
            commonLock.setRunnable(true);
        }
    }

    /**
     * Not synchronized: it only clears the flag and stops the connection, and the driver thread
     * notices the flag at its next check.
     */
    public void stop() {
        powerSaveReferenceTime = System.currentTimeMillis();
        commonLock.setRunnable(false);
        connection.stop();
    }

    /**
     * the main thread loop to constantly poll for data
     */
    private void run() {

        Syslog.d("thread " + Thread.currentThread().getName() + " started ");
        try {
            while (true) {
                if (!commonLock.isRunnable()) {
                    Syslog.w("OBD-II driver releasing device " + btDevice + " mode changed to "
                            + btDevice.isObdEnabled());
                    break;
                }
                // With Bluetooth off it waits 5 s here plus the 1 s at the bottom of the loop
                // before checking again.
                if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                    Syslog.d("bluetooth not enabled");
                    commonLock.sleep(5000);
                } else if (!powerSaveMode) {
                    try {
                        // waitTo marks the start of the attempt, so failed attempts repeat about
                        // every pollPeriodWhenNotConnected: a connect that fails after 5000 ms
                        // leads to a sleep of 10000 - 5000 = 5000 ms.
                        long waitTo = System.currentTimeMillis();
                        try {
                            connection.connectClient(5000);
                            Syslog.d("connected to stream for " + btDevice + " enabledObd=" + btDevice.isObdEnabled());
                            connected = true;
                            sendDeviceConnected();
                            powerSaveReferenceTime = getTimeNow();
                        } catch (IOException e) {
                            long now = getTimeNow();
                            long sleep = waitTo + pollPeriodWhenNotConnected - now;
                            if (sleep > 0) {
                                commonLock.sleep(sleep);
                            }
                            // retry connecting right after cleanup
                            continue;
                        }
                        // stop() may arrive while connecting; breaking here still runs the finally
                        // block, which closes the connection.
                        if (!commonLock.isRunnable())
                            break;
                        // Both calls return or throw when the connection is no longer usable; a
                        // normal return means the read loop ended through timeouts or stop().
                        initializeAndRunModem();
                        runECMReaderLoop();
                    } catch (IOException ex) {
                        Syslog.e(ex);
                    } catch (Exception ex) {
                        Syslog.e(ex);
                        publishError("other exceptions check log " + ex);
                    } finally {
                        // Runs after every pass, failed connects included, so the connection is
                        // always closed before a retry.
                        connection.close();
                        // A disconnect is only reported if a connect was reported before.
                        if (connected) {
                            sendDeviceDisconnected();
                            connected = false;
                        }
                        // A lost connection while the engine runs forces an engine stop, so
                        // listeners never keep a running engine with no device.
                        if (engineRunning) {
                            Syslog.w("no longer able to run modem - engine was running - cancelling engine run and stop");
                            setEngineStopped("i/o err in modem initialization");
                        }
                        // A session ends whenever a connection is torn down after the engine ran,
                        // so a reconnect during the same trip starts a new session.
                        if (engineWasRunning) {
                            setSessionEnded();
                        }
                    }
                }
                // Pause between passes, also after power save passes and after the read loop ends.
                commonLock.sleep(1000);
            }
        } catch (Throwable ex) {
            Syslog.e(ex);
        }
        Syslog.d("thread " + Thread.currentThread().getName() + " exited");
    }

    /**
     * safe initialization of ODB-II modem
     *
     * @throws Exception
     */
    private void initializeAndRunModem() throws Exception {

        // A new modem object wraps each connection; errors from ping and initializeModem propagate
        // and end the connection in run().
        ObdModem modem = new ObdModem(connection);
        modem.ping();
        modem.initializeModem(true);
        // Recorded so readECMData can tell whether rpm has been read since this setup.
        obdModemStartTime = getTimeNow();
        speedGreaterThanZeroCount = 0;
        try {
            // Only a timeout in the PID query is ignored; other exceptions still end the
            // connection.
            modem.queryForPids(false);
            Syslog.d("initialized OBDII successfully on [" + btDevice + "]");
        } catch (ObdTimeOutException e) {
            Syslog.w("timeout in initialize ECM ignored - engineRunning=" + engineRunning + " " + e);
        }
    }

    /**
     * runs loops until stopped or quit
     *
     * @throws Exception
     */
    private void runECMReaderLoop() throws Exception {
        // Counts timeouts in a row and is reset by any successful cycle.
        int errorCount = 0;
        while (commonLock.isRunnable()) {
            try {
                readECMData();
                errorCount = 0;
            } catch (ObdTimeOutException e) {
                ++errorCount;
                // With the engine off, the first timeout ends the loop and the connection; with it
                // running, timeouts 1 to 3 are retried and the 4th ends it. Other exceptions
                // propagate to run().
                if (errorCount == 1) {
                    if (!engineRunning) {
                        Syslog.w("engine not running " + e);
                        break;
                    }
                } else {
                    if (errorCount >= 4) {
                        Syslog.w("engine not running " + errorCount + "/4 exceeded with " + e);
                        break;
                    }
                    Syslog.d(btDevice + " engineRunning=" + engineRunning + " errorCount " + errorCount + " " + e);
                }
            }
            // The sleep also follows a timeout that did not end the loop.
            if (engineRunning) {
                commonLock.sleep(pollPeriodWhenRunning);
            } else {
                // less frequent polling while the engine is not running
                commonLock.sleep(pollPeriodWhenConnectedButNotRunning);
            }
        }
    }

    /**
     * sends messages to the listener based on reading the ECM PIDs
     *
     * @throws Exception
     */
    private void readECMData() throws Exception {
        now = getTimeNow();
        ObdEngineData data = new ObdEngineData();
        // Every poll counts as activity for the power save reference time.
        powerSaveReferenceTime = now;
        // first always read rpm to determine whether engine is running or not.
        try {

            // run() returns true when the command got a usable response; a timeout propagates to
            // runECMReaderLoop.
            if (engineRpmCommand.run(connection)) {
                lastRpmReadTime = now;
                data.setRpmAvailable(true);
                rpm = engineRpmCommand.getRpm();
                data.setRpm(rpm);
                btDevice.errorCount = 0;
                // Example: rpm 800 with the engine off starts it; rpm 0 while running stops it.
                if (rpm > MIN_RPM) {
                    if (!engineRunning) {
                        setEngineStarted();
                    }
                } else {
                    if (engineRunning) {
                        setEngineStopped("low rpm=" + rpm);
                    }
                }
            } else {
                // A failed rpm read stops the engine only when the last success is more than 20000
                // ms old.
                if (engineRunning && now - engineRpmCommand.getSuccessTime() > RPM_THRESHOLD_TIME) {
                    setEngineStopped("unable to read rpm after " + RPM_THRESHOLD_TIME + " ms");
                }
                // If speed was above zero in at least two reads in a row, rpm was read since this
                // modem setup and speed is supported, the cycle ends here without publishing,
                // keeping the engine running until the 20 s limit passes.
                if (speedGreaterThanZeroCount > 1 && lastRpmReadTime > obdModemStartTime) {
                    if (speedSupported) {
                        return;
                    }
                }
            }
        } catch (ObdTimeOutException e) {
            throw e;
        }
        // With the engine off only progress is published, no data.
        if (!engineRunning) {
            publishProgress("waiting for engine to start");
            return;
        }
        // A failed speed read keeps the earlier speed and speedSupported values.
        if (vehicleSpeedCommand.run(connection)) {
            speed = vehicleSpeedCommand.getSpeedKm();
            speedSupported = true;
            data.setSpeedAvailable(true);
            data.setSpeed(speed);
            if (speed > 0) {
                speedGreaterThanZeroCount++;
            } else {
                speedGreaterThanZeroCount = 0;
            }
        }
        // if vin is missing try to read it during the first minute after engine start
        if ((vin == null || (!vin.equals(oldvin))) && (now - engineStartTime) < 60000) {
            ++vinReadAttempts;
            if (readVinCommand.run(connection)) {
                String vinResonse = readVinCommand.getFormattedResult();
                if (vinResonse != null && vinResonse.length() > 5) {
                    vin = vinResonse;
                    oldvin = vinResonse;
                }
            }
        }

        // if distance is not supported - try to read a valid value - but not after 2 minutes
        if (successfulDistanceReads == 0 && (now - engineStartTime) > 120000) {
            // only once flag the error
            if (!flaggedDistanceReads) {
                Syslog.w("Cannot read distance - attribute not present rpm" + rpm);
                flaggedDistanceReads = true;
            }
        } else if (distanceCommand1.run(connection)) {
            successfulDistanceReads++;
            // main distance
            if (distanceSinceReset != distanceCommand1.getKm() || distanceSinceReset == 0) {
                if (distanceCommand2.run(connection)) {
                    // compare to verify and only trigger again after second command ok
                    if (distanceCommand1.getKm() == distanceCommand2.getKm()) {
                        setDistanceSinceReset(distanceCommand1.getKm());
                        data.setDistanceSinceResetKm(distanceSinceReset);
                        data.setDistanceAvailable(true);
                    } else {
                        Syslog.d("distance commands differ - not changing registers d1=" + distanceCommand1.getFormattedResult() + " d2=" + distanceCommand2.getFormattedResult());
                    }
                }
            } else {
                // An unchanged value is accepted without a second read.
                setDistanceSinceReset(distanceCommand1.getKm());
                data.setDistanceSinceResetKm(distanceSinceReset);
                data.setDistanceAvailable(true);
            }
        } else {
            Syslog.w("Cannot read distance traveled total rpm=" + rpm);
        }
        // trigger reporting of data
        data.setTime(now);
        // Data goes out even without speed or distance, and the availability flags show which
        // fields are set; each listener runs in its own try so one failure does not stop the rest.
        for (Obd2DriverListener m : monitors) {
            try {
                m.publishData(data);
            } catch (Exception e) {
                Syslog.e(e);
            }
        }
    }

    /**
     * While validDistanceSinceReset is false, the value also becomes startUpDistanceSinceReset.
     */
    public void setDistanceSinceReset(float dist) {
        this.distanceSinceReset = dist;
        if (!validDistanceSinceReset) {
            this.startUpDistanceSinceReset = dist;
            Syslog.d("setting valid distance since reset to true distance=" + dist);
        }
        this.validDistanceSinceReset = true;
    }

    //------------------------------------------------------------------------------------
    // (triggers to listeners)
    //------------------------------------------------------------------------------------

    /**
     * triggers all handlers with a deviceConnected message
     */
    private void sendDeviceConnected() {
        for (Obd2DriverListener m : monitors) {
            try {
                m.deviceConnected(btDevice);
            } catch (Exception e) {
                Syslog.e(e);
            }
        }
    }

    /**
     * triggers all handlers with a deviceDisconnected message
     */
    private void sendDeviceDisconnected() {
        for (Obd2DriverListener m : monitors) {
            try {
                m.deviceDisconnected(btDevice);
            } catch (Exception e) {
                Syslog.e(e);
            }
        }
    }

    /**
     * triggers all handlers with an engine stopped message
     */
    private void setEngineStopped(String reason) {
        // broadcast an intent that engine stopped
        if (context != null) {
            // Receivers get the engine stop as a broadcast, with the Bluetooth device in the
            // standard device extra.
            Intent intent = new Intent();
            intent.setAction("com.solvenix.obd2.ENGINE_STOP");
            intent.putExtra(BluetoothDevice.EXTRA_DEVICE, btDevice.getDevice());
            context.sendBroadcast(intent);
        }

        engineStopTime = getTimeNow();

        // Resets the state kept for one engine run; engineWasRunning stays set, so the session
        // goes on.
        engineRunning = false;
        rpm = 0;
        speedSupported = false;
        oldvin = null;
        // Clearing both distance commands makes the next engine run start distance checks fresh.
        distanceCommand1.initialize();
        distanceCommand2.initialize();
        startUpDistanceSinceReset = 0;
        successfulDistanceReads = 0;
        for (Obd2DriverListener m : monitors) {
            try {
                m.engineStopped(btDevice);
            } catch (Exception e) {
                Syslog.e(e);
            }
        }
        Syslog.i("engine stopped " + reason + " - triggered  to %d listeners", monitors.size());
    }

    /**
     * triggers all handlers with an engine started message
     */
    private void setEngineStarted() {
        // broadcast an intent that engine started
        if (context != null) {
            Intent intent = new Intent();
            intent.setAction("com.solvenix.obd2.ENGINE_START");
            intent.putExtra(BluetoothDevice.EXTRA_DEVICE, btDevice.getDevice());
            context.sendBroadcast(intent);
        }

        // trigger session started only once
        if (!engineWasRunning) {
            for (Obd2DriverListener m : monitors) {
                try {
                    m.sessionStarted(btDevice);
                } catch (Exception e) {
                    Syslog.e(e);
                }
            }
        }

        // engineStartTime anchors the 60 s VIN window and the 120 s distance window in
        // readECMData.
        engineRunning = true;
        engineWasRunning = true;
        engineStartTime = getTimeNow();
        // Distance tracking starts over for each engine run.
        flaggedDistanceReads = false;
        successfulDistanceReads = 0;
        distanceCommand1.initialize();
        distanceCommand2.initialize();
        for (Obd2DriverListener m : monitors) {
            try {
                m.engineStarted(btDevice);
            } catch (Exception e) {
                Syslog.e(e);
            }
        }
        Syslog.i("engine started - triggered to %d listeners", monitors.size());
    }

    /**
     * Called from run() only when engineWasRunning is set; clearing validDistanceSinceReset lets
     * the next accepted distance become the start-up value.
     */
    private void setSessionEnded() {
        engineRunning = false;
        engineWasRunning = false;
        validDistanceSinceReset = false;
        Syslog.d("setting validDistanceSinceReset to false");

        for (Obd2DriverListener m : monitors) {
            try {
                m.sessionEnded(btDevice);
            } catch (Exception e) {
                Syslog.e(e);
            }
        }
        Syslog.i("session ended triggered to %d listeners", monitors.size());
    }

    //------------------------------------------------------------------------------------
    // accessors
    //------------------------------------------------------------------------------------
    private static long getTimeNow() {
        return System.currentTimeMillis();
    }

    public float getDistanceSinceReset() {
        return distanceSinceReset;
    }

    /**
     * 0 until a distance is accepted in a session, and again after each engine stop.
     */
    public float getInitialDTSTCRKm() {
        return startUpDistanceSinceReset;
    }

    public String getVin() {
        return vin;
    }

    public BluetoothDeviceProxy getObdDevice() {
        return this.btDevice;
    }

    public int getVinReadAttempts() {
        return vinReadAttempts;
    }

    //------------------------------------------------------------------------------------
    // (trigger helper methods)
    //------------------------------------------------------------------------------------
    protected void publishError(final String fmt, Object... args) {
        // Unlike the single-argument form, a listener exception here is not caught and reaches the
        // caller.
        String msg = String.format(fmt, args);
        for (Obd2DriverListener m : monitors) {
            m.publishError(msg);
        }
    }

    /**
     * run() passes a single String, so Java resolves its call to this catching form rather than
     * the varargs one.
     */
    protected void publishError(final String msg) {
        for (Obd2DriverListener m : monitors) {
            try {
                m.publishError(msg);
            } catch (Exception e) {
                Syslog.e(e);
            }
        }
    }

    protected void publishProgress(final String fmt, Object... args) {
        String msg = String.format(fmt, args);
        for (Obd2DriverListener m : monitors) {
            m.publishProgress(msg);
        }
    }

    protected void publishProgress(final String msg) {
        for (Obd2DriverListener m : monitors) {
            try {
                m.publishProgress(msg);
            } catch (Exception e) {
                Syslog.e(e);
            }
        }
    }

    //------------------------------------------------------------------------------------
    // manage listeners
    //------------------------------------------------------------------------------------
    public void removeMonitors() {
        monitors.clear();
    }

    /**
     * Null and duplicates, found through equals, are rejected with a logged exception and nothing
     * is thrown.
     */
    public void addMonitor(Obd2DriverListener m) {
        if (m == null) {
            Syslog.e(new Exception("cannot add null monitor"));
        } else if (monitors.contains(m)) {
            Syslog.e(new Exception("monitor was already in list of monitors"));
        } else {
            monitors.add(m);
        }
    }

    public void removeMonitor(Obd2DriverListener m) {
        if (m == null) {
            Syslog.e(new Exception("cannot remove null monitor"));
        } else {
            monitors.remove(m);
        }
    }

    public short getRpm() {
        return rpm;
    }

    public long getEngineStartTime() {
        return engineStartTime;
    }

    public long getEngineStopTime() {
        return engineStopTime;
    }

    public short getSpeed() {
        return speed;
    }

    /**
     * Returns the time of the last successful rpm read, not of speed or distance reads.
     */
    public long getLastDataReadTime() {
        return lastRpmReadTime;
    }

    /**
     * True once a distance reading has been accepted in the current session.
     */
    public boolean supportsDistanceSinceReset() {
        return validDistanceSinceReset;
    }

    public boolean isConnected() {
        // Asks the connection itself, not the connected field used for listener events.
        return connection != null && connection.isConnected();
    }

    public boolean isRunning() {
        // Reflects the runnable flag, not whether the thread is alive.
        return commonLock.isRunnable();
    }

    public long getPowerSaveReferenceTime() {
        return powerSaveReferenceTime;
    }

    /**
     * Has no effect while stopped, and start() always clears power save; an open read loop goes on
     * until it ends, since only run() checks the mode.
     */
    public void setEnablePowerSave(boolean enable) {
        if (commonLock.isRunnable()) {
            Syslog.d("setting power save to " + enable);
            this.powerSaveReferenceTime = System.currentTimeMillis();
            this.powerSaveMode = enable;
        }
    }

    public boolean isReadDistanceSinceResentEnabled() {
        return readDistanceSinceResentEnabled;
    }

    public void setReadDistanceSinceResentEnabled(boolean readDistanceSinceResentEnabled) {
        this.readDistanceSinceResentEnabled = readDistanceSinceResentEnabled;
    }
}
