/*
 * Holds process-wide static state: storage paths, device ids, the stored login, the chosen server
 * environment and the authorization (authZ) properties that decide session and trial status.
 * setUpContext must run first. It records the app and its directories, captures device ids, moves
 * the login file into the config folder, picks the host environment, reads version info, and
 * finally loads credentials and authZ from signed property files. Request builders such as
 * createCommonRequest stamp the PropertyData they build with fields read from that shared state.
 * reportException throttles stack-trace uploads and posts them on a background DaemonThread.
 */
package com.solvenix.mileagetracker.control;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.solvenix.billing.util.AccessCodeEncryption;
import com.solvenix.datatools.property.PropertyData;
import com.solvenix.log.Syslog;
import com.solvenix.mileagetracker.MilesforTaxApp;
import com.solvenix.mileagetracker.data.LicenseManager;
import com.solvenix.mileagetracker.task.GpsAutoStarter;
import com.solvenix.mileagetracker.task.MetricManager;
import com.solvenix.transport.HttpHandler;
import com.solvenix.util.DateUtil;
import com.solvenix.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.Locale;

@SuppressWarnings("WeakerAccess")
public class ControlData implements NotificationPosition, SessionKeys {
    /**
     * Null until setUpContext runs; getExternalStorage catches the resulting exception and falls
     * back to /sdcard.
     */
    private static MilesforTaxApp milesforTaxApp;
    /**
     * Starts as Production so activeServer has a value before setUpContext; setHostEnvironment
     * always updates both fields together.
     */
    private static EnvironmentHosting hostEnvironment = EnvironmentHosting.Production;
    private static String activeServer = hostEnvironment.getServer();
    private static String email;
    private static String secret;
    private static File cacheDirectory;
    private static File applicationDirectory;
    private static String firstName;
    private static String lastName;
    private static boolean debuggable;
    /**
     * Starts empty, so isSignedIn is false and isSessionExpired is true until loadAuthZ or
     * writeAuthZ replaces it.
     */
    private static PropertyData authZ = new PropertyData();
    private static String emei;
    public static int versionCode;
    public static String versionName;
    /**
     * Zero means not validated; otherwise the wall-clock millis of the last setSignedIn(true),
     * which opens a two-hour grace window in isSignedIn.
     */
    private static long loginValidatedTime;
    private static boolean loginTestMode;
    /**
     * Starts at 0, so the first reportException call after launch is always sent.
     */
    private static long lastReport;
    private static boolean isEmulator;
    public static final int BDB_MAGIC_NUMBER = -889258259;
    private static boolean displayTripUpdateNotificationEnabled;
    private static String deviceId;
    private static String instanceId;

    /**
     * Eager singleton; every field is static, so the instance carries no state of its own.
     */
    private final static ControlData instance = new ControlData();

    private ControlData() {
    }

