/*
 * Shows a list of drives one per swipe page and lets the user edit, save or mark each for
 * deletion. setRecords sorts the list and stores it as a call argument. onCreate reads that list,
 * loads each drive's property data, keeps only the drives that load, and hands the count to
 * SectionsPagerAdapter. The adapter creates a DrivePageViewFragment per position and records it in
 * viewedDrivePages. Each page fills its fields in onStart from the activity's two parallel lists
 * by position, and later reaches dialogs through the static registered activity. The save menu
 * item writes the current page at once, while marked deletions and unsaved edits are settled in
 * onBackPressed through a Save, Discard or Cancel dialog.
 */
package com.solvenix.mileagetracker;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.solvenix.datatools.property.PropertyData;
import com.solvenix.log.Syslog;
import com.solvenix.mileagetracker.control.Prop;
import com.solvenix.mileagetracker.control.PropValues;
import com.solvenix.mileagetracker.data.AddressChangeListener;
import com.solvenix.mileagetracker.data.DriveDataManager;
import com.solvenix.mileagetracker.data.DriveIndexRecord;
import com.solvenix.mileagetracker.data.DriveKeys;
import com.solvenix.mileagetracker.data.GpsDataManager;
import com.solvenix.mileagetracker.data.MapLatLng;
import com.solvenix.mileagetracker.data.MileageRate;
import com.solvenix.mileagetracker.data.MileageRateDataManager;
import com.solvenix.mileagetracker.data.VehicleProfileManager;
import com.solvenix.mileagetracker.data.VehicleProfileRecord;
import com.solvenix.mileagetracker.dialog.EditDriveOdometerChooserDialog;
import com.solvenix.mileagetracker.maps.CustomGoogleMapView;
import com.solvenix.mileagetracker.maps.StaticMapIcon;
import com.solvenix.mileagetracker.maps.StaticWebMapImageView;
import com.solvenix.milesfortax.R;
import com.solvenix.support.AndroidLayoutUtil;
import com.solvenix.support.DriveDurationEdit;
import com.solvenix.support.EditDriveAddressEditText;
import com.solvenix.support.EditDriveClassificationSelector;
import com.solvenix.support.EditDriveMapImageView;
import com.solvenix.support.EditDriveMileageRateEdit;
import com.solvenix.support.EditDriveMoneyTextEdit;
import com.solvenix.support.EditDriveNoteEditText;
import com.solvenix.support.EditDriveOdometerDisplay;
import com.solvenix.support.EditDriveVehicleSelector;
import com.solvenix.support.LockableScrollView;
import com.solvenix.support.MileageDisplay;
import com.solvenix.support.MileageDisplayTextView;
import com.solvenix.support.MyAppCheckBox;
import com.solvenix.support.TextChangeListener;
import com.solvenix.support.TimeChangeListener;
import com.solvenix.support.TravelDateAndTimeEdit;
import com.solvenix.ui.ContentViewActivity;
import com.solvenix.ui.DialogButton;
import com.solvenix.ui.UIEIgnored;
import com.solvenix.ui.UIElement;
import com.solvenix.util.DateUtil;
import com.solvenix.util.UserUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Pager activity holding the loaded drives; pages look up their data and neighbours through it by
 * position.
 */
@UIEIgnored
public class DriveRecordPagerActivity extends ContentViewActivity {

	/**
	 * Only the first live instance registers here. Pages reach dialogs through this field; they
	 * reach the record lists and page moves through their own activity.
	 */
	private static DriveRecordPagerActivity contentViewActivity = null;

	/**
	 * Guards the check-then-set of contentViewActivity in onCreate and the matching clear in
	 * onDestroy.
	 */
	private static final Object lock = new Object();
	/**
	 * Map style shared by all pages, read from the "prefShowMapWhenEditing" preference;
	 * createDriveMap treats 0 as no map, 1 as a web image, 2 as an image map with markers and GPS
	 * track, and anything else as an interactive map view.
	 */
	private static int mapDrawMode = 2;
	/**
	 * Set once the interactive map fails to build, so pages created later use the static image map.
	 */
	private static boolean interactiveMapFailed = false;

	/**
	 * Starts empty so a failed argument read still leaves a non-null list; onCreate replaces it
	 * with only the drives whose data loaded.
	 */
	private List<DriveIndexRecord> records = new ArrayList<DriveIndexRecord>();

	private SectionsPagerAdapter mSectionsPagerAdapter;
	private ViewPager viewPager;
	/**
	 * One slot per page position, null until the adapter has built that page; the menu and back
	 * handling index it by the pager's current item.
	 */
	private DrivePageViewFragment[] viewedDrivePages;

	/**
	 * Kept index-aligned with driveDataRecords: entry i of each list describes the same drive, and
	 * page i reads both.
	 */
	private List<DriveIndexRecord> mileIndexRecords;
	private List<PropertyData> driveDataRecords;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		lockScreenOrientation();
		// The pager is built in code, so it is given an id here because FragmentPagerAdapter needs
		// a container id for the fragments it adds.
		viewPager = new ViewPager(this);
		viewPager.setId(AndroidLayoutUtil.getRandomViewId());
		setContentView(viewPager);

		// Read before any page is built, since pages copy this into their map decision.
		mapDrawMode = Prop.getInt(this, "prefShowMapWhenEditing");
		// Only the first live instance registers, so a second one does not take over the dialogs
		// of the first.
		synchronized (lock) {
			if (contentViewActivity == null) {
				contentViewActivity = this;
			}
		}
		// On a failed read this calls onBackPressed; viewedDrivePages is still null then, so
		// getViewedPages returns nothing and the activity simply finishes.
		getRecordReferences();
		// A missing "list" argument gives null here and an empty list shows nothing; both leave
		// the screen with a short message.
		if (records == null || records.isEmpty()) {
			makeToast("no records to display");
			onBackPressed();
			return;
		}

		mileIndexRecords = new ArrayList<>();
		driveDataRecords = new ArrayList<>();

		// Each drive is read from storage; one that fails is logged and skipped from both lists
		// together, so 5 records with one unreadable give 4 pages.
		for (DriveIndexRecord dir : records) {
			try {
				PropertyData driveData = DriveDataManager.readDriveData(this, dir);
				driveDataRecords.add(driveData);
				mileIndexRecords.add(dir);
			} catch (IOException e) {
				Syslog.e(e);
			}
		}
		// From here records holds only loaded drives, so getCount, the page labels and both
		// parallel lists agree on size.
		records = mileIndexRecords;
		// Sized after filtering, so every pager position 0 to n-1 has a slot.
		viewedDrivePages = new DrivePageViewFragment[records.size()];

		mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(mSectionsPagerAdapter);
		viewPager.setCurrentItem(0);
		makeToast("Swipe left/right to see the next/previous trip");
	}

	/**
	 * Reads the list stored by setRecords under "list"; the cast is unchecked, so a wrong type
	 * only fails where an element is used.
	 */
	private void getRecordReferences() {
		try {
			records = (List<DriveIndexRecord>) MilesforTaxApp.getCallArgument().get("list");
		} catch (Exception e) {
			Syslog.e(e);
			onBackPressed();
		}
	}

	/**
	 * Must run before the activity starts; it sorts the caller's list in place by travel date with
	 * DateUtil.longCompare and stores the same list object for getRecordReferences.
	 */
	public static void setRecords(List<DriveIndexRecord> records) {
		Collections.sort(records, new Comparator<DriveIndexRecord>() {
			@Override
			public int compare(DriveIndexRecord t0, DriveIndexRecord t1) {
				return DateUtil.longCompare(t0.getTravelDate(), t1.getTravelDate());
			}
		});

		MilesforTaxApp.createCallArguments().put("list", records);
	}

	@Override
	protected void onDestroy() {
		// Clears the registration only if this instance owns it, so closing a second instance
		// leaves the first one's dialogs working.
		synchronized (lock) {
			if (contentViewActivity == this) {
				contentViewActivity = null;
			}
		}
		viewPager.removeAllViews();
		records = new ArrayList<DriveIndexRecord>();
		mSectionsPagerAdapter = null;

		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_edit_drive_pager, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Save, delete and map act on the current page only once its fragment exists; a page not
		// yet built is skipped.
		int id = item.getItemId();
		if (id == R.id.menu_item_help) {
			startHelpActivity("activity_edit_drive_detail.html");
		} else if (id == R.id.menu_item_save_drive) {
			int curPage = viewPager.getCurrentItem();
			if (viewedDrivePages[curPage] != null) {
				// Writes this one drive immediately, unlike delete, which only marks the page.
				viewedDrivePages[curPage].saveData();
			}
		} else if (id == R.id.menu_item_delete_drive) {
			int curPage = viewPager.getCurrentItem();
			if (viewedDrivePages[curPage] != null) {
				// Only sets the page's deleted flag; nothing is removed until the user confirms
				// Save in the back dialog.
				viewedDrivePages[curPage].deleteData();
			}
		} else if (id == R.id.menu_item_show_google_map) {
			int curPage = viewPager.getCurrentItem();
			if (viewedDrivePages[curPage] != null) {
				DrivePageViewFragment dpvf = viewedDrivePages[curPage];
				// The map screen is titled with the page's travel date, formatted like "Mar 05,
				// 2021 3:07 PM", and given this page's index record only.
				Intent intent = GoogleDriveMappingActivity.createIntentForDrives(this,
						DateUtil.formatLocalTime("MMM dd, yyyy h:mm a", dpvf.travelDate.getValue()),
						Collections.singletonList(dpvf.mileageRecord));
				startActivity(intent);
			}
		}
		// Every item, known or not, is reported as handled.
		return true;
	}

	@Override
	public void onBackPressed() {
		// Only pages already built can hold edits or delete marks, so unvisited drives are never
		// written.
		List<DrivePageViewFragment> pages = getViewedPages();
		if (pages.isEmpty()) {
			super.onBackPressed();
			return;
		}
		final List<DrivePageViewFragment> modifiedPages = new ArrayList<DrivePageViewFragment>();
		final List<DrivePageViewFragment> deletedPages = new ArrayList<DrivePageViewFragment>();

		String title;
		for (DrivePageViewFragment dpvf : pages) {
			if (dpvf == null)
				continue;
			// A page marked deleted is not checked for edits; deletion takes precedence over its
			// changes.
			if (dpvf.deleted) {
				deletedPages.add(dpvf);
				continue;
			}
			if (dpvf.isModified()) {
				modifiedPages.add(dpvf);
			}
		}
		// With no edits and no delete marks the activity closes without asking.
		if (modifiedPages.isEmpty() && deletedPages.isEmpty()) {
			super.onBackPressed();
			return;
		}
		// The message names the trip ids of affected pages, at most 10 per group through
		// appendText, and picks a title for the mix of changes.
		StringBuilder sb = new StringBuilder();
		if (!modifiedPages.isEmpty() && !deletedPages.isEmpty()) {
			title = "Modified and Deleted Drives";
			appendText(sb, "The following pages were deleted ", 10, deletedPages);
			appendText(sb, "The following pages were also modified ", 10, modifiedPages);
			sb.append("\nDo you want to delete the drives and save the modified drives?");
		} else if (!deletedPages.isEmpty()) {
			title = "Deleted Drives";
			appendText(sb, "The following pages were deleted ", 10, deletedPages);
			sb.append("\nDo you want to delete the drives?");
		} else {
			title = "Modified Drives";
			appendText(sb, "The following pages were modified ", 10, modifiedPages);
			sb.append("\nDo you want to save all changes?");
		}

		// Save writes all modified drives in one call, then deletes the marked ones; each step
		// logs its own failure and the activity closes either way.
		alert(title, sb.toString(), new DialogButton("Save") {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Tells the list activity to reload once this screen closes.
				DriveListViewActivity.recordsUpdated = true;
				List<PropertyData> mod = new ArrayList<PropertyData>();
				for (DrivePageViewFragment mp : modifiedPages) {
					// Screen values are copied into each drive before it is collected, and the
					// index record is refreshed from the updated drive afterwards.
					mp.updateDriveFromScreen();
					mod.add(mp.drive);
					mp.mileageRecord.readFromProperty(mp.drive);
				}
				try {
					DriveDataManager.saveDriveDataUpdateReviewDate(DriveRecordPagerActivity.this.getContext(), mod);
				} catch (IOException e) {
					Syslog.e(e);
				}
				List<DriveIndexRecord> deldrives = new ArrayList<DriveIndexRecord>();
				for (DrivePageViewFragment mp : deletedPages) {
					deldrives.add(mp.mileageRecord);
				}
				try {
					DriveDataManager.deleteDrive(DriveRecordPagerActivity.this.getContext(), deldrives);
					// Set only when the delete call returns without an exception.
					DriveListViewActivity.indexChanged = true;
				} catch (IOException e) {
					Syslog.e(e);
				}
				DriveRecordPagerActivity.super.onBackPressed();
			}
		}, new DialogButton("Discard") {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				DriveRecordPagerActivity.this.sayDiscard();
				DriveRecordPagerActivity.super.onBackPressed();
			}
		}, DialogButton.cancel());
	}

	/**
	 * The arrow buttons call this with position plus or minus one; ViewPager clamps out-of-range
	 * items, and the arrows are hidden at the ends anyway.
	 */
	private void gotoPage(int pageNumber) {
		viewPager.setCurrentItem(pageNumber);
	}

	/**
	 * Supplies one DrivePageViewFragment per loaded drive and registers each in viewedDrivePages.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public DrivePageViewFragment getItem(int position) {
			// FragmentPagerAdapter calls this only when no fragment exists yet for the position;
			// the position is set before onStart uses it to pick the drive.
			DrivePageViewFragment newFragment = new DrivePageViewFragment();
			newFragment.position = position;
			// Stores the page so the menu and back handling can find it by position. Goes through
			// the enclosing adapter's activity.
			viewedDrivePages[position] = newFragment;
			return newFragment;
		}

		@Override
		public int getCount() {
			// Follows records, which onCreate cut down to the drives that loaded.
			return records.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			StringBuilder buf = new StringBuilder();
			// For position 2 of 7 records this gives "Record 3 of 7".
			buf.append("Record ").append(position + 1).append(" of ").append(records.size());
			return buf.toString();
		}
	}

	/**
	 * Edit page for one drive: fills widgets from the drive's property data, keeps derived values
	 * such as distance, odometer and value estimate in step, draws a map, and writes the widgets
	 * back on save.
	 */
	@UIEIgnored
	public static class DrivePageViewFragment extends Fragment implements DriveKeys, PropValues {

		/**
		 * Set by deleteData and cleared by saveData; onBackPressed reads it to decide which drives
		 * to delete.
		 */
		private boolean deleted;

		@UIElement(R.id.tripEditor_Note)
		private EditDriveNoteEditText driveNote;

		@UIElement(R.id.tripEditor_origin)
		private EditDriveAddressEditText driveOrigin;

		@UIElement(R.id.tripEditor_destination)
		private EditDriveAddressEditText driveDestination;

		@UIElement(R.id.tripEditor_duration)
		private DriveDurationEdit driveDuration;

		@UIElement(R.id.tripEditor_EstValue)
		private EditDriveMoneyTextEdit mileageEditText;

		@UIElement(R.id.tripEditor_gpsDistance)
		private MileageDisplayTextView gpsDistance;

		@UIElement(R.id.tripEditor_obdDistance)
		private MileageDisplayTextView obdDistance;

		@UIElement(R.id.tripEditor_manualDistance)
		private MileageDisplay manualDistance;

		@UIElement(R.id.tripEditor_odometerStart)
		private EditDriveOdometerDisplay odometerStart;

		@UIElement(R.id.tripEditor_odometerCurrent)
		private EditDriveOdometerDisplay odometerStop;

		@UIElement(R.id.tripEditor_LegitDistance)
		private MileageDisplay summaryDistance;

		@UIElement(R.id.tripEditor_updateMileageButton)
		private Button updateMileageButton;

		@UIElement(R.id.tripEditor_updateOdometerStartButton)
		private Button updateOdometerStartButton;

		@UIElement(R.id.tripEditor_updateOdometerStopButton)
		private Button updateOdometerStopButton;

		@UIElement(R.id.tripEditor_useGpsMileageButton)
		private Button useGpsMileageButton;

		@UIElement(R.id.tripEditor_useObdMileageButton)
		private Button useObdMileageButton;

		@UIElement(R.id.tripEditor_obdDataLayout)
		private TableRow obdLayout;

		@UIElement(R.id.tripEditor_mapLinearLayout)
		private LinearLayout tripEditorMapLinearLayout;

		@UIElement(R.id.tripEditor_showMapCheckBox)
		private CheckBox showMapCheckBox;

		@UIElement(R.id.tripEditor_Scrollview)
		private LockableScrollView tripEditorScrollview;

		@UIElement(R.id.tripEditor_PageNumber)
		private TextView pageNumberTexView;

		@UIElement(R.id.tripEditor_saveButton)
		private Button saveButton;

		@UIElement(R.id.tripEditor_vehicleSelector)
		private EditDriveVehicleSelector vehicleSelector;

		@UIElement(R.id.tripEditor_tripCategory)
		private EditDriveClassificationSelector classificationSelector;

		@UIElement(R.id.tripEditor_right)
		private ImageButton tripEditorRightTag;

		@UIElement(R.id.tripEditor_left)
		private ImageButton tripEditorLeftTag;

		@UIElement(R.id.tripEditor_mileageRate)
		EditDriveMileageRateEdit mileageRateEdit;

		@UIElement(R.id.tripEditor_lockRateCheckbox)
		private MyAppCheckBox lockedMileageRateCheckBox;

		@UIElement(R.id.tripEditor_travelDate)
		private TravelDateAndTimeEdit travelDate;

		@UIElement(R.id.tripEditor_usePreviousOdometer)
		private Button usePreviousOdometerButton;

		@UIElement(R.id.tripEditor_useNextOdometer)
		private Button useNextOdometerButton;

		@UIElement(R.id.tripEditor_drivingDirectionButton)
		private Button drivingDirectionButton;

		@UIElement(R.id.tripEditor_parking)
		private EditDriveMoneyTextEdit parkingEditText;

		@UIElement(R.id.tripEditor_tolls)
		private EditDriveMoneyTextEdit tollEditText;

		/**
		 * Exists only in the interactive map mode; the lifecycle methods below forward pause,
		 * resume and destroy to it.
		 */
		private transient CustomGoogleMapView customGoogleMapView = null;

		/**
		 * Root of the inflated page layout, returned from onCreateView.
		 */
		private transient View view;

		/**
		 * Index entry and full property data for this page's drive; setData assigns both and
		 * saving writes the property data, then refreshes the index entry from it.
		 */
		private DriveIndexRecord mileageRecord;
		private PropertyData drive;
		public int position;

		/**
		 * Copied from the drive in setData and carried into the record that createRecordFromFields
		 * builds for the map.
		 */
		private long entryDate;
		/**
		 * Bounding coordinates from the drive data; the image map widens its view to each corner
		 * whose latitude and longitude are both non-zero.
		 */
		private double minLat;
		private double minLng;
		private double maxLat;

		/**
		 * Kept so the interactive map view can receive the fragment's saved state in its own
		 * onCreate.
		 */
		private Bundle savedInstanceState;

		private double maxLng;

		/**
		 * Left false, so setData makes the GPS and OBD distance displays read-only.
		 */
		boolean allowEditGpsObdDistance = false;

		/**
		 * Reset by createView and set once onStart has filled the fields, so a stop and start of
		 * the same view keeps the user's unsaved edits.
		 */
		private boolean viewLoaded = false;

		/**
		 * Builds the page view without a container from the activity's inflater; it does not fill
		 * the fields, which only onStart does.
		 */
		public void setContext(DriveRecordPagerActivity contentViewActivity) {
			createView(contentViewActivity.getLayoutInflater(), null);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			super.onCreateView(inflater, container, savedInstanceState);
			// Stored before createView because a later createDriveMap may pass it to the
			// interactive map.
			this.savedInstanceState = savedInstanceState;
			createView(inflater, container);
			return view;
		}

		@Override
		public void onStart() {
			// The fields are loaded from the in-memory drive data once per created view, so edits
			// stay when the page is stopped and started again.
			if (!viewLoaded) {
				DriveRecordPagerActivity activity = (DriveRecordPagerActivity) getActivity();
				// The page's position indexes both parallel lists built in onCreate.
				DriveIndexRecord md = activity.mileIndexRecords.get(position);
				PropertyData d = activity.driveDataRecords.get(position);
				setData(position, md, d);
				viewLoaded = true;
			}
			super.onStart();
		}

		/**
		 * Inflates the page, binds every widget by id and wires the listeners; each new view is
		 * left for onStart to fill.
		 */
		private void createView(LayoutInflater inflater, ViewGroup container) {
			view = inflater.inflate(R.layout.activity_drive_record_pager_fragment, container, false);
			viewLoaded = false;

			pageNumberTexView = view.findViewById(R.id.tripEditor_PageNumber);

			driveNote = view.findViewById(R.id.tripEditor_Note);
			mileageEditText = view.findViewById(R.id.tripEditor_EstValue);
			summaryDistance = view.findViewById(R.id.tripEditor_LegitDistance);

			driveOrigin = view.findViewById(R.id.tripEditor_origin);
			driveDestination = view.findViewById(R.id.tripEditor_destination);
			odometerStop = view.findViewById(R.id.tripEditor_odometerCurrent);
			odometerStart = view.findViewById(R.id.tripEditor_odometerStart);
			obdDistance = view.findViewById(R.id.tripEditor_obdDistance);
			gpsDistance = view.findViewById(R.id.tripEditor_gpsDistance);
			manualDistance = view.findViewById(R.id.tripEditor_manualDistance);
			travelDate = view.findViewById(R.id.tripEditor_travelDate);
			driveDuration = view.findViewById(R.id.tripEditor_duration);
			saveButton = view.findViewById(R.id.tripEditor_saveButton);
			tripEditorScrollview = view.findViewById(R.id.tripEditor_Scrollview);

			tripEditorMapLinearLayout = view.findViewById(R.id.tripEditor_mapLinearLayout);
			classificationSelector = view.findViewById(R.id.tripEditor_tripCategory);
			tripEditorLeftTag = view.findViewById(R.id.tripEditor_left);
			tripEditorRightTag = view.findViewById(R.id.tripEditor_right);
			vehicleSelector = view.findViewById(R.id.tripEditor_vehicleSelector);
			mileageRateEdit = view.findViewById(R.id.tripEditor_mileageRate);
			showMapCheckBox = view.findViewById(R.id.tripEditor_showMapCheckBox);
			lockedMileageRateCheckBox = view.findViewById(R.id.tripEditor_lockRateCheckbox);
			usePreviousOdometerButton = view.findViewById(R.id.tripEditor_usePreviousOdometer);
			useNextOdometerButton = view.findViewById(R.id.tripEditor_useNextOdometer);

			updateMileageButton = view.findViewById(R.id.tripEditor_updateMileageButton);
			updateOdometerStartButton = view.findViewById(R.id.tripEditor_updateOdometerStartButton);
			updateOdometerStopButton = view.findViewById(R.id.tripEditor_updateOdometerStopButton);
			useGpsMileageButton = view.findViewById(R.id.tripEditor_useGpsMileageButton);
			useObdMileageButton = view.findViewById(R.id.tripEditor_useObdMileageButton);

			obdLayout = view.findViewById(R.id.tripEditor_obdDataLayout);
			drivingDirectionButton = view.findViewById(R.id.tripEditor_drivingDirectionButton);
			parkingEditText = view.findViewById(R.id.tripEditor_parking);
			tollEditText = view.findViewById(R.id.tripEditor_tolls);

			// Summary and manual distance clear a zero value when focused.
			summaryDistance.setClearZeroOnFocus(true);
			manualDistance.setClearZeroOnFocus(true);

			// Left and right arrows move the pager by one page through the owning activity.
			tripEditorLeftTag.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					((DriveRecordPagerActivity) getActivity()).gotoPage(position - 1);
				}
			});

			tripEditorRightTag.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					((DriveRecordPagerActivity) getActivity()).gotoPage(position + 1);
				}
			});

			driveOrigin.setHint("Start address");
			driveDestination.setHint("End address");
			driveNote.setHint("Drive memo ...");
			// Changing the vehicle moves the odometer to that vehicle's reading: with manual
			// distance 12.5 and vehicle odometer 40000, start becomes 40000 and stop 40012.5. If a
			// start reading already exists the user is asked first.
			vehicleSelector.setVehicleChangeListener(new VehicleProfileRecord.ChangeListener() {
				@Override
				public void selectionChanged(final VehicleProfileRecord vpr) {
					if (odometerStart.getValue() > 0) {
						contentViewActivity.alert("Change the Odometer",
								"Do you want to change the odometer reading for this drive to match the vehicle",
								new DialogButton("OK") {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										odometerStop.changeValue(manualDistance.getValue() + vpr.getOdometer());
										odometerStart.changeValue(vpr.getOdometer());
									}
								}, new DialogButton("No") {
									@Override
									public void onClick(DialogInterface dialog, int which) {
									}
								});
					} else {
						odometerStop.changeValue(manualDistance.getValue() + vpr.getOdometer());
						odometerStart.changeValue(vpr.getOdometer());
					}
				}
			});

			// Picking a new category looks up the regional rate for it.
			classificationSelector.setChangeListener(new TripCategoryEnum.ChangeListener() {
				@Override
				public void selectionChanged(TripCategoryEnum newValue) {
					changeMileageRate();
				}
			});

			// A new travel date recomputes the estimate from the rate already in the field; it
			// does not fetch a new rate.
			travelDate.setTimeChangeListener(new TimeChangeListener() {
				@Override
				public void setTime(long timeInMillis) {
					updateRateEstimate();
				}
			});
			// Existing text listeners are removed first, so only this listener reacts to the rate
			// field.
			mileageRateEdit.removeTextChangedListeners();
			mileageRateEdit.addTextChangedListener(new TextChangeListener() {
				@Override
				public void afterTextChanged(Editable s) {
					updateRateEstimate();
				}
			});

			manualDistance.removeTextChangedListeners();
			// Manual and summary distance mirror each other; editing either copies the value
			// across and recomputes the estimate.
			manualDistance.addTextChangedListener(new TextChangeListener() {
				@Override
				public void afterTextChanged(Editable s) {
					summaryDistance.setValue(manualDistance.getValue());
					updateRateEstimate();
				}
			});

			summaryDistance.removeTextChangedListeners();
			summaryDistance.addTextChangedListener(new TextChangeListener() {
				@Override
				public void afterTextChanged(Editable s) {
					manualDistance.setValue(summaryDistance.getValue());
					updateRateEstimate();
				}
			});

			// The preference is re-read for each page; after an interactive map failure in this
			// process, any mode other than 0 or 1 falls back to 2, so a preference of 3 gives 2.
			mapDrawMode = Prop.getInt(contentViewActivity, "prefShowMapWhenEditing");
			if (interactiveMapFailed && mapDrawMode != 0 && mapDrawMode != 1) {
				mapDrawMode = 2;
			}
			// The show-map box starts ticked for every mode above 0.
			if (mapDrawMode > 0) {
				showMapCheckBox.setChecked(true);
			}

			showMapCheckBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					createDriveMap();
				}
			});

			saveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					saveData();
				}
			});

			if (mapDrawMode > 0) {
				showMapCheckBox.setChecked(true);
			}

			usePreviousOdometerButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					usePreviousOdometer();
				}
			});
			useNextOdometerButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					useNextOdometer();
				}
			});

			// Distance from odometers: start 1000 and stop 1025.4 give 25.4.
			updateMileageButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					manualDistance.changeValue(odometerStop.getValue() - odometerStart.getValue());
				}
			});
			updateOdometerStartButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Start is worked back from stop and distance: stop 1025.4 and distance 25.4
					// give 1000.
					odometerStart.changeValue(odometerStop.getValue() - manualDistance.getValue());
				}
			});
			updateOdometerStopButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Stop is worked forward from start and distance: start 1000 and distance 25.4
					// give 1025.4.
					odometerStop.changeValue(odometerStart.getValue() + manualDistance.getValue());
				}
			});
			useGpsMileageButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// GPS and OBD buttons copy the measured distance into the manual distance,
					// which then updates the summary and the estimate.
					manualDistance.changeValue(gpsDistance.getValue());
				}
			});

			useObdMileageButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					manualDistance.changeValue(obdDistance.getValue());
				}
			});
			// A view keeps one click listener, so this one is what runs on a tap; a mode of 0
			// becomes 2, so ticking the box draws the image map here and on later draws in other
			// pages, since the mode is static.
			showMapCheckBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mapDrawMode == 0) {
						mapDrawMode = 2;
					}
					createDriveMap();
				}
			});

			// One listener serves both address fields and rechecks whether directions can be
			// offered.
			AddressChangeListener originChangeListener = new AddressChangeListener() {
				@Override
				public void addressChanged(String formattedAddress, double lat, double lng) {
					checkToEnableDrivingDirectionsButton();
				}
			};

			driveOrigin.setAddressChangeListener(originChangeListener);
			driveDestination.setAddressChangeListener(originChangeListener);
			drivingDirectionButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Uses the coordinates currently in the address fields, including edits not
					// yet saved.
					startGoogleDrivingDirections(driveOrigin.getLat(), driveOrigin.getLng(), driveDestination.getLat(),
							driveDestination.getLng());
				}
			});
		}

		/**
		 * Looks up the rate for the chosen category and travel date; on a match the rate field
		 * changes, which recomputes the estimate through its text listener.
		 */
		private void changeMileageRate() {
			MileageRate rate = MileageRateDataManager.getRegionDataRate(contentViewActivity, classificationSelector.getValue(),
					travelDate.getValue());
			if (rate != null) {
				mileageRateEdit.changeValue(rate.getRate());
			} else {
				// For a travel date in 2019 the missing-table alert names "2019"; its button opens
				// the rate list screen.
				String year = DateUtil.getLocalTimeFormatter("yyyy").format(Long.valueOf(travelDate.getValue()));
				contentViewActivity
						.alert("Rate Table Missing",
								"Rate table for the travel date " + year
										+ " is missing. You can cancel and enter a rate here or or a total estimate value"
										+ "your can check for available and load rate tables or ignore",
								new DialogButton("Mileage Rates...") {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										contentViewActivity.startActivity(MileageRateListViewActivity.class);
									}
								}, DialogButton.cancel());
			}
		}

		/**
		 * Directions are enabled only when both addresses have coordinates and they are not the
		 * same place.
		 */
		private void checkToEnableDrivingDirectionsButton() {
			drivingDirectionButton.setEnabled(isValid(driveOrigin) && isValid(driveDestination)
					&& !driveOrigin.locationEquals(driveDestination));
		}

		private boolean isValid(EditDriveAddressEditText driveDirectionAddress) {
			// A latitude or longitude of exactly 0 counts as no location.
			return driveDirectionAddress.getLng() != 0 && driveDirectionAddress.getLat() != 0;
		}

		/**
		 * A locked rate leaves the estimate as typed; otherwise estimate is distance times rate,
		 * so 25 miles at 0.5 gives 12.5.
		 */
		private void updateRateEstimate() {
			if (lockedMileageRateCheckBox.isChecked()) {
				return;
			}
			double newRate = mileageRateEdit.getValue();
			double newEstValue = manualDistance.getValue() * newRate;
			mileageEditText.changeValue(newEstValue);
		}

		/**
		 * True if any edited widget reports a change since the last markClean; onBackPressed uses
		 * this to decide which pages to save.
		 */
		private boolean isModified() {
			return driveNote.isModified() || driveOrigin.isModified() || driveDestination.isModified()
					|| mileageEditText.isModified() || manualDistance.isModified() || odometerStop.isModified()
					|| odometerStart.isModified() || obdDistance.isModified() || gpsDistance.isModified()
					|| vehicleSelector.isModified() || driveDuration.isModified() || mileageRateEdit.isModified()
					|| lockedMileageRateCheckBox.isModified() || travelDate.isModified() || parkingEditText.isModified()
					|| tollEditText.isModified() || classificationSelector.isModified();
		}

		/**
		 * Called after a successful save so the back dialog does not offer this page again.
		 */
		private void markClean() {
			driveNote.markClean();
			driveOrigin.markClean();
			driveDestination.markClean();
			mileageEditText.markClean();
			manualDistance.markClean();
			odometerStop.markClean();
			odometerStart.markClean();
			obdDistance.markClean();
			gpsDistance.markClean();
			vehicleSelector.markClean();
			driveDuration.markClean();
			mileageRateEdit.markClean();
			lockedMileageRateCheckBox.markClean();
			travelDate.markClean();
			classificationSelector.markClean();
			parkingEditText.markClean();
			tollEditText.markClean();
		}

		/**
		 * Builds an index record from the drive plus the current address fields, so the map shows
		 * addresses edited but not yet saved.
		 */
		private DriveIndexRecord createRecordFromFields() {
			DriveIndexRecord record = new DriveIndexRecord(drive);
			record.setOrigin(driveOrigin.getFormattedAddress());
			record.setOriginLat(driveOrigin.getLat());
			record.setOriginLng(driveOrigin.getLng());

			record.setDestination(driveDestination.getFormattedAddress());
			record.setDestLat(driveDestination.getLat());
			record.setDestLng(driveDestination.getLng());

			record.setEntryDate(entryDate);
			record.setTripId(drive.getString("tripId"));
			return record;
		}

		/**
		 * Opens driving directions with the two coordinate pairs as start and destination, aimed
		 * at the Google Maps app's activity by class name.
		 */
		private void startGoogleDrivingDirections(double originLat, double originLng, double destinationLat, double destinationLng) {

			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
					"http://maps.google.com/maps?" + "saddr=" + originLat + "," + originLng + "&" + "daddr=" + destinationLat + "," + destinationLng));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
			startActivity(intent);
		}

		/**
		 * Chooses the map from mapDrawMode; mode 0 or an unticked box hides the map area.
		 */
		void createDriveMap() {
			final DriveIndexRecord record = createRecordFromFields();
			if (mapDrawMode == 0 || !showMapCheckBox.isChecked()) {
				tripEditorMapLinearLayout.setVisibility(View.GONE);
				return;
			}
			if (mapDrawMode == 1) {
				tripEditorMapLinearLayout.setVisibility(View.VISIBLE);
				StaticWebMapImageView webMapImageView = new StaticWebMapImageView(getContext());
				// The trip id names the image file of this web map.
				webMapImageView.setImageFileName(mileageRecord.getTripId());
				tripEditorMapLinearLayout.removeAllViews();
				tripEditorMapLinearLayout.addView(webMapImageView);

				// Centred on the midpoint of origin and destination: latitudes 40 and 42 give 41.
				webMapImageView.setMapCenter((record.getOriginLat() + record.getDestLat()) / 2,
						(record.getOriginLng() + record.getDestLng()) / 2);
				webMapImageView.addMarker("O", "green", record.getOriginLat(), record.getOriginLng());
				webMapImageView.addMarker("D", "red", record.getDestLat(), record.getDestLng());

				webMapImageView.createMap();
				webMapImageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Tapping the web map opens the destination in the maps app.
						startGoogleMapIntent(record.getDestLat(), record.getDestLng(), record.getDestination());
					}
				});
			} else if (mapDrawMode == 2) {
				tripEditorMapLinearLayout.setVisibility(View.VISIBLE);
				Bitmap tripStartIcon = AndroidLayoutUtil.getLocationIcon(getContext(), Color.rgb(0, 170, 0));
				Bitmap tripEndIcon = AndroidLayoutUtil.getLocationIcon(getContext(), Color.RED);

				EditDriveMapImageView mapView = new EditDriveMapImageView(getContext());
				tripEditorMapLinearLayout.removeAllViews();
				tripEditorMapLinearLayout.addView(mapView);
				mapView.setCacheKey(record.getTripId());

				// Markers, bounds and GPS track are added only when the origin has non-zero
				// coordinates; otherwise an empty map is still created.
				if (record.getOriginLat() != 0 && record.getOriginLng() != 0) {
					final String originTitle = getValueOrDefault(record.getOrigin(), "origin");
					final String destinationTitle = getValueOrDefault(record.getDestination(), "destination");
					StaticMapIcon startMark = mapView.addMarker(originTitle, tripStartIcon, record.getOriginLat(),
							record.getOriginLng());
					StaticMapIcon endMark = mapView.addMarker(destinationTitle, tripEndIcon,
							record.getDestLat(), record.getDestLng());

					// The start marker's bounding box is not editable.
					startMark.setEditableBoundingBox(false);

					startMark.setListener(new StaticMapIcon.MarkerPositionAdaptor() {
						@Override
						public void markerClicked() {
							startGoogleMapIntent(record.getOriginLat(), record.getOriginLng(), originTitle);
						}
					});
					endMark.setListener(new StaticMapIcon.MarkerPositionAdaptor() {
						@Override
						public void markerClicked() {
							startGoogleMapIntent(record.getDestLat(), record.getDestLng(), destinationTitle);
						}
					});
					// Each stored bounds corner widens the view only when both its values are
					// non-zero.
					if (minLat != 0 && minLng != 0) {
						mapView.adjustBounds(new MapLatLng(minLat, minLng));
					}
					if (maxLat != 0 && maxLng != 0) {
						mapView.adjustBounds(new MapLatLng(maxLat, maxLng));
					}
					try {
						// A drive without readable GPS data only logs a warning; the markers are
						// still drawn.
						mapView.setGpsData(GpsDataManager.readObdGpsFile(getContext(), record));
					} catch (IOException e) {
						Syslog.w(e.toString());
					}

				}
				mapView.createMap(null);
			} else {
				// Any other mode builds an interactive map, replacing one built before.
				tripEditorMapLinearLayout.setVisibility(View.VISIBLE);
				try {
					tripEditorScrollview.setScrollingEnabled(true);
					if (customGoogleMapView != null) {
						customGoogleMapView.onDestroy();
					}
					customGoogleMapView = new CustomGoogleMapView(getContext());
					customGoogleMapView.onCreate(savedInstanceState);
					customGoogleMapView.setRecord(record);
					// Page scrolling is turned off while a finger is on the map, so dragging the
					// map does not scroll the page.
					customGoogleMapView.setTouchListener(new CustomGoogleMapView.OnCustomMapViewTouchListener() {
						@Override
						public void onTouch(View mapView, boolean touching) {
							tripEditorScrollview.setScrollingEnabled(!touching);
						}
					});
					tripEditorMapLinearLayout.removeAllViews();
					tripEditorMapLinearLayout.addView(customGoogleMapView);
				} catch (Exception e) {
					contentViewActivity.complain(
							"google play may be out of date. " + "You can use static maps until you update google play");

					Prop.setBoolean(contentViewActivity, "prefUseInteractiveMap", false);
					mapDrawMode = 2;
					interactiveMapFailed = true;
					Syslog.e(e);
				}
			}
		}

		/**
		 * Fills every widget from the drive data, then sets the arrows, page label, map and
		 * directions button; called once per view from onStart.
		 */
		public void setData(int position, DriveIndexRecord mileageRecord, PropertyData driveData) {
			this.position = position;
			this.mileageRecord = mileageRecord;
			this.drive = driveData;

			entryDate = driveData.getLong("entryDate", 0l);
			driveOrigin.setLocation(driveData.getString("origin"), driveData.getDouble("originLat", 0.), driveData.getDouble("originLng", 0.));
			driveDestination.setLocation(driveData.getString("destination"), driveData.getDouble("destLat", 0.),
					driveData.getDouble("destLng", 0.));
			driveNote.setText(driveData.getString("note"));
			obdDistance.setEditable(allowEditGpsObdDistance);
			gpsDistance.setEditable(allowEditGpsObdDistance);
			obdDistance.setEditable(allowEditGpsObdDistance);
			gpsDistance.setEditable(allowEditGpsObdDistance);
			obdDistance.setValue(driveData.getDouble("obdDistance", 0.));
			gpsDistance.setValue(driveData.getDouble("gpsDistance", 0.));
			manualDistance.setValue(driveData.getDouble("manDistance", 0.));
			odometerStart.setValue(driveData.getDouble("odometerStart", 0.));
			odometerStop.setValue(driveData.getDouble("odometerStop", 0.));
			mileageRateEdit.setValue(driveData.getDouble("mileageRate", 0.), driveData.getString("currencyCode"));
			mileageEditText.setValue(driveData.getDouble("estValue", 0.), driveData.getString("currencyCode"));
			parkingEditText.setValue(driveData.getDouble("parkingTotal", 0.));
			tollEditText.setValue(driveData.getDouble("tollTotal", 0.));

			minLat = driveData.getDouble("minLat", 0.);
			minLng = driveData.getDouble("minLng", 0.);
			maxLat = driveData.getDouble("maxLat", 0.);
			maxLng = driveData.getDouble("maxLng", 0.);
			// Summary distance comes from UserUtil.getLegitimateDistance, and its text listener
			// copies it into manual distance.
			summaryDistance.setValue(UserUtil.getLegitimateDistance(driveData));

			travelDate.setValue(driveData.getLong("travelDate", 0));
			driveDuration.setValue(driveData.getLong("duration", 0));
			TripCategoryEnum category = TripCategoryEnum.fromString(driveData.getString("category"));
			classificationSelector.setClassification(category);
			String vehicleName = driveData.getString("vehicleName");
			// A drive whose vehicle name matches no profile shows the default vehicle.
			VehicleProfileRecord vpr = VehicleProfileManager.findVehicleByNameOrDefault(contentViewActivity, vehicleName);
			vehicleSelector.setValue(vpr);

			lockedMileageRateCheckBox.setChecked(driveData.getBoolean("rateLocked", false));
			// The OBD row is hidden only when both the OBD start time and the OBD distance are
			// zero.
			obdLayout.setVisibility(
					driveData.getLong("obdStartTime", 0) == 0 && driveData.getDouble("obdDistance", 0.) == 0. ? View.GONE : View.VISIBLE);
			driveOrigin.setLocation(drive.getString("origin"), drive.getDouble("originLat", 0.), drive.getDouble("originLng", 0.));
			driveDestination.setLocation(drive.getString("destination"), drive.getDouble("destLat", 0.),
					drive.getDouble("destLng", 0.));
			driveNote.setValue(drive.getString("note"));
			obdDistance.setValue(drive.getDouble("obdDistance", 0.));
			gpsDistance.setValue(drive.getDouble("gpsDistance", 0.));
			odometerStart.setValue(drive.getDouble("odometerStart", 0.));
			odometerStop.setValue(drive.getDouble("odometerStop", 0.));
			// The date shown is the index record's travel date, set after the drive's own value.
			travelDate.setValue(mileageRecord.getTravelDate());
			driveDuration.setValue(drive.getLong("duration", 0));

			classificationSelector.setValue(drive.getString("category"));
			int maxRecords = ((DriveRecordPagerActivity) getActivity()).records.size();

			int pageNumber = position;
			// Arrows hide at the ends: with 5 drives, position 0 hides the left arrow and position
			// 4 gives page number 5, which is not below 5, so the right one hides too.
			if (pageNumber == 0) {
				tripEditorLeftTag.setVisibility(View.INVISIBLE);
			} else {
				tripEditorLeftTag.setVisibility(View.VISIBLE);
			}
			pageNumber++;
			if (pageNumber < maxRecords) {
				tripEditorRightTag.setVisibility(View.VISIBLE);
			} else {
				tripEditorRightTag.setVisibility(View.INVISIBLE);
			}

			// With several drives the label reads like "Drive 2 of 5" plus a swipe hint; a single
			// drive gets "Drive 1 of 1" alone.
			if (maxRecords > 1) {
				StringBuilder buf = new StringBuilder();
				buf.append("Drive ").append(pageNumber).append(" of ").append(maxRecords).append("\nswipe left/right");
				pageNumberTexView.setText(buf.toString());
			} else {
				StringBuilder buf = new StringBuilder();
				buf.append("Drive ").append(pageNumber).append(" of ").append(maxRecords);
				pageNumberTexView.setText(buf.toString());
			}
			// Drawn after the address fields are filled, because createRecordFromFields reads
			// them.
			createDriveMap();
			checkToEnableDrivingDirectionsButton();

		}

		/**
		 * The chooser offers an odometer from another drive; the chosen start keeps the distance
		 * by moving stop, so 40000 with distance 12.5 sets stop to 40012.5.
		 */
		void usePreviousOdometer() {
			EditDriveOdometerChooserDialog dialog = new EditDriveOdometerChooserDialog(contentViewActivity);
			dialog.usePreviousOdometer(mileageRecord, odometerStart.getValue(), new EditDriveOdometerChooserDialog.ChangeListener() {
				@Override
				public void changeOdometer(double odometer) {
					odometerStart.changeValue(odometer);
					odometerStop.setValue(manualDistance.getValue() + odometer);
					contentViewActivity.makeToast(
							"Updated Odometer start to " + UserUtil.formatOdometer(contentViewActivity, odometer));
				}
			});
		}

		/**
		 * The chosen stop keeps the distance by moving start, so 40012.5 with distance 12.5 sets
		 * start to 40000.
		 */
		public void useNextOdometer() {
			EditDriveOdometerChooserDialog dialog = new EditDriveOdometerChooserDialog(contentViewActivity);
			dialog.useNextOdometer(mileageRecord, odometerStop.getValue(), new EditDriveOdometerChooserDialog.ChangeListener() {
				@Override
				public void changeOdometer(double odometer) {
					odometerStop.changeValue(odometer);
					odometerStart.setValue(odometer - manualDistance.getValue());
					contentViewActivity.makeToast("Updated Odometer stop to " + UserUtil.formatOdometer(contentViewActivity, odometer));
				}
			});
		}

		/**
		 * Sets only the start reading and shows it in a toast; stop and distance are left
		 * unchanged.
		 */
		private void mapOdometerStartFromPrevious(double odometer) {
			odometerStart.changeValue(odometer);
			contentViewActivity.makeToast("Updated Odometer start to " + UserUtil.formatOdometer(getContext(), odometer));
		}

		/**
		 * Null and empty strings both give the default title.
		 */
		private String getValueOrDefault(String value, String defaultValue) {
			if (value == null || value.isEmpty()) {
				return defaultValue;
			}
			return value;
		}

		/**
		 * Builds a geo URI centred on the point and querying the same point, with the label
		 * URI-encoded so spaces or brackets in an address do not break the query.
		 */
		private void startGoogleMapIntent(double lat, double lng, String text) {
			StringBuilder buf = new StringBuilder();
			buf.append("geo:");
			buf.append(lat).append(",").append(lng);
			buf.append("?q=");
			buf.append(lat).append(",").append(lng);
			buf.append("(").append(Uri.encode(text)).append(")");
			Uri gmmIntentUri = Uri.parse(buf.toString());
			Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
			mapIntent.setPackage("com.google.android.apps.maps");
			startActivity(mapIntent);
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			// The interactive map follows the fragment's lifecycle, so destroy, pause and resume
			// are passed on to it.
			if (customGoogleMapView != null) {
				customGoogleMapView.onDestroy();
				customGoogleMapView.removeAllViews();
			}
		}

		@Override
		public void onPause() {
			super.onPause();
			if (customGoogleMapView != null) {
				customGoogleMapView.onPause();
			}
		}

		@Override
		public void onResume() {
			super.onResume();
			if (customGoogleMapView != null) {
				customGoogleMapView.onResume();
			}
		}

		/**
		 * Saving clears any delete mark, copies the screen into the drive, writes it, refreshes
		 * the index record and marks the widgets clean; on failure they stay modified, so the back
		 * dialog still offers the save.
		 */
		void saveData() {
			try {
				deleted = false;
				updateDriveFromScreen();
				DriveDataManager.saveDriveDataUpdateReviewDate(getContext(), Collections.singletonList(drive));
				mileageRecord.readFromProperty(drive);
				DriveListViewActivity.recordsUpdated = true;
				markClean();
			} catch (IOException e) {
				contentViewActivity.askToReportError("Failed to save drive ", e);
			}
		}

		/**
		 * Copies the screen's values into the drive data without writing it.
		 */
		void updateDriveFromScreen() {
				// Stop is recomputed from start plus distance before writing, so start 1000 and
				// distance 25.4 are always stored with stop 1025.4.
				odometerStop.setValue(odometerStart.getValue() + manualDistance.getValue());
				drive.setDoublePMiles("manDistance", manualDistance.getValue());
				drive.setMileageRate("mileageRate", mileageRateEdit.getValue());
				// The mileage value is stored under both "estValue" and "mileage".
				drive.setCurrency("estValue", mileageEditText.getValue());
				drive.setCurrency("mileage", mileageEditText.getValue());
				drive.setBoolean("rateLocked", lockedMileageRateCheckBox.getValue());
				// Estimated value adds parking and tolls to the mileage value: 12.5 plus 3 plus 2
				// gives 17.5.
				double estValue = mileageEditText.getValue() + parkingEditText.getValue() + tollEditText.getValue();
				drive.setCurrency("estimatedValue", estValue);
				drive.setLong("travelDate", travelDate.getValue());
				drive.setLong("duration", driveDuration.getValue());
				drive.setString("category", classificationSelector.getValue().name());
				drive.setString("vehicleName", vehicleSelector.getVehicleName());
				drive.setDoublePMiles("odometerStart", odometerStart.getValue());
				drive.setDoublePMiles("odometerStop", odometerStop.getValue());
				drive.setDoublePMiles("gpsDistance", gpsDistance.getValue());
				drive.setDoublePMiles("obdDistance", obdDistance.getValue());
				drive.setString("note", driveNote.getText());

				drive.setString("origin", driveOrigin.getFormattedAddress());
				drive.setDoubleP6("originLat", driveOrigin.getLat());
				drive.setDoubleP6("originLng", driveOrigin.getLng());
				drive.setString("destination", driveDestination.getFormattedAddress());
				drive.setDoubleP6("destLat", driveDestination.getLat());
				drive.setDoubleP6("destLng", driveDestination.getLng());
				drive.setCurrency("tollTotal", tollEditText.getValue());
				drive.setCurrency("parkingTotal", parkingEditText.getValue());
		}

		/**
		 * Only marks the page; onBackPressed deletes it once the user confirms Save, and a later
		 * saveData clears the mark.
		 */
		public void deleteData() {
			deleted = true;
		}
	}

	/**
	 * Writes a heading and then one trip id per line for the given pages; it is used for both
	 * deleted and modified pages.
	 */
	private void appendText(StringBuilder sb, String text, int maxCount, List<DrivePageViewFragment> deletedPages) {
		sb.append(text).append(":\n");
		// Above maxCount, only the first maxCount trip ids are listed, plus a count of the
		// rest. For example 13 pages with max 10 list 10 ids, then "3 more...".
		if (deletedPages.size() > maxCount) {
			int count = 0;
			for (DrivePageViewFragment dpvf : deletedPages) {
				if (++count > maxCount) {
					break;
				}
				sb.append(dpvf.mileageRecord.getTripId()).append("\n");
			}
			sb.append(deletedPages.size() - maxCount).append(" more...\n");
		} else {
			for (DrivePageViewFragment dpvf : deletedPages) {
				sb.append(dpvf.mileageRecord.getTripId()).append("\n");
			}
		}
	}

	/**
	 * Returns only the pages built so far; slots the pager never filled are left out.
	 */
	List<DrivePageViewFragment> getViewedPages() {
		List<DrivePageViewFragment> pages = new ArrayList<>();
		// no pages exist when there were no records to display
		if (viewedDrivePages == null) {
			return pages;
		}
		for (DrivePageViewFragment v : viewedDrivePages) {
			if (v != null)
				pages.add(v);
		}
		return pages;
	}

}
