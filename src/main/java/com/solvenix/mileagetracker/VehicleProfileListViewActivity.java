package com.solvenix.mileagetracker;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import com.solvenix.mileagetracker.data.VehicleProfileManager;
import com.solvenix.mileagetracker.data.VehicleProfileRecord;
import com.solvenix.milesfortax.R;
import com.solvenix.support.VehicleProfileListView;
import com.solvenix.ui.ContentViewActivity;
import com.solvenix.ui.DialogButton;
import com.solvenix.ui.UIEIgnored;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity listing the vehicle profiles.
 */
@UIEIgnored
public class VehicleProfileListViewActivity extends ContentViewActivity
{
	/**
	 * A null list means getVehicleProfiles could not read the store. populateProfileTable shows an
	 * error for that case.
	 */
	private List<VehicleProfileRecord> vehicleProfileList = new ArrayList<>();
	private VehicleProfileListView vehicleProfileTable;

	/**
	 * build the layout hosting the vehicle profile list.
	 * 
	 * @param savedInstanceState
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

		LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        vehicleProfileTable = new VehicleProfileListView(this);
        layout.addView(vehicleProfileTable);

    	setContentView(layout);
    }


	@Override
	protected void onStart()
	{
		super.onStart();
		// Reloaded on every start so that changes made in the editor show when returning here.
		vehicleProfileList = VehicleProfileManager.getVehicleProfiles(this);
		populateProfileTable();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu items for use in the action bar
		getMenuInflater().inflate(R.menu.activity_vehicle_profile, menu);
		return super.onCreateOptionsMenu(menu);
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // enable the add menu item only while fewer than five vehicle profiles exist
        MenuContentAppender.setMenuEnabled(menu, vehicleProfileList != null && vehicleProfileList.size() < 5, R.id.menu_item_add);
        return super.onPrepareOptionsMenu(menu);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		@SuppressWarnings("ConstantConditions")
        final int id = item.getItemId();

		if (id == R.id.menu_item_help)
		{
			startHelpActivity("activity_vehicle_profile.html");
			return true;
		}
		else if (id == R.id.menu_item_add)
		{
			addVehicleProfile();
			return true;
		}
		else if (id == R.id.menu_location_based_classifier)
		{
			startActivity(AddressListViewActivity.class);
			return true;
		}
		else if (id == R.id.menu_item_order_of_precedence)
		{
			MainActivity.setOrderOfPrecedence(this);
			return true;
		}
		else if (id == R.id.menu_goto_automated_starter)
		{
			startActivity(ApplicationSettingsPagerActivity.createStartIntent(this, 2));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

    @Override
    public void systemBluetoothStateChanged() {
        super.systemBluetoothStateChanged();
        // Redraws the already loaded list without reading the store again.
        vehicleProfileTable.setData(vehicleProfileList);
    }

    /**
	 * Read data from the vehicle profile catalog and populate the page using all the available entries.
	 * <ul>
	 * <li>An error is shown when the vehicle profile list could not be read.
	 * <li>When the list is empty the user is offered to create a default profile.
	 * </ul>
	 */
	private void populateProfileTable()
	{
		if (null == vehicleProfileList)
		{
			alert("I/O Error", "There was some issue with access to the application data. " + "You may consider checking the application permissions cannot access vehicle profiles",
					new DialogButton("Dismiss")
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// NO OP
						}
					});
		}
		else
		{
			vehicleProfileTable.setData(vehicleProfileList);
			invalidateOptionsMenu();

			// With no profiles, OK creates a default one, while Dismiss leaves this activity.
			if (vehicleProfileList.isEmpty())
			{
				alert("No Vehicle Profile",
						"Vehicle profile is required. Application will not work without a profile. Created a profile?",
						new DialogButton("OK")
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								createDefaultProfile();
							}
						},
						new DialogButton("Dismiss")
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								onBackPressed();
							}
						});
			}
		}
	}

	/**
	 * For any situation when there is no profile in the vehicle profile store. Creates, saves and shows a default
	 * profile.
	 */
	private void createDefaultProfile()
	{
		VehicleProfileRecord record = VehicleProfileManager.createDefaultProfile(this);
		// expand the view
		record.setExpanded(true);
        // The record is added to the list before repopulating, so populateProfileTable finds the
        // list non-empty and does not offer the default profile again.
        vehicleProfileList.add(record);
		VehicleProfileManager.saveFile(this, record);
		populateProfileTable();
		makeSnackBar("Saved " + record.getVehicleName());
	}

	/**
	 * create a new vehicle profile record, save it and show it at the top of the list.
	 */
	public void addVehicleProfile() {
		// The count is taken before the insert. Inserting at index 0 shows the new record first.
		VehicleProfileRecord record = VehicleProfileManager.createVehicleProfileRecord(vehicleProfileList.size());
		vehicleProfileList.add(0,record);
		VehicleProfileManager.saveFile(this, record);
		populateProfileTable();
    }



}