    /**
     * Holds the class lock for the whole setup. It must run before the cache and application file
     * getters are used, because they read the directories recorded here. Credentials and authZ are
     * loaded last, after the login file has been moved.
     */
    public static synchronized void setUpContext(MilesforTaxApp app) {
        ControlData.milesforTaxApp = app;
        ControlData.cacheDirectory = app.getCacheDir();
        ControlData.applicationDirectory = app.getFilesDir();

        // Sets emei, deviceId and instanceId, which later requests include.
        captureDeviceIdAndEmei(milesforTaxApp);

        // move the login file from its old location into the config folder
        try {
            File oldLogin = getOldLoginFile(app);
            File newLogin = getLoginFile(app);
            // Migrates only when the old file exists and the new one does not, so an existing
            // config/login.properties is never overwritten. After a successful rename the old file
            // is gone, and later starts skip this block.
            if (oldLogin.exists() && !newLogin.exists()) {
                File folder = newLogin.getParentFile();
                if (folder != null) {
                    // If the config path exists as a plain file, it is deleted and recreated as a
                    // directory. Failures are only logged, and the rename below then fails and is
                    // logged as well.
                    if (!folder.exists()) {
                        if (!folder.mkdirs()) {
                            Syslog.e("cannot mkdirs " + folder);
                        }
                    } else if (!folder.isDirectory()) {
                        // it should not ever be a file
                        if (!folder.delete()) {
                            Syslog.e("cannot delete file expected to be directory " + folder);
                        } else if (!folder.mkdirs()) {
                            Syslog.e("cannot mkdirs " + folder);
                        }
                    }
                }
                if (!oldLogin.renameTo(newLogin)) {
                    Syslog.e("cannot rename login files");
                }
            }
        } catch (Exception e) {
            // Any failure is swallowed so startup continues with whichever login file is present.
            e.printStackTrace();
        }

        if (app.isDebuggable()) {
            // Emulator detection matches Build.MODEL text, for example a model
            // "sdk_gphone64_x86_64" contains "sdk_gphone" and counts as an emulator.
            isEmulator = StringUtil.stringStartWithIgnoreCase(Build.MODEL, "android sdk") ||
                    StringUtil.stringContainsIgnoreCase(Build.MODEL, "emulator") ||
                    StringUtil.stringContainsIgnoreCase(Build.MODEL, "sdk_gphone");

            // A stored environment name overrides auto-selection. A name that is not an
            // EnvironmentHosting constant makes valueOf throw and falls back to Local.
            String preferenceHosting = Prop.getString(app, "prefHostingEnvironment");
            if (!StringUtil.isEmpty(preferenceHosting)) {
                try {
                    EnvironmentHosting hosting = EnvironmentHosting.valueOf(preferenceHosting);
                    setHostEnvironment(app, hosting);
                } catch (Exception e) {
                    Syslog.e(e);
                    setHostEnvironment(app, EnvironmentHosting.Local);
                }
            } else {
                // With no stored preference, an emulator targets Local and a real debug device
                // targets Staging.
                if (isEmulator) {
                    setHostEnvironment(app, EnvironmentHosting.Local);
                } else {
                    setHostEnvironment(app, EnvironmentHosting.Staging);
                }
            }
        } else {
            // Release builds force debug level 2 and clear debuggable. Any non-Production
            // environment is logged as an exception, then replaced by Production.
            Syslog.setDebugLevel(2);
            setDebugEnabled(false);
            if (hostEnvironment != EnvironmentHosting.Production) {
                Syslog.e(new Exception("hostEnvironment is not production while not debugging"));
            }
            // settles Production and sets the daily metric alarm
            setHostEnvironment(app, EnvironmentHosting.Production);
        }

        try {
            // On failure versionCode stays 0 and versionName null, and those values then go into
            // every request built here.
            PackageInfo packageInfo = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
            ControlData.versionCode = packageInfo.versionCode;
            ControlData.versionName = packageInfo.versionName;
        } catch (Throwable e) {
            Syslog.e(e);
        }

        readUsernameAndPassword(app);
        loadAuthZ(app);
    }

    public static boolean isEmulator() {
        return isEmulator;
    }

    /**
     * Writes the email under both account and username.
     */
    public static void addDeviceInfoForDrive(PropertyData pd) {
        pd.setProperty("account", getEmail());
        pd.setProperty("username", getEmail());
        pd.setProperty("version", "V1");
        pd.setProperty("deviceId", deviceId);
        pd.setProperty("instanceId", instanceId);
    }

    /**
     * Level 1 when enabled, 2 otherwise; the flag also decides whether createCommonRequest adds
     * the debug property.
     */
    public static void setDebugEnabled(boolean enabled) {
        if (enabled) {
            Syslog.setDebugLevel(1);
        } else {
            Syslog.setDebugLevel(2);
        }

        debuggable = enabled;
    }

    public static PropertyData createManifestForBackup(String backup) {
        PropertyData pd = createCommonRequest();
        pd.setProperty("account", getEmail());
        pd.setProperty("username", getEmail());
        pd.setProperty("milesforTaxBackup", backup);
        pd.setProperty("version", "V1");
        return pd;
    }

    /**
     * A missing expireTimeMillis defaults to 0, so an empty authZ always counts as expired.
     */
    public static boolean isSessionExpired() {
        long now = System.currentTimeMillis();
        long expiration = ControlData.authZ.getLong("session.expireTimeMillis", 0);

        return expiration < now;
    }

    public static boolean isSessionRenewable() {
        long now = System.currentTimeMillis();
        // A missing renewTimeMillis defaults to now, and now < now is false, so the session is not
        // renewable when the key is absent.
        long expiration = ControlData.authZ.getLong("session.renewTimeMillis", now);

        return expiration < now;
    }

