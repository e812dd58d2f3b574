/*
 * Builds the launcher screen in code: a drive status line, the automated start switch and one
 * button for each part of the app. The switch mirrors ControlData's general auto-start flag.
 * syncAutoStarterSwitchFromSavedState writes the saved flag to the switch with its listener
 * detached. User changes go through autoStartSwitchChanged, which saves the flag, calls
 * MilesforTaxApp.startStopForeground and syncs the switch again. Two intent extras, start trial
 * and auto-start failed, are handled on create and on a new intent, and each is removed once used.
 * The status line is refreshed in onStart and from the mileage task callbacks. The options menu
 * holds Help, an account entry whose title follows the sign-in state, and debug items on
 * debuggable builds.
 */
package com.solvenix.mileagetracker;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.solvenix.log.Syslog;
import com.solvenix.mileagetracker.account.EditAccountProfileActivity;
import com.solvenix.mileagetracker.account.LoginActivity;
import com.solvenix.mileagetracker.control.ColorThemes;
import com.solvenix.mileagetracker.control.ControlData;
import com.solvenix.mileagetracker.control.Prop;
import com.solvenix.mileagetracker.data.TimeOfDayBasedRuleManager;
import com.solvenix.mileagetracker.task.AutomatedStartScheduler;
import com.solvenix.mileagetracker.task.ClassifierOrder;
import com.solvenix.mileagetracker.task.MileageRecorderTask;
import com.solvenix.support.AndroidLayoutUtil;
import com.solvenix.support.MyAppTextView;
import com.solvenix.support.ShuffleBoardVerticalLayout;
import com.solvenix.ui.ContentViewActivity;
import com.solvenix.ui.DialogButton;
import com.solvenix.util.DateUtil;
import com.solvenix.util.StringUtil;
import com.solvenix.util.UserUtil;

/**
 * The launcher screen: the current drive status, the automated start switch and one button for
 * each part of the app. The view is built in code.
 */
public class MainActivity extends ContentViewActivity {
    /**
     * Intent extras handled when the screen is created or brought back with a new intent.
     */
    private static final String EXTRA_START_TRIAL = "startTrial";
    /**
     * Carries the automated starter's name, which the failure alert shows.
     */
    private static final String EXTRA_AUTO_START_FAILED = "autoStartFailedDevice";

    /**
     * MENU_ACCOUNT is added as "Sign In" and renamed in onPrepareOptionsMenu whenever an account
     * is set.
     */
    private static final int MENU_HELP = Menu.FIRST;
    private static final int MENU_ACCOUNT = Menu.FIRST + 1;

    /**
     * Choices offered when the switch is turned off and prefAskHowLongToDisableAutoStarter is on.
     * The delays line up with the titles; 0 keeps automated start off until it is turned on again.
     */
    private static final String[] DISABLE_PERIOD_TITLES = {"Until turned on", "15 minutes", "1 hour", "2 hours", "4 hours", "8 hours"};
    /**
     * Read by the index chosen in the dialog, so the two arrays must stay the same length and
     * order. 0 turns automated start off with no re-enable timer.
     */
    private static final long[] DISABLE_PERIOD_MS = {0, DateUtil.minutesToMillis(15), DateUtil.hoursToMillis(1),
            DateUtil.hoursToMillis(2), DateUtil.hoursToMillis(4), DateUtil.hoursToMillis(8)};

    private TextView driveStatusTextView;
    private SwitchCompat autoStartSwitch;

