/*
 * Shows the installed mileage-rate tables and acts as the hub for adding, editing, deleting and
 * recomputing them. loadFiles reads the saved tables through MileageRateDataManager on every
 * onStart, so changes made in the edit or install screens appear on return. When no tables are
 * installed it immediately offers a source dialog. The dialog's choice either starts
 * MileageRateInstallActivity after setting its static useBuiltIn flag, or creates a blank table
 * and opens it for editing. Row taps open MileageRateEditActivity for that table, and checkbox
 * selections decide which menu items are enabled and which tables delete or recompute act on.
 */
package com.solvenix.mileagetracker;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.solvenix.log.Syslog;
import com.solvenix.mileagetracker.data.MileageRateData;
import com.solvenix.mileagetracker.data.MileageRateDataManager;
import com.solvenix.milesfortax.R;
import com.solvenix.support.MileageRateListView;
import com.solvenix.ui.ContentView;
import com.solvenix.ui.DialogButton;
import com.solvenix.ui.UIEIgnored;
import com.solvenix.util.DateUtil;
import com.solvenix.util.FileUtils;

import java.util.GregorianCalendar;
import java.util.List;

@ContentView(R.layout.activity_mileage_rate_list_view)
@UIEIgnored
public class MileageRateListViewActivity extends MileageRateUpdateActivity {
    private MileageRateListView listView;
    /**
     * Index into mileageRateTitles of the option checked in the source dialog. It starts at 0, the
     * website, and is passed as the dialog's initial checked item, so later dialogs in this
     * activity show the last choice.
     */
    private int selectedOption;
    /**
     * Order matters: askToInstallTables maps index 0 to the website install, 1 to the built-in
     * install and 2 to an empty table.
     */
    public static final String[] mileageRateTitles = {"Website (network required)", "Built in - US 2016 to 2021", "Empty Table"};
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mileage_rate_list_view);
        this.listView = this.findViewById(R.id.activity_mileage_rate_list_view);
    }
    @Override
    protected void onStart() {
        super.onStart();
        // Reloading here rather than in onCreate refreshes the list each time the screen becomes
        // visible again.
        loadFiles();
    }
    /**
     * With no tables installed, the handlers are not set and the source dialog is shown, so the
     * dialog appears on every start until a table exists. Otherwise a row tap hands the table to
     * the edit screen through a static reference before starting it.
     */
    private void loadFiles() {
        setTitle("Installed Tables");
        List<MileageRateData> list = MileageRateDataManager.readFiles(this);
        listView.setData(list);
        listView.setShowSelectCheckBox(true);
        listView.setSelectCheckBoxTitle("Select");
        if (list.isEmpty()) {
            askToInstallTables("Mileage Estimate Table Required", "Mileage estimate table is required please choose an option below");
        } else {
            listView.setPanelNavigationHandler(new MileageRateData.SelectHandler() {
                @Override
                public void tableSelected(MileageRateData table) {
                    MileageRateEditActivity.setReference(table);
                    startActivity(MileageRateEditActivity.class);
                }
            });
            // Checkbox taps need no action here, because the selection is read back from the list
            // when the menu is prepared or used.
            listView.setCheckBoxSelectHandler(new MileageRateData.SelectHandler() {
                @Override
                public void tableSelected(MileageRateData table) {
                }
            });
        }
    }
    private void askToInstallTables(String title, String msg) {
        Syslog.i("asking to install tables for " + msg);
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(title);
        // A choice only records the index, and nothing happens until OK is pressed.
        builder.setSingleChoiceItems(mileageRateTitles, selectedOption, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectedOption = which;
            }
        });
        builder.setCancelable(true);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Any index other than 1 or 2 falls through to the website install, the same as 0.
                if (selectedOption == 0) {
                    MileageRateInstallActivity.useBuiltIn = false;
                    startActivity(MileageRateInstallActivity.class);
                } else if (selectedOption == 1) {
                    MileageRateInstallActivity.useBuiltIn = true;
                    startActivity(MileageRateInstallActivity.class);
                } else if (selectedOption == 2) {
                    createEmptyTable();
                } else {
                    MileageRateInstallActivity.useBuiltIn = false;
                    startActivity(MileageRateInstallActivity.class);
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        final AlertDialog dialog = builder.create();
        // The dialog is registered with the context through setPanel before it is shown.
        getContext().setPanel(dialog);
        dialog.show();
    }
    /**
     * Creates a table for US dollars and miles that spans the current calendar year, saves it,
     * then opens it for editing. The start is 1 January 00:00:00 plus one second and the end is 31
     * December 23:59:59, with each calendar switched to UTC before its time is read. The table is
     * saved before the edit screen starts, so it is listed even if editing is abandoned.
     */
    private void createEmptyTable() {
        MileageRateData data = new MileageRateData();
        data.setCurrencyCode("USD");
        data.setTitle("Manually Entered Rates");
        data.setCurrencySymbol("$");
        data.setDistanceUnit("mi");
        data.setRegionCode("US");
        long now = System.currentTimeMillis();
        GregorianCalendar calendar = new GregorianCalendar();
        GregorianCalendar startE = new GregorianCalendar(calendar.get(GregorianCalendar.YEAR), GregorianCalendar.JANUARY, 1, 0, 0, 0);
        startE.setTimeZone(DateUtil.getTimeZoneUtc());
        data.setStartDate(startE.getTimeInMillis() + 1000L);
        GregorianCalendar endE = new GregorianCalendar(calendar.get(GregorianCalendar.YEAR), GregorianCalendar.DECEMBER, 31, 23, 59, 59);
        endE.setTimeZone(DateUtil.getTimeZoneUtc());
        data.setEndDate(endE.getTimeInMillis());
        data.setDescription("Manually entered Mileage on " + DateUtil.formatDateAndTime(now));
        MileageRateDataManager.save(this, data);
        MileageRateEditActivity.setReference(data);
        startActivity(MileageRateEditActivity.class);
        makeToast("installed empty table");
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_mileage_rate_list_view, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Delete and update are enabled only when at least one table is checked.
        boolean atLeastOneSelected = !listView.getSelected().isEmpty();
        MenuContentAppender.setMenuEnabled(menu, atLeastOneSelected, R.id.menu_file_delete_selected);
        MenuContentAppender.setMenuEnabled(menu, atLeastOneSelected, R.id.menu_item_update_mileage_rates);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.menu_item_help) {
            startHelpActivity("activity_mileage_rates.html");
            return true;
        }
        if (id == R.id.menu_item_reset_mileage_rates) {
            reset();
            return true;
        }
        if (id == R.id.menu_file_delete_selected) {
            deleteSelect();
            return true;
        }
        if (id == R.id.menu_item_select_all) {
            // Acts as a toggle: if any table is selected all are cleared, otherwise all are
            // selected. With 1 of 3 selected, a press clears all three.
            boolean hasSelected = listView.hasSelected();
            for (MileageRateData frd : listView.getData()) {
                frd.setSelected(!hasSelected);
            }
            listView.modelChanged();
            return true;
        }
        // Both add items open the same source dialog that is used when no tables exist.
        if (id == R.id.menu_item_add || id == R.id.menu_item_add_rate_dialog) {
            askToInstallTables("Add mileage table", "Please choose the source or type of table you want to add.");
            return true;
        }
        if (id == R.id.menu_item_update_mileage_rates) {
            alert("Update Selected drives", "Do you want to update the mileage estimate on corresponding drives based on travel date matching tables currently installed?",
                    new DialogButton("Update") {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Recomputes from the tables selected at the moment the user confirms,
                            // with no completion callback.
                            updateAffectedDrives(listView.getSelected(), null);
                        }
                    },
                    DialogButton.cancel());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Deletes every checked table after confirmation and then reloads, which shows the install
     * prompt if nothing remains.
     */
    public void deleteSelect() {
        alert("Reset Mileage", "Delete selected tables", new DialogButton("OK") {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                for (MileageRateData data : listView.getData()) {
                    if (data.isSelected()) {
                        MileageRateDataManager.delete(getContext(), data);
                    }
                }
                loadFiles();
                makeToast("Mileage rates deleted");
            }
        }, new DialogButton("Cancel") {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismissPanel();
            }
        });
    }
    /**
     * Removes the whole table directory, not only the listed files, then reloads. If the list then
     * reads empty, the source dialog comes up and offers the built-in tables again.
     */
    public void reset() {
        alert("Reset Mileage", "Delete all mileage tables. Will provide option to install built-in original values", new DialogButton("OK") {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                FileUtils.deleteRecursive(MileageRateDataManager.getDirectory(getContext()));
                loadFiles(); // clear
                makeSnackBar("Mileage rates deleted");
            }
        }, new DialogButton("Dismiss") {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismissPanel();
            }
        });
    }
    /**
     * Saves without reloading the list.
     */
    public void save(MileageRateData mileageRateData) {
        MileageRateDataManager.save(getContext(), mileageRateData);
        makeSnackBar("Mileage Expense table saved");
    }
    /**
     * Deletes the one given table after confirmation, then reloads the list.
     */
    public void delete(MileageRateData mrd) {
        alert("Delete Mileage",
                "Delete Mileage Expense Table: " + mrd.getTitle(),
                new DialogButton("OK") {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MileageRateDataManager.delete(getContext(), mrd);
                        loadFiles();
                        makeSnackBar("Mileage Expense table deleted");
                    }
                }, DialogButton.cancel());
    }
}