    public static ControlData getInstance() {
        return instance;
    }

    public static boolean isTrialAvailable() {
        return authZ.getBoolean("trial.available", false);
    }

    /**
     * Returns 0 when both trial.key and trial.product are empty, dumping authZ to the debug log.
     * Otherwise it returns the stored expiry, or 0 if that is missing.
     */
    public static long getTrialExpireDate() {
        String trialKey = authZ.getString("trial.key");
        String productId = authZ.getString("trial.product");
        if (StringUtil.isEmpty(trialKey) && StringUtil.isEmpty(productId)) {
            Syslog.d("dump of authz=" + authZ.toJSON(true));
            return 0;
        }

        return authZ.getLong("trial.expireTimeMillis", 0);
    }

    public static long getTrialTimeLeft() {
        String trialKey = authZ.getString("trial.key");
        String productId = authZ.getString("trial.product");
        if (StringUtil.isEmpty(trialKey) && StringUtil.isEmpty(productId)) {
            return 0;
        }

        long now = System.currentTimeMillis();
        long expiration = authZ.getLong("trial.expireTimeMillis", 0);
        long timeLeft = expiration - now;

        // Clamps a passed expiry to 0; an expiry 1000 ms ago gives -1000, which becomes 0.
        return timeLeft >= 0 ? timeLeft : 0;
    }

    public static boolean isOnTrialFromDeveloper() {
        String trialKey = authZ.getString("trial.key");
        String productId = authZ.getString("trial.product");
        long now = System.currentTimeMillis();
        long expiration = authZ.getLong("trial.expireTimeMillis", 0);

        // True only when a trial key or product is present and the expiry has not passed. An
        // expiry equal to now still counts as on trial.
        return !(StringUtil.isEmpty(trialKey) && StringUtil.isEmpty(productId)) &&
                expiration >= now;
    }

    public static int getTrialPeriodDays() {
        // Defaults to 30 days when authZ has no trial.period.
        return ControlData.authZ.getInt("trial.period", 30);
    }


    public static String getServiceHost() {
        // Uses the active environment's server when set. Otherwise it picks Internal when emei is
        // null or begins with the zero prefix, and Production for any other emei.
        if (activeServer != null) {
            return EnvironmentHosting.applyHostSetting(activeServer);
        }

        if ((emei == null) || emei.startsWith("000000000")) {
            return EnvironmentHosting.Internal.getServer();
        } else {
            return EnvironmentHosting.Production.getServer();
        }
    }

    /**
     * Keeps hostEnvironment and activeServer in step and re-initialises the metric alarm for the
     * new environment on each call.
     */
    public static void setHostEnvironment(MilesforTaxApp app, EnvironmentHosting env) {
        hostEnvironment = env;
        activeServer = env.getServer();
        MetricManager.initializeMetricAlarm(app, env, false);
    }

    public static EnvironmentHosting getHostEnvironment() {
        return hostEnvironment;
    }

    public static void setEmei(String emei) {
        ControlData.emei = emei;
    }

    public static String getEmei() {
        return emei;
    }

    public static String getEmail() {
        return email;
    }

    /**
     * Returns the in-memory secret set by readUsernameAndPassword, writeUsernameAndPassword or
     * setPassword; null until one of them runs.
     */
    public static String getPassword() {
        return secret;
    }

    public static void setEmail(String email) {
        ControlData.email = email;
    }

    public static void setPassword(String password) {
        ControlData.secret = password;
    }

    public static void setFirstName(String firstName) {
        ControlData.firstName = firstName;
    }

    public static String getFirstName() {
        return firstName;
    }

    public static String getLastName() {
        return lastName;
    }

    public static void setLastName(String lastName) {
        ControlData.lastName = lastName;
    }


    public static File getMilesforTaxManualBackupDirectory() {
        // Every storage path here resolves under the external storage directory's mileage folder.
        // For example, getDatabaseFile("trips.db") gives <external>/mileage/data/trips.db.
        return new File(getMilesforTaxStorageDirectory(), "backup/manual");
    }

    public static File getReportRoot() {
        return new File(getMilesforTaxStorageDirectory(), "reports");
    }

    public static File getMilesforTaxStorageDirectory(String name) {
        return new File(getMilesforTaxStorageDirectory(), name);
    }