    /**
     * Kept in a field so syncAutoStarterSwitchFromSavedState can detach and reattach the same
     * listener.
     */
    private final CompoundButton.OnCheckedChangeListener autoStartSwitchListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            autoStartSwitchChanged(isChecked);
        }
    };

    /**
     * Opens the main screen over a fresh task, used when the app must be restarted from a
     * notification.
     */
    public static Intent getRestartIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        // NEW_TASK with CLEAR_TASK removes every activity already in the task before the main
        // screen starts.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    /**
     * Opens the main screen, which hands on to the setup screen where the trial is started.
     */
    public static Intent getStartTrialIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        // CLEAR_TOP closes the screens above an existing main screen. The extra is then handled by
        // either onCreate or onNewIntent, since both call handleIntentExtras.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(EXTRA_START_TRIAL, true);
        return intent;
    }

    /**
     * Brings the main screen up with an alert that the named automated starter could not start a
     * drive. Called from services and background threads, so a failure to start is only logged.
     */
    public static void startMainActivityCreateAutoStartFailedAlert(Context context, String deviceName) {
        // Failures are caught and logged so a service or background caller is not brought down.
        try {
            Intent intent = new Intent(context, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra(EXTRA_AUTO_START_FAILED, deviceName);
            context.startActivity(intent);
        } catch (Exception e) {
            Syslog.e(e);
        }
    }

    /**
     * Lets the user drag the classification rules into the order MileageRecorderTask applies them.
     * The order is saved to prefClassifierOrder as comma separated rule ids, e.g. "2,0,1".
     */
    public static void setOrderOfPrecedence(final ContentViewActivity activity) {
        final ShuffleBoardVerticalLayout shuffle = new ShuffleBoardVerticalLayout(activity);
        shuffle.setTitles(ClassifierOrder.titles);
        // The shuffle board starts from the saved order string; ClassifierOrder.order is passed to
        // the parser along with it.
        shuffle.setDisplayOrder(StringUtil.getIntArrayFromString(
                Prop.getString(activity, "prefClassifierOrder"), ClassifierOrder.order));

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        AndroidLayoutUtil.setPaddingDips(layout, 15);
        TextView description = new MyAppTextView(activity);
        description.setText("Drag the rules into the order they classify a drive. The first rule that applies sets the category.");
        layout.addView(description);
        layout.addView(shuffle);

        // The preference is written only on Save; Cancel leaves the saved order untouched.
        activity.alertCancellable("Order of Precedence", layout, new DialogButton("Save") {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Prop.setString(activity, "prefClassifierOrder", StringUtil.getStringFromIntArray(shuffle.getDisplayOrder()));
                activity.makeToast("Order of precedence saved");
            }
        }, DialogButton.cancel());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The views must exist first, because handleIntentExtras syncs the switch and may show an
        // alert.
        setContentView(createContentView());
        handleIntentExtras(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so later getIntent calls see it, including the extras removed from
        // it.
        setIntent(intent);
        handleIntentExtras(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The saved setting may have changed while the screen was hidden. The listener is attached
        // by this sync at the latest, so user changes only take effect once a sync has run.
        syncAutoStarterSwitchFromSavedState();
        updateDriveStatus();
    }

    private View createContentView() {
        ScrollView scrollView = new ScrollView(this);
        scrollView.setBackgroundColor(ColorThemes.regularEnabledListViewBackgroundColor);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        AndroidLayoutUtil.setPaddingDips(layout, 10);
        scrollView.addView(layout);

        driveStatusTextView = new MyAppTextView(this);
        AndroidLayoutUtil.setPaddingDips(driveStatusTextView, 0, 5, 0, 5);
        driveStatusTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a running drive has a progress screen to show.
                if (MileageRecorderTask.isDriving()) {
                    // Opens the progress screen with back enabled, so back returns here.
                    startActivity(DriveInProgressActivity.createIntentEnableBack(MainActivity.this));
                }
            }
        });
        layout.addView(driveStatusTextView);

        // No listener is attached here; syncAutoStarterSwitchFromSavedState attaches it.
        autoStartSwitch = new SwitchCompat(this);
        autoStartSwitch.setText("Automated Start");
        autoStartSwitch.setTextColor(ColorThemes.regularEnabledTextColor);
        layout.addView(autoStartSwitch);

        addButton(layout, "Start Drive", new Runnable() {
            public void run() {
                // A fresh builder is made on each tap to show the start drive dialog.
                new StartDriveBuilder(MainActivity.this).createDialogStartDialog();
            }
        });
        addButton(layout, "Drive List", DriveListViewActivity.class);
        addButton(layout, "Manual Entry", ManualMileageEntryActivity.class);
        addButton(layout, "Reports", new Runnable() {
            public void run() {
                // From here the report works on a period, not on drives handed on by the drive list.
                ReportToEmailActivity.setDrivesToReport(null);
                startActivity(ReportToEmailActivity.class);
            }
        });
        addButton(layout, "Places", AddressListViewActivity.class);
        addButton(layout, "Vehicles", VehicleProfileListViewActivity.class);
        addButton(layout, "Mileage Rates", MileageRateListViewActivity.class);
        addButton(layout, "Time of Day Rules", TimeOfDayDriveClassifierActivity.class);
        addButton(layout, "Settings", ApplicationSettingsPagerActivity.class);
        addButton(layout, "Data Tools", DataToolsActivity.class);
        addButton(layout, "Restore Index and Drives", RestoreIndexAndDrivesActivity.class);
        addButton(layout, "Upgrade", SubscribeViaGooglePlayActivity.class);
        addButton(layout, "Refer a Friend", ReferralActivity.class);
        addButton(layout, "Setup", new Runnable() {
            public void run() {
                startActivity(SetUpActivity.createSetUpIntentFromMain(MainActivity.this));
            }
        });
        addButton(layout, "Help", new Runnable() {
            public void run() {
                startHelpActivity("activity_main.html");
            }
        });
        return scrollView;
    }

    /**
     * Wraps the target class in a Runnable that starts that activity.
     */
    private void addButton(LinearLayout layout, String title, final Class<? extends ContentViewActivity> target) {
        addButton(layout, title, new Runnable() {
            public void run() {
                startActivity(target);
            }
        });
    }

    private void addButton(LinearLayout layout, String title, final Runnable action) {
        Button button = new Button(this);
        button.setText(title);
        // Keeps the titles in the case they are written instead of the platform's all caps.
        button.setAllCaps(false);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                action.run();
            }
        });
        layout.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    private void handleIntentExtras(Intent intent) {
        // Both onCreate and onNewIntent call this, so a null intent simply does nothing.
        if (intent == null) {
            return;
        }
        // Each request is handled once; the extra is removed so a rotation does not repeat it.
        if (intent.getBooleanExtra(EXTRA_START_TRIAL, false)) {
            // The extra is removed before the setup screen starts, so the request is not repeated.
            intent.removeExtra(EXTRA_START_TRIAL);
            startActivity(SetUpActivity.createSetUpIntentFromMain(this));
        }
        String deviceName = intent.getStringExtra(EXTRA_AUTO_START_FAILED);
        if (deviceName != null) {
            intent.removeExtra(EXTRA_AUTO_START_FAILED);
            // The switch is refreshed from the saved setting before the alert is shown.
            syncAutoStarterSwitchFromSavedState();
            alert("Automated start failed", deviceName + " could not start a drive. Automated start needs an upgrade" +
                            " or an active trial.\n\nYou can view the upgrades now.",
                    new DialogButton("Upgrades") {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(SubscribeViaGooglePlayActivity.class);
                        }
                    }, DialogButton.dismiss());
        }
    }

    /**
     * Turning on saves the flag at once. Turning off either asks how long (when
     * prefAskHowLongToDisableAutoStarter is on) or saves off at once. Every path ends by syncing
     * the switch to what was actually saved.
     */
    private void autoStartSwitchChanged(boolean isChecked) {
        if (isChecked) {
            // Drops any re-enable timer left by an earlier timed turn-off before the flag is set
            // on.
            AutoStarterCountDownManager.cancelReEnableAutoStarterTimer(this);
            ControlData.setGeneralAutoStartEnabled(this, true);
            // Called after each change of the flag so the foreground state follows it.
            MilesforTaxApp.startStopForeground();
            syncAutoStarterSwitchFromSavedState();
        } else if (Prop.getBoolean(this, "prefAskHowLongToDisableAutoStarter")) {
            // Selection starts at 0, "Until turned on". The switch shows off while the dialog is
            // open and the flag stays unsaved until OK.
            alertSingleChoice("Turn off automated start", DISABLE_PERIOD_TITLES, 0,
                    new DialogButton("OK") {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // For example "1 hour" is index 2 and gives 3600000 ms, handed to
                            // reEnableAutoStart; index 0 gives 0 and saves the flag off.
                            long delay = DISABLE_PERIOD_MS[getSelectedOption()];
                            if (delay > 0) {
                                AutoStarterCountDownManager.reEnableAutoStart(MainActivity.this, delay);
                            } else {
                                ControlData.setGeneralAutoStartEnabled(MainActivity.this, false);
                            }
                            MilesforTaxApp.startStopForeground();
                            syncAutoStarterSwitchFromSavedState();
                        }
                    },
                    new DialogButton("Cancel") {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The saved flag was never changed, so syncing turns the switch back
                            // on.
                            syncAutoStarterSwitchFromSavedState();
                        }
                    });
        } else {
            ControlData.setGeneralAutoStartEnabled(this, false);
            MilesforTaxApp.startStopForeground();
            syncAutoStarterSwitchFromSavedState();
        }
    }

    /**
     * Shows the saved general auto-start setting on the switch without acting on it.
     */
    public void syncAutoStarterSwitchFromSavedState() {
        if (autoStartSwitch == null) {
            return;
        }
        // Without detaching, setChecked would call autoStartSwitchChanged and save the flag again
        // or open the turn-off dialog.
        autoStartSwitch.setOnCheckedChangeListener(null);
        autoStartSwitch.setChecked(ControlData.isGeneralAutoStartEnabled(this));
        autoStartSwitch.setOnCheckedChangeListener(autoStartSwitchListener);
    }

    /**
     * With the schedule switch on and no countdown pending, automated start follows the schedule:
     * on while one of its rules is active, off otherwise. The switch then shows the result.
     */
    public void setAutoGeneralAutoStartFromState() {
        long now = System.currentTimeMillis();
        // The schedule is applied only when its switch is on and no countdown alarm suspends it;
        // otherwise the switch is just synced.
        if (Prop.getBoolean(this, "prefGpsAutoStartScheduleSwitch")
                && !AutomatedStartScheduler.getInstance().isSuspendedByCountDownAlarm(this, now)) {
            try {
                // Automated start counts as active when findActiveRule returns a rule for now from
                // the rules file.
                boolean active = TimeOfDayBasedRuleManager.findActiveRule(TimeOfDayBasedRuleManager.readFromFile(
                        TimeOfDayBasedRuleManager.getGpsTimeOffRulesFile(this)), now) != null;
                // The flag is written only when it differs from the schedule's result.
                if (active != ControlData.isGeneralAutoStartEnabled(this)) {
                    ControlData.setGeneralAutoStartEnabled(this, active);
                }
            } catch (Exception e) {
                // An unreadable rules file is logged and leaves the flag as it was; the switch is
                // still synced below.
                Syslog.e(e);
            }
        }
        syncAutoStarterSwitchFromSavedState();
    }

    private void updateDriveStatus() {
        // A null task means no drive is running.
        MileageRecorderTask task = MileageRecorderTask.getTask();
        if (task == null) {
            driveStatusTextView.setText("No drive in progress");
        } else {
            // Shows the task's legitimate distance and its duration; the tap hint matches the
            // click handler, which opens the progress screen only while driving.
            driveStatusTextView.setText("Drive in progress: " + UserUtil.formatDistanceText(this, task.getLegitimateDistance())
                    + "  " + DateUtil.formatDuration(task.getDuration()) + "\n(tap to view)");
        }
    }

    @Override
    public void mileageTaskStarted(MileageRecorderTask task) {
        updateDriveStatus();
        // Jumps to the progress screen only when prefSwitchToDriveInProgressScreen is on.
        if (Prop.getBoolean(this, "prefSwitchToDriveInProgressScreen")) {
            startActivity(DriveInProgressActivity.createIntentEnableBack(this));
        }
    }

    @Override
    public void mileageTaskUpdatesReady(MileageRecorderTask task) {
        updateDriveStatus();
    }

    @Override
    public void mileageTaskEnded(MileageRecorderTask task) {
        updateDriveStatus();
    }

    @Override
    public void systemStatusChanged() {
        // A system change can affect both the saved auto-start flag and the drive, so both views
        // are refreshed.
        syncAutoStarterSwitchFromSavedState();
        updateDriveStatus();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Debug items appear only on debuggable builds; the GPS auto starter item also needs
        // ControlData.isDebuggable.
        if (MilesforTaxApp.getContext().isDebuggable()) {
            MenuContentAppender.addDebugToggle(menu, new Runnable() {
                @Override
                public void run() {
                    // The toggle rebuilds the menu by clearing it and running this method again,
                    // so the debug items follow the new state.
                    menu.clear();
                    onCreateOptionsMenu(menu);
                }
            });
            if (ControlData.isDebuggable()) {
                MenuContentAppender.addGpsAutoStarter(menu);
            }
            MenuContentAppender.addDebugFiles(this, menu);
        }
        menu.add(0, MENU_HELP, 0, "Help");
        menu.add(0, MENU_ACCOUNT, 0, "Sign In");
        // The logout option exists only while an account is set.
        if (ControlData.isAccountSet()) {
            MenuContentAppender.addLogoutOption(this, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu opens, so the title follows sign-in changes made elsewhere.
        MenuContentAppender.setMenuItemName(menu, MENU_ACCOUNT, ControlData.isAccountSet() ? "Account Profile" : "Sign In");
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == MENU_HELP) {
            startHelpActivity("activity_main.html");
            return true;
        } else if (id == MENU_ACCOUNT) {
            // The same account entry leads to the profile editor when signed in and to login
            // otherwise.
            if (ControlData.isAccountSet()) {
                startActivity(EditAccountProfileActivity.class);
            } else {
                startActivity(LoginActivity.class);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
