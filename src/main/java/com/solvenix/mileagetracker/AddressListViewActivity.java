/*
 * Shows stored addresses in a list that can be filtered, sorted and optionally split into
 * unreviewed and reviewed halves, and applies bulk operations to the user's selection. Most search
 * widgets (search text, classification mask, start and stop dates, named preset ranges) call
 * loadAddresses. It reads index records for the chosen date range through AddressDataManager in a
 * BackgroundTask, filters and sorts them by preference, and passes the result to
 * loadListViewWithAddresses. The records field holds the last loaded list and is the source for
 * every selection query; the selected flag lives on each AddressData itself. Menu and button
 * operations (mark reviewed, merge, reclassify, resolve, delete) read that selection and end by
 * reloading or by clearing the selection. The static indexChanged flag asks for a reload at the
 * next onStart.
 */
package com.solvenix.mileagetracker;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvenix.log.Syslog;
import com.solvenix.mileagetracker.control.ColorThemes;
import com.solvenix.mileagetracker.control.Prop;
import com.solvenix.mileagetracker.data.AddressData;
import com.solvenix.mileagetracker.data.AddressDataManager;
import com.solvenix.mileagetracker.data.Haversine;
import com.solvenix.milesfortax.R;
import com.solvenix.support.AddressListView;
import com.solvenix.support.CheckBoxPreferenceView;
import com.solvenix.support.ClearableEditText;
import com.solvenix.support.DateRangePresetMenu;
import com.solvenix.support.ListViewSearchClassificationSelector;
import com.solvenix.support.ResizableVerticalSplitView;
import com.solvenix.support.ReverseCheckBox;
import com.solvenix.support.SearchDateCheckBox;
import com.solvenix.support.TextChangeListener;
import com.solvenix.support.TimeChangeListener;
import com.solvenix.support.TimeRangeChangeListener;
import com.solvenix.ui.ContentView;
import com.solvenix.ui.ContentViewActivity;
import com.solvenix.ui.DialogButton;
import com.solvenix.ui.UIEIgnored;
import com.solvenix.ui.UIElementUtil;
import com.solvenix.util.DateUtil;
import com.solvenix.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