    public static File getMapStorageDirectory(String name) {
        return new File(new File(getMilesforTaxStorageDirectory(), "maps"), name);
    }

    public static File getDatabaseFile(String name) {
        return new File(getDatabaseDirectory(), name);
    }

    public static File getCacheFile(String name) {
        // cacheDirectory is null before setUpContext, and File treats a null parent as absent,
        // giving a bare relative path.
        return new File(cacheDirectory, name);
    }

    public static File getApplicationFile(String name) {
        return new File(applicationDirectory, name);
    }


    public static File getDatabaseDirectory(String name) {
        return new File(getDatabaseDirectory(), name);
    }

    public static File getDatabaseDirectory() {
        return new File(getMilesforTaxStorageDirectory(), "data");
    }

    public static File getMilesforTaxStorageDirectory() {
        return getExternalStorage("mileage");
    }

    public static File getExternalStorage(String name) {
        return new File(getExternalStorage(), name);
    }

    public static File getExternalStorage() {
        try {
            // Any exception here, including one from a null app before setUpContext, yields
            // /sdcard instead.
            return milesforTaxApp.getExternalStorageDirectory();
        } catch (Exception e) {
            Syslog.e(e);
            return new File("/sdcard");
        }
    }

    public static void makeToast(String message) {
        // Posting to the main looper lets callers on any thread show a toast; display errors are
        // logged, not thrown.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    Toast.makeText(MilesforTaxApp.getContext(), message, Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    Syslog.e(e);
                }
            }
        });
    }

    public static void makeBToast(String message) {
        makeToast(message);
    }

    public static int getVersionCode() {
        return versionCode;
    }

    public static String getVersionName() {
        return versionName;
    }

    public static void setSignedIn(boolean signedIn) {
        // Records the sign-in moment, or resets to 0 so the two-hour grace in isSignedIn ends
        // immediately.
        loginValidatedTime = signedIn ? System.currentTimeMillis() : 0;
        Syslog.d("signed in = " + signedIn);
    }

    public static boolean isSignedIn() {
        // check to see if the session token is expired
        // first if the session hasn't expired as far as we
        // know, assume it is signed in.
        //
        if (authZ.isEmpty()) {
            // An empty authZ means not signed in, regardless of loginValidatedTime.
            return false;
        }

        long sessionExpiration = authZ.getLong("session.expireTimeMillis", 0);
        long now = System.currentTimeMillis();

        if (sessionExpiration >= now) {
            return true;
        }

        // next if we know that the session has been validated and that it
        // probably hasn't failed since - assume we are logged in
        //
        return loginValidatedTime > 0 &&
                (loginValidatedTime + DateUtil.hoursToMillis(2)) >= now;
    }

    /**
     * Returns false for a missing file, a bad signature or a read failure. It returns true for a
     * valid file even when the username is empty, though then nothing is set. A file that throws
     * while reading is deleted so later starts do not retry it.
     */
    public static boolean readUsernameAndPassword(Context context) {
        File file = getLoginFile(context);
        try {
            if (file.exists()) {
                PropertyData pd = new PropertyData(file);
                // Rejects the file unless its signature verifies; writeUsernameAndPassword signs
                // what it writes so it passes this check.
                if (!pd.verifySignature()) {
                    Syslog.e("signature was invalid existing login file");
                    return false;
                }

                String username = pd.getString("username");
                String password = pd.getString("password");
                if (username == null || username.isEmpty()) {
                    Syslog.e("username as password were not set in file " + file);
                    return true;
                }

                setEmail(username);
                // An empty stored password leaves any in-memory password unchanged.
                if (password != null && !password.isEmpty()) {
                    setPassword(password);
                } else {
                    Syslog.d("username set but password is not");
                }

                return true;
            } else {
                Syslog.d(file + " doesn't exist");
            }
        } catch (Exception e) {
            Syslog.s(e);
            ControlData.reportException(e);
            if (file.exists()) {
                if (!file.delete()) {
                    Syslog.e("cannot delete bad login file " + file);
                }
            }
        }

        return false;
    }

    public static File getOldLoginFile(Context context) {
        return new File(context.getFilesDir(), "login.properties");
    }

    public static File getLoginFile(Context context) {
        // Login, authz and referral files share the config folder under the internal files
        // directory; setUpContext moves the older top-level login file here.
        return new File(context.getFilesDir(), "config/login.properties");
    }

    public static File getAuthzFile(Context context) {
        return new File(context.getFilesDir(), "config/authz.properties");
    }

    public static File getReferralFile(Context context) {
        return new File(context.getFilesDir(), "config/referral.json");
    }


    public static void writeUsernameAndPassword(Context context, String username, String password) {
        try {
            // The in-memory values are set before writing, so they stay in effect for this run
            // even if the file write fails.
            setEmail(username);
            setPassword(password);
            File loginFile = ControlData.getLoginFile(context);
            long now = System.currentTimeMillis();
            PropertyData pd = new PropertyData();
            pd.setProperty("requestTimeMillis", now);
            pd.setProperty("username", username);
            pd.setProperty("password", password);
            pd.setProperty("versionCode", versionCode);
            pd.setProperty("versionName", versionName);
            // Signed last, after every field is set, so the signature covers all stored
            // properties.
            pd.setSignature();
            pd.writeToFile(loginFile);
        } catch (IOException e) {
            Syslog.s(e);
            ControlData.reportException(e);
            // Only IOException is caught; the user sees a toast and the exception is reported.
            makeToast("Unable to store credentials");
        }
    }

    public static void writeUsernameAndPassword(String username, String password) {
        writeUsernameAndPassword(MilesforTaxApp.getContext(), username, password);
    }

    /**
     * Builds a new object on each call. time and requestTimeMillis carry the same value, and the
     * debug property is added only when debuggable, never written as false.
     */
    public static PropertyData createCommonRequest() {
        long now = System.currentTimeMillis();
        PropertyData pd = new PropertyData();
        pd.setProperty("application", "MilesforTax");
        pd.setProperty("time", now);
        pd.setProperty("requestTimeMillis", now);
        pd.setProperty("os.name", "android");
        pd.setProperty("os.release", Build.VERSION.RELEASE);
        pd.setProperty("os.sdk", Build.VERSION.SDK_INT);
        pd.setProperty("deviceId", deviceId);
        pd.setProperty("instanceId", instanceId);
        pd.setProperty("subscribed", LicenseManager.isSubscribed());
        pd.setProperty("productSku", LicenseManager.getSubscribedProductSku());
        pd.setProperty("emei", emei);
        pd.setProperty("versionCode", versionCode);
        pd.setProperty("versionName", versionName);

        if (debuggable) {
            pd.setBoolean("debug", true);
        }

        return pd;
    }


    public static PropertyData createRequestForTicket() {
        return createRequestForTicket(true);
    }

    /**
     * reportException passes false here so stack-trace reports do not carry the password.
     */
    public static PropertyData createRequestForTicket(boolean includePassword) {
        PropertyData data = createCommonRequest();
        data.setProperty("account", getEmail());
        data.setProperty("username", getEmail());
        if (includePassword) {
            data.setProperty("password", getPassword());
        }
        return data;
    }

    public static PropertyData createAuthNRequest(String username, String password) {
        PropertyData data = createCommonRequest();
        data.setProperty("username", username);
        data.setProperty("password", password);
        return data;
    }


    public static boolean isLoginTestMode() {
        return loginTestMode;
    }

    public static void setLoginTestMode(boolean loginTestMode) {
        ControlData.loginTestMode = loginTestMode;
    }


    private static final boolean validateSignatureOnAuthZ = true;
    public static void writeAuthZ(Context context, PropertyData pd) throws IOException {
        // When versionCode is missing, it is added to the caller's object and the data is
        // re-signed. The file is written only if the new signature verifies. authZ is replaced in
        // every case, including when nothing was written.
        if (pd.getProperty("versionCode") == null) {
            if (validateSignatureOnAuthZ) {
                pd.setProperty("versionCode", versionCode);
                pd.setSignature();

                if (pd.verifySignature()) {
                    pd.writeToFile(ControlData.getAuthzFile(context));
                    Syslog.w("version key is missing");
                } else {
                    Syslog.e("signature reissue failed");
                }
            }
        } else {
            pd.writeToFile(ControlData.getAuthzFile(context));
        }

        ControlData.authZ = pd;
    }

    public static void reportException(Throwable ex) {
        long now = System.currentTimeMillis();

        // Throttles to one report per hour. Example: exceptions at t and t+30 min send only the
        // first; one at t+61 min is sent. lastReport updates before sending, so a failed send
        // still uses up the hour.
        if (now - lastReport > DateUtil.hoursToMillis(1)) { // report at most once an hour
            lastReport = now;

            // Index 0 is this method's own frame, so index 1 is the caller, yielding text such as
            // "(Foo.java:42)".
            StackTraceElement st = new Exception().getStackTrace()[1];
            String from = "(" + st.getFileName() + ":" + st.getLineNumber() + ")";

            reportException(ex, from);
        }
    }

    /**
     * Builds a signed ticket with thread name, origin and stack trace, then sends it from a daemon
     * thread so the caller is not blocked and the process is not kept alive.
     */
    private static void reportException(Throwable ex, String from) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        ex.printStackTrace(pw);

        final PropertyData pd = ControlData.createRequestForTicket(false);
        pd.setString("threadName", Thread.currentThread().getName());
        pd.setString("exceptionFrom", from);
        pd.setString("stackTrace", sw.toString());
        pd.setSignature();

        Thread thread = new DaemonThread("exception-sender") {
            @Override
            public void run() {
                Looper.prepare();
                HttpHandler httpHandler = new HttpHandler();
                try {
                    httpHandler.doPost("reportException.jsp", pd);
                    // Only a 200 response is parsed; a non-empty server message is shown as a
                    // toast.
                    if (httpHandler.getResultCode() == 200) {
                        PropertyData result = httpHandler.toPropertiesData();

                        String message = result.getMessage();
                        if (!StringUtil.isEmpty(message)) {
                            makeToast("issue logged: " + message);
                        }
                    } else {
                        Syslog.e("unable to send http error log " + httpHandler.getResultCode());
                    }
                } catch (Exception e) {
                    Syslog.e(e + "\n" + "    failed connect for service: reportException.jsp");
                }
            }
        };

        thread.start();
    }

    public static boolean isDebuggable() {
        return debuggable;
    }

    public static boolean hasGpsProvider(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            List<String> providers = locationManager.getAllProviders();
            for (String provider : providers) {
                // Matches any provider name containing "gps" in any case. Locale.US keeps
                // lowercasing independent of the device locale.
                if (provider != null && provider.toLowerCase(Locale.US).contains("gps")) {
                    return true;
                }
            }
        }
        return false;
    }

    @SuppressWarnings({"deprecation", "RedundantIfStatement"})
    public static boolean isLocationServiceEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            // Requires both a LocationManager and an enabled GPS provider; other providers do not
            // count.
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                return false;
            }

            return true;
        } else {
            return false;
        }
    }

    public static boolean isLocationServiceAvailable(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Checks only that the location service exists, not whether any provider is enabled.
        return locationManager != null;
    }

    public static void setDisplayTripUpdateNotificationEnabled(boolean displayTripUpdateNotificationEnabled) {
        ControlData.displayTripUpdateNotificationEnabled = displayTripUpdateNotificationEnabled;
    }

    public static boolean isDisplayTripUpdateNotificationEnabled() {
        return displayTripUpdateNotificationEnabled;
    }

    public static void invalidateAuthzAndDeleteFile(Context context) {
        // Clears the shared authZ object in place, then removes the file so the next loadAuthZ
        // finds nothing.
        authZ.clear();
        File authz = getAuthzFile(context);
        if (authz.exists()) {
            if (!authz.delete()) {
                Syslog.e("cannot delete old auth z file");
            }
        }
    }

    /**
     * Returns true when the file verifies, has a session token and was not issued more than a day
     * in the future. An expired session still loads and returns true; expiry is only logged. A bad
     * signature, missing token or future issue time clears memory and deletes the file. A read
     * exception leaves authZ as it was and keeps the file.
     */
    public static boolean loadAuthZ(Context context) {
        File authz = getAuthzFile(context);
        if (authz.exists()) {
            try {
                PropertyData pd = new PropertyData(authz);

                if (validateSignatureOnAuthZ) {
                    if (!pd.verifySignature()) {
                        Syslog.e("invalid signature " + authz);
                        invalidateAuthzAndDeleteFile(context);
                        return false;
                    }
                }

                // authZ is assigned before the token and time checks, so
                // invalidateAuthzAndDeleteFile clears this newly loaded data.
                authZ = pd;
                Syslog.d("authZ file found and loaded: " + authz);

                long now = System.currentTimeMillis();
                String sessionToken = authZ.getString("session.token");
                long sessionIssuedAt = getAuthNSessionTime();
                long expiration = authZ.getLong("session.expireTimeMillis", 0);

                // Example: issued two days ahead gives -2 days, which is below -1 day and
                // rejected. Issued twelve hours ahead is tolerated. A missing issue time (0) gives
                // a positive value that passes.
                long generatedFor = now - sessionIssuedAt;

                if (StringUtil.isEmpty(sessionToken)) {
                    invalidateAuthzAndDeleteFile(context);
                    return false;
                }

                if (generatedFor < -DateUtil.daysToMillis(1)) {
                    Syslog.e("invalid ticket - generated in the future");
                    invalidateAuthzAndDeleteFile(context);
                    return false;
                }

                if (expiration < now) {
                    Syslog.i("session has expired " + DateUtil.formatDateAndTime(expiration));
                } else {
                    Syslog.d("session will expire " + DateUtil.formatDateAndTime(expiration));
                }

                return true;
            } catch (Exception e) {
                ControlData.reportException(e);
                Syslog.e(e);
            }
        } else {
            authZ.clear();
            Syslog.d("authz file doesn't exist: " + authz);
        }

        return false;
    }

    // session time, falling back to the session start time when it is not set
    public static long getAuthNSessionTime() {
        // Returns 0 when neither key is present.
        long sessionTime = authZ.getLong("session.time", 0);

        if (sessionTime == 0) {
            sessionTime = authZ.getLong("session.startTimeMillis", 0);
        }

        return sessionTime;
    }

    public static void captureDeviceIdAndEmei(Context context) {
        String android_id;
        try {
            // String concatenation turns a null id into the text "null" instead of failing.
            android_id = "" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (RuntimeException e) {
            Syslog.e(e.toString());
            android_id = "00000000000000000";
        }

        emei = android_id;
        deviceId = android_id;
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // emei becomes the encrypted telephony id only when the service exists,
            // READ_PHONE_STATE is granted and getDeviceId returns a value. Any Throwable leaves
            // emei as the Android id.
            if (telephonyManager != null && ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                // This local shadows the deviceId field, so the field keeps the Android id.
                String deviceId = telephonyManager.getDeviceId();
                if (deviceId != null) {
                    emei = AccessCodeEncryption.encryptText(deviceId).trim();
                    Syslog.d("deviceId=[" + AccessCodeEncryption.decryptText(emei) + "]");
                }
            }
        } catch (Throwable e) {
            Syslog.w(e.toString() + " read phone id");
        }

        instanceId = android_id;
    }

    public static boolean isUploadEnabled() {
        // Both session flags default to false when the key is absent or authZ is empty.
        return authZ.getBoolean("session.uploadEnabled", false);
    }

    public static boolean isRemoteDebuggingEnabled() {
        return authZ.getBoolean("session.debugEnabled", false);
    }


    public static String getExternalPath(Context context) {
        File mileageFolder = new File(getExternalStorage(), "mileage");
        String folder = mileageFolder.getPath();
        // A non-empty stored preference replaces the default external mileage folder path.
        String prefFolder = Prop.getString(context, "prefDefaultExternalLocation");
        if (!StringUtil.isEmpty(prefFolder)) {
            folder = prefFolder;
        }

        return folder;
    }

    public static boolean isAccountSet() {
        // An account counts as set only when both the email and the password are non-empty.
        return !StringUtil.isEmpty(email) &&
                !StringUtil.isEmpty(secret);
    }

    public static boolean isGeneralAutoStartEnabled(Context context) {
        return Prop.getBoolean(context, "prefGeneralAutoStarters");
    }

    public static void setGeneralAutoStartEnabled(Context context, boolean value) {
        Prop.setBoolean(context, "prefGeneralAutoStarters", value);
        // Starts or stops the auto-starter only when its running state differs from the new
        // setting, then refreshes the app's foreground state.
        if (value) {
            if (!GpsAutoStarter.getInstance().isRunning()) {
                GpsAutoStarter.getInstance().generalStart();
            }
        } else {
            if (GpsAutoStarter.getInstance().isRunning()) {
                GpsAutoStarter.getInstance().stop();
            }
        }

        MilesforTaxApp.startStopForeground();
    }
}
