/*
 * Draws and edits a weekly chart of time-of-day rules. It has a row of category buttons with a
 * trash can at the right, seven day rows that each hold one bar per TimeOfDayBasedRule, and a
 * total count. Touch handlers create rules by dragging across an empty row or by dropping a
 * category button on a day. They resize a bar by its knobs, slide it by its body, or carry a copy
 * of it to another day or into the trash. Taps open a time picker or a category dialog. Completed
 * edits call modelChanged, which repaints, collects the rules from every row, can write them to
 * the data file and then runs the change listener. The selected category button, delete mode, the
 * floating drag copies and the measured chart width live in outer fields that the nested views
 * read and reset during a gesture.
 */
package com.solvenix.support;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageButton;

import com.solvenix.log.Syslog;
import com.solvenix.mileagetracker.TripCategoryEnum;
import com.solvenix.mileagetracker.data.TimeOfDayBasedRule;
import com.solvenix.mileagetracker.data.TimeOfDayBasedRuleDayNames;
import com.solvenix.mileagetracker.data.TimeOfDayBasedRuleManager;
import com.solvenix.milesfortax.R;
import com.solvenix.ui.ContentViewActivity;
import com.solvenix.ui.DialogButton;
import com.solvenix.ui.FutureImplementation;
import com.solvenix.ui.UIElementUtil;
import com.solvenix.util.DateUtil;
import com.solvenix.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("deprecation")
public class TimeOfDayAndDayOfWeekGantt extends LinearLayout implements DependentKeyPanel {

    /**
     * Nine labels mark eight 3-hour intervals, and midnight appears at both ends so there is a
     * label at each edge of the row; onDraw divides the width by length minus one, which is 8.
     */
    private static final String[] TIME_LABELS = "12A 3A 6A 9A 12N 3P 6P 9P 12A".split(" ");

    /**
     * One day in milliseconds, the full range of a time of day. Positions map linearly as x =
     * width * time / daysInMillis. For example, 6:00 on an 800 px row is 21,600,000 / 86,400,000 *
     * 800 = 200 px. The float copy keeps these divisions in floating point.
     */
    private static final long daysInMillis = DateUtil.daysToMillis(1);
    private static final float daysInMillisAsFloat = daysInMillis;

    /**
     * Both tolerances are passed through AndroidLayoutUtil.toDips before use. A knob counts as hit
     * when the touch x lies strictly within that distance of the knob centre, and a gesture
     * becomes a drag only once the finger has moved farther than it.
     */
    private static final int HIT_TOLERANCE = 10;
    private static final int DRAG_TOLERANCE = 10;

    /**
     * Step used by snapTimeTo while dragging, which floors a time to a multiple of the step; for
     * example, 8:47 becomes 8:30.
     */
    private static final long dragSnap = DateUtil.minutesToMillis(30L);
    private static final long dragSnapFine = DateUtil.minutesToMillis(30L);

    /**
     * As ARGB values these zeros are fully transparent, so the sliding rows and the day selector
     * backgrounds show whatever lies behind them.
     */
    private static final int GANTT_SLIDING_AREA_COLOR = 0;
    private static final int GANTT_DAY_SELECTOR_AREA = 0;

    /**
     * Tint for the trash icon and colour of the hour scale while enabled; DISABLED_COLOR replaces
     * it on the scale and on the bars when disabled.
     */
    public final int enabledColor = Color.WHITE;
    private static final int DISABLED_COLOR = 0xFFCCCCCC;

    private static final String instructions = "Check help for details of now to use";
    /**
     * onMeasure in the row views clamps their height to between the minimum height and four times
     * it.
     */
    private static final int HEIGHT_STRETCH_FACTOR = 4;
    /**
     * Pixel sizes are computed once in the constructor. strokeW2 is four times strokeW1 and draws
     * the red drop-target outlines, and sp1 is a 3-sp offset used to place the scale's labels and
     * ticks.
     */
    private final int strokeW1;
    private final int strokeW2;
    private final int dp1;
    private final int sp1;
    private final int dp5;
    private final int dp10;
    private final int dp40;
    private static final String DEFAULT_CATEGORY = "Other";
    /**
     * Copy of the model of a bar being carried to another day. Its day and times change while the
     * finger moves so the floating copy and popup can show them, while the original model stays
     * unchanged until the drop.
     */
    private TimeOfDayBasedRule getDraggableModel;
    private final float canvasTextSize;
    private static final int BORDER_MODE_CLEAR = 0;
    private static final int BORDER_MODE_OUTLINED = 1;
    /**
     * Sizes in dp: the selected category button grows to the larger size and all others stay at
     * the normal size.
     */
    private static final int buttonSizeMagnified = 60;
    private static final int buttonSizeNormal = 40;
    public static final String NEWLINE = "\n";
    /**
     * Holds one button per TripCategoryEnum value, in enum order; daySelectors holds seven rows
     * whose index equals the day of week 0 to 6.
     */
    private final ArrayList<DriveClassificationButton> buttonList = new ArrayList<>();
    private final ArrayList<DaySelector> daySelectors = new ArrayList<>();
    /**
     * mainGantt is placed inside dragDropArea so that floating views (dragged copies and info
     * windows) can be added to the same RelativeLayout and drawn on top of the chart.
     */
    private final MainGanttChart mainGantt;
    private TrashCanButton trashCanButton;
    private final Bitmap trashCanIcon;
    private TextView instructionsTextView;
    /**
     * Mirrors the last setEnabled call; bars and category buttons read it to hide the delete icon
     * or ignore touches.
     */
    private boolean ganttEnabled = true;
    private boolean confirmDelete;

    private File dataFile;

    /**
     * The selected category. While non-null, a tap or horizontal drag on an empty part of a day
     * row creates a rule of this category.
     */
    private DriveClassificationButton categoryToAddButton;
    private TextView summaryData;
    /**
     * Floating copy of a category button during a drag. draggableTimeOfDay is the snapped time
     * under its centre and becomes the start time of the rule created on drop.
     */
    private DriveClassificationButton draggableButton;
    private long draggableTimeOfDay;

    /**
     * The scroller is looked up once, on attach or on the first row touch; when none is found,
     * setScrollingEnabled does nothing.
     */
    private boolean checkedForLockable;
    private LockableScrollView scroller;
    private Runnable modelChangeListener;
    /**
     * Auto-writing needs dataFile to be set through setReadFromFile; without it, modelChanged only
     * logs an error.
     */
    private boolean writeOnChanges;
    private FloatingDetailWindow dragButtonInfo;
    private FloatingDetailWindow floatingInfoWindow;
    /**
     * Delete mode: while true, bars show a trash icon and the next bar tapped is deleted.
     */
    private boolean deleteEnabled;
    /**
     * During a cross-day drag, draggableRule is the floating copy and ruleBeingMoved is the
     * original bar, which is hidden until the drop or cancel.
     */
    private GanttDisplayItem draggableRule;
    private GanttDisplayItem ruleBeingMoved;
    private final DragDropArea dragDropArea;
    private AlertDialog panel;
    /**
     * Written by every GanttDisplay.onMeasure, so the last row measured sets it. It converts x
     * positions to times of day for all rows and dragged copies.
     */
    private int ganttWidth;

    public TimeOfDayAndDayOfWeekGantt(Context context) {
        this(context, null);

    }

    /**
     * Builds the view tree before anything reads it. The MainGanttChart constructor fills
     * buttonList, trashCanButton, daySelectors and summaryData, and setData and addSampleData need
     * those. The dependency key comes from the app namespace first and falls back to the platform
     * android namespace.
     */
    public TimeOfDayAndDayOfWeekGantt(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.strokeW1 = AndroidLayoutUtil.toDips(context, 1);
        this.strokeW2 = 4 * this.strokeW1;
        this.dp1 = AndroidLayoutUtil.toDips(context, 1);
        this.sp1 = AndroidLayoutUtil.toSps(context, 3);
        this.dp5 = AndroidLayoutUtil.toDips(getContext(), 5);
        this.dp10 = 2 * dp5;
        this.dp40 = 4 * dp10;
        this.canvasTextSize = AndroidLayoutUtil.toSps(context, 14);

        // The trash icon is a 20 dp square bitmap drawn over the middle of each bar while delete
        // mode is on.
        int iconSize = 2 * dp10;
        this.trashCanIcon = AndroidLayoutUtil.createScaledBitmap(
                AndroidLayoutUtil.createBitMapFromSvg(context, R.drawable.ic_delete_trashcan_01),
                iconSize, iconSize, true);

        dragDropArea = new DragDropArea(context);
        addView(dragDropArea);
        mainGantt = new MainGanttChart(context);
        dragDropArea.addView(mainGantt);

        if (attrs != null) {
            dependentKey = attrs.getAttributeValue("http://schemas.android.com/apk/res-auto", "dependency");
            if (StringUtil.isEmpty(dependentKey))
                dependentKey = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "dependency");
        }

        // Only the layout editor preview gets a sample rule, so the rows show a bar at design
        // time.
        if (isInEditMode()) {
            addSampleData();
        }

