/*
 * Hosts a three-tab settings screen (drive options, GPS auto-starter, Bluetooth auto-starter)
 * built from SettingPage fragments, which SectionsPagerAdapter serves straight out of the
 * activity's pages list. The static pageNo follows the selected tab. onCreate seeds it from the
 * intent extra, the page listener updates it, the help menu picks a help anchor from it, and
 * optionsResetComplete uses it to restore the tab after a rebuild. The View-taking reset methods,
 * used as button click callbacks, confirm through a dialog and reset stored preferences or saved
 * Bluetooth device settings. They then rebuild every page so the views reload their values.
 * Bluetooth state changes reach the pages through systemBluetoothStateChanged.
 */
package com.solvenix.mileagetracker;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.solvenix.log.Syslog;
import com.solvenix.mileagetracker.control.ControlData;
import com.solvenix.mileagetracker.control.Prop;
import com.solvenix.mileagetracker.data.BluetoothDeviceManager;
import com.solvenix.mileagetracker.task.AutomatedStartScheduler;
import com.solvenix.mileagetracker.task.GpsAutoStarter;
import com.solvenix.milesfortax.R;
import com.solvenix.support.AndroidLayoutUtil;
import com.solvenix.support.BluetoothDeviceProxy;
import com.solvenix.support.BluetoothListView;
import com.solvenix.support.GotoActivityPanelView;
import com.solvenix.support.ListValuePreferenceView;
import com.solvenix.support.PreferenceView;
import com.solvenix.support.SlidingTabLayout;
import com.solvenix.support.SwitchPreferenceView;
import com.solvenix.ui.ContentViewActivity;
import com.solvenix.ui.DialogButton;
import com.solvenix.ui.UIEIgnored;
import com.solvenix.util.DateUtil;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("WeakerAccess")
// this activity can be invoked indirectly by sending a Intent and using putExtra(pageNo,?).
@UIEIgnored
public class ApplicationSettingsPagerActivity extends ContentViewActivity {
    /**
     * Intent extra key read in onCreate to choose the first tab shown.
     */
    private static final String PAGE_NO = "page_no";
    /**
     * Static, so it is shared by every instance and outlives a destroyed activity; the initial 1
     * is overwritten in onCreate unless the extra is negative.
     */
    private static int pageNo = 1;
    /**
     * Tab indexes follow the add order in createPages: 0 drive options, 1 GPS auto-starter, 2
     * Bluetooth; a negative pageNo keeps whichever tab was last selected in this process.
     */
    public static Intent createStartIntent(Context context, int pageNo) {
        Intent intent = new Intent(context, ApplicationSettingsPagerActivity.class);
        intent.putExtra(PAGE_NO, pageNo);
        return intent;
    }
    private SlidingTabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * Fragments in tab order; the adapter reads this list directly, so it must be filled before
     * the adapter is attached, and it is refilled on every rebuild.
     */
    private final ArrayList<SettingPage> pages = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view must come first because it creates viewPager and tabLayout, which
        // createPages then configures.
        setContentView(createContentView());
        lockScreenOrientation();
        createPages();
        // A missing extra reads as 0, so a plain launch opens the drive options tab; only a
        // negative extra leaves the static pageNo as it was.
        int intentPageNo = getIntent().getIntExtra(PAGE_NO, 0);
        if (intentPageNo >= 0) {
            pageNo = intentPageNo;
        }
        // Selected before the listener is added; the listener then keeps pageNo in step with later
        // swipes and tab taps.
        viewPager.setCurrentItem(pageNo);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
            @Override public void onPageSelected(int position) {
                pageNo = position;
            }
            @Override public void onPageScrollStateChanged(int state) {}
        });
    }

    private View createContentView() {
        LinearLayout r = new LinearLayout(this);
        r.setOrientation(LinearLayout.VERTICAL);
        tabLayout = new SlidingTabLayout(this);
        viewPager = new ViewPager(this);
        // FragmentPagerAdapter places its fragments into the pager by view id, so the pager needs
        // an id before an adapter is set.
        viewPager.setId(AndroidLayoutUtil.getRandomViewId());
        r.addView(tabLayout);
        r.addView(viewPager);
        return r;
    }

    private void createPages() {
        // Loads the device manager before the pages are built, since the Bluetooth tab reads its
        // device list.
        BluetoothDeviceManager.initialize(MilesforTaxApp.getContext());
        // Clearing first lets optionsResetComplete rebuild without doubling the tabs; the add
        // order below fixes the indexes 0, 1 and 2 that the help menu switch relies on.
        pages.clear();
        pages.add(new SettingPage_GeneralOptions());
        pages.add(new FragmentGspAutoStarterSettings());
        pages.add(new FragmentBluetoothAutoStarter());
        SectionsPagerAdapter apt = new SectionsPagerAdapter(getSupportFragmentManager());
        // Must be set before setAdapter, because getCount and getItem read pagerActivity.pages and
        // would fail on a null activity.
        apt.setContentViewActivity(this);
        viewPager.setAdapter(apt);
        tabLayout.setDistributeEvenly(true);
        // Attached after the adapter so the tab strip can read each page title; evenly distributed
        // tabs share the width.
        tabLayout.setViewPager(viewPager);
    }

    @Override
    public void systemBluetoothStateChanged() {
        // Forwarded to every page; only the Bluetooth page overrides the hook, so it can refresh
        // its device list.
        for (SettingPage p : pages) {
            p.systemBluetoothStateChanged();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Drops any call arguments left by editBluetoothProfile for ConfigureBluetoothActivity,
        // each time this screen becomes visible again.
        MilesforTaxApp.clearCallArguments();
    }

    @Override
    protected void onDestroy() {
        // Releases this activity's references to the fragments it built.
        pages.clear();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_application_settings, menu);
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_item_help) {
            // Maps the tab index to a help anchor: 0 drive options, 1 GPS auto-starter, and any
            // other value, including 2, to the Bluetooth section.
            switch (pageNo) {
                case 0:
                    startHelpActivity("activity_application_settings.html#general_drive");
                    break;
                case 1:
                    startHelpActivity("activity_application_settings.html#gps_auto_starter");
                    break;
                default:
                    startHelpActivity("activity_application_settings.html#bluetooth_devices");

            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    // button OnClick callback
    public void resetGeneralOptions(View v) {
        //noinspection ConstantConditions
        alert("Reset General Options", "Please confirm reset general options", new DialogButton("OK") {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Runs only on OK; the cancel button closes the dialog and changes nothing.
                resetGeneralOptions();
            }
        }, DialogButton.cancel());
    }
    /**
     * Restores each listed drive preference key to its default through Prop.reset, including
     * prefAutoStartLocation, which the GPS reset also restores. It then rebuilds the pages so
     * their views show the defaults.
     */
    public void resetGeneralOptions() {
        Prop.reset(this, "prefNotifyOrVibrateOnStartStop");
        Prop.reset(this, "prefDriveRingtoneStart");
        Prop.reset(this, "prefDriveRingtoneStop");
        Prop.reset(this, "prefDriveRingtoneError");
        Prop.reset(this, "prefVibrateOnStartStop");
        Prop.reset(this, "prefKeepMinGpsAutoMilesToRecord");
        Prop.reset(this, "prefUseImperialUnits");
        Prop.reset(this, "prefAutoStartLocation");
        Prop.reset(this, "prefDriveUseOnlineGeoCoderFirst");
        Prop.reset(this, "prefDriveConclusionTimeout");
        Prop.reset(this, "prefDriveConclusionTimeoutAtAddress");
        Prop.reset(this, "prefTagKeepRunningAtWalkingSpeed");
        Prop.reset(this, "prefTagKeepRunningAtWalkingSpeedDisplacement");
        Prop.reset(this, "prefTagKeepRunningAtWalkingSpeedTimePeriod");
        Prop.reset(this, "prefStartAppWithDriveInProgressScreen");
        Prop.reset(this, "prefSyncDataWhileOnCellularNetwork");
        Prop.reset(this, "prefSyncRetainLocalWhenConflict");
        optionsResetComplete();
    }
    // button OnClick callback
    public void resetGpsAutoStarterOptions(View v) {
        alert("Confirm Reset Autostarter", "Please confirm reset Gps autostarter options", new DialogButton("OK") {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                resetGpsAutoStarterOptions();
            }}, DialogButton.cancel());
    }

    /**
     * Restores the GPS auto-starter keys, including the schedule switch, before the running
     * components are told to reload.
     */
    public void resetGpsAutoStarterOptions() {
        Prop.reset(this, "prefGpsAutoStartEnabled");
        Prop.reset(this, "prefAutoStartVehicleProfile");
        Prop.reset(this, "prefAutoStartSensitivity");
        Prop.reset(this, "prefAutoStarterDistanceSensitivity");
        Prop.reset(this, "prefAutoStartLocation");
        Prop.reset(this, "prefAutoStartBatteryTimeout");

        Prop.reset(this, "prefGpsAutoStartScheduleSwitch");
        // After the stored values change, the running GpsAutoStarter reloads them and the
        // scheduler is aligned with the reset schedule switch, before the pages are rebuilt.
        GpsAutoStarter.getInstance().loadPreferences();
        AutomatedStartScheduler.getInstance().synSchedulerStateWithSwitch(getContext());
        optionsResetComplete();
    }
    /**
     * Remembers the current tab, swaps in new fragments through createPages, then reselects that
     * tab, because setting a new adapter puts the pager back on its first page.
     */
    private void optionsResetComplete() {
        makeToast("Options reset");
        pageNo = viewPager.getCurrentItem();
        createPages();
        viewPager.setCurrentItem(pageNo);
    }

    // button OnClick callback
    public void resetBluetoothOptions(View v) {
        alert("Reset Bluetooth", "Reset bluetooth configuration in MilesforTax", new DialogButton("OK") {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                resetBluetoothOptions();
            }}, DialogButton.cancel());
    }
    /**
     * Turns off the start, power save, OBD mileage and stop flags on each known device, clears its
     * vehicle link and saves it. With no devices it only shows the toast and rebuilds the pages.
     */
    public void resetBluetoothOptions() {
        for (BluetoothDeviceProxy d : BluetoothDeviceManager.getDeviceList()) {
            d.setStartEnabled(false);
            d.setPowerSaveModeEnabled(false);
            d.setObdMileageEnabled(false);
            d.setVehicleFileId(null);
            d.setStopDeviceEnabled(false);
            BluetoothDeviceManager.saveDevice(this, d);
        }
        optionsResetComplete();
    }

    /**
     * Passes the device to ConfigureBluetoothActivity through the app-wide call arguments under
     * the key "data"; the put must come before startActivity, and onStart here clears the
     * arguments on return.
     */
    public void editBluetoothProfile(BluetoothDeviceProxy blt) {
        MilesforTaxApp.createCallArguments().put("data", blt);
        startActivity(ConfigureBluetoothActivity.class);
    }

    public void setTimeGpsAutoStarterSchedule(View v) {
        startActivity(AutomatedStarterScheduleActivity.class);
    }

    /**
     * Base for each tab. It holds the title shown in the tab strip, dialog helpers bound to the
     * hosting activity, and a no-op hook that pages override to react to Bluetooth changes.
     */
    private abstract static class SettingPage extends Fragment {
        private final String title;
        public SettingPage(String title) {
            this.title = title;
        }

        public final CharSequence getTitle() {
            return title;
        }
        @Override
        public ContentViewActivity getContext() {
            return (ContentViewActivity) getActivity();
        }
        /**
         * With no okButton the dialog can be dismissed and its OK only closes it; with an okButton
         * it cannot be cancelled, so the user must press a button.
         */
        public final AlertDialog alert(String title, String message, DialogButton okButton) {
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            alert.setTitle(title);
            alert.setMessage(message);
            if (okButton == null) {
                alert.setCancelable(true);
                alert.setPositiveButton("OK", null);
            } else {
                alert.setCancelable(false);
                alert.setPositiveButton(okButton.getButtonName(), okButton);
            }
            return alert.show();
        }
        /**
         * Same OK handling as the form above plus a negative button; cancelButton must not be
         * null, because its name is read.
         */
        public final AlertDialog alert(String title, String message, DialogButton okButton,  DialogButton cancelButton) {
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            alert.setTitle(title);
            alert.setMessage(message);
            if (okButton == null) {
                alert.setCancelable(true);
                alert.setPositiveButton("OK", null);
            } else {
                alert.setCancelable(false);
                alert.setPositiveButton(okButton.getButtonName(), okButton);
            }
            alert.setNegativeButton(cancelButton.getButtonName(), cancelButton);
            return alert.show();
        }

        public void systemBluetoothStateChanged() {
            // no operation
        }
    }
    /**
     * Drive options tab: inflates its layout and fills in the version label; any failure while
     * filling the label is logged and the layout is still returned.
     */
    public static class SettingPage_GeneralOptions extends SettingPage {
        public SettingPage_GeneralOptions() {
            super("Drive Options");
        }

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle bundle) {
            View r = inflater.inflate(R.layout.activity_application_settings_general, container, false);
            try {
                TextView prefMilesforTaxVersionCode = r.findViewById(R.id.prefMilesforTaxVersionCode);
                if (prefMilesforTaxVersionCode != null) {
                    // Disabled so the label serves only as display text and takes no input.
                    prefMilesforTaxVersionCode.setEnabled(false);
                    prefMilesforTaxVersionCode.setText(
                            "MilesforTax Version: " + ControlData.getVersionName() + "-" + ControlData.getVersionCode() + " Copyright Example Corp"
                    );
                }
            } catch (Exception e) {
                Syslog.e(e);
            }
            return r;
        }
    }


    /**
     * Bluetooth tab: shows the paired device list, an error line and a panel that toggles the
     * radio; updateBluetoothList decides which is visible when the page starts and when the system
     * Bluetooth state changes.
     */
    public static class FragmentBluetoothAutoStarter extends SettingPage {
        private BluetoothListView bluetoothDeviceListView;
        private TextView errorText;
        private GotoActivityPanelView bluetoothIoPanel;
        public FragmentBluetoothAutoStarter() {
            super("Bluetooth\nAutostarter");
        }

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle bundle) {
            View r = inflater.inflate(R.layout.activity_application_settings_bluetooth_auto_start, container, false);
            errorText = r.findViewById(R.id.settings_auto_start_bluetooth_list_errors);
            bluetoothDeviceListView = r.findViewById(R.id.settings_auto_start_bluetooth_list);
            bluetoothIoPanel = r.findViewById(R.id.settings_auto_start_bluetooth_io_panel);
            bluetoothIoPanel.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    enableBluetooth();
                }
            });
            return r;
        }
        /**
         * Toggles the radio from the panel. With no adapter it sets the error text; an enabled
         * adapter is turned off after a confirmation dialog, or at once if the fragment is
         * detached; a disabled one is turned on.
         */
        public void enableBluetooth() {
            BluetoothAdapter blta = BluetoothWrapperService.getBluetoothAdapter(getContext());
            if (blta == null) {
                errorText.setText("Bluetooth controller not present");
            } else {
                if (blta.isEnabled()) {
                    if (getContext() == null) {
                        blta.disable();
                    } else {
                        getContext().alert(
                                "Turn off Bluetooth",
                                "The Bluetooth controller it will be disabled for all Apps. Are you sure?",
                                new DialogButton("Yes") {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        blta.disable();
                                    }
                                }, DialogButton.cancel());
                    }
                } else {
                    blta.enable();
                }
            }
        }
        @Override
        public void onStart() {
            super.onStart();
            updateBluetoothList();
        }
        @Override
        public void systemBluetoothStateChanged() {
            updateBluetoothList();
        }

        /**
         * Picks one of three states. With no adapter it shows the error and an empty list and
         * hides the panel. With the radio off it shows an empty list and the turn-on panel.
         * Otherwise it hides the panel and lists the devices, showing the error only when the list
         * is empty.
         */
        private void updateBluetoothList() {
            List<BluetoothDeviceProxy> data;
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter == null) {
                errorText.setText("Bluetooth controller not present");
                errorText.setVisibility(View.VISIBLE);
                data = new ArrayList<>();
                bluetoothIoPanel.setVisibility(View.GONE);
            } else if (!bluetoothAdapter.isEnabled()) {
                errorText.setVisibility(View.GONE);
                data = new ArrayList<>();
                bluetoothIoPanel.setVisibility(View.VISIBLE);
                bluetoothIoPanel.setOption("Tap here to turn on radio and enable Bluetooth");
            } else {
                bluetoothIoPanel.setVisibility(View.GONE);
                data = BluetoothDeviceManager.getDeviceList();
                if (data.isEmpty()) {
                    errorText.setText("No devices - check that there are paired devices");
                    errorText.setVisibility(View.VISIBLE);
                } else {
                    errorText.setVisibility(View.GONE);
                }
            }
            bluetoothDeviceListView.setData(data);
            bluetoothDeviceListView.updateViews();
        }
    }


    public static class FragmentGspAutoStarterSettings extends SettingPage {
        public FragmentGspAutoStarterSettings() {
            super("Gps Autostarter");
        }
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle bundle) {
            View r = inflater.inflate(R.layout.activity_application_settings_gps_auto_start, container, false);
            final SwitchPreferenceView gpsAutoStartSwitch = r.findViewById(R.id.prefGpsAutoStartEnabled);
            // After the switch changes, turning it on shows at most one warning: no host activity,
            // no location service, or location turned off. The auto-starter is started whether or
            // not a warning appears. Turning it off stops the starter if it is running, and either
            // way the foreground state is re-evaluated.
            gpsAutoStartSwitch.setPostClickListener(new PreferenceView.PostClickListener() {
                @Override
                public void onValueChanged(View view) {
                    if (gpsAutoStartSwitch.isChecked()) {
                        final ContentViewActivity context = FragmentGspAutoStarterSettings.this.getContext();
                        if (context == null) {
                            FragmentGspAutoStarterSettings.this.alert("Error", "issue with context", new DialogButton("OK") {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                        } else if (!ControlData.isLocationServiceAvailable(context)) {
                            FragmentGspAutoStarterSettings.this.alert("Error", "Location service is not available on this device", new DialogButton("OK") {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                        } else if (!ControlData.isLocationServiceEnabled(context)) {
                            FragmentGspAutoStarterSettings.this.alert(
                                    "Location Service Not Enabled",
                                    "MilesforTax cant measure distances without location services.\n\nDo you want to enable location services",
                                    new DialogButton("Enable") {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            context.turnOnLocationServices();
                                        }
                                    }, new DialogButton("Ask Me Later") {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Stores the current time plus
                                            // DateUtil.minutesToMillis(5) under
                                            // remindMeToEnableLocationService, the time after
                                            // which the user is to be reminded again.
                                            long time = DateUtil.minutesToMillis(5);
                                            Prop.setLong(context, "remindMeToEnableLocationService", System.currentTimeMillis() + time);
                                        }
                                    });
                        }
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
            });
            // Shared by the three list preferences below: after each change the starter reloads
            // its settings and the scheduler is resynced with the schedule switch.
            PreferenceView.PostClickListener postClickListener = new PreferenceView.PostClickListener() {
                @Override
                public void onValueChanged(View view) {
                    GpsAutoStarter.getInstance().loadPreferences();
                    AutomatedStartScheduler.getInstance().synSchedulerStateWithSwitch(FragmentGspAutoStarterSettings.this.getContext());
                }
            };
            ListValuePreferenceView val = r.findViewById(R.id.settings_gps_auto_start_sensitivity_options);
            val.setPostClickListener(postClickListener);
            val = r.findViewById(R.id.settings_gps_auto_start_distance_sensitivity_options);
            val.setPostClickListener(postClickListener);
            val = r.findViewById(R.id.settings_gps_auto_start_battery_optimizer_options);
            val.setPostClickListener(postClickListener);

            return r;
        }
    }


    /**
     * Serves the fragments straight from the activity's pages list, so counts and titles always
     * match the current rebuild; setContentViewActivity must be called before the pager queries
     * it.
     */
    private static class SectionsPagerAdapter extends FragmentPagerAdapter {
        private ApplicationSettingsPagerActivity pagerActivity;
        SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }
        public void setContentViewActivity(ApplicationSettingsPagerActivity a) {
            pagerActivity = a;
        }
        @NonNull
        @Override
        public Fragment getItem(int position) {
            return pagerActivity.pages.get(position);
        }
        @Override
        public int getCount() {
            return pagerActivity.pages.size();
        }
        @Override
        public CharSequence getPageTitle(int position) {
            return pagerActivity.pages.get(position).getTitle();
        }
        // Each adapter gets its own id range, so the pages built by createPages are added as new
        // fragments instead of the pager reattaching the previous ones by tag.
        private static long adapterCount;
        /**
         * Worked example: the first adapter gets base 0 and the second 1 << 32 = 4294967296, so
         * position 2 on the second adapter has id 4294967298.
         */
        private final long itemIdBase = (adapterCount++) << 32;
        @Override
        public long getItemId(int position) {
            return itemIdBase + position;
        }
    }
}
