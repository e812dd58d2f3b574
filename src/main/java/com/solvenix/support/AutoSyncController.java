/*
 * Builds a vertical settings panel for automatic sync with a status line, a hidden reference-time
 * picker, reset and sync-now buttons, preference switches, a frequency list and a delete-remote
 * button. Button presses are forwarded to an optional ChangeListener, and each forwarding call
 * first checks that a listener is set. Turning the main switch on or off goes through doStartStop,
 * which saves the enabled flag through AutoSyncProcessor and starts or stops its shared instance.
 * The status text is rebuilt from a last-sync time in setLastSyncDate, which also pushes that time
 * into the date picker.
 */
package com.solvenix.support;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvenix.mileagetracker.data.AddressDataManager;
import com.solvenix.mileagetracker.data.AutoSyncProcessor;
import com.solvenix.mileagetracker.data.DriveDataManager;
import com.solvenix.mileagetracker.data.GpsDataManager;
import com.solvenix.ui.ContentViewActivity;
import com.solvenix.ui.DialogButton;
import com.solvenix.util.DateUtil;
import com.solvenix.util.FileUtils;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class AutoSyncController extends LinearLayout implements AttrNamespace {
    /**
     * Holds the reference-time picker; the constructor ends by hiding it, and tapping the status
     * line toggles it.
     */
    private final LinearLayout syncTimeSettingPanel;
	private SwitchPreferenceView syncProtectLocalOnConflict;
	private SwitchPreferenceView syncIncludeGpsData;
	private SwitchPreferenceView onOffSwitch;
	private SwitchPreferenceView syncOnMobileNetwork;
	private ListValuePreferenceView syncFrequency;
	private Button manualSyncButton;
	private Button resetSyncButton;

	public static final String ABOUT_STRING = " - about ";
	/**
	 * Shown when the last-sync time is at or before DateUtil.getEarliestMarkerDate().
	 */
	public final static String NOT_SYNCED = " Not synced";

	private static final String LAST_SYNC_STRING = " Last sync: ";

	private TextView syncStatus;

	/**
	 * Stays null until setChangeListener is called, so every use is guarded by a null check.
	 */
	private ChangeListener listener;
	private CalendarDateAndTime calendarDateAndTime;
	/**
	 * Records only the last value passed to setShowAdvanceTimeEnabled; tapping the status line
	 * changes the panel's visibility without updating this flag, so the two can differ.
	 */
	private boolean showAdvanceTimeEnabled;

	/**
	 * Within this class, only configurationChanged, syncNow, resetSync and wipeRemote are called
	 * on the listener.
	 */
	public interface ChangeListener {
		public abstract void start();

		public abstract void stop();

		public abstract void configurationChanged();

		public abstract void syncNow();

		public abstract void resetSync();

		public abstract void wipeRemote();
	}

	public AutoSyncController(Context context) {
		this(context, null);
	}

	public AutoSyncController(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.VERTICAL);

		LinearLayout linearLayout = new LinearLayout(context);
		resetSyncButton = UIButton.createAllCapLabel(context,
				"Reset Sync Time");
		manualSyncButton = UIButton.createAllCapLabel(context, "Sync Data Now");
		linearLayout.addView(resetSyncButton);
		linearLayout.addView(manualSyncButton);

		// A 1x1 filler with weight 1 takes the leftover width, which pushes the two buttons to the
		// left edge.
		linearLayout.addView(new View(context), new LayoutParams(1, 1, 1));
		linearLayout.setOrientation(LinearLayout.HORIZONTAL);

		AndroidLayoutUtil.setPaddingDips(linearLayout, 0,10, 0,10);

		syncStatus = new MyAppTextView(context);
		AndroidLayoutUtil.setPaddingDips(syncStatus, 0,10, 0,10);
		addView(syncStatus);


		syncTimeSettingPanel = new LinearLayout(context);
		syncTimeSettingPanel.setOrientation(LinearLayout.VERTICAL);
		syncTimeSettingPanel.addView(MyAppTextView.create(context, "Sync reference time"));
		LinearLayout hLayout = new LinearLayout(context);
		hLayout.setOrientation(LinearLayout.HORIZONTAL);
		syncTimeSettingPanel.addView(hLayout);

		TextView view;

		calendarDateAndTime = new CalendarDateAndTime(context);
		// With a null label, the picker shows only the date and time.
		calendarDateAndTime.setLabelText(null);
		AndroidLayoutUtil.setPaddingDips(calendarDateAndTime,0,10,10,0);
		hLayout.addView(calendarDateAndTime);
		addView(syncTimeSettingPanel);

		// The order of addView calls sets the vertical order: status, time panel, button row, then
		// the preference rows.
		addView(linearLayout, new LayoutParams(-1, -2));
		syncProtectLocalOnConflict = new SwitchPreferenceView(context);
		syncProtectLocalOnConflict.setTitle("Protect local files");
		syncProtectLocalOnConflict.setDescription("Do not change existing local files even if the remote file is changed. Allows addition of new files");
		syncProtectLocalOnConflict.setKey("prefSyncRetainLocalWhenConflict");
		AndroidLayoutUtil.setPaddingDips(syncProtectLocalOnConflict, 0,10, 0,10);
		
		addView(syncProtectLocalOnConflict);
		syncProtectLocalOnConflict.setVisibility(VISIBLE);


		syncIncludeGpsData = new SwitchPreferenceView(context);
		syncIncludeGpsData.setTitle("Include Gps data");
		syncIncludeGpsData.setDescription("Includes Gps data - synced data may show the route in addition to start/stop address. Sends/receives more data than drives");
		syncIncludeGpsData.setKey("dataTools_sync_runAutoSync_include_gps_data");
		AndroidLayoutUtil.setPaddingDips(syncIncludeGpsData, 0,10, 0,10);
		addView(syncIncludeGpsData);


		onOffSwitch = new SwitchPreferenceView(context);
		onOffSwitch.setTitle("Enable Auto Sync");
		onOffSwitch.setDescription("When enabled share data with web and sync between devices on the same account.");
		AndroidLayoutUtil.setPaddingDips(onOffSwitch, 0,10, 0,10);

		addView(onOffSwitch, new LayoutParams(-1, -2));

		syncOnMobileNetwork = new SwitchPreferenceView(context);
		syncOnMobileNetwork.setTitle("Sync while on Mobile Network");
		syncOnMobileNetwork.setDescription("Enable sync while on cellular/mobile network in addition to WiFi. May impact your data plan when used. Off implies WiFi network only.");
		syncOnMobileNetwork.setKey("prefSyncDataWhileOnCellularNetwork");
		AndroidLayoutUtil.setPaddingDips(syncOnMobileNetwork, 0,10, 0,10);
		addView(syncOnMobileNetwork);

		syncFrequency = new ListValuePreferenceView(context);
		syncFrequency.setTitle("Sync Frequency");
		syncFrequency.setDescription("How often to sync or check for updates. Waits for WiFi if mobile network is disabled.");
		syncFrequency.setKey("dataTools_autoSyncFrequency");

		// The same array serves as titles and values, so the stored value is the label text
		// itself, and rewording a label changes what is stored.
		String val[] = new String[] { "Per day 9pm-3am", "Per day 3am-9am",
				"Per day 9am-3pm", "Per day 3pm-9pm",  "Every Hour"};

		syncFrequency.setTitlesAndValues(val, val);
		AndroidLayoutUtil.setPaddingDips(syncFrequency, 0,10, 0,10);

		addView(syncFrequency);

		view = MyAppTextView.create(context, "Delete remote (cloud) data");
		AndroidLayoutUtil.setPaddingDips(view,0,15, 0,0);
		addView(view);

		// The variable is reused for a second horizontal row that holds only the delete button.
		linearLayout = new LinearLayout(context);
		addView(linearLayout);
		linearLayout.setOrientation(LinearLayout.HORIZONTAL);

		Button btButton = UIButton.createAllCapLabel(context, "Delete Remote");
		linearLayout.addView(btButton);


		// The switch is set before its listeners are attached below, so this initial value does
		// not run doStartStop.
		onOffSwitch.setChecked(AutoSyncProcessor.isAutoSyncEnabled(context));

		setLastSyncDate(AutoSyncProcessor.getLastSyncTime(context));

		onOffSwitch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				updateDependents();
			}
		});
		
	
		
		onOffSwitch.addCheckChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				doStartStop(isChecked);
				updateDependents();
			}

		});

		resetSyncButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.resetSync();
			}

		});
	
		manualSyncButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.syncNow();
			}

		});
	
		btButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.wipeRemote();
				}
			}

		});

		// Picking a date overwrites the saved last-sync time through updateTime, not just the
		// displayed value.
		calendarDateAndTime.setTimeChangeListener(new TimeChangeListener() {
			
			@Override
			public void setTime(long time) {
				updateTime(time);
			}
		});

		// Toggles the panel directly and leaves showAdvanceTimeEnabled untouched.
		syncStatus.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				syncTimeSettingPanel.setVisibility(syncTimeSettingPanel.getVisibility()==VISIBLE?GONE:VISIBLE);
			}
		});
		// Finishes setup: sets which rows are enabled, reloads the status from the saved time, and
		// hides the time panel.
		updateDependents();
		checkStatus();
		setShowAdvanceTimeEnabled(false);
	}

	private void checkStatus() {
		setLastSyncDate(AutoSyncProcessor.getLastSyncTime(getContext()));
	}

	/**
	 * Saves the time first and then redraws the status and picker from it, so both show the saved
	 * value.
	 */
	private void updateTime(long time) {
		AutoSyncProcessor.setLastSyncTime(getContext(), time);
		setLastSyncDate(time);
	}

	private void doStartStop(boolean on) {
		checkStatus();
		AutoSyncProcessor.setAutoSyncEnabled(getContext(), on);
		AutoSyncProcessor instance = AutoSyncProcessor.getInstance();
		// A switch to on starts the processor if it is stopped. A switch to off takes the
		// turn-off path.
		if (on) {
			if (!instance.isRunning())
				instance.start(DateUtil.minutesToMillis(5));
			if (listener != null)
				listener.configurationChanged();
		} else {
			// When queued files exist but the context is not a ContentViewActivity, no dialog
			// appears and the processor is not stopped here.
			if (hasFilesInOutbox()) {
				Context context = getContext();
				if (context instanceof ContentViewActivity) {
					((ContentViewActivity) context)
							.alert("Data Sync",
									"There are data that are queued to send to server but not yet be sent."
											+ "What to do with the data when sync is turned off?",
									new DialogButton("Keep data/Turn Off") {

										@Override
										public void onClick(
												DialogInterface arg0, int arg1) {
											// Stops the processor and leaves the queued outbox
											// files in place.
											turnOffInstance();
										}

									},
									new DialogButton("Delete data/Turn Off") {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Stops the processor first, then deletes the address,
											// drive and GPS outbox directories.
											turnOffInstance();
											FileUtils
													.deleteRecursive(AddressDataManager
															.getOutbox(getContext()));
											FileUtils
													.deleteRecursive(DriveDataManager
															.getOutbox(getContext()));
											FileUtils
													.deleteRecursive(GpsDataManager
															.getOutbox(getContext()));

										}
									},
									new DialogButton("Cancel") {

										@Override
										public void onClick(DialogInterface arg0,
												int arg1) {
											// Re-checking the switch fires its check listener,
											// which runs doStartStop(true) and the dependent-row
											// refresh.
											onOffSwitch.setChecked(true);
										}
									});
				}
			} else if (instance.isRunning())
				turnOffInstance();
		}
		// On the dialog path this runs at once, and turnOffInstance notifies again later when a
		// button is chosen.
		if (listener != null)
			listener.configurationChanged();
	}

	private void turnOffInstance() {
		AutoSyncProcessor.getInstance().stop();
		// Notifies the listener after every stop, which adds to the notice already sent at the end
		// of doStartStop.
		if (listener != null)
			listener.configurationChanged();
	}

	private boolean hasFilesInOutbox() {
		// Short-circuits in the order address, drive, GPS, so later outboxes are not listed once
		// one has entries.
		return hasFilesInOutbox(AddressDataManager.getOutbox(getContext()))
				|| hasFilesInOutbox(DriveDataManager.getOutbox(getContext()))
				|| hasFilesInOutbox(GpsDataManager.getOutbox(getContext()));
	}

	private boolean hasFilesInOutbox(File outbox) {
		// Counts any entry returned by listFiles, so a subdirectory alone makes the outbox count
		// as non-empty.
		return outbox.exists() && outbox.listFiles().length > 0;
	}


	/**
	 * Picks one status wording by elapsed time dt = now - time, checking the cases in order. A
	 * time at least 2 ms in the future comes before the marker check. For dt = 90 s, 90000/60000 =
	 * 1 gives "1 minute ago"; for dt = 30 s, the seconds case gives "30 seconds ago".
	 */
	public void setLastSyncDate(long time) {
		calendarDateAndTime.setValue(time);
		long dt = System.currentTimeMillis() - time;
		if (dt < -1L) {
			setStatus("Check/Reset Date");
		} else if(time <= DateUtil.getEarliestMarkerDate()) {
			setStatus(NOT_SYNCED);
		} else if (dt < DateUtil.minutesToMillis(1)) {
			long s = dt / DateUtil.secondsToMillis(1);
			setStatus(LAST_SYNC_STRING + DateUtil.getLocalTimeFormatter("h:mm:ss a")
					.format(time)
					+ ABOUT_STRING + s + " seconds ago.");
		} else if ((dt / DateUtil.minutesToMillis(1)) == 1) {
			setStatus(LAST_SYNC_STRING + DateUtil.getLocalTimeFormatter("h:mm a").format(time)  + ABOUT_STRING + " 1 minute ago.");
		} else if (dt < DateUtil.hoursToMillis(1)) {
			long m = dt / DateUtil.minutesToMillis(1);
			setStatus(LAST_SYNC_STRING + DateUtil.getLocalTimeFormatter("h:mm a").format(time)  + ABOUT_STRING + m + " minutes ago.");
		} else if ((dt / DateUtil.hoursToMillis(1)) == 1) {
			setStatus(LAST_SYNC_STRING + DateUtil.getLocalTimeFormatter("h:mm a").format(time)  + ABOUT_STRING + " 1 hour ago.");
		} else if (dt < DateUtil.daysToMillis(1)) {
			long h = dt / DateUtil.hoursToMillis(1);
			setStatus(LAST_SYNC_STRING + DateUtil.getLocalTimeFormatter("h:mm a").format(time)  + ABOUT_STRING + h + " hours ago.");
		} else if (dt < DateUtil.daysToMillis(2) - DateUtil.hoursToMillis(6)){
			setStatus(LAST_SYNC_STRING + DateUtil.getLocalTimeFormatter("EEE h:mm a, MMM dd").format(time) + ABOUT_STRING + " 1 day ago.");
		} else if (dt < DateUtil.daysToMillis(14)){
			// could be 1-14 days +6 hrs..
			long d = (dt+DateUtil.hoursToMillis(6))/DateUtil.daysToMillis(1);
			setStatus(LAST_SYNC_STRING + DateUtil.getLocalTimeFormatter("EEE h:mm a, MMM dd").format(time) + ABOUT_STRING + d + " days ago.");
		} else if (dt < DateUtil.daysToMillis(180)){
			// Whole weeks, truncated: dt = 20 days gives 2 weeks.
			long w = (dt/DateUtil.daysToMillis(7)) ;
			setStatus(LAST_SYNC_STRING + DateUtil.getLocalTimeFormatter("MMM dd, yyyy").format(time) + ABOUT_STRING + w + " weeks ago.");
		} else if (dt < DateUtil.daysToMillis(366)){
			// Counts calendar-month boundaries, not elapsed time: a sync on Jan 31 seen on Jul 1
			// gives 6 months.
			long m = getGregorianMonth(System.currentTimeMillis()) - getGregorianMonth(time);
			setStatus(LAST_SYNC_STRING + DateUtil.getLocalTimeFormatter("MMM dd, yyyy").format(time) + ABOUT_STRING + m + " months ago.");
		} else if (dt < DateUtil.daysToMillis(547)){
			// Covers 366 to 546 days as one year.
			setStatus(LAST_SYNC_STRING + DateUtil.getLocalTimeFormatter("MMM dd, yyyy").format(time) + ABOUT_STRING + "1 year ago.");
		} else {
			// Uses whole years of calendar-month difference, so 30 months gives 30/12 = 2.
			long y = (getGregorianMonth(System.currentTimeMillis()) - getGregorianMonth(time)) / 12;
			setStatus(LAST_SYNC_STRING + DateUtil.getLocalTimeFormatter("MMM dd, yyyy").format(time) + ABOUT_STRING + y + " years ago.");
		}
	}

	/**
	 * Returns year*12 + month, with a 0-based month, in the default time zone. Subtracting two
	 * results gives the number of calendar months between them.
	 */
	private long getGregorianMonth(long timeInMillis) {
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTimeInMillis(timeInMillis);
		return (gc.get(Calendar.YEAR)*12)+(gc.get(Calendar.MONTH));
	}

	public void setShowAdvanceTimeEnabled(boolean showAdvanceTimeEnabled) {
		this.showAdvanceTimeEnabled = showAdvanceTimeEnabled;
		if (showAdvanceTimeEnabled) {
			syncTimeSettingPanel.setVisibility(View.VISIBLE);
		} else {
			syncTimeSettingPanel.setVisibility(View.GONE);
		}
	}

	public boolean isShowAdvanceTimeEnabled() {
		return showAdvanceTimeEnabled;
	}

	/**
	 * Only the mobile-network and frequency rows follow the main switch; the other controls are
	 * always enabled.
	 */
	private void updateDependents() {
		boolean on = onOffSwitch.isChecked();
		syncOnMobileNetwork.setEnabled(on);
		syncFrequency.setEnabled(on);
		syncIncludeGpsData.setEnabled(true);
		syncStatus.setEnabled(true);
		syncProtectLocalOnConflict.setEnabled(true);
		resetSyncButton.setEnabled(true);
		manualSyncButton.setEnabled(true);
	}

	/**
	 * Any text set here is replaced the next time setLastSyncDate runs.
	 */
	public void setStatus(String status) {
		syncStatus.setText(status);
	}


	/**
	 * Holds a single listener, so each call replaces the previous one.
	 */
	public void setChangeListener(ChangeListener changeListener) {
		listener = changeListener;
	}
}