        // The scroll container is searched for on attach, because the parent chain exists only
        // after the view is attached to a window.
        addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                linkToScrollerIfAny();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
    }

    private void addSampleData() {
        // Sample rule: day 2, 8:30 to 15:45, category Other.
        TimeOfDayBasedRule timeOfDayAndDayOfWeekRule = new TimeOfDayBasedRule();
        long startTimeOfDay = DateUtil.hoursToMillis(8) + DateUtil.minutesToMillis(30L);
        long stopTimeOfDay = DateUtil.hoursToMillis(15) + DateUtil.minutesToMillis(45L);
        timeOfDayAndDayOfWeekRule.setDayOfWeek(2);
        timeOfDayAndDayOfWeekRule.setStartTimeOfDay(startTimeOfDay);
        timeOfDayAndDayOfWeekRule.setStopTimeOfDay(stopTimeOfDay);
        timeOfDayAndDayOfWeekRule.setCategory("Other");
        this.setData(Collections.singletonList(timeOfDayAndDayOfWeekRule));
    }

    /**
     * ganttEnabled is stored before the change reaches the children, so bars and buttons that read
     * it during propagation see the new state.
     */
    @Override
    public void setEnabled(boolean enabled) {
        ganttEnabled = enabled;
        super.setEnabled(enabled);
        mainGantt.setEnabled(enabled);
    }

    private String dependentKey;

    @Override
    public String getKeyOrResId() {
        if (!StringUtil.isEmpty("NOT APPLICABLE - does not store in Property"))
            return "NOT APPLICABLE - does not store in Property";
        else if (getId() != 0 && getId() != -1) {
            String resIdFieldName = UIElementUtil.getResIdFieldName(R.id.class, getId());
            return resIdFieldName;
        } else {
            Syslog.fix(getClass() + " does not have a key or an resId");
            return null;
        }
    }

    /**
     * Replaces the chart's content: all rows are cleared first, then each rule goes to row
     * dayOfWeek % 7, so a day of 9 lands in row 2. No modelChanged call is made, so nothing is
     * written and the listener does not run; only the total label is updated.
     */
    public void setData(List<TimeOfDayBasedRule> dataList) {
        for (DaySelector daySelector : daySelectors) {
            daySelector.clear();
        }
        for (TimeOfDayBasedRule data : dataList) {
            int day = data.getDayOfWeek() % daySelectors.size();
            DaySelector daySelector = daySelectors.get(day);
            daySelector.createGanttItem(data);
        }
        setTotalRuleCount(dataList.size());
    }

    /**
     * Concatenates rows 0 to 6, each in the order its bars were added. The list contains the bars'
     * own model objects, so changing a returned rule changes the chart. As a side effect, the
     * total label is refreshed.
     */
    public List<TimeOfDayBasedRule> getData() {
        List<TimeOfDayBasedRule> put = new ArrayList<>();
        for (DaySelector daySelector : daySelectors) {
            List<TimeOfDayBasedRule> data = daySelector.getData();
            put.addAll(data);
        }
        setTotalRuleCount(put.size());
        return put;
    }

    @FutureImplementation("in case we want to have delete confirmed")
    public void setConfirmDelete(boolean confirmDelete) {
        this.confirmDelete = confirmDelete;
    }

    /**
     * Compares raw screen coordinates with the trash can's on-screen rectangle, edges included, so
     * it works for events delivered to any view.
     */
    private boolean isInsideTrashCan(MotionEvent moveEvent) {
        int[] location = new int[2];
        trashCanButton.getLocationOnScreen(location);
        float rawX = moveEvent.getRawX();
        float rawY = moveEvent.getRawY();
        return rawX >= location[0] && rawX <= location[0] + trashCanButton.getMeasuredWidth()
                && rawY >= location[1] && rawY <= location[1] + trashCanButton.getMeasuredHeight();
    }

    /**
     * Remembers the file for later auto-writes even when it does not exist yet, and reads it only
     * when it exists. A read error is logged and leaves the current rules in place.
     */
    public void setReadFromFile(File dataFile) {
        this.dataFile = dataFile;
        if (dataFile.exists()) {
            try {
                readFromFile(dataFile);
            } catch (IOException e) {
                Syslog.e(e);
            }
        }
    }

    public void readFromFile(File dataFile) throws IOException {
        List<TimeOfDayBasedRule> rules = TimeOfDayBasedRuleManager.readFromFile(dataFile);
        setData(rules);
    }

    /**
     * Order: trash can visibility, repaint, gather the rules (which also refreshes the total),
     * optional write, listener. Write and listener exceptions are caught and logged, so a failed
     * write still lets the listener run and neither error reaches the caller.
     */
    public void modelChanged() {
        trashCanButton.setVisibility(isEnabled() && hasData() ? VISIBLE : INVISIBLE);
        repaint();
        List<TimeOfDayBasedRule> rules = getData();
        if (writeOnChanges) {
            if (dataFile == null) {
                Syslog.e("cannot auto write rules - file is not set");
            } else {
                try {
                    TimeOfDayBasedRuleManager.writeToFile(dataFile, rules);
                } catch (Exception e) {
                    Syslog.e(e);
                }
            }
        }
        if (modelChangeListener != null) {
            try {
                modelChangeListener.run();
            } catch (Exception e) {
                Syslog.e(e);
            }
        }
    }

    public void setModelChangeListener(Runnable modelChangeListener) {
        this.modelChangeListener = modelChangeListener;
    }

    public void setWriteOnChanges(boolean writeOnChanges) {
        this.writeOnChanges = writeOnChanges;
    }

    /**
     * Stops at the first row that has a bar, so an empty chart checks all seven rows.
     */
    public boolean hasData() {
        for (DaySelector daySelector : daySelectors) {
            if (daySelector.hasData())
                return true;
        }
        return false;
    }

    /**
     * Marks the lookup as done even if it returns null, so the touch handler does not repeat it.
     */
    private void linkToScrollerIfAny() {
        scroller = LockableScrollView.getLockableScrollView(this);
        checkedForLockable = true;
    }

    /**
     * Vertical stack: the button row (category buttons, a weight-1 spacer that pushes the trash
     * can to the right end), then seven DaySelector rows, then the total label.
     */
    private class MainGanttChart extends LinearLayout {
        public MainGanttChart(Context context) {
            super(context);
            setOrientation(VERTICAL);

            instructionsTextView = new MyAppTextView(context);
            instructionsTextView.setText(instructions);

            // Handles three cases. With nothing selected, the tapped button is selected and
            // magnified and all others are set to normal size. Tapping the selected button again
            // unselects it. Tapping a different button while one is selected moves the selection
            // to it. Delete mode is cancelled first in every case.
            View.OnClickListener driveButtonClickListener = new View.OnClickListener() {
                public void onClick(View view) {
                    cancelDelete();
                    if (categoryToAddButton == null || view == categoryToAddButton) {
                        if (categoryToAddButton == null) {
                            for (DriveClassificationButton buttonListButton : buttonList) {
                                if (buttonListButton == view) {
                                    categoryToAddButton = buttonListButton;
                                    categoryToAddButton.setButtonSizeDp(buttonSizeMagnified);
                                } else {
                                    buttonListButton.setButtonSizeDp(buttonSizeNormal);
                                }
                            }
                            Syslog.d("button selected = " + view);
                            makeSnackBar("Category selected. To complete creating the rule touch and drag the start-stop time of the rule");
                        } else {
                            unSelectCategoryButton();
                        }
                    } else {
                        categoryToAddButton.setButtonSizeDp(buttonSizeNormal);
                        categoryToAddButton = (DriveClassificationButton) view;
                        categoryToAddButton.setButtonSizeDp(buttonSizeMagnified);
                    }
                }
            };
            LinearLayout row = new LinearLayout(context);
            for (TripCategoryEnum tripCategoryEnum : TripCategoryEnum.values()) {
                DriveClassificationButton button = new GanttDriveClassificationButton(getContext());
                configureDriveButton(button, tripCategoryEnum);
                button.setOnClickListener(driveButtonClickListener);
                row.addView(button);
                buttonList.add(button);
            }
            // The row's minimum height fits the magnified size, so the row does not change height
            // when a button grows.
            row.setMinimumHeight(AndroidLayoutUtil.toDips(context, buttonSizeMagnified));
            row.addView(new View(context), new LayoutParams(0, 0, 1));
            trashCanButton = new TrashCanButton(context);
            trashCanButton.setVisibility(View.INVISIBLE);
            row.addView(trashCanButton);
            addView(row);

            // Row index and day of week are the same value, and DaySelector passes it to its
            // GanttDisplay for new rules.
            for (int dayOfWeek = 0; dayOfWeek < 7; dayOfWeek++) {
                DaySelector daySelector = new DaySelector(context);
                daySelector.setDayName(getDayName(dayOfWeek));
                daySelector.setDayOfWeek(dayOfWeek);
                addView(daySelector);
                daySelectors.add(daySelector);
            }

            summaryData = new MyAppTextView(context);
            summaryData.setPadding(0, dp5, 0, dp40);
            AndroidLayoutUtil.setTextSizeFromDimension(summaryData, R.dimen.edit_drive_label_medium);
            addView(summaryData);
            setTotalRuleCount(0);
        }

        /**
         * Leaving delete mode first means disabling the chart never leaves a pending delete
         * behind.
         */
        @Override
        public void setEnabled(boolean enabled) {
            cancelDelete();
            super.setEnabled(enabled);
            instructionsTextView.setEnabled(enabled);
            for (DriveClassificationButton button : buttonList) {
                button.setEnabled(enabled);
            }
            trashCanButton.setEnabled(enabled);
            for (DaySelector daySelector : daySelectors) {
                daySelector.setEnabled(enabled);
            }
        }
    }

    private void unSelectCategoryButton() {
        if (categoryToAddButton != null) {
            categoryToAddButton.setButtonSizeDp(buttonSizeNormal);
            categoryToAddButton = null;
        }
    }

    /**
     * One day's chart: a sliding row that holds the bars, above an hour scale. Its touch handler
     * receives only touches that no bar consumed, and with a category selected it turns them into
     * new rules.
     */
    private class GanttDisplay extends LinearLayout {
        private final GanttRowSlidingDisplayView ganttRowSlidingView;
        private final GanttRowTimeHourOfDayView ganttRowTimeHourOfDayView;
        private int dayOfWeek;
        private float xDown;
        private boolean dragged;
        private GanttDisplayItem itemBeingCreated;
        private MotionEvent motionDownEvent;

        public GanttDisplay(Context context) {
            super(context);
            setOrientation(VERTICAL);

            ganttRowSlidingView =
                    new GanttRowSlidingDisplayView(context);
            addView(this.ganttRowSlidingView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

            ganttRowTimeHourOfDayView = new GanttRowTimeHourOfDayView(context);
            addView(ganttRowTimeHourOfDayView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }

        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            ganttRowTimeHourOfDayView.setEnabled(enabled);
            ganttRowSlidingView.setEnabled(enabled);
            unSelectCategoryButton();
            cancelDelete();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            ganttWidth = getMeasuredWidth();
        }

        /**
         * DOWN returns true so this view receives the rest of the gesture. The DOWN event is also
         * kept for performClick. UP and CANCEL both close the info window, fix a reversed bar and
         * re-enable scrolling, but only UP without a drag counts as a tap.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            final int action = event.getAction();
            if (!checkedForLockable)
                linkToScrollerIfAny();

            if (action == MotionEvent.ACTION_DOWN) {
                itemBeingCreated = null;
                motionDownEvent = event;
                xDown = event.getX();
                dragged = false;
                return true;

            } else if (action == MotionEvent.ACTION_MOVE) {
                float totalXDragged = event.getX() - xDown;
                // Y movement is ignored here, so only a horizontal movement beyond the tolerance
                // starts a drag-to-create.
                float totalYDragged = 0f;
                if (distanceMoved(totalXDragged, totalYDragged, DRAG_TOLERANCE) && !dragged
                        && categoryToAddButton != null) {
                    dragged = true;
                    playClickSound();
                    itemBeingCreated = createGanttItem(event);
                }
                if (itemBeingCreated != null) {
                    // The new bar's stop follows the finger. On a 960 px row, x = 300 gives
                    // 86,400,000 * 300 / 960 = 27,000,000 ms, which is 7:30 and already on the
                    // 30-minute grid.
                    long timeOfDay = (long) (daysInMillis * event.getX() / ganttWidth);
                    timeOfDay = snapTimeTo(timeOfDay, dragSnap);
                    itemBeingCreated.model.setStopTimeOfDay(timeOfDay);
                    modelChanged();
                }
            } else {
                removeInfoWindow();
                if (itemBeingCreated != null) {
                    // Dragging left of the start leaves stop before start; swapping them on
                    // release stores start ≤ stop.
                    itemBeingCreated.flipTimeIfNeeded();
                    modelChanged();
                }
                repaint();

                setScrollingEnabled(true);

                if (action == MotionEvent.ACTION_UP) {
                    if (!dragged) {
                        performClick();
                    }
                    return true;
                }
            }
            return super.onTouchEvent(event);
        }

        /**
         * Start is the touch's fraction of the day, stop is start plus four hours, and both are
         * then floored to 15 minutes. For example, x at 0.35 of the width gives 8:24 → 8:15 and a
         * stop of 12:24 → 12:15. A start after 20:00 gives a stop past midnight, which the popup
         * shows on the next day. Scrolling is locked so the drag that follows does not scroll the
         * page.
         */
        private GanttDisplayItem createGanttItem(MotionEvent event) {
            long mstimeOfDay = (long) ((event.getX() / ganttWidth) * daysInMillisAsFloat);
            long startTimeOfDay = mstimeOfDay;

            long duration = DateUtil.hoursToMillis(4);
            long stopTimeOfDay = startTimeOfDay + duration;
            long snap = DateUtil.minutesToMillis(15L);
            TripCategoryEnum tripCategoryEnum = categoryToAddButton.getCategory();
            GanttDisplayItem ganttDisplayItem = createGanttItem(tripCategoryEnum, startTimeOfDay, stopTimeOfDay, snap);
            setScrollingEnabled(false);
            modelChanged();
            sendMessageRuleCreated(dayOfWeek, startTimeOfDay, tripCategoryEnum.name());
            return ganttDisplayItem;
        }

        /**
         * A plain tap with a category selected creates a four-hour rule at the DOWN position;
         * without a selection the default click handling applies.
         */
        @Override
        public boolean performClick() {
            if (categoryToAddButton != null) {
                playClickSound();

                createGanttItem(motionDownEvent);

                return true;
            } else {
                return super.performClick();
            }
        }

        /**
         * Passing invalidate down means repaint, which only invalidates the day selectors, also
         * redraws the scale and every bar.
         */
        @Override
        public void invalidate() {
            super.invalidate();
            ganttRowTimeHourOfDayView.invalidate();
            ganttRowSlidingView.invalidate();

        }

        private GanttDisplayItem createGanttItem(TripCategoryEnum tripCategoryEnum, long startTimeOfDay, long stopTimeOfDay, long snap) {
            return ganttRowSlidingView.createGanttItem(tripCategoryEnum, dayOfWeek, startTimeOfDay, stopTimeOfDay, snap);
        }

        public void setDayOfWeek(int dayOfWeek) {
            this.dayOfWeek = dayOfWeek;
        }

        public List<TimeOfDayBasedRule> getData() {
            return ganttRowSlidingView.getData();
        }

        public void createGanttItem(TimeOfDayBasedRule data) {
            ganttRowSlidingView.createGanttItem(data);
        }

        public void clear() {
            ganttRowSlidingView.clear();
        }
    }

    /**
     * A day label above its GanttDisplay, inside a 2 dp padded inner layout. The GradientDrawable
     * background is restyled by setBorderMode to mark the row under a drag.
     */
    private class DaySelector extends LinearLayout {
        private final TextView dayName;
        private final GradientDrawable gd;
        private final GanttDisplay ganttDisplay;

        public DaySelector(Context context) {
            super(context);
            gd = new GradientDrawable();
            setOrientation(VERTICAL);
            this.dayName = new MyAppTextView(context);
            this.ganttDisplay = new GanttDisplay(context);
            LinearLayout linearLayout = new LinearLayout(context);
            linearLayout.setOrientation(VERTICAL);
            AndroidLayoutUtil.setPaddingDips(linearLayout, 2);
            addView(linearLayout);
            linearLayout.addView(dayName);
            linearLayout.addView(ganttDisplay, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            setBackground(gd);
            gd.setColor(GANTT_DAY_SELECTOR_AREA);

            setBorderMode(BORDER_MODE_CLEAR);
        }

        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            dayName.setEnabled(enabled);
            ganttDisplay.setEnabled(enabled);
        }

        @Override
        public void invalidate() {
            super.invalidate();
            ganttDisplay.invalidate();
            dayName.invalidate();
        }

        public void setDayName(String dayOfWeek) {
            dayName.setText(dayOfWeek);
        }

        public void setDayOfWeek(int dayOfWeek) {
            ganttDisplay.setDayOfWeek(dayOfWeek);

        }

        public List<TimeOfDayBasedRule> getData() {
            return ganttDisplay.getData();
        }

        public boolean hasData() {
            return !getData().isEmpty();
        }

        /**
         * Uses on-screen coordinates and strict inequalities, so a touch exactly on the row's edge
         * is outside.
         */
        public boolean eventIsInWindow(MotionEvent event) {
            int[] location = new int[2];
            getLocationOnScreen(location);
            float rawX = event.getRawX();
            float rawY = event.getRawY();
            return location[0] < rawX && rawX < location[0] + getMeasuredWidth()
                    && location[1] < rawY && rawY < location[1] + getMeasuredHeight();
        }

        /**
         * Compares the other view's y with this row's top and bottom, edges included. Both are
         * positions relative to each view's own parent.
         */
        public boolean isInDaySelector(View view) {
            float y = view.getY();
            return y >= getY() && y <= getY() + getHeight();
        }

        public void createGanttItem(TimeOfDayBasedRule data) {
            ganttDisplay.createGanttItem(data);
        }

        public void clear() {
            ganttDisplay.clear();
        }

        /**
         * Outlined draws a rounded red border four stroke-widths thick; any other mode draws a
         * thin dark-gray square border.
         */
        public void setBorderMode(int mode) {
            if (mode == BORDER_MODE_OUTLINED) {
                gd.setCornerRadius(dp5);
                gd.setStroke(strokeW2, Color.RED);
            } else {
                gd.setCornerRadius(0);
                gd.setStroke(strokeW1, Color.DKGRAY);
            }
        }

    }

    /**
     * Image button inside a padded wrapper. A tap toggles delete mode, a long press asks to delete
     * all rules, and setMode outlines it red while a dragged bar is over it.
     */
    private class TrashCanButton extends LinearLayout {
        private final AppCompatImageButton button;
        private final GradientDrawable gd;

        public TrashCanButton(Context context) {
            super(context);
            gd = new GradientDrawable();
            button = new AppCompatImageButton(context);
            button.setImageResource(R.drawable.ic_delete_trashcan_01);
            button.setColorFilter(enabledColor);
            gd.setCornerRadius(dp5);
            gd.setColor(Color.TRANSPARENT);
            setPadding(dp5, dp5, dp5, dp5);

            addView(button);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Delete mode is toggled first and the category selection is cleared, so
                    // creation and deletion are never armed together.
                    setDeleteEnabled(!deleteEnabled);
                    unSelectCategoryButton();
                    if (!deleteEnabled) {
                        makeSnackBar("Delete canceled");
                    } else {
                        if (getData().isEmpty()) {
                            makeSnackBar("There is no rule to delete");
                        } else {
                            button.setColorFilter(Color.RED);
                            makeSnackBar("Trash can selected" + NEWLINE + "Touch the rule you want to delete");
                        }
                    }
                    repaint();
                }
            });
            button.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (hasData()) {
                        askToDeleteAll();
                    }
                    return true;
                }
            });
        }

        /**
         * Visible only when enabled and at least one rule exists; deleteConfirmed calls this with
         * hasData to hide the can after the last delete.
         */
        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            trashCanButton.setVisibility(!enabled || !hasData() ? INVISIBLE : VISIBLE);
        }

        /**
         * Outlined mode installs the stroked background and tints the icon red. Clear mode sets
         * the stroke to zero and restores the normal tint.
         */
        public void setMode(int mode) {
            if (mode == BORDER_MODE_OUTLINED) {
                button.setColorFilter(Color.RED);
                gd.setStroke(strokeW2, Color.RED);
                setBackground(gd);
            } else {
                gd.setStroke(0, 0);
                button.setColorFilter(enabledColor);
            }
        }

        /**
         * Writes the outer flag that bars read in onDraw and performClick, and keeps the icon tint
         * in step with it.
         */
        public void setDeleteEnabled(boolean deleteEnabled) {
            TimeOfDayAndDayOfWeekGantt.this.deleteEnabled = deleteEnabled;
            if (deleteEnabled) {
                button.setColorFilter(Color.RED);
            } else {
                button.setColorFilter(enabledColor);
            }
        }
    }

    /**
     * Its children are positioned with setX/setY, so floating copies and info windows can overlap
     * the chart at any point.
     */
    private static class DragDropArea extends RelativeLayout {
        public DragDropArea(Context context) {
            super(context);
        }
    }

    /**
     * Floors to a multiple of snap. Because Java's % keeps the sign, negative times round toward
     * zero: -40 minutes with a 30-minute snap gives -40 - (-10) = -30 minutes. A snap of zero or
     * less returns the time unchanged.
     */
    public long snapTimeTo(long time, long snap) {
        if (snap > 0)
            time = (time - (time % snap));
        return time;
    }

    /**
     * Shows a long toast and logs it; a null message does nothing.
     */
    public void makeSnackBar(String message) {
        if (message != null) {
            Syslog.d(message);
            Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Each DaySelector's invalidate cascades through its GanttDisplay to the scale and every bar.
     */
    public void repaint() {
        invalidate();
        for (DaySelector daySelector : daySelectors) {
            daySelector.invalidate();
        }
    }

    /**
     * Holds the bars of one day. The data list follows the view children, and add, remove and
     * clear update both. Each bar is a full-width child drawn over the others and paints only its
     * own span.
     */
    private class GanttRowSlidingDisplayView extends RelativeLayout {
        private final List<GanttDisplayItem> data = new ArrayList<>();
        private final int minHeight;

        public GanttRowSlidingDisplayView(Context context) {
            super(context);
            setBackgroundColor(GANTT_SLIDING_AREA_COLOR);
            minHeight = AndroidLayoutUtil.toSps(context, 20);
            setMinimumHeight(minHeight);
        }

        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            boolean ganttEnabled = TimeOfDayAndDayOfWeekGantt.this.ganttEnabled;
            setBackgroundColor(GANTT_SLIDING_AREA_COLOR);
            for (GanttDisplayItem item : data) {
                item.setEnabled(enabled);
            }
        }

        /**
         * Clamps the offered height to between minHeight and four times it. For example, with a
         * minimum of 60 px, an offer of 400 becomes 240 and an offer of 30 becomes 60.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int heightSize = MeasureSpec.getSize(heightMeasureSpec);
            int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            if (heightSize > HEIGHT_STRETCH_FACTOR * minHeight)
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(HEIGHT_STRETCH_FACTOR * minHeight, heightMode);
            else if (heightSize < minHeight)
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(minHeight, heightMode);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        public List<TimeOfDayBasedRule> getData() {
            List<TimeOfDayBasedRule> put = new ArrayList<>();
            for (GanttDisplayItem item : data) {
                put.add(item.model);
            }
            return put;
        }

        @Override
        public void invalidate() {
            super.invalidate();
            for (GanttDisplayItem item : data) {
                item.invalidate();
            }

        }

        /**
         * Wraps the rule in a new bar and shows the trash can if the row is enabled. The bar takes
         * the row's enabled state, so bars added while disabled draw and behave as disabled.
         */
        private GanttDisplayItem createGanttItem(TimeOfDayBasedRule data) {
            GanttDisplayItem item = new GanttDisplayItem(getContext());
            item.setModel(data);
            add(item);
            trashCanButton.setVisibility(isEnabled() ? VISIBLE : INVISIBLE);
            invalidate();
            item.setEnabled(isEnabled());
            return item;
        }

        /**
         * Both ends are floored to the snap before the rule is built; the category is stored as
         * the enum name.
         */
        private GanttDisplayItem createGanttItem(TripCategoryEnum tripCategoryEnum, int dayOfWeek, long startTimeOfDay, long stopTimeOfDay, long snap) {
            if (snap > 0) {
                startTimeOfDay = snapTimeTo(startTimeOfDay, snap);
                stopTimeOfDay = snapTimeTo(stopTimeOfDay, snap);
            }
            TimeOfDayBasedRule data = new TimeOfDayBasedRule();
            data.setStartTimeOfDay(startTimeOfDay);
            data.setStopTimeOfDay(stopTimeOfDay);
            data.setDayOfWeek(dayOfWeek);
            data.setCategory(tripCategoryEnum.name());
            return createGanttItem(data);
        }

        public void add(GanttDisplayItem item) {
            addView(item);
            data.add(item);
        }

        public void remove(GanttDisplayItem item) {
            removeView(item);
            data.remove(item);
        }

        public void clear() {
            data.clear();
            removeAllViews();
        }
    }

    public void setScrollingEnabled(boolean enabled) {
        if (scroller != null)
            scroller.setScrollingEnabled(enabled);
    }

    @Override
    public String getDependentKey() {
        return dependentKey;
    }

    /**
     * Draws the hour scale under each day's bars: the time labels plus major and minor tick marks.
     */
    private class GanttRowTimeHourOfDayView extends View {
        private final int minHeight;
        private final Paint paint;
        private boolean tickOnTop = true;

        public GanttRowTimeHourOfDayView(Context context) {
            super(context);
            minHeight = AndroidLayoutUtil.toSps(context, 20);
            setMinimumHeight(minHeight);
            LayoutParams lp = new LayoutParams(
                    LayoutParams.MATCH_PARENT, minHeight);
            setLayoutParams(lp);

            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setTypeface(Typeface.create("arial", Typeface.NORMAL));
        }

        @FutureImplementation("unused")
        public void setTickOnTop(boolean tickOnTop) {
            this.tickOnTop = tickOnTop;
        }

        /**
         * Clamps only when the height is not EXACTLY, so a fixed height from the parent is kept.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int specMode = MeasureSpec.getMode(heightMeasureSpec);
            if (specMode != MeasureSpec.EXACTLY) {
                int heightSize = MeasureSpec.getSize(heightMeasureSpec);
                if (heightSize > HEIGHT_STRETCH_FACTOR * minHeight)
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(HEIGHT_STRETCH_FACTOR * minHeight, specMode);
                else if (heightSize < minHeight)
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(minHeight, specMode);
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        /**
         * The width is split into eight 3-hour intervals, each with a major tick and minor ticks
         * at one third and two thirds, one per hour. On an 800 px view that is 100 px per
         * interval, with minor ticks 33.3 and 66.7 px after each major tick. With tickOnTop, ticks
         * hang from the top edge to just above the middle and labels sit on a baseline sp1 above
         * the bottom.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            float halfHeight = getMeasuredHeight() / 2f;

            float width = getMeasuredWidth();

            float tickY = getMeasuredHeight() - halfHeight - sp1;
            float widthDividedByCount = width / (float) (TIME_LABELS.length - 1);
            float oneThird = widthDividedByCount / 3f;
            float twoThirds = oneThird + oneThird;
            paint.setTextSize(canvasTextSize);

            float textY = halfHeight + (sp1);
            float tickTop = halfHeight + (5 * dp1);
            float tickBottom = halfHeight * 2 - 1;
            float tickMiddle = tickTop + (2 * dp1);
            if (tickOnTop) {
                textY = tickY + halfHeight;
                tickMiddle = (2 * dp1) + 0;
                tickBottom = tickY + 0;
                tickTop = 0;

            }

            paint.setColor(isEnabled() ? enabledColor : DISABLED_COLOR);
            int ndx = 0;
            for (String timeLabel : TIME_LABELS) {
                float x = ndx * widthDividedByCount;
                float widthOfLabel = paint.measureText(timeLabel);
                // The first label is left-aligned, the last is right-aligned and the others are
                // centred, so the end labels stay inside the view.
                if (ndx == 0)
                    canvas.drawText(timeLabel, x, textY, paint);
                else if (ndx == TIME_LABELS.length - 1) {
                    canvas.drawText(timeLabel, x - widthOfLabel, textY, paint);
                } else {
                    canvas.drawText(timeLabel, x - widthOfLabel / 2f, textY, paint);
                }

                canvas.drawLine(x, tickTop, x, tickBottom, paint);
                canvas.drawLine(x + oneThird, tickMiddle, x + oneThird, tickBottom, paint);
                canvas.drawLine(x + twoThirds, tickMiddle, x + twoThirds, tickBottom, paint);
                ndx++;
            }

        }
    }

    /**
     * Leaves delete mode and restores the icon tint; any touch that starts another action calls
     * this first.
     */
    private void cancelDelete() {
        trashCanButton.setDeleteEnabled(false);
    }

    /**
     * Resets every row to the thin border after a drag ends or leaves the rows.
     */
    private void clearDaySelectorBorders() {
        for (DaySelector daySelector : daySelectors) {
            daySelector.setBorderMode(BORDER_MODE_CLEAR);
        }
    }

    /**
     * One rule's bar. It spans the full row width and draws a rectangle between the start and stop
     * positions, with a round knob at each end. Dragging a knob resizes the bar, a horizontal body
     * drag slides it, and a mostly vertical body drag starts a cross-day move with a floating
     * copy. A tap deletes the bar in delete mode, opens the category dialog on the body, or opens
     * a time picker on a knob.
     */
    private class GanttDisplayItem extends View {
        private final RectF oval = new RectF();
        private final Paint paint;
        private TimeOfDayBasedRule model;
        private long startTimeDown;
        private long stopTimeDown;
        private boolean draggableStart;
        private boolean draggableStop;
        private boolean draggableBody;
        private TripCategoryEnum categoryEnum;
        private int height;
        private int width;
        private boolean dragged = false;
        private float xDown;
        private float yDown;
        private boolean enabled = true;
        private MotionEvent actionUpEvent;

        public GanttDisplayItem(Context context) {
            super(context);
            this.setMinimumHeight(AndroidLayoutUtil.toSps(context, 20));
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setTextSize(canvasTextSize);
            paint.setTypeface(Typeface.create("arial", Typeface.NORMAL));

            // Default rule of 3:25 to 5:25, category Other. Every creation path shown replaces it
            // through setModel.
            model = new TimeOfDayBasedRule();
            model.setCategory(DEFAULT_CATEGORY);
            long startTimeOfDay = DateUtil.hoursToMillis(3) + DateUtil.minutesToMillis(25L);
            long stopTimeOfDay = DateUtil.hoursToMillis(2) + startTimeOfDay;
            model.setStartTimeOfDay(startTimeOfDay);
            model.setStopTimeOfDay(stopTimeOfDay);
            categoryEnum = TripCategoryEnum.Other;

        }

        /**
         * Times become fractions of the width; a stop past midnight gives a fraction above 1 and
         * draws past the right edge. In delete mode the trash icon is centred over the bar's
         * midpoint at the top.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float f1 = model.getStartTimeOfDay() / daysInMillisAsFloat;
            float f2 = model.getStopTimeOfDay() / daysInMillisAsFloat;
            if (categoryEnum == null)
                categoryEnum = TripCategoryEnum.Unclassified;

            drawConnector(canvas, f1, f2, categoryEnum);
            drawKnob(canvas, f1, categoryEnum);
            drawKnob(canvas, f2, categoryEnum);

            if (deleteEnabled && ganttEnabled) {
                canvas.drawBitmap(trashCanIcon, width * (f1 + f2) / 2 - trashCanIcon.getWidth() / 2f, 0, paint);
            }
        }

        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            this.enabled = enabled;
        }

        /**
         * The measured size is kept for the drawing helpers, which run outside onMeasure.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            height = getMeasuredHeight();
            width = getMeasuredWidth();

        }

        /**
         * The ends are swapped when stop is before start, because mid-drag the model can be
         * reversed until flipTimeIfNeeded runs. When enabled, a filled rectangle over the middle
         * half of the height has a white outline. When disabled, only a gray line is drawn,
         * starting and ending half a height inside the ends so it runs between the knobs' edges.
         */
        private void drawConnector(Canvas canvas, float f1, float f2, TripCategoryEnum categoryEnum) {
            int height = this.height;
            int width = this.width;

            int x1 = (int) (f1 * width);
            int x2 = (int) (f2 * width);
            if (x1 > x2) {
                int temp = x2;
                x2 = x1;
                x1 = temp;
            }
            oval.set(x1, height / 4f, x2, (3f * height) / 4f);

            if (enabled) {
                paint.setColor(categoryEnum.getColor());
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRect(oval, paint);

                paint.setStrokeWidth(2);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(Color.WHITE);
                canvas.drawRect(oval, paint);
            } else {
                paint.setColor(DISABLED_COLOR);
                paint.setStrokeWidth(4);
                float f = height / 2f;
                canvas.drawLine(x1 + f, f, x2 - f, f, paint);
            }
        }

        /**
         * Circle of diameter height-2 centred on the time's x. For example, with height 40 and x =
         * 200 it spans 181 to 219 horizontally and 1 to 38 vertically. Disabled knobs are outlined
         * only.
         */
        private void drawKnob(Canvas canvas, float f, TripCategoryEnum categoryEnum) {
            int height = this.height;
            int x1 = (int) (f * width) + 1 - height / 2;
            oval.set(x1, 1, x1 + height - 2, height - 2);
            paint.setColor(enabled ? categoryEnum.getColor() : DISABLED_COLOR);
            paint.setStyle(Paint.Style.FILL);
            if (enabled)
                canvas.drawOval(oval, paint);
            paint.setStrokeWidth(2);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(enabled ? Color.WHITE : DISABLED_COLOR);
            canvas.drawOval(oval, paint);
        }

        public boolean isStartHitBy(int width, MotionEvent event) {
            return isStartHitBy(width, event, HIT_TOLERANCE);
        }

        public boolean isStopHitBy(int width, MotionEvent event) {
            return isStopHitBy(width, event, HIT_TOLERANCE);
        }

        /**
         * Hit when the touch x is strictly within the tolerance of the start position. For
         * example, on a 960 px row the start 12:00 is at 480, so a touch at 470 hits if the
         * tolerance is more than 10 px.
         */
        public boolean isStartHitBy(int width, MotionEvent event, int tolerance) {
            float xStart = width * model.getStartTimeOfDay() / daysInMillisAsFloat;
            float toleranceInDips = AndroidLayoutUtil.toDips(getContext(), tolerance);
            float diff = xStart - event.getX();
            return diff > -toleranceInDips && diff < toleranceInDips;
        }

        public boolean isStopHitBy(int width, MotionEvent event, int tolerance) {
            float xStop = width * model.getStopTimeOfDay() / daysInMillisAsFloat;
            float toleranceInDips = AndroidLayoutUtil.toDips(getContext(), tolerance);
            float diff = xStop - event.getX();
            return diff > -toleranceInDips && diff < toleranceInDips;
        }

        /**
         * Inclusive range between the two ends in either order, so reversed bars are hit correctly
         * too.
         */
        public boolean isBodyHitBy(int width, MotionEvent event) {
            float xStart = width * model.getStartTimeOfDay() / daysInMillisAsFloat;
            float xStop = width * model.getStopTimeOfDay() / daysInMillisAsFloat;

            if (xStart < xStop) {
                return event.getX() >= xStart && event.getX() <= xStop;
            } else {
                return event.getX() >= xStop && event.getX() <= xStart;
            }
        }

        /**
         * A disabled bar returns false so the touch passes to the next bar or the row. On DOWN,
         * the start knob is tested first, then the stop knob, then the body, so knobs win over an
         * overlapping body. A miss returns false, letting a bar beneath or the row below take the
         * gesture.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (!enabled)
                return false;
            final int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                xDown = event.getX();
                yDown = event.getY();

                startTimeDown = model.getStartTimeOfDay();
                stopTimeDown = model.getStopTimeOfDay();

                draggableStart = false;
                draggableStop = false;
                draggableBody = false;

                dragged = false;
                if (isStartHitBy(ganttWidth, event)) {
                    playClickSound();
                    // Moving the bar to the end of its parent's children draws it on top and gives
                    // it the next touches first.
                    setZOrderFirst();
                    draggableStart = true;
                    showInformationPopUp(event, model, model.getStartTimeOfDay(), model.getDayOfWeek(), ganttWidth);

                    setScrollingEnabled(false);
                    return true;
                }

                if (isStopHitBy(ganttWidth, event)) {
                    playClickSound();
                    setZOrderFirst();
                    draggableStop = true;
                    showInformationPopUp(event, model, model.getStopTimeOfDay(), model.getDayOfWeek(), ganttWidth);
                    setScrollingEnabled(false);
                    return true;
                }
                if (isBodyHitBy(ganttWidth, event)) {
                    playClickSound();
                    setZOrderFirst();
                    draggableBody = true;

                    setScrollingEnabled(false);
                    return true;
                }
                return false;
            } else if (action == MotionEvent.ACTION_MOVE) {
                float totalXDragged = event.getX() - xDown;
                float totalYDragged = event.getY() - yDown;
                if (dragged || distanceMoved(totalXDragged, totalYDragged, DRAG_TOLERANCE)) {
                    if (!dragged) {

                        // The first movement past the tolerance picks the mode. A mostly vertical
                        // body drag starts a cross-day move and leaves dragged false, so the next
                        // move passes through this branch again and then sets it.
                        if (Math.abs(totalXDragged) < Math.abs(totalYDragged) && draggableBody
                                && draggableRule == null) {
                            createDraggableRuleTarget(event);
                            return true;
                        }
                        dragged = true;
                    }
                    if (deleteEnabled) {
                        cancelDelete();
                    }
                    if (draggableStart) {
                        // The start follows the finger's absolute position; x outside the row can
                        // give a time below zero or above one day.
                        long timeOfDay = ((long) (daysInMillis * event.getX() / ganttWidth));
                        timeOfDay = snapTimeTo(timeOfDay, dragSnap);
                        model.setStartTimeOfDay(timeOfDay);
                        showInformationPopUp(event, model, model.getStartTimeOfDay(), model.getDayOfWeek(), ganttWidth);

                        repaint();
                        return true;
                    } else if (draggableStop) {
                        long timeOfDay = ((long) (daysInMillis * event.getX() / ganttWidth));
                        timeOfDay = snapTimeTo(timeOfDay, dragSnap);
                        model.setStopTimeOfDay(timeOfDay);
                        showInformationPopUp(event, model, model.getStopTimeOfDay(), model.getDayOfWeek(), ganttWidth);
                        repaint();
                        return true;
                    } else if (draggableBody) {
                        if (draggableRule != null) {
                            // The horizontal offset is snapped and applied to the copy. For
                            // example, +100 px on a 960 px row is 9,000,000 ms, which is 2:30, so
                            // 8:00–12:00 would show as 10:30–14:30.
                            TimeOfDayBasedRule draggableBasedRule = getDraggableModel;
                            totalXDragged = event.getX() - xDown;
                            long timeOfDay = (long) (daysInMillis * totalXDragged / ganttWidth);
                            long delta = snapTimeTo(timeOfDay, dragSnap);
                            draggableBasedRule.setStartTimeOfDay(startTimeDown + delta);
                            draggableBasedRule.setStopTimeOfDay(stopTimeDown + delta);
                            if (isInsideTrashCan(event)) {
                                // highlight trash can if event is inside
                                trashCanButton.setMode(BORDER_MODE_OUTLINED);
                                removeInfoWindow();
                                clearDaySelectorBorders();

                            } else {
                                // unhighlight trash can if user drags the event out
                                trashCanButton.setMode(BORDER_MODE_CLEAR);
                                // The copy's day is set to whichever row is under the finger, and
                                // only that row is outlined.
                                for (DaySelector daySelector : daySelectors) {
                                    if (daySelector.eventIsInWindow(event)) {
                                        daySelector.setBorderMode(BORDER_MODE_OUTLINED);
                                        int dayOfWeek = daySelector.ganttDisplay.dayOfWeek;
                                        draggableBasedRule.setDayOfWeek(dayOfWeek);
                                    } else {
                                        daySelector.setBorderMode(BORDER_MODE_CLEAR);
                                    }
                                }
                                showInformationPopUp(event, draggableBasedRule, draggableBasedRule.getStartTimeOfDay(), draggableBasedRule.getDayOfWeek(), ganttWidth);
                            }
                            setDraggableRuleLocation(event);
                            draggableRule.invalidate();
                        } else {
                            // Same delta as the cross-day branch, applied to this bar's own model
                            // so the bar slides within its day.
                            totalXDragged = event.getX() - xDown;
                            long timeOfDay = (long) (daysInMillis * totalXDragged / ganttWidth);
                            long delta = snapTimeTo(timeOfDay, dragSnap);
                            long startTime = startTimeDown + delta;
                            long stopTime = stopTimeDown + delta;

                            model.setStartTimeOfDay(startTime);
                            model.setStopTimeOfDay(stopTime);
                            showInformationPopUp(event, model, model.getStartTimeOfDay(), model.getDayOfWeek(), ganttWidth);
                            repaint();
                        }
                        return true;
                    }
                }
            } else {
                // UP and CANCEL both restore scrolling and fix a reversed bar. CANCEL during a
                // cross-day move hides the copy and shows the original again, with no model
                // change. Only UP goes on to performClick, with the event saved for drop
                // detection.
                removeInfoWindow();
                setScrollingEnabled(true);
                flipTimeIfNeeded();
                repaint();

                if (action != MotionEvent.ACTION_UP) {
                    if (action == MotionEvent.ACTION_CANCEL && ruleBeingMoved == this) {
                        hideDraggableRule();
                        trashCanButton.setMode(BORDER_MODE_CLEAR);
                        clearDaySelectorBorders();
                    }
                    return true;
                }
                this.actionUpEvent = event;
                performClick();
            }
            return super.onTouchEvent(event);
        }

        @FutureImplementation("unused")
        private View createImageToBeDragged(View view) {
            view.setDrawingCacheEnabled(true);
            Bitmap draggableBitmap = Bitmap.createBitmap(view.getDrawingCache());
            view.setDrawingCacheEnabled(false);

            ImageView imageView = new ImageView(getContext());
            imageView.setImageBitmap(draggableBitmap);
            return imageView;
        }

        /**
         * The copy is a new bar over a copied model, added to dragDropArea and shown while the
         * original is hidden. ruleBeingMoved marks the move so performClick handles the next UP as
         * a drop.
         */
        private void createDraggableRuleTarget(MotionEvent event) {
            draggableRule = new GanttDisplayItem(getContext());
            getDraggableModel = this.getModel().copy();
            draggableRule.setModel(getDraggableModel);
            draggableRule.setVisibility(VISIBLE);
            ruleBeingMoved = this;
            ruleBeingMoved.setVisibility(INVISIBLE);
            dragDropArea.addView(draggableRule);
            setDraggableRuleLocation(event);
            dragDropArea.invalidate();
        }

        /**
         * x stays at 0 because the copy is full-width like the row. y follows the finger minus the
         * DOWN offset inside the bar, so the copy keeps the same grip point.
         */
        private void setDraggableRuleLocation(MotionEvent event) {
            int[] location = new int[2];
            dragDropArea.getLocationOnScreen(location);
            draggableRule.setX(0);
            float relativY = event.getRawY() - location[1] - yDown;

            draggableRule.setY(relativY);

        }

        /**
         * Checked in order: delete mode, then a cross-day drop, then a finished drag (committed
         * through modelChanged), then a tap on the body (category dialog), then a tap on a knob
         * (time picker). The picker result replaces that end of the rule and commits it.
         */
        @Override
        public boolean performClick() {
            if (deleteEnabled) {
                delete(this);
                return true;
            }
            if (ruleBeingMoved != null && actionUpEvent != null) {
                return ruleBeingMovedDroppedOnChart();
            }
            if (dragged) {
                modelChanged();
            } else if (draggableBody) {
                changeClassification();
                return true;
            } else {
                if (draggableStart) {
                    showTimePicker(model.getStartTimeOfDay(), new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker timePicker, int i, int i1) {
                            model.setStartTimeOfDay(DateUtil.hoursToMillis(i) + DateUtil.minutesToMillis(i1));
                            modelChanged();
                        }
                    });
                    return true;
                } else if (draggableStop) {
                    showTimePicker(model.getStopTimeOfDay(), new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker timePicker, int i, int i1) {
                            model.setStopTimeOfDay(DateUtil.hoursToMillis(i) + DateUtil.minutesToMillis(i1));
                            modelChanged();
                        }
                    });
                    return true;
                }
            }
            return super.performClick();
        }

        /**
         * The original bar handles the drop because it received the gesture; the copy is only
         * visual. If a row contains the UP point, the bar moves there and keeps its duration,
         * starting at startTimeDown plus the snapped horizontal offset. For example, 9:00–11:00
         * dropped on day 4 with no horizontal movement becomes 9:00–11:00 on day 4. If no row
         * contains it, the trash can is checked; otherwise the bar returns unchanged.
         */
        private boolean ruleBeingMovedDroppedOnChart() {
            long timeOfDay = calculateTimeOfDayFromScreenPosition();

            hideDraggableRule();
            trashCanButton.setMode(BORDER_MODE_CLEAR);
            clearDaySelectorBorders();
            for (DaySelector daySelector : daySelectors) {
                if (daySelector.eventIsInWindow(actionUpEvent)) {
                    GanttRowSlidingDisplayView parent = ((GanttRowSlidingDisplayView) getParent());
                    if (parent != null) {
                        parent.remove(this);
                        model.setDayOfWeek(daySelector.ganttDisplay.dayOfWeek);
                        long duration = model.getStopTimeOfDay() - model.getStartTimeOfDay();
                        model.setStartTimeOfDay(timeOfDay);
                        model.setStopTimeOfDay(timeOfDay + duration);

                        daySelector.ganttDisplay.ganttRowSlidingView.add(this);
                        modelChanged();
                    } else {
                        Syslog.fix("parent is null");
                    }
                    return true;
                }
            }
            if (isInsideTrashCan(actionUpEvent)) {
                delete(this);
            }
            return true;
        }

        /**
         * Same snapped offset as the cross-day move display, applied to the time at DOWN so the
         * dropped start matches what the popup showed.
         */
        private long calculateTimeOfDayFromScreenPosition() {
            long timeOfDay = (long) (daysInMillis * (actionUpEvent.getX() - xDown) / ganttWidth);
            timeOfDay = snapTimeTo(timeOfDay, dragSnap);
            timeOfDay = startTimeDown + timeOfDay;
            return timeOfDay;
        }

        /**
         * The last child is drawn on top and receives touches first, so removing and re-adding the
         * bar brings it to the front; with only one child there is nothing to reorder.
         */
        private void setZOrderFirst() {
            ViewParent parent = getParent();
            if (parent instanceof GanttRowSlidingDisplayView) {
                GanttRowSlidingDisplayView slidingView = ((GanttRowSlidingDisplayView) parent);
                if (slidingView.getChildCount() > 1) {
                    slidingView.removeView(this);
                    slidingView.addView(this);
                    repaint();
                }
            } else {
                Syslog.fix("parent is not instance of GanttRowSlidingDisplayView " + (parent == null ? null : parent.getClass().getName()));
            }
        }

        /**
         * Restores start ≤ stop after a knob is dragged past the other one, before the model is
         * committed.
         */
        private void flipTimeIfNeeded() {
            long startTimeOfDay = model.getStartTimeOfDay();
            long stopTimeOfDay = model.getStopTimeOfDay();
            if (startTimeOfDay > stopTimeOfDay) {
                model.setStartTimeOfDay(stopTimeOfDay);
                model.setStopTimeOfDay(startTimeOfDay);
            }
        }

        /**
         * Opens a 24-hour picker at the rule's time. For example, 30,600,000 ms is 510 minutes, so
         * it opens at hour 8, minute 30. An hour past a day wraps by % 24, so 26:00 opens at 2:00.
         */
        public void showTimePicker(long originalTime, TimePickerDialog.OnTimeSetListener listener) {
            int theMinute = (int) (originalTime / 60000 % 60);
            int theHour = (int) (originalTime / 3600000 % 24);
            TimePickerDialog timePickerDialog = new TimePickerDialog(getContext(), listener, theHour, theMinute, true);
            timePickerDialog.show();
        }

        public void setCategoryEnum(TripCategoryEnum categoryEnum) {
            this.categoryEnum = categoryEnum;
            model.setCategory(categoryEnum.name());
        }

        @FutureImplementation("unused")
        public TripCategoryEnum getCategoryEnum() {
            return categoryEnum;
        }

        public TimeOfDayBasedRule getModel() {
            return model;
        }

        /**
         * The enum is derived from the stored category string; if it resolves to null, onDraw
         * falls back to Unclassified.
         */
        public void setModel(TimeOfDayBasedRule data) {
            this.model = data;
            if (StringUtil.isEmpty(data.getCategory()))
                Syslog.fix("model is not set");
            this.categoryEnum = TripCategoryEnum.fromString(data.getCategory());
        }

        /**
         * Lists every enum name and preselects the current category, compared case-insensitively.
         * A choice whose name contains "delete" removes the bar; any other choice sets the
         * category and commits. The dialog is kept in the panel field so the click handler can
         * dismiss it, and it is registered with the activity.
         */
        private void changeClassification() {
            final List<String> choices = new ArrayList<>();
            int ndx = 0;
            int selectedItem = 0;
            for (TripCategoryEnum value : TripCategoryEnum.values()) {
                choices.add(value.name());
                if (StringUtil.equalsIgnoreCase(value.name(), model.getCategory()))
                    selectedItem = ndx;
                ndx++;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setCancelable(true);
            builder.setTitle("Select Rule Classification");
            builder.setSingleChoiceItems(choices.toArray(new String[0]), selectedItem, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    String selected = choices.get(which);
                    if (StringUtil.stringContainsIgnoreCase(selected, "delete")) {
                        TimeOfDayAndDayOfWeekGantt.this.delete(GanttDisplayItem.this);
                    } else {
                        TripCategoryEnum tripCategoryEnum = TripCategoryEnum.fromString(selected);
                        setCategoryEnum(tripCategoryEnum);
                        modelChanged();
                    }
                    panel.dismiss();
                }
            });

            panel = builder.show();
            ContentViewActivity.setPanel(getContext(), panel);

        }
    }

    @FutureImplementation
    public void addGeneric() {
        // Selects the first category button and magnifies it; with no buttons it leaves both
        // creation and delete modes.
        if (!buttonList.isEmpty()) {
            categoryToAddButton = buttonList.get(0);
            categoryToAddButton.setButtonSizeDp(buttonSizeNormal);
            categoryToAddButton.setButtonSizeDp(buttonSizeMagnified);
        } else {
            cancelDelete();
            unSelectCategoryButton();
        }
    }

    /**
     * Small white box with black text and a 1 dp black border, placed with setX/setY inside
     * dragDropArea. The placeholder text is always replaced before the window is positioned.
     */
    private class FloatingDetailWindow extends LinearLayout {
        private final TextView text;
        private boolean located;

        public FloatingDetailWindow(Context context) {
            super(context);
            setOrientation(VERTICAL);
            text = new MyAppTextView(context);

            text.setTextColor(Color.BLACK);
            LinearLayout linearLayout = new LinearLayout(context);
            linearLayout.addView(text);
            setBackgroundColor(Color.WHITE);
            addView(linearLayout);
            linearLayout.setPadding(dp10, dp5, dp10, dp5);
            configureGradient(linearLayout);
            setText("Monday" + NEWLINE + "2:30A");

        }

        private void configureGradient(LinearLayout linearLayout) {
            GradientDrawable gd = new GradientDrawable();
            gd.setColor(Color.TRANSPARENT);
            gd.setCornerRadius(0f);
            gd.setStroke(strokeW1, Color.BLACK);
            linearLayout.setBackground(gd);
        }

        public void setText(String value) {
            text.setText(value);
        }

        @FutureImplementation("unused")
        public void setLocationAnimateTo(float x, float y) {
            if (!located)
                setLocation(x, y);
            else
                animate().x(x).y(y).setDuration(100).start();
        }

        public void setLocation(float x, float y) {
            setX(x);
            setY(y);
            located = true;
        }
    }

    /**
     * A category button that is also a drag source. DOWN clears any leftover floating copy, leaves
     * delete mode and locks scrolling. MOVE starts a floating copy after the tolerance and
     * outlines the row under it. UP without a drag is a click, which runs the selection listener.
     * UP after a drag creates a rule, and the copy is then removed. CANCEL clears the visuals
     * without creating anything.
     */
    private class GanttDriveClassificationButton extends DriveClassificationButton {
        float xDown;
        float yDown;

        public GanttDriveClassificationButton(Context context) {
            super(context);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (!ganttEnabled)
                return false;

            int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                xDown = event.getX();
                yDown = event.getY();
                if (draggableButton != null) {
                    dragDropArea.removeView(draggableButton);
                    draggableButton = null;
                }
                if (deleteEnabled) {
                    cancelDelete();
                    repaint();
                }
                setScrollingEnabled(false);
                return true;
            } else if (action == MotionEvent.ACTION_MOVE) {
                if (draggableButton != null || (distanceMoved(event, xDown, yDown, DRAG_TOLERANCE))) {
                    createOrShowDraggableDriveButton(getCategory(), event);
                    for (DaySelector daySelector : daySelectors) {
                        daySelector.setBorderMode(daySelector.isInDaySelector(draggableButton) ? BORDER_MODE_OUTLINED : BORDER_MODE_CLEAR);
                    }
                }
                return true;
            } else {
                hideDragButtonInfo();
                clearDaySelectorBorders();
                repaint();
                if (action == MotionEvent.ACTION_UP) {
                    if (draggableButton == null) {
                        performClick();
                    } else {
                        draggableDriveButtonDroppedOnGantt();
                    }
                    if (draggableButton != null) {
                        dragDropArea.removeView(draggableButton);
                        draggableButton = null;
                    }
                }
                setScrollingEnabled(true);
                return true;
            }

        }

        @Override
        public boolean performClick() {
            return super.performClick();
        }

        /**
         * Creating the copy clears the category selection, so tap-to-create is off during the
         * drag. The copy's right edge sits at the finger's raw x, and its y is clamped to the top
         * of dragDropArea. The time under its centre is floored to 30 minutes and saved for the
         * drop. The info window floats 80 dp higher and is clamped so it stays left of the right
         * edge.
         */
        private void createOrShowDraggableDriveButton(TripCategoryEnum category, MotionEvent event) {
            if (draggableButton == null) {
                unSelectCategoryButton();
                draggableButton = new DriveClassificationButton(getContext());
                configureDriveButton(draggableButton, category);
                dragDropArea.addView(draggableButton);
            }
            draggableButton.setX(event.getRawX() - draggableButton.getMeasuredWidth());
            float y = event.getY() - dp40;
            if (y < dragDropArea.getY())
                y = dragDropArea.getY();

            draggableButton.setY(y);
            float buttonCenterX = draggableButton.getX() + draggableButton.getMeasuredWidth() / 2f;
            long timeOfDay = getTimeOfDayFromXPosition(buttonCenterX);
            if (dragSnapFine > 0)
                timeOfDay = timeOfDay - (timeOfDay % dragSnapFine);
            draggableTimeOfDay = timeOfDay;

            if (dragButtonInfo == null) {
                dragButtonInfo = new FloatingDetailWindow(getContext());
                dragDropArea.addView(dragButtonInfo);
            }

            dragButtonInfo.setText(draggableButton.getCategory().name()
                    + NEWLINE + DateUtil.formatTimeOfDaySinceMidnight(draggableTimeOfDay, true, false));
            float x = getXPositionFromTimeOfDay(timeOfDay) - dragDropArea.getX();
            float x2 = dragDropArea.getRight() - (dragButtonInfo.getMeasuredWidth() + dp10);
            if (x > x2)
                x = x2;
            y = y - dp40 * 2;
            if (y < dragDropArea.getY())
                y = dragDropArea.getY();

            dragButtonInfo.setLocation(x, y);

        }

    }

    /**
     * Inverse of getXPositionFromTimeOfDay. For example, on a 960 px row, x = 240 gives 21,600,000
     * ms, which is 6:00.
     */
    private long getTimeOfDayFromXPosition(float xPosition) {
        return (long) (((xPosition - 0) / ganttWidth) * daysInMillisAsFloat);
    }

    private float getXPositionFromTimeOfDay(long timeOfDay) {
        return (ganttWidth * timeOfDay) / daysInMillisAsFloat;
    }

    private boolean distanceMoved(MotionEvent event, float xDown, float yDown, int tolerance) {
        float xDiff = event.getX() - xDown;
        float yDiff = event.getY() - yDown;

        return distanceMoved(xDiff, yDiff, tolerance);
    }

    /**
     * Euclidean distance must exceed the converted tolerance strictly. For example, with a
     * threshold of 20 px, a move of (12, 16) measures exactly 20 and does not count.
     */
    private boolean distanceMoved(float xDiff, float yDiff, int tolerance) {
        return Math.sqrt(xDiff * xDiff + yDiff * yDiff) > AndroidLayoutUtil.toDips(getContext(), tolerance);
    }

    /**
     * Removes the drag label; the next drag creates a new one.
     */
    private void hideDragButtonInfo() {
        if (dragButtonInfo != null) {
            dragDropArea.removeView(dragButtonInfo);
            dragButtonInfo = null;
        }
    }

    /**
     * Uses the first row whose vertical span contains the copy's top edge and adds a four-hour
     * rule there, starting at the saved snapped time. The break means at most one rule is created
     * per drop, and a drop outside every row creates none.
     */
    private void draggableDriveButtonDroppedOnGantt() {
        float y = draggableButton.getY();

        for (DaySelector daySelector : daySelectors) {
            if (y >= daySelector.getY() && y <= daySelector.getY() + daySelector.getHeight()) {
                TripCategoryEnum category = draggableButton.getCategory();
                long startTimeOfDay = draggableTimeOfDay;
                long stopTimeOfDay = startTimeOfDay + DateUtil.hoursToMillis(4);
                daySelector.ganttDisplay.createGanttItem(category, startTimeOfDay, stopTimeOfDay,
                        dragSnapFine);
                modelChanged();
                playClickSound();
                sendMessageRuleCreated(daySelector.ganttDisplay.dayOfWeek, startTimeOfDay, category.name());
                break;
            }
        }
    }

    /**
     * Round button that carries its category; configureDriveButton sets its colour, letter, id and
     * category.
     */
    private static class DriveClassificationButton extends AppCompatRoundButton {
        private TripCategoryEnum category;

        public DriveClassificationButton(Context context) {
            super(context);
        }

        public void setCategory(TripCategoryEnum category) {
            this.category = category;
        }

        public TripCategoryEnum getCategory() {
            return category;
        }

    }

    /**
     * The window is created on first use. When the stop is at or past midnight, the text names
     * both days, and the day after 6 wraps to 0 through getDayName. x is clamped between
     * dragDropArea's x and the chart width minus the window width. The window sits 100 dp above
     * the row, clamped to the top. dayOfWeek must be 0 to 6 because it indexes daySelectors
     * directly.
     */
    private void showInformationPopUp(MotionEvent event, TimeOfDayBasedRule model, long timeOfDay, int dayOfWeek, int ganttWidth) {
        int action = event.getAction();
        if (floatingInfoWindow == null) {
            floatingInfoWindow = new FloatingDetailWindow(getContext());
            dragDropArea.addView(floatingInfoWindow);
        }

        long timeOfDayStop = model.getStopTimeOfDay();
        long timeOfDayStart = model.getStartTimeOfDay();
        String text;
        if (timeOfDayStop + 1000 > daysInMillis) {
            // timeOfDayStop + 1000 allows to be with a second tolerance of 12AM
            // but as the displayed time changes with a resolution of minutes then should be displayed as 12 AM
            text = getDayName(dayOfWeek) + NEWLINE
                    + DateUtil.formatTimeOfDaySinceMidnight(timeOfDayStart, true, false) + NEWLINE
                    + getDayName(dayOfWeek + 1) + NEWLINE
                    + DateUtil.formatTimeOfDaySinceMidnight(timeOfDayStop, true, false) + NEWLINE
                    + model.getCategory();
        } else {
            text = getDayName(dayOfWeek) + NEWLINE
                    + DateUtil.formatTimeOfDaySinceMidnight(timeOfDayStart, true, false)
                    + " - " + DateUtil.formatTimeOfDaySinceMidnight(timeOfDayStop, true, false) + NEWLINE
                    + model.getCategory();
        }
        floatingInfoWindow.setText(text);

        float x2 = floatingInfoWindow.getMeasuredWidth();
        float x = (timeOfDay / daysInMillisAsFloat) * (float) ganttWidth;
        if (x < dragDropArea.getX())
            x = dragDropArea.getX();
        if (x > ganttWidth - x2)
            x = ganttWidth - x2;
        float y = daySelectors.get(dayOfWeek).getY();
        y = y - dp10 * 10;
        if (y < dragDropArea.getY())
            y = dragDropArea.getY();

        floatingInfoWindow.setLocation(x, y);

    }

    /**
     * Wraps with the modulo, so callers can pass dayOfWeek + 1 for the next day.
     */
    private String getDayName(int dayOfWeek) {
        return TimeOfDayBasedRuleDayNames.DAY_NAMES[dayOfWeek % TimeOfDayBasedRuleDayNames.DAY_NAMES.length];
    }

    /**
     * Removes the popup; the next showInformationPopUp builds a new one.
     */
    private void removeInfoWindow() {
        if (floatingInfoWindow != null) {
            dragDropArea.removeView(floatingInfoWindow);
            floatingInfoWindow = null;
        }
    }

    public void setTotalRuleCount(int totalSize) {
        String summaryDataText = "Total: " + totalSize;
        summaryData.setText(summaryDataText);
    }

    /**
     * The button id is the enum ordinal, and the inner fill uses the category colour with the
     * category letter as text.
     */
    private void configureDriveButton(DriveClassificationButton button, TripCategoryEnum tripCategoryEnum) {
        button.setTextColor(Color.WHITE);
        button.setButtonSizeDp(buttonSizeNormal);
        button.setInnerFillColor(tripCategoryEnum.getColor());
        button.setText(tripCategoryEnum.getCategoryLetterString());
        button.setId(tripCategoryEnum.ordinal());
        button.setCategory(tripCategoryEnum);
    }

    private void playClickSound() {
        this.playSoundEffect(SoundEffectConstants.CLICK);
    }

    /**
     * Shows a toast naming the created rule's category.
     */
    public void sendMessageRuleCreated(int dayOfWeek, long timeOfDay, String category) {
        Toast.makeText(getContext(), "Rule " + category + " created", Toast.LENGTH_LONG).show();
    }

    /**
     * Can be called when no move is in progress. It removes the copy and its model, then shows the
     * original bar again.
     */
    private void hideDraggableRule() {
        if (draggableRule != null) {
            dragDropArea.removeView(draggableRule);
            draggableRule = null;
            getDraggableModel = null;
        }
        if (ruleBeingMoved != null) {
            ruleBeingMoved.setVisibility(VISIBLE);
            ruleBeingMoved = null;
        }
    }

    /**
     * Finds the bar by identity across all rows and stops at the first match. confirmDelete, false
     * unless setConfirmDelete is called, chooses between a dialog and immediate deletion.
     */
    private void delete(GanttDisplayItem item) {
        for (DaySelector daySelector : daySelectors) {
            for (GanttDisplayItem ganttDisplayItem : daySelector.ganttDisplay.ganttRowSlidingView.data) {
                if (ganttDisplayItem == item) {
                    if (confirmDelete)
                        confirmDelete(daySelector, item);
                    else {
                        deleteConfirmed(daySelector, ganttDisplayItem);
                        Toast.makeText(getContext(), "Deleted " + item.getModel().getCategory() + " rule", Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
            }
        }
    }

    /**
     * The dialog shows the rule's category, day and time span; only OK deletes, and Cancel leaves
     * the chart unchanged.
     */
    private void confirmDelete(DaySelector daySelector, GanttDisplayItem item) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
        builder.setCancelable(true);
        builder.setTitle("Delete Rule");
        TimeOfDayBasedRule model = item.model;
        String dialogText = "Please confirm delete rule:\n\n"
                + model.getCategory() + "\n"
                + getDayName(model.getDayOfWeek()) + "\n"
                + DateUtil.formatTimeOfDaySinceMidnight(model.getStartTimeOfDay(), true, false)
                + " - " + DateUtil.formatTimeOfDaySinceMidnight(model.getStopTimeOfDay(), true, false);
        builder.setMessage(dialogText);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                deleteConfirmed(daySelector, item);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ; // do nothing
            }
        });
        panel = builder.show();
        ContentViewActivity.setPanel(getContext(), panel);
    }

    /**
     * Removes the bar from both the row's children and its data list, updates the trash can's
     * state from hasData, then commits and repaints.
     */
    private void deleteConfirmed(DaySelector daySelector, GanttDisplayItem ganttDisplayItem) {
        daySelector.ganttDisplay.ganttRowSlidingView.removeView(ganttDisplayItem);
        daySelector.ganttDisplay.ganttRowSlidingView.data.remove(ganttDisplayItem);
        trashCanButton.setEnabled(hasData());
        modelChanged();
        repaint();
    }

    /**
     * The confirmation needs a ContentViewActivity context; with any other context, a long press
     * on the trash can does nothing.
     */
    public void askToDeleteAll() {
        Context ctx = getContext();
        if (ctx instanceof ContentViewActivity)
            ((ContentViewActivity) ctx).alert("Delete All Rules",
                    "Please confirm delete all time of day rules.",
                    new DialogButton("Delete") {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            deleteAll();
                        }
                    },
                    DialogButton.cancel());
    }

    /**
     * setData with an empty list clears every row and sets the total to 0, and modelChanged then
     * hides the trash can, writes the empty list if auto-write is on and notifies the listener.
     */
    private void deleteAll() {
        setData(new ArrayList<TimeOfDayBasedRule>());
        modelChanged();

    }

}
