/*
 * Lets the user pick mileage-rate tables from one of two sources, the website or a built-in raw
 * resource, and install the chosen ones. The static useBuiltIn flag decides which source the
 * region chooser's listener lists. Both paths fill the shared list view and then call
 * checkControlButtons, so the install button follows the selection. Installing saves each selected
 * table through MileageRateDataManager. It then offers to recompute drive estimates with the
 * inherited updateAffectedDrives, or to leave the screen.
 */
package com.solvenix.mileagetracker;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.solvenix.datatools.property.PropertyData;
import com.solvenix.mileagetracker.control.ControlData;
import com.solvenix.mileagetracker.data.MileageRateData;
import com.solvenix.mileagetracker.data.MileageRateDataManager;
import com.solvenix.milesfortax.R;
import com.solvenix.support.MileageRateListView;
import com.solvenix.support.MileageRateRegionOptionChooser;
import com.solvenix.transport.HttpCategory;
import com.solvenix.transport.HttpHandler;
import com.solvenix.ui.ContentView;
import com.solvenix.ui.DialogButton;
import com.solvenix.ui.UIEIgnored;
import com.solvenix.util.DateUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@ContentView(R.layout.activity_mileage_rate_installer)
@UIEIgnored
public class MileageRateInstallActivity extends MileageRateUpdateActivity {
    private MileageRateListView listView;
    private MileageRateRegionOptionChooser regionChooser;
    private Button installButton;
    private TextView resultFoundSummaryTextView;
    /**
     * Read only when the region chooser reports a change, and set by MileageRateListViewActivity
     * before it starts this screen. Because it is static, the last value set stays in effect for
     * every later instance. It starts false, which selects the website source.
     */
    public static boolean useBuiltIn = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mileage_rate_installer);
        this.listView = this.findViewById(R.id.activity_mileage_install_list_view);
        this.installButton = this.findViewById(R.id.activity_mileage_install_button);
        this.resultFoundSummaryTextView = this.findViewById(R.id.activity_mileage_install_results_text_view);
        // Tapping a row's panel toggles that table's selection, then redraws the list and
        // refreshes the install button. A checkbox tap only needs the button refresh, as the
        // checkbox handler below shows.
        listView.setPanelNavigationHandler(new MileageRateData.SelectHandler() {
            @Override
            public void tableSelected(MileageRateData table) {
                table.setSelected(!table.isSelected());
                // toggle
                listView.modelChanged();
                checkControlButtons();
            }
        });
        listView.setCheckBoxSelectHandler(new MileageRateData.SelectHandler() {
            @Override
            public void tableSelected(MileageRateData table) {
                checkControlButtons();
            }
        });
        this.regionChooser = findViewById(R.id.activity_mileage_install_region_chooser);
        // Each region change reloads the list from the source chosen by useBuiltIn. The website
        // path uses the chosen value as the file to request.
        regionChooser.setListener(new MileageRateRegionOptionChooser.OptionChangeListener() {
            @Override
            public void optionChanged(String newValue) {
                if (useBuiltIn) {
                    listBuiltInTables();
                } else {
                    listWebSiteTables();
                }
            }
        });
        // Sets the starting region value to All, after the listener is registered.
        regionChooser.changeValue("All");
        installButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                installSelected();
            }
        });
    }
    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Requests the tables for the current region value from the mileage service and fills the
     * list. The request and signature are built on the calling thread, the post and parsing run in
     * doInBackground, and the list is only touched in onPostExecute. A null tax_table list is
     * reported as an error. An empty one clears the list and shows Results: 0. Otherwise the
     * converted tables are shown with checkboxes titled Install.
     */
    void listWebSiteTables() {
        setTitle("MilesforTax Website");
        final String fileUrl = regionChooser.getValue();

        PropertyData req = ControlData.createRequestForTicket();
        req.setProperty("fileUrl", fileUrl);
        // The same value goes out as both fileUrl and serverFileId, and setSignature is called
        // only after the last property is set.
        req.setProperty("serverFileId", fileUrl);
        req.setSignature();
        new BackgroundTask(getContext()) {
            protected HttpHandler http;
            protected PropertyData resp;
            protected List<PropertyData> rateDataList;

            @Override
            public void doInBackground() throws Exception {
                http = new HttpHandler(HttpCategory.MILEAGE_DATA);
                http.doPost(MILEAGE_JSP_SERVICE, req);
                resp = http.toPropertiesData();

                rateDataList = resp.getPropertyDataList("tax_table");
            }

            @Override
            public void onException(Exception exception) {
                getContext().askToReportError("Failed to update mileage table. Server reports an error", exception);
            }

            @Override
            public void onPostExecute() {
                if (rateDataList == null) {
                    askToReportError("No rate list found for " + fileUrl, new Exception("No Mileage rates " + fileUrl));
                    return;
                }
                if (rateDataList.isEmpty()) {
                    taskComplete("No Mileage Rates", "There were no mileage rates for found for " + fileUrl, new DialogButton("OK") {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    listView.setData(new ArrayList<>());
                    setResultTextViewSize(0);
                    checkControlButtons();
                    return;
                }

                List<MileageRateData> restoredList = new ArrayList<>();
                for (PropertyData pd : rateDataList) {
                    MileageRateData data = new MileageRateData();
                    data.readFrom(pd);
                    // Each downloaded table keeps its own file id as its server file id.
                    data.setServerFileId(data.getFileId());
                    restoredList.add(data);
                }

                // Arguments are passed as o2, o1, so the order is the reverse of longCompare's
                // order of end dates. With an ascending compare, a table with a later end date is
                // listed above one with an earlier end date.
                Collections.sort(restoredList, new Comparator<MileageRateData>() {
                    @Override
                    public int compare(MileageRateData o1, MileageRateData o2) {
                        return DateUtil.longCompare(o2.getEndDate(), o1.getEndDate());
                    }
                });
                listView.setData(restoredList);
                setResultTextViewSize(restoredList.size());
                checkControlButtons();
                listView.setShowSelectCheckBox(true);
                listView.setSelectCheckBoxTitle("Install");
                // Registered again each time website results arrive, so checkbox taps keep the
                // install button in step with the new data.
                listView.setCheckBoxSelectHandler(new MileageRateData.SelectHandler() {
                    @Override
                    public void tableSelected(MileageRateData table) {
                        checkControlButtons();
                    }
                });
            }
        }.start("Fetch Mileage", "Updating mileage rate table from website");
    }

    /**
     * Shows the count as, for example, Results: 12.
     */
    private void setResultTextViewSize(int size) {
        String value = "Results: " + size;
        resultFoundSummaryTextView.setText(value);
    }

    /**
     * Lists the tables read synchronously from the bundled default resource and preselects those
     * whose period contains the current time.
     */
    private void listBuiltInTables() {
        setTitle("Built In Tables");
        listView.setSelectCheckBoxTitle("Install Table");
        listView.setShowSelectCheckBox(true);
        listView.setCheckBoxSelectHandler(new MileageRateData.SelectHandler() {
            @Override
            public void tableSelected(MileageRateData table) {
                checkControlButtons();
            }
        });
        List<MileageRateData> list = MileageRateDataManager.readDefault(getContext(), "", R.raw.tax_rates_default);
        // preselect the tables covering the current time
        long now = System.currentTimeMillis();
        for (MileageRateData mrdd : list) {
            // Both ends are inclusive, so a table is preselected when now equals its exact start
            // or end millisecond as well as anywhere between them.
            if (mrdd.getStartDate() <= now && now <= mrdd.getEndDate()) {
                mrdd.setSelected(true);
            }
        }
        listView.setData(list);
        checkControlButtons();
    }

    /**
     * Called after every selection or data change in this screen, so Install is enabled only while
     * at least one listed table is selected.
     */
    public void checkControlButtons() {
        installButton.setEnabled(listView.hasSelected());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_mileage_rate_list_install, menu);
        return super.onCreateOptionsMenu(menu);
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
        // This only selects. Unlike the installed-tables screen, a second press does not clear the
        // selection.
        if (id == R.id.menu_item_select_all) {
            for (MileageRateData data : listView.getData()) {
                data.setSelected(true);
            }
            listView.modelChanged();
            checkControlButtons();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Saves every selected table in list order and remembers them, so the optional recompute
     * covers exactly the tables just installed. installCount always equals installed.size(); with
     * two tables selected the toast reads Installed 2 Tables.
     */
    public void installSelected() {
        final List<MileageRateData> installed = new ArrayList<>();
        int installCount = 0;
        for (MileageRateData data : listView.getData()) {
            if (data.isSelected()) {
                MileageRateDataManager.save(this, data);
                installed.add(data);
                ++installCount;
            }
        }
        makeToast("Installed " + installCount + " Tables");
        // consider updating drives
        alert("New table install complete", "Do you want to update the estimates on corresponding drives based on travel date matching the new tables?\n\nYou can skip this step and choose update the drive data later.",
                new DialogButton("Update") {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The completion callback does nothing, so after recomputing the user
                        // stays on this screen.
                        updateAffectedDrives(installed, new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                    }
                }, new DialogButton("No Thanks") {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Skipping the recompute leaves the screen the same way as the back
                        // button.
                        onBackPressed();
                    }
                });
    }

}
