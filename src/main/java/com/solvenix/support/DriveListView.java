/*
 * Shows drives as a scrolling list of groups, where each group has a tappable header that expands
 * into one detail row per drive. setData groups the records through DriveDataManager and installs
 * a new ViewDataAdapter, whose getView binds a DriveListViewGroupLayout to each group. Which
 * groups are open is kept in ExpandedData, keyed by record entry dates, so it survives rebinding
 * and regrouping. Expanding takes DriveListViewItem views from a shared pool (allocate,
 * deallocate, preallocateViews), and collapsing gives them back. Edits, selections and menu
 * choices on a drive go to the hosting DriveListViewActivity, and notifyDataModelChanged then
 * rebinds the visible rows.
 */
package com.solvenix.support;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatTextView;

import com.solvenix.mileagetracker.ContentViewAnimator;
import com.solvenix.mileagetracker.DivideDriveDataActivity;
import com.solvenix.mileagetracker.DriveListViewActivity;
import com.solvenix.mileagetracker.TripCategoryEnum;
import com.solvenix.mileagetracker.control.ColorThemes;
import com.solvenix.mileagetracker.control.Prop;
import com.solvenix.mileagetracker.data.AddressChangeListener;
import com.solvenix.mileagetracker.data.DriveDataManager;
import com.solvenix.mileagetracker.data.DriveIndexRecord;
import com.solvenix.mileagetracker.data.Haversine;
import com.solvenix.mileagetracker.data.MileageRecordGroup;
import com.solvenix.mileagetracker.task.MileageRecorderTask;
import com.solvenix.milesfortax.R;
import com.solvenix.ui.DialogButton;
import com.solvenix.ui.FutureImplementation;
import com.solvenix.ui.TobeReviewed;
import com.solvenix.util.DateUtil;
import com.solvenix.util.StringUtil;
import com.solvenix.util.UserUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class DriveListView extends ListView implements AttrNamespace {
    /**
     * Groups with fewer records than this call ContentViewAnimator without a duration. Larger
     * groups pass ANIMATION_TIME_MS explicitly, both when collapsing and when expanding.
     */
    private static final int MAX_ANIM_GROUP = 4;

    private static final int InfoFontColor = Color.WHITE;
    private static final int connectorColor = Color.WHITE;
    private static final int DRIVE_ACTIVE_COLOR_GREEN = Color.rgb(  0, 102, 0);
    /**
     * Background of the info area and the category buttons for the drive the recorder task is
     * recording now. Every other drive gets DRIVE_INACTIVE_COLOR.
     */
    private static final int DRIVE_ACTIVE_COLOR = Color.rgb(  0, 102,  0);
    private static final int DRIVE_INACTIVE_COLOR = Color.rgb( 68,  68,  68);
    /**
     * Color of the ReviewIndicator bar shown beside each drive.
     */
    private static final int DRIVE_ITEM_REVIEWED_COLOR = Color.rgb(  0,   0, 255);
    /**
     * Header background for a group whose records all have a review date, used only while the
     * shading preference is on.
     */
    private static final int DRIVE_GROUP_REVIEWED_COLOR = Color.rgb( 68,  68,  68);
    private static final int NOTE_COLOR = Color.YELLOW;
    private static final int ANIMATION_TIME_MS = 500;

    /**
     * Notified through firstDrawListener after a layout change of this list.
     */
    public interface RenderListener {
        void viewRendered();
    }
    private RenderListener renderListener;
    /**
     * Height in pixels of the gray line between a group header and its details. It is 1dp,
     * converted in the constructor before any group layout can be built.
     */
    private final int separatorHeight;
    /**
     * Same list object that the current ViewDataAdapter holds. The adapter constructor replaces
     * it, so it changes on every setData and in edit mode.
     */
    private List<MileageRecordGroup> groups = new ArrayList<>();
    /**
     * The list given to setData, kept as passed rather than copied. Selection queries and
     * setSelectAll walk this list, not the groups.
     */
    private List<DriveIndexRecord> records = new ArrayList<>();
    /**
     * Read only when a group layout is constructed. Layouts that already exist, including recycled
     * convert views, keep the value they were built with.
     */
    private boolean showYear = false;
    /**
     * Index of the last choice in the Drive Options dialog. It is shared by every drive row and
     * preselected the next time the dialog opens.
     */
    private int selectedDriveDupOption;
    /**
     * Set on the first touch and never reset, so the host activity's timer is cancelled at most
     * once.
     */
    private boolean touched;
    @TobeReviewed
    View.OnLayoutChangeListener firstDrawListener = 
            new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right,
                        int bottom, int oldLeft, int oldTop, int oldRight,
                        int oldBottom) {
                    // Removing itself before notifying keeps viewRendered to a single call per
                    // registration, even though layout changes repeat.
                    DriveListView.this.removeOnLayoutChangeListener(this);
                    if (renderListener != null) {
                        renderListener.viewRendered();
                    }
                }
            };
    /**
     * Expansion state lives outside the group objects because each setData builds new groups,
     * while record entry dates stay the same.
     */
    private final ExpandedData expandedGroupId = new ExpandedData();
    /**
     * Null until setData or the edit-mode constructor creates the first adapter.
     */
    private ViewDataAdapter adapter;

    /**
     * Tracks expanded mileage record groups by the entry dates of their records.
     */
    private static class ExpandedData {
        /**
         * Entry dates of records in expanded groups. Because it is a set, adding the same group
         * twice stores each date only once.
         */
        private final HashSet<Long> expandedStore = new HashSet<>();

        /**
         * Marks a group as expanded by storing the entry date of each of its records.
         */
        void addGroup(MileageRecordGroup newGroup) {
            for (DriveIndexRecord record : newGroup.getRecords()) {
                expandedStore.add(record.getEntryDate());
            }
        }
        /**
         * Removes every date of the group, so a later regrouping does not reopen any group that
         * contains these records.
         */
        public void remove(MileageRecordGroup group) {
            for (DriveIndexRecord record : group.getRecords()) {
                expandedStore.remove(record.getEntryDate());
            }
        }

        public void clear() {
            expandedStore.clear();
        }

        /**
         * A group counts as expanded if any one of its record dates is stored. A regrouped day
         * that gained a new drive therefore stays open, and a group with no records is never
         * expanded.
         */
        boolean isExpanded(MileageRecordGroup newGroup) {
            for (DriveIndexRecord record : newGroup.getRecords()) {
                if (expandedStore.contains(record.getEntryDate())) {
                    return true;
                }
            }

            return false;
        }

        public boolean isEmpty() {
            return expandedStore.isEmpty();
        }
    }
    public void notifyDataModelChanged() {
        // the adapter is only present once data has been set
        if (adapter != null) {
            // Makes the ListView call getView again for visible rows. Each group header and its
            // details are then rebuilt from the current records.
            adapter.notifyDataSetChanged();
        }
    }
    /**
     * Empties the expansion set and the view pool, then rebinds. Each visible group drops its
     * details during the rebind, and those rows go back into the now-empty pool.
     */
    public void clearExpanded() {
        expandedGroupId.clear();
        allocated.clear();
        notifyDataModelChanged();
    }
    public void setShowYear(boolean showYear) {
        this.showYear = showYear;
    }

    public boolean hasExpanded() {
        return !expandedGroupId.isEmpty();
    }
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        Context ctx = getContext();
        // Only the first dispatched touch of any kind cancels the timer, and only when the host is
        // a DriveListViewActivity. Other hosts just record the touch.
        if (!touched && ctx instanceof DriveListViewActivity) {
            ((DriveListViewActivity) ctx).cancelTimer();
        }
        touched = true;
        // The event is always passed on, so setting the flag never consumes a touch.
        return super.dispatchTouchEvent(ev);
    }

    public boolean isTouched() {
        return touched;
    }

    /**
     * One list row: a header with a calendar date, weekday, summary and group checkbox, then a
     * separator, then a details area. While the group is expanded, the details area holds one
     * DriveListViewItem per record.
     */
    private class DriveListViewGroupLayout extends LinearLayout
            implements AttrNamespace {

        /**
         * Group last bound by setData. The click handlers read this field, so when the ListView
         * reuses the layout they act on whichever group is bound at the time of the click.
         */
        private MileageRecordGroup group;
        /**
         * Item views shown in details, in record order. removeDetail hands each one back to the
         * shared pool.
         */
        private final List<DriveListViewItem> data = new ArrayList<>();

        private final LinearLayout header;
        private final LinearLayout details;
        private final TextView headerSummaryTextView;
        private final CheckBox selectGroupCheckBox;
        private final CalendarButton calendarButton;
        private final TextView weekDayName;
        /**
         * Placeholder text shown until setHeaderSummaryText replaces it on the first bind.
         */
        public static final String SAMPLE_DRIVES_DISTANCE_ESTIMATE = " Sample drives | distance | estimate";

        public DriveListViewGroupLayout(final Context context) {
            super(context);

            setOrientation(LinearLayout.VERTICAL);

            header = new LinearLayout(context);
            details = new LinearLayout(context);
            details.setOrientation(LinearLayout.VERTICAL);
            int padding = 5;
            int leftSpacing = 10;
            AndroidLayoutUtil.setPaddingDips(header, padding, padding, leftSpacing, padding);
            AndroidLayoutUtil.setPaddingDips(details, 0, padding, leftSpacing, padding);
            addView(header);

            calendarButton = new CalendarButton(context);
            // Takes showYear as it is when this layout is created.
            calendarButton.setShowYear(showYear);
            header.addView(calendarButton);

            weekDayName = new AppCompatTextView(context);
            weekDayName.setTextColor(ColorThemes.driveListViewSummaryTextColor);
            AndroidLayoutUtil.setPaddingDips(weekDayName, leftSpacing, 0, leftSpacing, 0);
            LinearLayout.LayoutParams weekdayLayoutParams = new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            weekdayLayoutParams.gravity = Gravity.CENTER_VERTICAL;
            AndroidLayoutUtil.setTextSizeFromDimension(
                    weekDayName, R.dimen.edit_drive_ItemLabel_FontSize_Large);
            header.addView(weekDayName, weekdayLayoutParams);

            headerSummaryTextView = new AppCompatTextView(context);
            headerSummaryTextView.setText(SAMPLE_DRIVES_DISTANCE_ESTIMATE);
            headerSummaryTextView.setTextColor(ColorThemes.driveListViewSummaryTextColor);
            headerSummaryTextView.setGravity(Gravity.CENTER);
            AndroidLayoutUtil.setTextSizeFromDimension(
                    headerSummaryTextView, R.dimen.edit_drive_ItemLabel_FontSize_Large);
            LinearLayout.LayoutParams headerSummaryLayoutParams = new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT,
                            1.0f);
            headerSummaryLayoutParams.gravity = Gravity.CENTER_VERTICAL;
            // Weight 1 lets the summary fill the space between the weekday and the group checkbox.
            header.addView(headerSummaryTextView, headerSummaryLayoutParams);
            header.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean newSelectedVal = !group.isExpanded();
                    group.setExpanded(newSelectedVal);

                    // Tops the shared pool up to 10 item views before any rows are built, so the
                    // details can reuse pooled views.
                    int maxToAllocate = 10;
                    preallocateViews(maxToAllocate);

                    // Expanding stores the group's dates and builds rows with an animation.
                    // Collapsing forgets the dates and animates the details away, and the rows
                    // return to the pool once the animation ends.
                    if (group.isExpanded()) {
                        expandedGroupId.addGroup(group);
                        allocateDetail(group, true);
                    } else {
                        expandedGroupId.remove(group);
                        removeDetail(group, true);
                    }
                }
            });

            selectGroupCheckBox = new MyAppCheckBox(context);
            header.addView(selectGroupCheckBox);

            // separator line between the header and the details
            View separator = new View(getContext());
            separator.setBackgroundColor(Color.GRAY);
            addView(separator, new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, separatorHeight));
            addView(details);

            selectGroupCheckBox.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Copies the checkbox's new state to every record in the group. Rebinding then
                    // updates each item checkbox and this header, and the activity is told which
                    // group changed.
                    boolean selected = selectGroupCheckBox.isChecked();
                    for (DriveIndexRecord dataItem: group.getRecords()) {
                        dataItem.setSelected(selected);
                    }
                    notifyDataModelChanged();
                    if (context instanceof DriveListViewActivity) {
                        ((DriveListViewActivity) context)
                                .selectionChanged(group);
                    }
                }
            });
        }

        /**
         * Counts selected records and reviewed records (review date above 0) in one pass. The
         * checkbox, date, weekday, summary and shading are then set from those counts and from the
         * preferences.
         */
        private void setHeaderSummaryText() {
            int totalDrives = group.getRecords().size();
            int selectedCount=0;
            int reviewedCount=0;
            for (DriveIndexRecord dataItem : group.getRecords()) {
                if (dataItem.isSelected()) {
                    selectedCount++;
                }
                if (dataItem.getMileageReviewDate()>0) {
                    reviewedCount++;
                }
            }

            // Checked only when every record is selected. An empty group also shows as checked,
            // because 0 equals 0.
            selectGroupCheckBox.setChecked(selectedCount == totalDrives);
            calendarButton.setTime(group.getDate());
            weekDayName.setText(DateUtil.getLocalTimeFormatter("EEE")
                    .format(group.getDate())
            );
            String summary;
            Context context = getContext();
            // With same-day grouping on, a count in parentheses comes first. If the reviewed-count
            // preference is also on and unread-first is off, it shows reviewed/total, so 2 of 5
            // reviewed gives "   (2/5)  |  " followed by distance and estimate. Without grouping,
            // only distance and estimate appear.
            if (Prop.getBoolean(context, "prefGroupSameDayDrives")) {
                if (Prop.getBoolean(context, "prefDriveListShowReviewedDriveCount")
                        && !Prop.getBoolean(context, "prefDriveListSplitScreenShowUnreadFirst")) {
                    summary = "   (" + reviewedCount + "/" + totalDrives + ")  |  "
                            + UserUtil.formatDistanceTextForDriveListView(context, group.getTotalMiles()) + "  |  "
                            + UserUtil.formatCurrencyWithLocale(context, group.getEstimate());
                } else {
                    summary = "   (" + totalDrives + ")  |  "
                            + UserUtil.formatDistanceTextForDriveListView(context, group.getTotalMiles()) + "  |  "
                            + UserUtil.formatCurrencyWithLocale(context, group.getEstimate());
                }
            } else {
                summary = UserUtil.formatDistanceTextForDriveListView(context, group.getTotalMiles()) + "  |  "
                        + UserUtil.formatCurrencyWithLocale(context, group.getEstimate());
            }
            headerSummaryTextView.setText(summary);

            if (Prop.getBoolean(context, "prefDriveListShadeReviewedGroups")){
                // Shaded only when every record has a review date. By the same comparison, a group
                // with no records is shaded too.
                header.setBackgroundColor(reviewedCount == totalDrives ? DRIVE_GROUP_REVIEWED_COLOR : Color.TRANSPARENT);
            } else {
                header.setBackgroundColor(Color.TRANSPARENT);
            }
            weekDayName.setVisibility(Prop.getBoolean(context, "prefDriveListShowWeekDayNames")
                    ? View.VISIBLE : View.GONE);
        }

        /**
         * Binds this layout, which may be recycled, to a group. The group's flag is restored from
         * ExpandedData, and old rows are always cleared first because a reused layout can still
         * hold another group's items. If the group is open, its rows are then rebuilt without
         * animation.
         */
        public void setData(MileageRecordGroup group) {
            this.group = group;
            group.setExpanded(expandedGroupId.isExpanded(group));

            removeDetail(group, false);
            if (group.isExpanded()) {
                allocateDetail(group, false);
            }
            setHeaderSummaryText();
        }

        private void removeDetail(MileageRecordGroup group, boolean animate) {
            // When animating, the rows stay attached until the collapse animation ends and are
            // released in its end callback. Otherwise they are released at once.
            if (animate) {
                Animation.AnimationListener l = new Animation.AnimationListener() {
                    public void onAnimationStart(Animation anim) {
                    }

                    public void onAnimationEnd(Animation anim) {
                        removeDetail();
                    }

                    public void onAnimationRepeat(Animation anim) {
                    }
                };
                if (group.size() < MAX_ANIM_GROUP) {
                    ContentViewAnimator.collapse(details, l);
                } else {
                    ContentViewAnimator.collapse(details, ANIMATION_TIME_MS, l);
                }
            } else {
                removeDetail();
            }
        }

        /**
         * Each item is hidden and pooled before details lets go of it. details is then hidden, so
         * a collapsed group shows only its header and separator.
         */
        private void removeDetail() {
            for (DriveListViewItem item : data) {
                deallocate(item);
                item.setVisibility(View.GONE);
            }
            data.clear();
            details.removeAllViews();
            details.setVisibility(View.GONE);
        }

        /**
         * Builds one item per record, taking it from the pool or creating a new one. For each pair
         * of neighbours it decides whether they form a chain, which sets the connectors and hides
         * repeated origin rows.
         */
        private void allocateDetail(MileageRecordGroup group, boolean animate) {
            int tot = group.size();
            int lastIndex = tot-1;
            List<DriveIndexRecord> records = group.getRecords();
            if (animate) {
                // Hidden first so the expand animation starts from a collapsed state.
                details.setVisibility(View.GONE);
            }
            int index=0;
            boolean wasConnected = false;
            for (DriveIndexRecord rec : records) {
                DriveListViewItem item = allocate();
                if (item == null) {
                    item = new DriveListViewItem(getContext());
                }
                item.setViewGroup(this);
                details.addView(item);
                data.add(item);
                item.setVisibility(View.VISIBLE);
                boolean currConnected = false;
                // Neighbours count as connected when the first destination text equals the next
                // origin ignoring case, or when the two points are less than 0.2 miles apart by
                // Haversine. records.get(index) is the same record as rec, because index advances
                // with the loop.
                if (index < lastIndex) {
                    DriveIndexRecord rec1 = records.get(index);
                    DriveIndexRecord rec2 = records.get(index + 1);
                    currConnected = StringUtil.equalsIgnoreCase(rec1.getDestination(), rec2.getOrigin());
                    if (!currConnected) {
                        // treat the drives as connected if the locations are close enough.
                        double gapMiles = Haversine.calculateRadiusMiles(rec1.getDestLat(), rec1.getDestLng(), rec2.getOriginLat(), rec2.getOriginLng());
                        if (gapMiles < 0.2) {
                            currConnected = true;
                        }
                    }
                }
                // first marks the start of a chain and last marks its end. Take drives A, B, C,
                // where A ends where B starts and B's end is 0.5 miles from C's start: A gets
                // first=true, last=false; B gets first=false, last=true, so its origin row is
                // hidden; C gets true and true.
                item.setData(rec, index == 0 || !wasConnected, index == lastIndex || !currConnected);
                index++;
                wasConnected = currConnected;
            }
            if (animate) {
                if (group.size() < MAX_ANIM_GROUP) {
                    ContentViewAnimator.expand(details, null);
                } else {
                    ContentViewAnimator.expand(details, ANIMATION_TIME_MS, null);
                }
            } else {
                details.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Size in dp for the category selector's buttons.
     */
    private static final int buttSize = 60;
    /**
     * Views for one drive, laid out as a three-row table: origin, info, and destination. The info
     * row holds the review bar, category selector, date, estimate, duration, distance, note,
     * options button and select box. Instances are pooled and rebound through setData.
     */
    private class DriveListViewItem extends LinearLayout  implements AttrNamespace {
        /**
         * Kept so setData can hide the origin row of a drive that continues a chain.
         */
        private final TableRow originRow;

        private DriveIndexRecord record;
        /**
         * Group layout that currently owns this item, reset on every allocation. The select box
         * uses it to refresh that group's header.
         */
        private DriveListViewGroupLayout viewGroup;
        private final DriveListViewClassificationSelector driveCategorySelectorView;
        private final DriveListViewLocationTypeButton originType;
        private final DriveListViewLocationTypeButton destinationType;
        private final DriveListViewAddressTextView origin;
        private final DriveListViewAddressTextView destination;
        private final DriveListViewTravelDate travelDate;
        private final DriveListViewDistance travelDistance;
        private final DriveListViewDuration travelDuration;
        private final DriveListViewEstimateValue estimateAmount;
        private final DriveListViewNoteTextView driveNote;
        private final LinearLayout driveInfoLayout;
        private final LinearLayout driveInfoLines;
        private final ReviewIndicator reviewIndicator;
        private final AppCompatCheckBox selectDriveCheckBox;
        private final DriveListViewOdometer odometerStart;
        private final DriveListViewOdometer odometerStop;

        public DriveListViewItem(Context context) {
            super(context);
            setOrientation(VERTICAL);

            TableLayout table = new TableLayout(context);
            table.setOrientation(LinearLayout.VERTICAL);
            addView(table, new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT));

            int bar_leftmargin = AndroidLayoutUtil.toDips(context, 5);
            int bar_width = AndroidLayoutUtil.toDips(context, 5);

            int padmax = 5;
            TableRow row;

            // origin row: connector spacing, location type, then the address and odometer
            row = new TableRow(context);

            originType = new DriveListViewLocationTypeButton(context);
            // Two empty views take the widths of the info row's review bar and spacer, so the
            // location type button lines up with the category selector below it.
            View v = new View(context);
            row.addView(v, new TableRow.LayoutParams(bar_width, LayoutParams.MATCH_PARENT));
            v = new View(context);
            row.addView(v, new TableRow.LayoutParams(bar_leftmargin, LayoutParams.MATCH_PARENT));
            row.addView(originType,
                    new TableRow.LayoutParams(
                            LayoutParams.MATCH_PARENT,
                            LayoutParams.MATCH_PARENT));

            LinearLayout hl = createHorizontalLayout(context);

            origin = new DriveListViewAddressTextView(context);
            origin.setPadding(0, 0, 0, AndroidLayoutUtil.toDips(context, padmax));
            // Writes the edited address and coordinates into the bound record, saves through the
            // activity, then rebinds. record is read when the callback fires, so the edit goes to
            // whichever drive this pooled view shows at that moment.
            origin.setAddressChangeListener(new AddressChangeListener() {
                @Override
                public void addressChanged(String newAddress, double newLat, double newLng) {
                    record.setOrigin(newAddress);
                    record.setOriginLat(newLat);
                    record.setOriginLng(newLng);
                    getActivity().saveOriginAndDestinationAddress(record);
                    notifyDataModelChanged();
                }
            });
            hl.addView(origin,
                    new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));

            odometerStart = new DriveListViewOdometer(context);
            hl.addView(odometerStart);

            row.addView(hl,
                    new TableRow.LayoutParams(
                            LayoutParams.MATCH_PARENT,
                            LayoutParams.WRAP_CONTENT,
                            1));
            table.addView(row);
            originRow = row;

            // Info row, holding the review bar, category selector and drive details.
            row = new TableRow(context);
            table.addView(row);

            reviewIndicator = new ReviewIndicator(context);
            reviewIndicator.setColor(DriveListView.DRIVE_ITEM_REVIEWED_COLOR);
            row.addView(reviewIndicator,
                    new TableRow.LayoutParams(bar_width, LayoutParams.MATCH_PARENT));
            v = new View(context);
            row.addView(v, new TableRow.LayoutParams(bar_width, LayoutParams.MATCH_PARENT));

            driveCategorySelectorView = new DriveListViewClassificationSelector(context);
            driveCategorySelectorView.setButtonSizeDp(buttSize);
            row.addView(driveCategorySelectorView);

            driveInfoLayout = new LinearLayout(context);
            driveInfoLayout.setOrientation(LinearLayout.HORIZONTAL);

            // The info area is fixed at 60dp tall.
            int h = AndroidLayoutUtil.toDips(context, 60);
            row.addView(driveInfoLayout,
                    new TableRow.LayoutParams(
                            LayoutParams.MATCH_PARENT,
                            h,
                            1));
            driveInfoLines = new LinearLayout(context);
            driveInfoLines.setOrientation(LinearLayout.VERTICAL);
            driveInfoLayout.addView(driveInfoLines,
                    new LinearLayout.LayoutParams(
                            LayoutParams.WRAP_CONTENT,
                            LayoutParams.WRAP_CONTENT,
                            1));
            // first info line: travel date, filler, estimate
            hl = createHorizontalLayout(context);
            driveInfoLines.addView(hl,
                    new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

            // date
            travelDate = new DriveListViewTravelDate(context);
            travelDate.setTextColor(InfoFontColor);
            hl.addView(travelDate);
            // The weight-1 spacer pushes the estimate label and value to the right end of the
            // first line.
            hl.addView(createHorizontalFillSpacer());

            // estimate
            TextView tv = createLabel("Est: ");
            hl.addView(tv);

            estimateAmount = new DriveListViewEstimateValue(context);
            estimateAmount.setTextColor(InfoFontColor);
            hl.addView(estimateAmount);


            LinearLayout innerLL = new LinearLayout(context);
            innerLL.setOrientation(LinearLayout.HORIZONTAL);
            driveInfoLines.addView(innerLL);

            LinearLayout alignVert = new LinearLayout(context);
            alignVert.setOrientation(LinearLayout.VERTICAL);
            innerLL.addView(alignVert,
                    new LinearLayout.LayoutParams(
                            LayoutParams.MATCH_PARENT,
                            LayoutParams.WRAP_CONTENT,
                            1));
            // Round button that opens the Drive Options dialog for this row's record.
            RoundPlusMinusControlButton btn = new RoundPlusMinusControlButton(context, true);
            btn.setForegroundColor(Color.WHITE);
            btn.setSizeDips(35);
            AndroidLayoutUtil.setPaddingDips(btn, 5);
            View spacer = new View(context);
            spacer.setLayoutParams(new LinearLayout.LayoutParams(AndroidLayoutUtil.toDips(context, 5), 1));
            innerLL.addView(spacer);
            innerLL.addView(btn);
            btn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The order of these strings defines the indexes handled below: 0 and 1 add a
                    // manual drive, 2 and 3 duplicate, 4 and 5 reverse duplicate, 6 divide, 7
                    // verify distance, 8 resolve address.
                    String[] selections = {
                            "Add manual drive before",
                            "Add manual drive after",
                            "Create duplicate drive before",
                            "Create duplicate drive after",
                            "Create reverse drive before",
                            "Create reverse drive after",
                            "Divide drive ...",
                            "Verify distance...",
                            "Resolve address"
                    };

                    getActivity().alertSingleChoice("Drive Options",
                            selections, selectedDriveDupOption, new DialogButton("OK") {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Stored in the shared field before dispatching, so the next
                                    // dialog opens with this choice preselected.
                                    selectedDriveDupOption = getSelectedOption();
                                    if (selectedDriveDupOption == 0) {
                                        getActivity().addManualDriveBefore(record);
                                    } else if (selectedDriveDupOption == 1) {
                                        getActivity().addManualDriveAfter(record);
                                    } else if (selectedDriveDupOption == 2) {
                                        getActivity().createDuplicateBefore(record);
                                    } else if (selectedDriveDupOption == 3) {
                                        getActivity().createDuplicateAfter(record);
                                    } else if (selectedDriveDupOption == 4) {
                                        getActivity().createReverseDuplicateBefore(record);
                                    } else if (selectedDriveDupOption == 5) {
                                        getActivity().createReverseDuplicateAfter(record);
                                    } else if (selectedDriveDupOption == 6) {
                                        DivideDriveDataActivity.createDivideDrive(getActivity(), record, DivideDriveDataActivity.REQUEST_CODE);
                                    }
                                    else if (selectedDriveDupOption == 7) {
                                        getActivity().verifyGpsDistance(record);
                                    }
                                    else if (selectedDriveDupOption == 8) {
                                        // Resolution runs through the activity, with a callback
                                        // that rebinds once it finishes.
                                        getActivity().resolveAddress(Collections.singletonList(record), new Runnable() {
                                            @Override
                                            public void run() {
                                                notifyDataModelChanged();
                                            }
                                        });
                                    }
                                    else {
                                        // Any other index is reported through the activity rather
                                        // than silently ignored.
                                        getActivity().askToReportUnimplemented("bad option "+selectedDriveDupOption);
                                    }
                                }
                            },
                            DialogButton.cancel());
                }
            });
            // second info line: duration and distance, with the note below
            LinearLayout labelhl = createHorizontalLayout(context);
            alignVert.addView(labelhl,
                    new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

            labelhl.addView(createLabel(""));
            travelDuration = new DriveListViewDuration(context);
            travelDuration.setTextColor(InfoFontColor);
            labelhl.addView(travelDuration);

            labelhl.addView(createLabel(" Distance:"));
            travelDistance = new DriveListViewDistance(context);
            travelDistance.setTextColor(InfoFontColor);
            labelhl.addView(travelDistance);

            driveNote = new DriveListViewNoteTextView(context);
            driveNote.setTextColor(NOTE_COLOR);
            alignVert.addView(driveNote);
            // Saves the note text on the bound record through the activity, then rebinds.
            driveNote.setChangeListener(new Runnable() {
                @Override
                public void run() {
                    getActivity().updateDriveNoteAndSaveDrive(driveNote.getValue(), record);
                    notifyDataModelChanged();
                }
            });

            selectDriveCheckBox = new MyAppCheckBox(context);
            driveInfoLayout.addView(selectDriveCheckBox);

            // next row is the destination
            row = new TableRow(context);
            hl = createHorizontalLayout(context);
            table.addView(row);
            // Two empty views keep the destination type button in the same column as the origin
            // type button.
            View v2 = new View(context);
            row.addView(v2, new TableRow.LayoutParams(bar_width, LayoutParams.MATCH_PARENT));
            View v3 = new View(context);
            row.addView(v3, new TableRow.LayoutParams(bar_width, LayoutParams.MATCH_PARENT));
            destinationType = new DriveListViewLocationTypeButton(context);
            row.addView(destinationType,
                    new TableRow.LayoutParams(
                            LayoutParams.MATCH_PARENT,
                            LayoutParams.MATCH_PARENT));

            destination = new DriveListViewAddressTextView(context);
            // Bottom padding is double the origin's, which separates this drive from the next one.
            AndroidLayoutUtil.setPaddingDips(destination, 0, 0, 0, padmax*2);
            destination.setAddressChangeListener(new AddressChangeListener() {
                @Override
                public void addressChanged(String newAddress, double newLat, double newLng) {
                    record.setDestination(newAddress);
                    record.setDestLat(newLat);
                    record.setDestLng(newLng);
                    getActivity().saveOriginAndDestinationAddress(record);
                    notifyDataModelChanged();
                }
            });
            hl.addView(destination, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));

            odometerStop = new DriveListViewOdometer(context);
            hl.addView(odometerStop);

            row.addView(hl,
                    new TableRow.LayoutParams(
                            LayoutParams.MATCH_PARENT,
                            LayoutParams.WRAP_CONTENT,
                            1));
            // Defaults for an isolated drive. setData adds or removes the outer connectors
            // according to the drive's place in its chain.
            originType.setOutboundConnector(true);
            destinationType.setInboundConnector(true);
            originType.setConnectorColor(connectorColor);
            destinationType.setConnectorColor(connectorColor);
            driveCategorySelectorView.setConnectorColor(connectorColor);

            originType.setConnectorWidth(1);
            destinationType.setConnectorWidth(1);
            driveCategorySelectorView.setConnectorWidth(1);

            origin.setHint("Start Address");
            destination.setHint("End Address");
            driveNote.setHint("Drive memo...");
            travelDate.setHint("Drive Date");
            travelDistance.setHint("Drive distance");
            travelDuration.setHint("Drive duration");

            // Category changes, item clicks and the select box are wired only when the host is a
            // DriveListViewActivity. In any other context these views show data but do not react.
            if (context instanceof DriveListViewActivity) {
                driveCategorySelectorView.setChangeListener(new TripCategoryEnum.ChangeListener() {
                    public void selectionChanged(TripCategoryEnum newValue) {
                        getActivity().updateDriveCategoryAndSaveDrive(
                                record, newValue);
                        notifyDataModelChanged();
                    }
                });

                // startEditor is a field initializer, which Java runs before the rest of this
                // constructor body, so it is already set here.
                setOnClickListener(startEditor);

                selectDriveCheckBox.setOnClickListener(
                        new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Records the selection and tells the activity. Only this group's
                                // header is recomputed, so the group checkbox reflects whether
                                // every drive is now selected.
                                record.setSelected(selectDriveCheckBox.isChecked());
                                getActivity().selectionChanged(record);
                                viewGroup.setHeaderSummaryText();
                            }
                        }
                );
            }
        }

        public void setViewGroup(DriveListViewGroupLayout viewGroup) {
            this.viewGroup = viewGroup;
        }

        /**
         * Sets the chain connectors: the origin gets an inbound connector unless the drive is
         * first, and the destination gets an outbound one unless it is last. The origin row shows
         * only for a first drive, since a connected drive starts where the previous one ended.
         */
        public void setData(DriveIndexRecord rec, boolean first, boolean last) {
            setData(rec);
            originType.setInboundConnector(!first);
            originType.setOutboundConnector(true);
            destinationType.setInboundConnector(true);
            destinationType.setOutboundConnector(!last);
            originRow.setVisibility(first ? View.VISIBLE : View.GONE);
        }

        /**
         * Binds every field from the record. A drive still being recorded takes its duration and
         * distance from the recorder task, gets the active color, and can be neither selected nor
         * edited inline.
         */
        public void setData(DriveIndexRecord newRecord) {
            record = newRecord;
            boolean newActive = isDriveInProgress(newRecord);
            origin.setAddress(newRecord.getOrigin(), newRecord.getOriginLat(), newRecord.getOriginLng());
            destination.setAddress(newRecord.getDestination(), newRecord.getDestLat(), newRecord.getDestLng());

            travelDate.setValue(newRecord.getTravelDate());

            estimateAmount.setValue(newRecord.getTotalExpense());

            selectDriveCheckBox.setChecked(newRecord.isSelected());
            selectDriveCheckBox.setEnabled(!newActive);

            driveCategorySelectorView.setValue(newRecord.getTripCategory());

            reviewIndicator.setReviewDate(newRecord.getMileageReviewDate());
            int c;
            if (newActive) {
                c = DriveListView.DRIVE_ACTIVE_COLOR;
                // a drive in progress takes its values from the recorder task
                MileageRecorderTask mrt = MileageRecorderTask.getTask();
                // Live values come from the task that is recording this drive, since
                // isDriveInProgress matched its entry date.
                travelDuration.setValue(mrt.getDuration());
                travelDistance.setValue(mrt.getLegitimateDistance());
            } else {
                c = DriveListView.DRIVE_INACTIVE_COLOR;
                travelDuration.setValue(newRecord.getDurationMs());
                travelDistance.setValue(newRecord.getDistance());
            }

            driveInfoLines.setBackgroundColor(c);
            driveInfoLayout.setBackgroundColor(c);
            driveCategorySelectorView.setButtFillColor(c);

            odometerStart.setValue(newRecord.getOdometerStart());
            odometerStop.setValue(newRecord.getOdometerStop());

            driveNote.setValue(newRecord.getNote());
            // The note row is hidden unless the drive notes preference is on.
            driveNote.setVisibility(Prop.getBoolean(getContext(), "prefDriveListViewShowDriveNotes")
                    ? View.VISIBLE : View.GONE);

            // inline editing when enabled and the drive is not in progress,
            // otherwise clicks open the drive editor
            if (Prop.getBoolean(getContext(), "prefDriveListEditEntries") && !newActive) {
                origin.setEnableEdit(true);
                destination.setEnableEdit(true);
                driveNote.setEnableEdit(true);
                estimateAmount.setEnableEdit(true);
                travelDistance.setEnableEdit(true);
                travelDuration.setEnableEdit(true);
            } else {
                origin.setEnableEdit(false);
                destination.setEnableEdit(false);
                driveNote.setEnableEdit(false);
                estimateAmount.setEnableEdit(false);
                travelDistance.setEnableEdit(false);
                travelDuration.setEnableEdit(false);
                origin.setOnClickListener(startEditor);
                destination.setOnClickListener(startEditor);
                driveNote.setOnClickListener(startEditor);
                estimateAmount.setOnClickListener(startEditor);
                travelDistance.setOnClickListener(startEditor);
                travelDuration.setOnClickListener(startEditor);
            }

        }

        /**
         * True only when a recorder task exists and its entry date equals this record's. With no
         * task it is false.
         */
        private boolean isDriveInProgress(DriveIndexRecord rec) {
            MileageRecorderTask mrt = MileageRecorderTask.getTask();
            return mrt != null && mrt.getEntryDate() == rec.getEntryDate();
        }

        // opens the drive editor for this record
        View.OnClickListener startEditor = new OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().editDrive(record);
            }

        };

        /**
         * Blank label with weight 1, used to fill horizontal space in a line.
         */
        private TextView createHorizontalFillSpacer() {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT,
                    1);
            TextView tv = createLabel(" ");

            tv.setLayoutParams(lp);
            return tv;
        }

        private TextView createLabel(String text) {
            TextView tv = new MyAppTextView(getContext());
            tv.setTextColor(InfoFontColor);
            tv.setText(text);
            return tv;
        }
        private LinearLayout createHorizontalLayout(Context ctx) {
            LinearLayout ll = new LinearLayout(ctx);
            ll.setOrientation(LinearLayout.HORIZONTAL);
            return ll;
        }
    }

    /**
     * Walks records in the order given to setData and returns a new list. The list is empty when
     * nothing is selected.
     */
    public List<DriveIndexRecord> getSelectedItems() {
        List<DriveIndexRecord> selected = new ArrayList<>();

        for (DriveIndexRecord rec : records) {
            if (rec.isSelected()) {
                selected.add(rec);
            }
        }
        return selected;
    }

    /**
     * Groups the drives according to three preferences: same-day grouping, latest first, and
     * unread first. A new adapter is then installed.
     */
    public void setData(List<DriveIndexRecord> drives) {
        this.records = drives;
        List<MileageRecordGroup> toshow = DriveDataManager.createMileageRecordGroups(
                drives,
                Prop.getBoolean(getContext(), "prefGroupSameDayDrives"),
                Prop.getBoolean(getContext(), "prefListLatestTripsFirst"),
                Prop.getBoolean(getContext(), "prefDriveListSplitScreenShowUnreadFirst")
                );
        setDataGroups(toshow);
    }
    public List<DriveIndexRecord> getRecords() {return records;}
    
    @FutureImplementation
    public void setRenderListener(RenderListener l) {
        renderListener = l;
    }
    /**
     * A new adapter resets the ListView's rows, and its constructor points groups at groupsParam.
     */
    private void setDataGroups(List<MileageRecordGroup> groupsParam) {
        adapter = new ViewDataAdapter(getContext(), 0, groupsParam);
        setAdapter(adapter);
    }
    /**
     * Default number of drive views to preallocate when the visible range is unknown.
     */
    private int maxToAllocate = 5;
    /**
     * Pool of detached item views shared by all group layouts. allocate takes from the front and
     * deallocate appends to the back.
     */
    private final List<DriveListViewItem> allocated = new ArrayList<>();
    /**
     * This method, allocate and preallocateViews all synchronize on this list view.
     */
    private synchronized void deallocate(DriveListViewItem RTLI) {
        allocated.add(RTLI);
    }
    /**
     * Returns null when the pool is empty, and the caller then builds a new item.
     */
    private synchronized DriveListViewItem allocate() {
        if (allocated.isEmpty()) {
            return null;
        }

        DriveListViewItem RTLI = allocated.get(0);
        allocated.remove(0);
        return RTLI;
    }
    /**
     * Tops the pool up to max. With 3 pooled and max 10 it creates 7; with max or more already
     * pooled it creates none.
     */
    public synchronized void preallocateViews(int max) {
        int amtCreated = max - allocated.size();

        if (amtCreated > 0) {
            for (int i = 0; i < amtCreated; i++) {
                DriveListViewItem RTLI = new DriveListViewItem(getContext());

                allocated.add(RTLI);
            }
        }
    }
    public DriveListView(Context context) {
        this(context, null);
    }
    public int groupSize() {
        return groups.size();
    }
    public void expandAll() {
        // Estimates the needed rows from the visible range, capped at 20 for preallocation. Every
        // current group is marked expanded, and getView opens each one as it is bound, including
        // off-screen groups when they scroll in.
        int maxToAllocate = getMaxToAllocate(this.maxToAllocate);
        preallocateViews(maxToAllocate > 20 ? 20 : maxToAllocate);
        for (MileageRecordGroup group : groups) {
            expandedGroupId.addGroup(group);
        }
        notifyDataModelChanged();
    }

    @FutureImplementation
    public void setMaxToAllocate(int max) {
        this.maxToAllocate = max;
    }

    /**
     * Using the visible range + the group that has the most records in it
     * provide a best guess on the max number of drives
     * @param defaultValue When they are not visible use this.
     * @return The number of objects to allocate.
     */
    public int getMaxToAllocate(int defaultValue) {
        // Example: first visible 2 and last visible 7 gives 5; with a largest group of 4 records
        // the result is 5 + 3 = 8. A difference of zero or less, such as one or no visible row,
        // returns defaultValue.
        int res = getLastVisiblePosition() - getFirstVisiblePosition();
        if (res > 0) {
            int largestCount = 1;
            for (MileageRecordGroup mrg : groups) {
                int groupSize = mrg.getRecords().size();
                if (groupSize > largestCount) {
                    largestCount = groupSize;
                }
            }
            res += largestCount - 1;
            return res;
        }
        return defaultValue;
    }
    @FutureImplementation
    public boolean isAllSelected() {
        // An empty record list counts as not all selected.
        if (records.isEmpty()) {
            return false;
        }
        for (DriveIndexRecord dataItem : records) {
            if (!dataItem.isSelected()) {
                return false;
            }
        }
        return true;
    }

    @FutureImplementation
    public boolean isAnySelected() {
        if (records.isEmpty()) {
            return false;
        }

        for (DriveIndexRecord dataItem : records) {
            if (dataItem.isSelected()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Marks the first group expanded and rebinds, so it opens without animation. With no groups it
     * only rebinds.
     */
    public void expandDriveAtTop() {
        if (!groups.isEmpty()) {
            MileageRecordGroup first = groups.get(0);
            expandedGroupId.addGroup(first);
        }
        notifyDataModelChanged();
    }
    public void expandDriveAtTopAnimated() {
        // Uses the first child view, which is the first visible row and not group 0 once the list
        // has scrolled. If there is no group layout child yet, nothing happens.
        View vw = getChildAt(0);
        if (vw instanceof DriveListViewGroupLayout) {
            int maxToAllocate = 30;
            // Tops the pool up to 30 views, then opens the row with an animation unless it is
            // already expanded.
            preallocateViews(maxToAllocate);

            DriveListViewGroupLayout holder = (DriveListViewGroupLayout) vw;
            MileageRecordGroup mrg = holder.group;
            if (!mrg.isExpanded()) {
                mrg.setExpanded(true);
                expandedGroupId.addGroup(mrg);
                holder.allocateDetail(mrg, true);
            }
        }
    }

    public boolean isVisible() {
        return getVisibility() == View.VISIBLE;
    }

    /**
     * Applies the state to every record, then rebinds so the checkboxes and headers show it.
     */
    public void setSelectAll(boolean select) {
        for (DriveIndexRecord dataItem : records) {
            dataItem.setSelected(select);
        }
        notifyDataModelChanged();
    }

    /**
     * Host activity, obtained by casting the view's context.
     */
    private DriveListViewActivity getActivity() {
        return (DriveListViewActivity) getContext();
    }

    /**
     * Array adapter over the groups. Its constructor makes the outer groups field share the
     * adapter's list.
     */
    private class ViewDataAdapter extends ArrayAdapter<MileageRecordGroup> {
        public ViewDataAdapter(Context context, int resource,
                               List<MileageRecordGroup> objects) {
            super(context, resource, objects);

            groups = objects;
        }
        @Override
        public View getView(int position, View convertView,
                ViewGroup parent) {
            // A new group layout is built only when the ListView has no view to reuse. A reused
            // view is rebound by setData below.
            if (convertView == null) {
                convertView = new DriveListViewGroupLayout(getContext());
            }
            // Positions beyond the groups list are returned unbound.
            if (position < groups.size()) {
                DriveListViewGroupLayout tvh = (DriveListViewGroupLayout) convertView;
                tvh.setData(groups.get(position));
            }

            return convertView;
        }
    }
    public DriveListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Computed before the edit-mode sample data is built, so separators already have their
        // height.
        separatorHeight = AndroidLayoutUtil.toDips(context, 1);
        // In a layout editor, fills the list with sample drives: two with long addresses and five
        // sharing a travel date. They are grouped by day and the top group is expanded.
        if (isInEditMode()) {
            // design help pre-populate the view
            List<DriveIndexRecord> drives = new ArrayList<>();
            int sampleCount = 2;

            for (int i = 0; i < sampleCount; i++) {
                DriveIndexRecord rec = DriveIndexRecord.createEmptyRecord();
                rec.setOrigin("1234 Sample Street, My Home Town, The Great State 12345, USA, More Address information present than can fit");
                rec.setDestination("764 Main Street, My Home Town, The Great State 12345, USA");
                drives.add(rec);
            }

            // daysToMillis(2) is used as the travel date of all five records, so they fall into
            // one day group.
            long d = DateUtil.daysToMillis(2);
            sampleCount = 5;
            for (int i = 0; i < sampleCount; i++) {
                DriveIndexRecord rec = DriveIndexRecord.createEmptyRecord();
                rec.setTravelDate(d);
                drives.add(rec);
            }
            setDataGroups(DriveDataManager.createMileageRecordGroups(
                    drives,
                    true, false, showYear)
            );
            expandDriveAtTop();
        }
    }
}