@ContentView(value = R.layout.activity_address_list_view)
@UIEIgnored
public class AddressListViewActivity extends ContentViewActivity {
    /**
     * Upper list from the layout; when the split mode is off it is the only list shown.
     */
    private AddressListView addressListView;
    /**
     * Lower list, created in code rather than found in the layout; it is attached to splitView
     * only in unreviewed-first mode, but modelChanged notifies it in every mode.
     */
    private AddressListView reviewedAddressListView;
    private View addressFilter;
    private ListViewSearchClassificationSelector addressClassSelector;
    private LinearLayout classificationSearch;
    private TextView addressCountTextView;
    private ClearableEditText searchWordEditText;
    private SearchDateCheckBox startDateSelector;
    private SearchDateCheckBox stopDateSelector;
    private DateRangePresetMenu presetMenu;
    /**
     * Static, so it is shared by every instance of this activity; it is set by setIndexChanged or
     * by opening the settings dialog, and onStart consumes it.
     */
    private static boolean indexChanged;
    private ReverseCheckBox selectAllCheckBox;
    private ResizableVerticalSplitView splitView;
    private LinearLayout quickOpButtonRow;
    /**
     * Starts empty so the selection helpers work before the first load; loadListViewWithAddresses
     * replaces it as a whole, and in split mode it holds both halves.
     */
    private List<AddressData> records = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address_list_view);
        LinearLayout abg = findViewById(R.id.address_list_view_background);
        abg.setBackgroundColor(ColorThemes.regularEnabledListViewBackgroundColor);
        addressListView = findViewById(R.id.addressListActivity_addressListView);
        addressFilter = findViewById(R.id.addressEditorActivity_addressFilter);
        // The filter panel starts hidden; the show-search menu item or a custom preset range opens
        // it, and Back can close it when the back-clears preference is on.
        addressFilter.setVisibility(View.GONE);
        classificationSearch = findViewById(R.id.addressListActivity_addressClassificationSearchLayout);
        addressClassSelector = findViewById(R.id.addressListActivity_ClassificationSelector);
        searchWordEditText = findViewById(R.id.addressListActivity_SearchDescriptionEditText);
        startDateSelector = findViewById(R.id.addressListActivity_searchStartDateSearchCheckBox);
        stopDateSelector = findViewById(R.id.addressListActivity_searchEndDateSearchCheckBox);
        addressCountTextView = findViewById(R.id.addressListActivity_addressCountTextView);
        selectAllCheckBox = findViewById(R.id.addressListActivity_selectAllCheckBox);
        splitView = findViewById(R.id.addressListActivity_addressSplitView);
        quickOpButtonRow = findViewById(R.id.addressListActivity_quickOpButtonRow);

        selectAllCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The box's new checked state is copied to every loaded record, covering both
                // halves when the view is split.
                selectAll(selectAllCheckBox.isChecked());
            }
        });

        searchWordEditText.setImeSearchListener(new ClearableEditText.ChangeListener() {
            @Override
            public void performImeAction() {
                loadAddresses();
            }
        });
        // Every edit of the search text starts a full read, filter and sort pass; the IME search
        // action above does the same.
        searchWordEditText.addTextChangedListener(new TextChangeListener() {
            @Override
            public void afterTextChanged(Editable s) {
                loadAddresses();
            }
        });

        // A mask of -1 has every bit set, so filterData initially passes any category whose own
        // mask has at least one bit set.
        addressClassSelector.setSelectionMask(-1);
        addressClassSelector.setListener(new ListViewSearchClassificationSelector.SelectionChangeListener() {
            @Override
            public void selectionChanged(int selectionMask) {
                loadAddresses();
            }
        });

        reviewedAddressListView = new AddressListView(this);

        presetMenu = findViewById(R.id.addressListActivity_PresetMenusSelector);
        stopDateSelector.setStopDateChooser(true);
        // A named range writes both dates, saves the preset name under the key restored at the end
        // of onCreate, then reloads. A custom range instead opens the filter panel and fills in
        // the dates, and this branch makes no loadAddresses call.
        presetMenu.setTimeRangeChangeListener(new TimeRangeChangeListener() {
            @Override
            public void selectTimeRange(long startDate, long stopDate) {
                startDateSelector.setValue(startDate);
                stopDateSelector.setValue(stopDate);
                Prop.setString(getContext(), "prefAddressListViewSearchPeriodPreset", presetMenu.getValue());
                loadAddresses();
            }

            @Override
            public void selectCustomRange(long startTime, long stopTime) {
                addressFilter.setVisibility(View.VISIBLE);
                startDateSelector.setValue(startTime);
                stopDateSelector.setValue(stopTime);
            }
        });

        // A change to either date bound reloads the list with the new range.
        startDateSelector.setTimeChangeListener(new TimeChangeListener() {
            @Override
            public void setTime(long timeInMillis) {
                loadAddresses();
            }
        });
        stopDateSelector.setTimeChangeListener(new TimeChangeListener() {
            @Override
            public void setTime(long timeInMillis) {
                loadAddresses();
            }
        });

        // Applies the classification-layout visibility preference before the saved preset is
        // restored.
        hideShowClassificationSearch();
        // onCreate never calls loadAddresses directly; the date range comes from restoring the
        // saved preset into the menu.
        String value = Prop.getString(this, "prefAddressListViewSearchPeriodPreset");
        presetMenu.changeValue(value);
    }

    /**
     * Sets the flag on each record in records, then modelChanged refreshes both lists and the
     * quick-operation row; with no records only the refresh happens.
     */
    private void selectAll(boolean selectAll) {
        for (AddressData addressData : records) {
            addressData.setSelected(selectAll);
        }
        modelChanged();
    }

    /**
     * Both list views are notified even when the lower one is not attached, and the
     * quick-operation row is then shown or hidden to match the selection.
     */
    private void modelChanged() {
        addressListView.dataModelChanged();
        reviewedAddressListView.dataModelChanged();
        checkButtonRow();
    }

    /**
     * Stops at the first selected record; an empty records list gives false.
     */
    private boolean isAnySelected() {
        boolean anySelected = false;
        for (AddressData addressData : records) {
            if (addressData.isSelected()) {
                anySelected = true;
                break;
            }
        }
        return anySelected;
    }

    /**
     * Static so it can run without an instance. It replaces the saved preset with "Last 90 Days"
     * when none is saved or when it is any of the four listed names. For example, a saved
     * "Yesterday" becomes "Last 90 Days", while a saved "Last 90 Days" is kept.
     */
    public static void setMenuToOptionThatIncludesToday(Context context) {
        String value = Prop.getString(context, "prefAddressListViewSearchPeriodPreset");
        if (value == null) {
            Prop.setString(context, "prefAddressListViewSearchPeriodPreset", "Last 90 Days");
        } else {
            if (DateRangePresetMenu.isAnyOf(value,
                    "Yesterday", "previous year", "previous-year-1", "Custom")) {
                Prop.setString(context, "prefAddressListViewSearchPeriodPreset", "Last 90 Days");
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Refreshes the views on every start, so selection flags changed while the activity was
        // hidden are shown.
        modelChanged();
        if (indexChanged) {
            // The flag is cleared before loading so the same request does not cause another reload
            // on a later start.
            indexChanged = false;
            loadAddresses();
        }
    }

    public static void setIndexChanged(boolean indexChanged) {
        AddressListViewActivity.indexChanged = indexChanged;
    }

    /**
     * The record is handed to the editor through a static setter before the editor activity
     * starts.
     */
    public void editAddress(AddressData addressData) {
        AddressDataEditActivity.setAddress(addressData);
        startActivity(AddressDataEditActivity.class);
    }

    /**
     * Rebuilds the address index and then reloads the list; an exception from either step goes to
     * the error-report prompt instead, and no reload happens.
     */
    private void fixAddressIndex(String why) {
        new BackgroundTask(this) {
            @Override
            protected void doInBackground() throws Exception {
                AddressDataManager.createIndex(getContext());
                // The returned list is discarded; any exception from reading the rebuilt index
                // still reaches onException.
                AddressDataManager.readIndexRecords(getContext(), -1, -1);
            }

            @Override
            protected void onException(Exception e) {
                askToReportError("I/O Error with Address", e);
            }

            @Override
            protected void onPostExecute() {
                loadAddresses();
            }
        }.start();
    }

    /**
     * Display preferences are applied first, on the calling thread; the task then reads, filters
     * and sorts, and the list field carries the result into onPostExecute.
     */
    private void loadAddresses() {
        setUpAndClearListViews();
        new BackgroundTask(getContext(), "load-addresses") {
            List<AddressData> list;

            @Override
            public void doInBackground() throws Exception {
                long startDate = startDateSelector.getDateTime();
                long stopDate = stopDateSelector.getDateTime();

                list = AddressDataManager.readIndexRecords(getContext(), startDate, stopDate);
                list = filterData(list);

                // Preference precedence picks one order: country-first wins over latest-first, and
                // plain alphabetical is the fallback. Each comparator first moves records with an
                // empty formatted address to the end.
                if (Prop.getBoolean(getContext(), "prefAddressListViewSortByCountryFirst")) {
                    Collections.sort(list, new Comparator<AddressData>() {
                        @Override
                        public int compare(AddressData o1, AddressData o2) {
                            int r = compareAddressPresent(o1, o2);
                            if (r != 0) return r;
                            // Comparing reversed names sorts by the last comma-separated part
                            // first, then the one before it, and so on.
                            String rev1 = reverseName(o1.getFormattedAddress());
                            String rev2 = reverseName(o2.getFormattedAddress());
                            return rev1.compareTo(rev2);
                        }
                    });

                } else if (Prop.getBoolean(getContext(), "prefAddressListViewLatestAddressFirst")) {
                    Collections.sort(list, new Comparator<AddressData>() {
                        @Override
                        public int compare(AddressData o1, AddressData o2) {
                            int r = compareAddressPresent(o1, o2);
                            if (r != 0) return r;
                            // Passing o2 before o1 reverses DateUtil.longCompare, so the most
                            // recent last-used date comes first.
                            return DateUtil.longCompare(o2.getLastUsedDate(), o1.getLastUsedDate());
                        }
                    });
                } else {
                    Collections.sort(list, new Comparator<AddressData>() {
                        @Override
                        public int compare(AddressData o1, AddressData o2) {
                            int r = compareAddressPresent(o1, o2);
                            if (r != 0) return r;
                            // String.compareTo is case-sensitive and compares UTF-16 code units,
                            // so uppercase letters sort before lowercase.
                            return o1.getFormattedAddress().compareTo(o2.getFormattedAddress());
                        }
                    });
                }
            }

            // Returns 1 when only o1's formatted address is empty and -1 when only o2's is.
            // Otherwise it returns 0, so two empty or two present addresses fall through to the
            // secondary key.
            private int compareAddressPresent(AddressData o1, AddressData o2) {
                int r = 0;
                if (StringUtil.isEmpty(o1.getFormattedAddress())) {
                    if (!StringUtil.isEmpty(o2.getFormattedAddress())) {
                        r = 1;
                    }
                } else if (StringUtil.isEmpty(o2.getFormattedAddress())) {
                    r = -1;
                }
                return r;
            }

            @Override
            public void onException(Exception e) {
                // OK starts a rebuild through fixAddressIndex, which reloads afterwards; Dismiss
                // leaves the list as it was before this load.
                taskComplete("I/O Error", "The address index could not be read. Do you want " +
                        "a recovery algorithm to fix the index?", new DialogButton("OK") {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        fixAddressIndex("fix index");
                    }
                }, new DialogButton("Dismiss") {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
            }

            @Override
            public void onPostExecute() {
                loadListViewWithAddresses(list);
            }
        }.start();
    }

    /**
     * Replaces records, then either partitions them or shows them in one list. A review date above
     * 0 counts as reviewed; 0 or below counts as unreviewed. For example, 10 records with 3
     * reviewed give headers "Unreviewed Addresses (7)" and "Reviewed Addresses (3)", while the
     * count line shows 10.
     */
    private void loadListViewWithAddresses(List<AddressData> list) {
        records = list;
        if (Prop.getBoolean(getContext(), "prefAddressListViewShowUnReviewedFirst")) {
            // The select-all box is reset in both branches because a new list is being shown.
            selectAllCheckBox.setChecked(false);
            List<AddressData> unreviewed = new ArrayList<>();
            List<AddressData> reviewed = new ArrayList<>();
            for (AddressData adr : list) {
                if (adr.getReviewDate() > 0) {
                    reviewed.add(adr);
                } else {
                    unreviewed.add(adr);
                }
            }

            splitView.setUpperHeaderTitle("Unreviewed Addresses ("+unreviewed.size()+")");
            addressListView.setData(unreviewed);
            reviewedAddressListView.setData(reviewed);
            splitView.setResizeHeaderTitle("Reviewed Addresses ("+reviewed.size()+")");
            splitView.setLowerView(reviewedAddressListView);
            splitView.setSplitViewMode(true);
            splitView.setResizeHeaderBackground(0xFF008800);
            splitView.setUpperHeaderBackgroundColor(0xFF008800);
        } else {
            addressListView.setData(list);
            selectAllCheckBox.setChecked(false);
            // With no lower view and split mode off, reviewedAddressListView may keep older data,
            // but it is not displayed.
            splitView.setLowerView(null);
            splitView.setSplitViewMode(false);
        }

        // The count is the total for both halves, not the size of either half.
        String txt = "Count: " + list.size();
        addressCountTextView.setText(txt);
    }

    /**
     * Applies display preferences to the upper list only; no list data is changed here.
     */
    public void setUpAndClearListViews() {
        // The wrap preference is inverted: addresses show on one line when wrapping is off.
        boolean showAddressOnOneLine = !Prop.getBoolean(getContext(), "prefAddressListViewShowWrapAddress");
        addressListView.setSingLineAddress(showAddressOnOneLine);

        boolean showStatistics = Prop.getBoolean(getContext(), "prefAddressListViewShowAddressStatistics");
        addressListView.setShowStatistics(showStatistics);

        addressListView.setBookMarkEnabled(true);
    }

    /**
     * Also called from the load task's doInBackground. It reads the current search text and
     * classification mask from the widgets and keeps a record only if its category passes the mask
     * and its address passes the text test.
     */
    public List<AddressData> filterData(List<AddressData> trips) {
        String terms = searchWordEditText.getText().toLowerCase();
        String[] words = StringUtil.splitWordsLettersOrDigits(terms);

        int classMask = addressClassSelector.getSelectionMask();

        List<AddressData> filteredData = new ArrayList<>();
        for (AddressData t : trips) {
            TripCategoryEnum cat = TripCategoryEnum.fromString(t.getCategory());
            // A mask of 0 turns the classification filter off. Otherwise at least one bit must be
            // shared: for example, a mask of 0b0101 keeps categories whose mask has bit 0 or bit 2
            // set.
            if (classMask == 0 || (cat.getMask() & classMask) != 0) {
                // ok
            } else {
                continue;
            }
            String formattedAddress = t.getFormattedAddress();
            // A record with no formatted address passes the text test whatever was typed; with no
            // search words, every present address passes.
            boolean matches = formattedAddress == null;
            if (formattedAddress != null) {
                if (words.length > 0) {
                    if (StringUtil.containsAllWordsInOrder(formattedAddress.toLowerCase(), words)) {
                        matches = true;
                    }
                } else {
                    matches = true;
                }
            }

            if (matches) {
                filteredData.add(t);
            }
        }
        return filteredData;
    }

    /**
     * Splits on commas and appends the parts in reverse, each preceded by a comma, with spaces
     * kept on the parts. For example, "Main St, Springfield, USA" becomes ", USA, Springfield,Main
     * St". The input must be non-null, since split is called on it.
     */
    static String reverseName(String n) {
        String[] parts = n.split(",");
        StringBuilder s = new StringBuilder();
        for (int i = parts.length - 1; i >= 0; i--) {
            s.append(",");
            s.append(parts[i]);
        }
        return s.toString();
    }

    private boolean isFilterOpen() {
        return addressFilter.getVisibility() == View.VISIBLE;
    }

    /**
     * With the back-clears preference on, Back is used up in steps: it closes the filter first,
     * then clears the selection, and only then leaves. For example, with the filter open and two
     * rows selected, the third press leaves.
     */
    @Override
    public void onBackPressed() {
        if (!Prop.getBoolean(getContext(), "prefAddressListViewBackButtonClearContent")) {
            super.onBackPressed();   // regular message
        } else {
            if (isFilterOpen()) {
                addressFilter.setVisibility(View.GONE);
                makeToast("Filter closed");
            } else {
                if (isAnySelected()) {
                    clearSelection();
                    makeToast("Cleared selected items");
                } else {
                    super.onBackPressed();   // regular message
                }
            }
        }
    }

    /**
     * Only a record with a file id goes through confirmation and AddressDataManager.deleteAddress;
     * for any other record the list is just reloaded.
     */
    public void delete(final AddressData addr) {
        if (addr.getFileId() != null) {
            alert("Delete Address", addr.getFormattedAddress() + ".\n\nAre you sure?",
                    new DialogButton("OK") {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AddressDataManager.deleteAddress(getContext(), addr);
                            loadAddresses();
                            makeSnackBar("Address Deleted");
                        }
                    }, new DialogButton("Dismiss") {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
        } else {
            loadAddresses();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_address_list_view, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called before the menu is shown. Selection actions need at least one selected record, and
     * merge needs at least two.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        List<AddressData> selection = getSelection();
        boolean anySelected = selection.size() > 0;
        MenuContentAppender.setMenuEnabled(menu, anySelected, R.id.menu_item_mark_selected_as_read);
        MenuContentAppender.setMenuEnabled(menu, anySelected, R.id.menu_item_mark_selected_as_unread);
        MenuContentAppender.setMenuEnabled(menu, anySelected, R.id.menu_item_resolve_addresses_and_save);
        MenuContentAppender.setMenuEnabled(menu, anySelected, R.id.menu_item_delete_selected);
        MenuContentAppender.setMenuEnabled(menu, anySelected, R.id.menu_item_change_selected_classification);
        MenuContentAppender.setMenuEnabled(menu, selection.size() > 1, R.id.menu_item_merge_selected);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        final int id = item.getItemId();
        // Computed once here, but only the reclassify branch uses it; the other handlers read the
        // selection again themselves.
        List<AddressData> selection = getSelection();

        if (id == R.id.menu_item_help) {
            startHelpActivity("activity_address_list_view.html");
            return true;
        } else if (id == R.id.menu_item_setting) {
            showSettingsFullScreenDialog();
            // Sets the flag so the next onStart reloads, in addition to the reloads triggered by
            // the dialog's checkboxes.
            indexChanged = true;
            return true;
        } else if (id == R.id.menu_item_add) {
            addAddressItem();
            return true;
        } else if (id == R.id.menu_item_mark_selected_as_read) {
            markSelectedDateReadAs(System.currentTimeMillis());
            return true;
        } else if (id == R.id.menu_item_mark_selected_as_unread) {
            markSelectedDateReadAs(0);
            return true;
        } else if (id == R.id.menu_item_toggle_selection) {
            // Inverts each record's flag; for example, 2 of 5 selected become the other 3.
            for (AddressData t : records) {
                t.setSelected(!t.isSelected());
            }
            modelChanged();
            return true;
        } else if (id == R.id.menu_item_show_search_address) {
            addressFilter.setVisibility(isFilterOpen() ? View.GONE : View.VISIBLE);
            return true;
        } else if (id == R.id.menu_item_resolve_addresses_and_save) {
            resolveSelected();
            return true;
        } else if (id == R.id.menu_item_merge_selected) {
            mergeSelected();
            return true;
        } else if (id == R.id.menu_item_change_selected_classification) {
            changeDriveClassification(selection);
            return true;
        } else if (id == R.id.menu_item_delete_selected) {
            deleteSelectedAddresses();
            return true;
        } else if (id == R.id.menu_item_reindex) {
            fixAddressIndex("reindex");
            return true;
        } else if (id == R.id.menu_item_order_of_precedence) {
            MainActivity.setOrderOfPrecedence(this);
            return true;
        } else if (id == R.id.menu_item_recover_trash) {
            DataToolsActivity.recoverDeletedAddresses(this, new Runnable() {
                @Override
                public void run() {
                    loadAddresses();
                }
            });
            return true;
        } else if (id == R.id.menu_item_empty_trash) {
            DataToolsActivity.emptyTrash(this);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A row's selection change only needs the quick-operation row updated; the lists are not
     * refreshed here.
     */
    public void itemSelected(AddressData t) {
        checkButtonRow();
    }

    /**
     * The split view's upper height is saved before the row appears, and the row is hidden
     * whenever nothing is selected.
     */
    private void checkButtonRow() {
        if (isAnySelected()) {
            splitView.saveHeightOfUpperViewWithCheck();
            quickOpButtonRow.setVisibility(View.VISIBLE);
        } else {
            quickOpButtonRow.setVisibility(View.GONE);
        }
    }

    /**
     * Records whose trimmed formatted addresses match ignoring case merge at once; otherwise the
     * user must confirm before merging.
     */
    private void mergeSelected() {
        final List<AddressData> list = getSelection();
        if (!sameFormattedName(list)) {
            alert("Check addresses", "Addresses must have the same formatted name or the bounded area may be too large."+
                            "\nDo you want to continue to the addresses",
                    new DialogButton("Merge") {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mergeProcess(list);
                        }
                    }, new DialogButton("Dismiss") {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
        } else {
            mergeProcess(list);
        }

    }

    /**
     * The first selected record survives and absorbs the others. Each zero bound is first seeded
     * from its own point, so widening starts from a real coordinate. For example, min lat 0 with
     * lat 40.1 becomes min lat 40.1 before the loop.
     */
    private void mergeProcess(List<AddressData> list) {
        AddressData merged = list.get(0);
        if (merged.getMinLng() == 0) {
            merged.setMinLng(merged.getLng());
        }
        if (merged.getMaxLng() == 0) {
            merged.setMaxLng(merged.getLng());
        }
        if (merged.getMinLat() == 0) {
            merged.setMinLat(merged.getLat());
        }
        if (merged.getMaxLat() == 0) {
            merged.setMaxLat(merged.getLat());
        }

        // The loop also visits the first element itself. Bounds widen to cover every point and
        // box, the latest use and review dates win, the highest parking and toll amounts win, and
        // a class flag set on any address stays set. Visit counts add up, the first's counted once.
        for (AddressData adr : list) {
            merged.adjustBoundingBox(adr.getLat(), adr.getLng());
            merged.adjustBoundingBox(adr);
            if (adr.getLastUsedDate() > merged.getLastUsedDate()) {
                merged.setLastUsedDate(adr.getLastUsedDate());
            }
            // Only positive entry dates count, and the earliest one replaces the surviving
            // record's date.
            if ((adr.getEntryDate() > 0) && adr.getEntryDate() < merged.getEntryDate()) {
                merged.setEntryDate(adr.getEntryDate());
            }
            if (adr.getParkingAmount() > merged.getParkingAmount()) {
                merged.setParkingAmount(adr.getParkingAmount());
            }
            if (adr.getTollAmount() > merged.getTollAmount()) {
                merged.setTollAmount(adr.getTollAmount());
            }
            if (adr != merged) {
                merged.setVisitCount(merged.getVisitCount() + adr.getVisitCount());
            }
            if (adr.isUseClassWhenDeparting()) {
                merged.setUseClassWhenDeparting(true);
            }
            if (adr.isUseClassWhenArriving()) {
                merged.setUseClassWhenArriving(true);
            }

            if (adr.getReviewDate() > merged.getReviewDate()) {
                merged.setReviewDate(adr.getReviewDate());
            }
        }

        // The radius is half the corner-to-corner distance in feet, clamped to 50 to 1000. For
        // example, a 300 ft diagonal gives 150, 60 ft gives 30 and is raised to 50, and 3000 ft
        // gives 1500 and is cut to 1000.
        double dd = Haversine.calculateDistanceFeet(
                merged.getMinLat(), merged.getMinLng(), merged.getMaxLat(), merged.getMaxLng()) / 2.0;

        if (dd < 50.0) {
            dd = 50;
        }
        if (dd > 1000.0) {
            dd = 1000.;
        }
        merged.setRadiusFeet((float) dd);


        try {
            // Every record after the first is marked for deletion; the survivor is excluded by
            // starting at index 1.
            List<AddressData> del = new ArrayList<>();
            for (int i = 1; i < list.size(); i++) {
                del.add(list.get(i));
            }

            // The survivor is saved before the others are deleted, so an IOException during the
            // save skips the deletions.
            AddressDataManager.saveAddress(getContext(), merged);
            AddressDataManager.deleteAddress(getContext(), del);
            // The list reloads only when the user presses OK on this alert.
            alert("Merge complete", "Addresses were merge to: "+merged.getFormattedAddress(),
                    new DialogButton("OK") {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            loadAddresses();
                        }
                    });
        } catch (IOException e) {
            complain("Unable to merge - " + e);
            Syslog.e(e);
        }
    }

    /**
     * Null addresses count as empty, and each address is trimmed and compared ignoring case with
     * the first, so " Home " matches "home". The list must be non-empty, because get(0) is called.
     */
    private boolean sameFormattedName(List<AddressData> list) {
        String name = list.get(0).getFormattedAddress() == null ? "" : list.get(0).getFormattedAddress().trim();
        for (AddressData data : list) {
            String f = data.getFormattedAddress() == null ? "" : data.getFormattedAddress().trim();
            if (!f.equalsIgnoreCase(name)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Choice labels are the TripCategoryEnum names in declaration order, with index 0 preselected;
     * on OK the chosen index maps back to the same enum value, whose name is stored.
     */
    private void changeDriveClassification(final List<AddressData> list) {
        final TripCategoryEnum[] values = TripCategoryEnum.values();
        String[] className = new String[values.length];
        for (int i = 0; i < className.length; i++) {
            className[i] = values[i].name();
        }
        alertSingleChoice("Reclassify Address Types",
                className, 0,
                new DialogButton("OK") {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String newClassName = values[getSelectedOption()].name();
                        updateIndex(newClassName, list);
                    }
                },
                new DialogButton("Dismiss") {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
    }

    /**
     * Sets the category on every record in memory and saves them all in one call. On success only
     * the selection is cleared, so the category filter is not applied again until the next load.
     * On IOException the list reloads from the index.
     */
    private void updateIndex(String newClassName, List<AddressData> list) {
        try {
            for (AddressData address : list) {
                address.setCategory(newClassName);
            }
            AddressDataManager.saveAddress(getContext(), list);
            clearSelection();
            makeSnackBar("Address reclassified to " + newClassName);
        } catch (IOException e) {
            complain("Unable to reclassify - " + e);
            loadAddresses();
            Syslog.e(e);
        }
    }

    private void clearSelection() {
        selectAll(false);
    }

    /**
     * Each selected point is reverse-geocoded. The first result's formatted address is copied onto
     * the selected entry, which is saved with all returned records. A point with no result is left
     * unchanged.
     */
    private void resolveSelected() {
        final List<AddressData> selected = getSelection();
        new BackgroundTask(getContext()) {

            @Override
            public void doInBackground() throws Exception {
                List<AddressData> updates = new ArrayList<>();
                for (AddressData adr : selected) {
                    List<AddressData> resolved = AddressDataManager.geoResolve(getContext(), adr.getLat(), adr.getLng());
                    if (!resolved.isEmpty()) {
                        adr.setFormattedAddress(resolved.get(0).getFormattedAddress());
                        updates.add(adr);
                        updates.addAll(resolved);
                    }
                }
                if (!updates.isEmpty()) {
                    AddressDataManager.saveAddress(getContext(), updates);
                }
            }

            @Override
            public void onException(Exception e) {
                Syslog.e(e);
                taskComplete("Resolve Address", "Resolve failed " + e);
                // The selection is cleared whether the resolve succeeds or fails.
                clearSelection();
            }

            @Override
            public void onPostExecute() {
                try {
                    clearSelection();
                    taskComplete("Resolve Address", "Resolve completed");
                } catch (Exception e) {
                    taskComplete("Resolve Address", "Resolve failed " + e);
                    Syslog.e(e);
                }
            }
        }.start();
    }

    /**
     * A readDate of 0 marks records unreviewed, and only records that had a nonzero review date
     * are saved, since the others do not change. Any other value stamps and saves every selected
     * record. Flags change in memory before the save, and the split halves are not rebuilt until
     * the next load.
     */
    private void markSelectedDateReadAs(final long readDate) {
        final List<AddressData> selection = getSelection();
        new BackgroundTask(this) {

            @Override
            public void doInBackground() throws Exception {
                List<AddressData> list = new ArrayList<>();
                for (AddressData data : selection) {
                    if (readDate == 0) {
                        if (data.getReviewDate() != 0) {
                            list.add(data);
                        }
                    } else {
                        list.add(data);
                    }
                    data.setReviewDate(readDate);
                    data.setSelected(false);
                }
                AddressDataManager.saveAddress(getContext(), list);
            }

            @Override
            public void onException(Exception e) {
                Syslog.e(e);
            }

            @Override
            public void onPostExecute() {
                // clearSelection also refreshes both lists, so the cleared flags and new review
                // dates are redrawn.
                clearSelection();
            }
        }.start();

    }

    /**
     * After confirmation, every selected record is deleted in one call and the list is reloaded.
     */
    private void deleteSelectedAddresses() {
        final List<AddressData> selection = getSelection();
        alert("Delete selected addresses", "Please confirm deleting the address",
            new DialogButton("Delete") {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AddressDataManager.deleteAddress(getContext(), selection);
                    loadAddresses();
                }
            },
            new DialogButton("Cancel") {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
    }

    private void addAddressItem() {
        // A new empty record goes to the editor the same way editAddress passes an existing one.
        AddressData addr = new AddressData();
        AddressDataEditActivity.setAddress(addr);
        startActivity(AddressDataEditActivity.class);
    }

    public void changeAddressCategory(AddressData data, String newCategory) {
        // Any category containing "delete", in any case, routes to delete; for example, "Delete"
        // asks for confirmation instead of saving a category.
        if (StringUtil.stringContainsIgnoreCase(newCategory, "delete")) {
            delete(data);
        } else {
            try {
                // Reclassifying also marks the record reviewed now and sets its modify time; the
                // list is not reloaded here.
                data.setReviewDate(System.currentTimeMillis());
                data.setModifyDate(System.currentTimeMillis());
                data.setCategory(newCategory);
                AddressDataManager.saveAddress(getContext(), data);
            } catch (Exception e) {
                askToReportError("Cannot update address to new category", e);
            }
        }
    }

    /**
     * Each preference checkbox is wired to reload the list on click, except the
     * classification-layout one, which only toggles that layout's visibility. The dialog is handed
     * to setPanel, and reset later calls dismissPanel.
     */
    private void showSettingsFullScreenDialog() {
        View v = inflateView(R.layout.activity_address_list_view_settings);

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadAddresses();
            }
        };
        wireCheckBoxPreferenceView(v, R.id.prefAddressListViewLatestAddressFirst, clickListener);
        wireCheckBoxPreferenceView(v, R.id.prefAddressListViewSortByCountryFirst, clickListener);
        wireCheckBoxPreferenceView(v, R.id.prefAddressListViewShowAddressStatistics, clickListener);
        wireCheckBoxPreferenceView(v, R.id.prefAddressListViewShowWrapAddress, clickListener);
        wireCheckBoxPreferenceView(v, R.id.prefAddressListViewShowUnReviewedFirst, clickListener);
        wireCheckBoxPreferenceView(v, R.id.prefAddressListShadeReviewed, clickListener);
        wireCheckBoxPreferenceView(v, R.id.prefAddressListShowBookmarks, clickListener);
        wireCheckBoxPreferenceView(v, R.id.presAddressListListShowClassificationLayout, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideShowClassificationSearch();
            }
        });

        Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setTitle("Address list view settings");
        dialog.setContentView(v);
        dialog.show();
        setPanel(dialog);
    }

    private void hideShowClassificationSearch() {
        // Reads the same key that the settings checkbox wires and that reset restores.
        boolean show = Prop.getBoolean(getContext(), "presAddressListListShowClassificationLayout");
        classificationSearch.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Restores the nine view preferences. It then applies the saved preset to the menu again,
     * since that preset is one of the reset keys, and closes the settings panel.
     */
    public void reset() {
        Prop.reset(this, "prefAddressListViewSortByCountryFirst");
        Prop.reset(this, "prefAddressListViewShowAddressStatistics");
        Prop.reset(this, "prefAddressListViewShowWrapAddress");
        Prop.reset(this, "prefAddressListViewLatestAddressFirst");
        Prop.reset(this, "prefAddressListViewSearchPeriodPreset");
        Prop.reset(this, "prefAddressListViewShowUnReviewedFirst");
        Prop.reset(this, "prefAddressListShadeReviewed");
        Prop.reset(this, "prefAddressListShowBookmarks");
        Prop.reset(this, "presAddressListListShowClassificationLayout");
        String value = Prop.getString(this, "prefAddressListViewSearchPeriodPreset");
        presetMenu.changeValue(value);
        makeToast("settings reset");
        dismissPanel();
    }

    /**
     * A checkbox missing from the inflated view is logged with its id in hex and its resource
     * field name instead of failing; any other exception is logged too.
     */
    private void wireCheckBoxPreferenceView(View v, int id, View.OnClickListener onClick) {
        CheckBoxPreferenceView t = v.findViewById(id);
        try {
            if (t != null) {
                t.setOnClickListener(onClick);
            } else {
                String fieldName = UIElementUtil.getResIdFieldName(id);
                Syslog.fix("ResId " + String.format(Locale.US, "0x%x", id) + " " + fieldName + " not found in page ");
            }
        } catch (Exception e) {
            Syslog.e(e);
        }
    }


    /**
     * Takes a View so it matches a click-handler signature. After reset it redraws the current
     * records under the restored preferences without reading the index again.
     */
    public void resetNow(View v) {
        alertCancellable("Reset", "Please confirm reset viewer options.",
                new DialogButton("Reset") {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        reset();
                        loadListViewWithAddresses(records);
                    }
                }, DialogButton.cancel());
    }

    /**
     * Returns a new list of the selected records in the order of records; it is empty when none
     * are selected.
     */
    public List<AddressData> getSelection() {
        List<AddressData> selection = new ArrayList<>();
        for (AddressData t : records) {
            if (t.isSelected()) {
                selection.add(t);
            }
        }
        return selection;
    }

    /**
     * View-taking wrapper that runs the same confirmed delete as the menu item.
     */
    public void deleteSelectedTrips(View v) {
        deleteSelectedAddresses();
    }

    /**
     * View-taking wrapper that marks the selection unreviewed, like the menu item.
     */
    public void unreadSelected(View v) {
        markSelectedDateReadAs(0);
    }
}
