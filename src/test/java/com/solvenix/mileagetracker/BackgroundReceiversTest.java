/*
 * Drives the app's broadcast receivers and alarms under Robolectric against a running ServiceStub
 * with one account signed in, checking what each receiver starts, changes or posts. Broadcasts
 * reach their receivers only when the main looper is idled, so each test idles it before
 * asserting. Work that ends off the main thread is awaited by polling TestViews.waitUntil on the
 * notification helper. The two alarm tests share that helper, which looks up the notification with
 * id 4.
 */
package com.solvenix.mileagetracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.solvenix.mileagetracker.control.ControlData;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class BackgroundReceiversTest {
    /**
     * The stub is started with an accounts JSON holding one user and is signed in as that user, so
     * every receiver in these tests talks to the stub as that account.
     */
    @Rule
    public final ServiceStub.Running service = new ServiceStub.Running(
            "{\"mia@example.com\":{\"username\":\"mia@example.com\",\"password\":\"pw1234\"}}").signedIn("mia@example.com");
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void anAppUpdateAndBootCompletedRestartTheAutomatedService() {
        // The started-service list is cleared after the permissions are granted, so
        // getNextStartedService returns the service this broadcast starts and not one started
        // earlier.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH);
        shadowOf(app).clearStartedServices();
        // the system sends it to the updated app alone, with no data
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        // Robolectric queues sendBroadcast on the main looper, and the receiver runs only once the
        // looper is idled.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(AutomatedStartService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The receiver's static flag is read directly to show that its boot path ran.
        assertTrue(BootCompletedIntentReceiver.rebootExecuted);
        Intent restart = shadowOf(app).getNextStartedService();
        assertEquals(AutomatedStartService.class.getName(), restart.getComponent().getClassName());
        // The recorded intent is replayed into a real service instance with create and then
        // startCommand, using flags 0 and start id 1.
        AutomatedStartService service = Robolectric.buildService(AutomatedStartService.class, restart).create().startCommand(0, 1).get();
        // it comes up in the foreground, as automated starting is on by default
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertFalse(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelTaskNotificationTurnsTripNotificationsOff() {
        // The setting is switched on first, so the receiver turning it off can be seen.
        ControlData.setDisplayTripUpdateNotificationEnabled(true);
        // what the trip notification's delete intent sends when the user dismisses it
        app.sendBroadcast(new Intent(app, CancelTaskNotificationBroadcastReceiver.class));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(ControlData.isDisplayTripUpdateNotificationEnabled());
    }

    @Test
    public void dailyMetricAlarmPostsTheManualEntriesAndReportsTheRefusedLicence() throws Exception {
        ManualEntryTest.saveFromMainScreen("12.5");
        // the alarm the app set on its start
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The app's alarm is fired by sending its PendingIntent by hand rather than by advancing
        // the clock.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        // The post runs in the background, and notification id 4 only appears once the server has
        // answered.
        TestViews.waitUntil(() -> notification() != null);

        // The stub keeps accounts.json in its data folder. The counts land there as strings, with
        // the distance 12.5 stored as "12.50".
        String accounts = new String(Files.readAllBytes(new File(service.data(), "accounts.json").toPath()), StandardCharsets.UTF_8);
        assertTrue(accounts, accounts.contains("\"manualEntryCount\":\"1\""));
        assertTrue(accounts, accounts.contains("\"manualEntryDistance\":\"12.50\""));
        assertFalse(new File(app.getFilesDir(), "config/metric_drive.json").exists());
        assertEquals("Check to server failed - please check your account",
                notification().extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void licenceAlarmReportsTheRefusedRefresh() throws Exception {
        // The explicit intent names the receiver's class, so this receiver alone gets the
        // broadcast.
        app.sendBroadcast(new Intent(app, UpdateLicenseAlarmBroadcastReceiver.class));
        TestViews.waitUntil(() -> notification() != null);
        assertEquals("upgrade check failed ", notification().extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Upgrade", notification().extras.getString(Notification.EXTRA_TITLE));
    }

    /** The licence notification (id 4), or null. */
    private Notification notification() {
        // The shadow manager returns null for id 4 until it has been posted. That null is what the
        // waitUntil lambdas poll on.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(4);
    }
}
