/*
 * Edits a weekly schedule of time-of-day periods as seven day rows, one per weekday, each a
 * horizontal 24-hour bar on which every rule is drawn as a coloured bar with a round knob at each
 * end. setData or readFromFile hands each TimeOfDayBasedRule to the row for its day, where a
 * GanttRowSlidingDisplayView keeps one GanttDisplayItem per rule. The toolbar button, the rows and
 * the bars all handle touches and change those rule objects directly, and each committed edit ends
 * in modelChanged. modelChanged collects the rules again, can write them to the data file and runs
 * the listener. The nested views share outer state: ganttWidth for converting between time and x,
 * categoryToAddButton for create mode, deleteEnabled for trash mode, and the floating views that
 * dragDropArea holds.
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
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageButton;

import com.solvenix.log.Syslog;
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

/**
 * Day of week with time of day based gantt chart for scheduling GPS auto starter
 */
public class GpsAutoStarterScheduleDayOfWeekGantt extends LinearLayout implements DependentKeyPanel {
    /**
     * Zero as an ARGB colour int is fully transparent, so the row area and the day selector
     * background start with no fill.
     */
    private static final int GANTT_SLIDING_AREA_COLOR = 0;
    private static final int GANTT_DAY_SELECTOR_AREA = 0;
    /**
     * Border modes read by DaySelector.setBorderMode and TrashCanButton.setMode. Any value other
     * than BORDER_MODE_OUTLINED draws the plain style.
     */
    private static final int BORDER_MODE_CLEAR = 0;
    private static final int BORDER_MODE_OUTLINED = 1;
    private static final int DISABLED_COLOR = Color.LTGRAY;
    public static final String NEWLINE = "\n";
    private static final int buttonSizeMagnified = 60;
    private static final int buttonSizeNormal = 40;
    public final int enabledColor = Color.WHITE;
    private static final boolean showCurrentTime = true;
    private static final String DEFAULT_CATEGORY = "Other";

    /**
     * One day in milliseconds. The float copy keeps time and position conversions in floating
     * point, so a fraction such as x/ganttWidth is not truncated to zero first.
     */
    private static final long daysInMillis = DateUtil.daysToMillis(1);
    private static final float daysInMillisAsFloat = daysInMillis;
    /**
     * Drag positions are rounded down to multiples of 30 minutes by snapTimeTo. For example, 9:47
     * snaps to 9:30.
     */
    private static final long dragSnap = DateUtil.minutesToMillis(30);
    private static final long dragSnapFine = DateUtil.minutesToMillis(30);
    /**
     * Holds one toolbar button per GanttCategoryEnum constant, added by the MainGanttChart
     * constructor. addGeneric selects the first one.
     */
    private final ArrayList<DriveClassificationButton> buttonList = new ArrayList<>();
    /**
     * Holds exactly seven rows, and a row's index is the day-of-week number it shows. setData and
     * showInformationPopUp index this list directly.
     */
    private final ArrayList<DaySelector> daySelectors = new ArrayList<>();
    /**
     * Row heights are held between minHeight and four times minHeight.
     */
    private static final int HEIGHT_STRETCH_FACTOR = 4;
    /**
     * Nine labels mark eight equal steps of three hours each. The first and last labels are both
     * midnight, at the left and right edges.
     */
    private static final String[] TIME_LABELS = new String[]{
            "12A", "3A", "6A", "9A", "12N", "3P", "6P", "9P", "12A"
    };

    /**
     * Both tolerances are in the units passed to AndroidLayoutUtil.toDips. DRAG_TOLERANCE is how
     * far a finger must travel before a drag starts. HIT_TOLERANCE is the half-width of the touch
     * zone around a knob.
     */
    private static final int DRAG_TOLERANCE = 10;
    private static final int HIT_TOLERANCE = 10;
    /**
     * These pixel sizes are computed once in the constructor, before any child view is built,
     * because the child constructors read them.
     */
    private final int strokeW1;
    private final int strokeW2;
    private final int dp1;
    private final int sp1;
    private final int dp5;
    private final int dp10;
    private final int dp40;
    /**
     * A square icon, two dp10 units wide, drawn at the top middle of every bar while trash mode is
     * on.
     */
    private final Bitmap trashCanIcon;
    /**
     * The outer RelativeLayout holds the chart and also the floating overlays: the dragged button
     * copy, the info popups and the dragged rule copy. These overlays are placed with setX/setY so
     * they appear over the rows.
     */
    private final DragDropArea dragDropArea;
    private final MainGanttChart mainGantt;
    /**
     * Has a single constant, so every button and bar uses the "+" letter and the green colour.
     * Because values() has length 1, tapping a bar's body never opens changeClassification.
     */
    enum GanttCategoryEnum {
        ActivateSensor, ;
        public String getCategoryLetterString() {
            return "+";
        }

        public int getColor() {
            return 0xFF008800;
        }
    }
    /**
     * Holds the local time of day and the weekday captured at construction or by
     * updateTimePointer. The ruler of the matching row draws a red line at this time.
     */
    private long currentTimeOfDaySinceMidnight;
    private int currentTimeDayOfWeek;
    /**
     * modelChanged writes to dataFile only when writeOnChanges is true and the file is set.
     */
    private File dataFile;
    private boolean writeOnChanges;
    private String dependentKey;
    private Runnable modelChangeListener;
    /**
     * The selected toolbar button, enlarged to 60. While it is non-null, a tap or horizontal drag
     * on a row creates a period of its category.
     */
    private DriveClassificationButton categoryToAddButton;
    /**
     * The floating copy of a toolbar button that follows the finger during a drag from the
     * toolbar. draggableTimeOfDay is the snapped time under its centre, and dragButtonInfo shows
     * that time.
     */
    private DriveClassificationButton draggableButton;
    private FloatingDetailWindow dragButtonInfo;
    private long draggableTimeOfDay;
    private FloatingDetailWindow floatingInfoWindow;
    /**
     * During a vertical body drag, draggableRule is a floating bar that draws getDraggableModel, a
     * copy of the rule. ruleBeingMoved is the original bar, hidden until the drop.
     */
    private TimeOfDayBasedRule getDraggableModel;
    private GanttDisplayItem draggableRule;
    private GanttDisplayItem ruleBeingMoved;
    /**
     * scroller is null when no LockableScrollView encloses the chart. checkedForLockable stops
     * GanttDisplay from searching again on every touch.
     */
    private LockableScrollView scroller;
    private boolean checkedForLockable;
    /**
     * Mirrors setEnabled. The toolbar button's touch handler and the trash-icon drawing check it.
     */
    private boolean ganttEnabled = true;
    private AlertDialog panel;
    private TextView summaryData;
    private TextView warningMessage;
    private TextView instructionsTextView;
    /**
     * Trash mode. While it is on, a tap on a bar deletes it, and each bar draws the trash icon.
     */
    private boolean deleteEnabled;
    private final float canvasTextSize;
    /**
     * When true, delete asks for confirmation in a dialog instead of removing the bar at once.
     */
    private boolean confirmDelete;
    private TrashCanButton trashCanButton;
    /**
     * Holds the measured width of a GanttDisplay row, written in its onMeasure. Every time/x
     * conversion divides by it, so it stays zero until the first layout.
     */
    private int ganttWidth;

    public GpsAutoStarterScheduleDayOfWeekGantt(Context context) {
        this(context, null);
    }

    /**
     * Sizes must be set before the child views are built, because MainGanttChart, DaySelector and
     * FloatingDetailWindow read them. The mainGantt constructor also fills daySelectors,
     * buttonList, trashCanButton, summaryData and warningMessage, which addSampleData and setData
     * need right away.
     */
    public GpsAutoStarterScheduleDayOfWeekGantt(Context context, AttributeSet attrs) {
        super(context, attrs);
        strokeW1 = AndroidLayoutUtil.toDips(context,1);
        // The outlined border is four times the plain border width.
        strokeW2 = strokeW1 * 4;
        dp1 = AndroidLayoutUtil.toDips(context, 1);
        sp1 = AndroidLayoutUtil.toSps(context, 3);
        dp5 = AndroidLayoutUtil.toDips(getContext(), 5);
        dp10 = dp5 * 2;
        dp40 = dp10 * 4;
        canvasTextSize = AndroidLayoutUtil.toSps(context, 14);
        // Builds the icon from the same vector drawable that the trash button uses, scaled to the
        // square size.
        trashCanIcon = AndroidLayoutUtil.createScaledBitmap(AndroidLayoutUtil.createBitMapFromSvg(context,R.drawable.ic_delete_trashcan_01), dp10 * 2, dp10 * 2,true);

        // mainGantt sits inside dragDropArea, so later overlays added to dragDropArea draw above
        // the rows.
        dragDropArea = new DragDropArea(context);
        addView(dragDropArea);
        mainGantt = new MainGanttChart(context);
        dragDropArea.addView(mainGantt);

        long now = System.currentTimeMillis();
        currentTimeOfDaySinceMidnight = DateUtil.utcTimeToTimeSinceMidnightLocalTime(now);
        currentTimeDayOfWeek = DateUtil.getTimeBasedRuleDayOfWeek(now);

        // Reads the dependency attribute from the app namespace first, then falls back to the
        // android namespace. getDependentKey returns the result.
        if (attrs != null) {
            dependentKey = attrs.getAttributeValue("http://schemas.android.com/apk/res-auto", "dependency");
            if (StringUtil.isEmpty(dependentKey)) {
                dependentKey = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "dependency");
            }
        }
        // The layout editor preview shows one sample period on day 2, from 8:30 to 15:45.
        if (isInEditMode()) {
            addSampleData();
        }
        // Ancestors are unknown during construction, so the search for a lockable scroll view
        // waits until the view is attached.
        addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                linkToScrollerIfAny();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // N/A
            }
        });
    }

    /**
     * Only refreshes the red current-time marker. A caller has to invoke this periodically if the
     * marker should move.
     */
    public void updateTimePointer() {
        long now = System.currentTimeMillis();
        currentTimeOfDaySinceMidnight = DateUtil.utcTimeToTimeSinceMidnightLocalTime(now);
        currentTimeDayOfWeek = DateUtil.getTimeBasedRuleDayOfWeek(now);
        mainGantt.invalidate();
    }

    private void addSampleData() {
        TimeOfDayBasedRule rule = new TimeOfDayBasedRule();
        long startTimeOfDay = DateUtil.hoursToMillis(8) + DateUtil.minutesToMillis(30);
        long stopTimeOfDay = DateUtil.hoursToMillis(15) + DateUtil.minutesToMillis(45);
        rule.setDayOfWeek(2);
        rule.setStartTimeOfDay(startTimeOfDay);
        rule.setStopTimeOfDay(stopTimeOfDay);
        rule.setCategory(DEFAULT_CATEGORY);
        setData(Collections.singletonList(rule));
    }

    /**
     * ganttEnabled must be set before the cascade, because the children's handlers read it.
     * mainGantt.setEnabled also cancels delete mode and updates the trash button's visibility.
     */
    @Override
    public void setEnabled(boolean enabled) {
        ganttEnabled = enabled;
        super.setEnabled(enabled);
        mainGantt.setEnabled(enabled);
    }

    @Override
    public String getKeyOrResId() {
        if (!StringUtil.isEmpty("NOT APPLICABLE - does not store in Property")) {
            return "NOT APPLICABLE - does not store in Property";
        } else if (this.getId() != 0 && this.getId() != View.NO_ID) {
            return UIElementUtil.getResIdFieldName(R.id.class, this.getId());
        }
        Syslog.fix(getClass() + " does not have a key or an resId");
        return null;
    }

    /**
     * Clears every row, then adds each rule to row dayOfWeek % 7, so day 9 lands on row 2. It
     * doesn't call modelChanged, so loading data neither writes the file nor runs the listener. An
     * empty list leaves all rows empty and shows the zero-period warning.
     */
    public void setData(List<TimeOfDayBasedRule> data) {
        for(DaySelector daySelector : daySelectors) {
            daySelector.clear();
        }
        for(TimeOfDayBasedRule rule : data) {
            int day = rule.getDayOfWeek() % daySelectors.size();
            DaySelector daySelector = daySelectors.get(day);
            daySelector.createGanttItem(rule);
        }
        setTotalRuleCount(data.size());
    }

    /**
     * Gathers rules row by row from day 0 to day 6. The list holds the same rule objects the bars
     * draw, so changing an entry changes the chart. The summary count is refreshed as a side
     * effect.
     */
    public List<TimeOfDayBasedRule> getData() {
        List<TimeOfDayBasedRule> rules = new ArrayList<>();
        for(DaySelector daySelector : daySelectors) {
            rules.addAll(daySelector.getData());
        }
        setTotalRuleCount(rules.size());
        return rules;
    }

    @FutureImplementation("in case we want to have delete confirmed")
    public void setConfirmDelete(boolean confirmDelete) {
        this.confirmDelete = confirmDelete;
    }

    /**
     * Compares raw screen coordinates with the trash button's on-screen bounds, and includes the
     * edges.
     */
    private boolean isInsideTrashCan(MotionEvent event) {
        int[] location = new int[2];
        // Get the x, y location and store it in the location[] array
        // location[0] = x, location[1] = y.
        trashCanButton.getLocationOnScreen(location);

        return
                event.getRawX() >= location[0] &&
                        event.getRawX() <= location[0] + trashCanButton.getMeasuredWidth() &&
                        event.getRawY() >= location[1] &&
                        event.getRawY() <= location[1] + trashCanButton.getMeasuredHeight();
    }

    /**
     * The file is remembered even when it doesn't exist yet, so a later auto-write can create it.
     * A read failure is only logged, and the current rows stay as they were.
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

    /**
     * Replaces the rows with the file's rules through setData, and doesn't trigger a write back.
     */
    public void readFromFile(File dataFile) throws IOException {
        List<TimeOfDayBasedRule> data = TimeOfDayBasedRuleManager.readFromFile(dataFile);
        setData(data);
    }

    /**
     * Every committed edit ends here. The trash button shows only when enabled and when at least
     * one period exists. getData also refreshes the total. The file write and the listener each
     * have their own catch, so a failing write still lets the listener run.
     */
    public void modelChanged() {
        trashCanButton.setVisibility(isEnabled() && hasData() ? View.VISIBLE : View.INVISIBLE);
        repaint();
        List<TimeOfDayBasedRule> data = getData();
        if (writeOnChanges) {
            if (dataFile != null) {
                try {
                    TimeOfDayBasedRuleManager.writeToFile(dataFile, data);
                } catch (Exception e) {
                    Syslog.e(e);
                }
            } else {
                Syslog.e("cannot auto write rules - file is not set");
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
     * True as soon as any row holds a bar.
     */
    public boolean hasData() {
        for (DaySelector daySelector : daySelectors) {
            if (daySelector.hasData()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The search is marked done even when no scroll view is found, so the lazy check in
     * GanttDisplay.onTouchEvent runs only once.
     */
    private void linkToScrollerIfAny() {
        scroller = LockableScrollView.getLockableScrollView(this);
        checkedForLockable = true;
    }

    /**
     * Shrinks the selected button back to normal size and ends create mode.
     */
    private void unSelectCategoryButton() {
        if (categoryToAddButton != null) {
            categoryToAddButton.setButtonSizeDp(40);
            categoryToAddButton = null;
        }
    }

    /**
     * Rounds toward zero to a multiple of snap, because Java's % keeps the sign of the dividend.
     * With 30-minute snap, 9:47 becomes 9:30 and -10 minutes becomes 0. A snap of zero or less
     * returns the time unchanged.
     */
    public long snapTimeTo(long time, long snap) {
        if (snap > 0) {
            time -= (time % snap);
        }
        return time;
    }

    /**
     * Logs the message and shows it as a long toast. A null message is ignored.
     */
    public void makeSnackBar(String message) {
        if (message != null) {
            Syslog.d(message);
            Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Each DaySelector.invalidate cascades down to its rows, bars and ruler.
     */
    public void repaint() {
        invalidate();
        for(DaySelector daySelector : daySelectors) {
            daySelector.invalidate();
        }
    }

    /**
     * Locks the enclosing scroll view during drags, so vertical finger movement moves the bar
     * instead of scrolling the page. Does nothing without a scroller.
     */
    public void setScrollingEnabled(boolean scrollingEnabled) {
        if (scroller != null) {
            scroller.setScrollingEnabled(scrollingEnabled);
        }
    }

    @Override
    public String getDependentKey() {
        return dependentKey;
    }

    /**
     * A round button that remembers which category it adds.
     */
    private static class DriveClassificationButton extends AppCompatRoundButton {
        private GanttCategoryEnum category;

        public DriveClassificationButton(Context context) {
            super(context);
        }

        public void setCategory(GanttCategoryEnum category) {
            this.category = category;
        }

        public GanttCategoryEnum getCategory() {
            return category;
        }
    }

    /**
     * A toolbar button that can be tapped to select its category or dragged onto a day row to drop
     * a four-hour period there.
     */
    private class GanttDriveClassificationButton extends DriveClassificationButton {

        float xDown, yDown;
        public GanttDriveClassificationButton(Context context) {
            super(context);
        }

        /**
         * Returning true on ACTION_DOWN keeps the later move and up events coming here. Any
         * leftover floating copy is removed first, and trash mode is switched off, since a new
         * gesture starts.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (!ganttEnabled) {
                return false;
            }
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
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
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // Once the floating copy exists, every move updates it, even if the finger comes
                // back within the tolerance.
                if (draggableButton != null || distanceMoved(event, xDown, yDown, DRAG_TOLERANCE)) {
                    createOrShowDraggableDriveButton(getCategory(), event);

                    // Outlines only the row whose vertical span contains the copy's top edge, so
                    // the user sees where a drop would land.
                    for (DaySelector daySelector : daySelectors) {
                        daySelector.setBorderMode(daySelector.isInDaySelector(draggableButton) ? BORDER_MODE_OUTLINED : BORDER_MODE_CLEAR);
                    }
                }
                return true;
            } else {
                hideDragButtonInfo();

                clearDaySelectorBorders();
                repaint();

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (draggableButton == null) {
                        performClick();
                    } else {
                        draggableDriveButtonDroppedOnGantt();
                    }
                    // The copy is removed after the drop has read its position and time.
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
         * Starting a drag deselects any selected category, so create mode and the drag don't both
         * apply. The copy sits left of the finger and 40 above it, clamped to the top of
         * dragDropArea. The time comes from the copy's centre: with ganttWidth 1000 a centre at
         * 375 gives 0.375 of a day, 9:00.
         */
        private void createOrShowDraggableDriveButton(GanttCategoryEnum category, MotionEvent event) {
            if (draggableButton == null) {
                unSelectCategoryButton();
                draggableButton = new DriveClassificationButton(getContext());
                configureDriveButton(draggableButton, category);
                dragDropArea.addView(draggableButton);
            }
            draggableButton.setX(event.getRawX() - draggableButton.getMeasuredWidth());
            float y = event.getY() - dp40;
            if (y < dragDropArea.getY()) {
                y = dragDropArea.getY();
            }
            draggableButton.setY(y);
            float midX = draggableButton.getX() + draggableButton.getMeasuredWidth() / 2f;
            long midTime = getTimeOfDayFromXPosition(midX);
            if (dragSnapFine > 0) {
                midTime -= (midTime % dragSnapFine);
            }
            draggableTimeOfDay = midTime;
            if (dragButtonInfo == null) {
                dragButtonInfo = new FloatingDetailWindow(getContext());
                dragDropArea.addView(dragButtonInfo);
            }
            // The popup shows the category name on one line and the snapped time below.
            dragButtonInfo.setText(draggableButton.getCategory().name() + NEWLINE + DateUtil.formatTimeOfDaySinceMidnight(draggableTimeOfDay, true, false));
            // The popup is placed at the snapped time's x, and is pulled left where needed so its
            // right edge stays dp10 inside dragDropArea.
            float x = getXPositionFromTimeOfDay(midTime) - dragDropArea.getX();

            float maxRight = dragDropArea.getRight() - (dp10 + dragButtonInfo.getMeasuredWidth());
            if (x > maxRight) {
                x = maxRight;
            }
            // The popup sits 80 above the copy and is clamped to the top of the area.
            float y2 = y - dp40 * 2;
            if (y2 < dragDropArea.getY()) {
                y2 = dragDropArea.getY();
            }
            dragButtonInfo.setLocation(x, y2);
        }
    }

    /**
     * Maps x to a fraction of ganttWidth times one day. With a width of 1000, x = 500 gives 12:00.
     */
    private long getTimeOfDayFromXPosition(float x) {
        float ganttX = 0;
        return (long) ((x - ganttX)/ ganttWidth * daysInMillisAsFloat);
    }

    /**
     * The inverse of getTimeOfDayFromXPosition. With a width of 1000, 6:00 maps to 250.
     */
    private float getXPositionFromTimeOfDay(long timeOfDay) {
        return (ganttWidth * (timeOfDay)) / daysInMillisAsFloat;
    }

    /**
     * Measures movement from the down position in the view's own coordinates.
     */
    private boolean distanceMoved(MotionEvent event, float xDown, float yDown, int dragTolerance) {
        float x = event.getX() - xDown;
        float y = event.getY() - yDown;
        return distanceMoved(x, y, dragTolerance);
    }

    /**
     * Uses straight-line distance, and only a strictly greater distance counts. A move of dx 6 and
     * dy 8 is distance 10, which passes only when the converted tolerance is below 10.
     */
    private boolean distanceMoved(float x, float y, int dragTolerance) {
        return Math.sqrt(x * x + y * y) > AndroidLayoutUtil.toDips(getContext(), dragTolerance);
    }

    private void hideDragButtonInfo() {
        if (dragButtonInfo != null) {
            dragDropArea.removeView(dragButtonInfo);
            dragButtonInfo = null;
        }
    }

    /**
     * Takes the first row whose vertical span contains the copy's top Y. The new period runs four
     * hours from the copy's time, so 9:00 becomes 9:00 to 13:00, and 22:00 gives a stop of 26:00,
     * past midnight. When the copy is over no row, nothing is created.
     */
    private void draggableDriveButtonDroppedOnGantt() {
        final float draggedViewPos = draggableButton.getY();
        for(DaySelector daySelector : daySelectors) {
            if (draggedViewPos >= daySelector.getY() && draggedViewPos <= daySelector.getY() + daySelector.getHeight()) {

                GanttCategoryEnum category = draggableButton.getCategory();
                long stopTimeOfDay = draggableTimeOfDay + DateUtil.hoursToMillis(4);

                daySelector.ganttDisplay.createGanttItem(category, draggableTimeOfDay, stopTimeOfDay, dragSnapFine);
                modelChanged();
                sendMessageRuleCreated(daySelector.ganttDisplay.dayOfWeek, draggableTimeOfDay, category.name());
                playClickSound();
                break;
            }
        }
    }

    /**
     * Plays the standard click sound, subject to the system's sound-effect setting.
     */
    private void playClickSound() {
        playSoundEffect(SoundEffectConstants.CLICK);
    }

    /**
     * Creates the popup on first use and reuses it after that. dayOfWeek indexes daySelectors
     * directly, so it must be 0 to 6. timeOfDay decides the horizontal position, and rule supplies
     * the text.
     */
    private void showInformationPopUp(MotionEvent event, TimeOfDayBasedRule rule, long timeOfDay, int dayOfWeek, int width) {
        event.getAction();
        if (floatingInfoWindow == null) {
            floatingInfoWindow = new FloatingDetailWindow(getContext());
            dragDropArea.addView(floatingInfoWindow);
        }
        long stopTimeOfDay = rule.getStopTimeOfDay();
        long startTimeOfDay = rule.getStartTimeOfDay();
        // A stop within one second of midnight or past it is shown with the next day's name. For
        // example, a stop of 26:00 prints the next day and the formatted stop time on separate
        // lines.
        if (stopTimeOfDay + 1000 > daysInMillis) {
            // the period ends on the following day
            String nextDayName = getDayName(dayOfWeek + 1);
            floatingInfoWindow.setText(getDayName(dayOfWeek) + NEWLINE
                    + DateUtil.formatTimeOfDaySinceMidnight(startTimeOfDay, true, false) + NEWLINE + nextDayName + NEWLINE
                    + DateUtil.formatTimeOfDaySinceMidnight(stopTimeOfDay, true, false) + NEWLINE + rule.getCategory());
        } else {
            floatingInfoWindow.setText(getDayName(dayOfWeek) + NEWLINE
                    + DateUtil.formatTimeOfDaySinceMidnight(startTimeOfDay, true, false) + " - "
                    + DateUtil.formatTimeOfDaySinceMidnight(stopTimeOfDay, true, false) + NEWLINE + rule.getCategory());
        }
        // Measuring first gives an up-to-date popup width for the right-edge clamp.
        floatingInfoWindow.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        float popUpWidth = floatingInfoWindow.getMeasuredWidth();
        // Uses the same fraction-of-day mapping as the bars. The x is clamped between
        // dragDropArea's x and width minus the popup width.
        float x = timeOfDay / daysInMillisAsFloat * width;
        if (x < dragDropArea.getX()) {
            x = dragDropArea.getX();
        }
        float maxX = width - popUpWidth;
        if (x > maxX) {
            x = maxX;
        }
        // Places the popup ten dp10 units above the row, clamped to the top of the area.
        float y = daySelectors.get(dayOfWeek).getY() - dp10 * 10;
        if (y < dragDropArea.getY()) {
            y = dragDropArea.getY();
        }
        floatingInfoWindow.setLocation(x, y);
    }

    /**
     * Removes the popup so the next showInformationPopUp builds a fresh one.
     */
    private void removeInfoWindow() {
        if (floatingInfoWindow != null) {
            dragDropArea.removeView(floatingInfoWindow);
            floatingInfoWindow = null;
        }
    }

    /**
     * Gives the button its category's colour and letter, and uses the ordinal as the view id.
     */
    private void configureDriveButton(DriveClassificationButton button, GanttCategoryEnum category) {
        button.setTextColor(Color.WHITE);
        button.setButtonSizeDp(40);
        button.setInnerFillColor(category.getColor());
        button.setText(category.getCategoryLetterString());
        button.setId(category.ordinal());
        button.setCategory(category);
    }

    /**
     * Ends a vertical body drag: the floating copy and its rule are dropped, and the original bar
     * becomes visible again.
     */
    private void hideDraggableRule() {
        if (draggableRule != null) {
            dragDropArea.removeView(draggableRule);
            draggableRule = null;
            getDraggableModel = null;
        }
        if (ruleBeingMoved != null) {
            ruleBeingMoved.setVisibility(View.VISIBLE);
            ruleBeingMoved = null;
        }
    }

    /**
     * Finds the row whose item list holds the bar. Depending on confirmDelete, it either asks
     * first or deletes at once and shows a toast. A bar that is in no row is ignored.
     */
    private void delete(GanttDisplayItem item) {
        for (DaySelector daySelector : daySelectors) {
            if (daySelector.ganttDisplay.ganttRowSlidingView.data.contains(item)) {
                if (confirmDelete) {
                    confirmDelete(daySelector, item);
                } else {
                    deleteConfirmed(daySelector, item);
                    Toast.makeText(getContext(), "Deleted " + item.getModel().getCategory() + " period", Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }
    }

    /**
     * The dialog lists the category, day and time range. Only OK deletes. Cancel, or dismissing
     * the dialog, leaves the bar in place.
     */
    private void confirmDelete(final DaySelector daySelector, final GanttDisplayItem item) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setCancelable(true);
        builder.setTitle("Delete Period");
        TimeOfDayBasedRule rule = item.model;
        builder.setMessage("Please confirm delete period:\n\n" + rule.getCategory() + NEWLINE
                + getDayName(rule.getDayOfWeek()) + NEWLINE
                + DateUtil.formatTimeOfDaySinceMidnight(rule.getStartTimeOfDay(), true, false) + " - "
                + DateUtil.formatTimeOfDaySinceMidnight(rule.getStopTimeOfDay(), true, false));
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                deleteConfirmed(daySelector, item);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
            }
        });
        // The shown dialog is stored in panel and registered with ContentViewActivity.
        panel = builder.show();
        ContentViewActivity.setPanel(getContext(), panel);
    }

    /**
     * Removes both the view and the list entry, because the row's getData reads the list.
     * modelChanged then saves the change and notifies the listener.
     */
    private void deleteConfirmed(DaySelector daySelector, GanttDisplayItem item) {
        daySelector.ganttDisplay.ganttRowSlidingView.removeView(item);
        daySelector.ganttDisplay.ganttRowSlidingView.data.remove(item);
        trashCanButton.setEnabled(hasData());
        modelChanged();
        repaint();
    }

    /**
     * Works only when the context is a ContentViewActivity; otherwise nothing happens.
     */
    public void askToDeleteAll() {
        Context context = getContext();
        if (context instanceof ContentViewActivity) {
            ((ContentViewActivity) context).alert("Delete All Rules", "Please confirm delete all time of day rules.",
                    new DialogButton("Delete") {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            deleteAll();
                        }
                    }, DialogButton.cancel());
        }
    }

    /**
     * Clears every row, then saves and notifies through modelChanged.
     */
    private void deleteAll() {
        setData(new ArrayList<>());
        modelChanged();
    }

    /**
     * Selects the first category button, which turns on create mode. With no buttons it clears
     * trash mode and any selection instead.
     */
    public void addGeneric() {
        if (!buttonList.isEmpty()) {
            categoryToAddButton = buttonList.get(0);
            categoryToAddButton.setButtonSizeDp(40);
            categoryToAddButton.setButtonSizeDp(60);
        } else {
            cancelDelete();
            unSelectCategoryButton();
        }
    }

    /**
     * One weekday: a day-name label above a GanttDisplay, wrapped in a GradientDrawable whose
     * border turns red while a drop over this row is possible.
     */
    private class DaySelector extends LinearLayout {
        private final TextView dayName;
        private final GanttDisplay ganttDisplay;
        private final GradientDrawable gd = new GradientDrawable();

        public DaySelector(Context context) {
            super(context);
            setOrientation(VERTICAL);
            dayName = new MyAppTextView(context);
            ganttDisplay = new GanttDisplay(context);
            // The inner layout carries the padding, so the border drawn by the outer background
            // surrounds it.
            LinearLayout outerInternalLayout = new LinearLayout(context); // there's probably an easier way to do it
            outerInternalLayout.setOrientation(VERTICAL);
            AndroidLayoutUtil.setPaddingDips(outerInternalLayout,2);
            addView(outerInternalLayout);
            outerInternalLayout.addView(dayName);
            outerInternalLayout.addView(ganttDisplay, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            setBackground(gd);
            gd.setColor(GANTT_DAY_SELECTOR_AREA);
            setBorderMode(BORDER_MODE_CLEAR);
        }

        /**
         * Keeps the GradientDrawable as the background, so the border stroke survives a colour
         * change.
         */
        @Override
        public void setBackgroundColor(int color) {
            super.setBackgroundColor(color);
            gd.setColor(color);
            setBackground(gd);
        }

        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            dayName.setEnabled(enabled);
            ganttDisplay.setEnabled(enabled);
        }

        /**
         * Cascades so the bars and the ruler redraw with the row.
         */
        @Override
        public void invalidate() {
            super.invalidate();
            ganttDisplay.invalidate();
            dayName.invalidate();
        }

        public void setDayName(String dayName) {
            this.dayName.setText(dayName);
        }

        public void setDayOfWeek(int dayOfWeek) {
            this.ganttDisplay.setDayOfWeek(dayOfWeek);
        }

        /**
         * Returns the row's rule objects in the order the bars were added.
         */
        public List<TimeOfDayBasedRule> getData() {
            return ganttDisplay.getData();
        }

        public boolean hasData() {
            return !getData().isEmpty();
        }

        /**
         * Compares raw screen coordinates with this row's on-screen bounds. Unlike
         * isInsideTrashCan, the edges are excluded.
         */
        public boolean eventIsInWindow(MotionEvent windowTarget) {
            int[] location = new int[2];
            // Get the location
            getLocationOnScreen(location);

            float x = windowTarget.getRawX();
            float y = windowTarget.getRawY();
            return
                    location[0] < x &&
                            x < location[0] + getMeasuredWidth() &&
                            location[1] < y &&
                            y < location[1] + getMeasuredHeight();
        }

        /**
         * Tests only the dragged view's top edge against this row's span in its parent.
         */
        public boolean isInDaySelector(View draggedView) {
            final float draggedViewPos = draggedView.getY();
            return draggedViewPos >= this.getY() && draggedViewPos <= this.getY() + this.getHeight();
        }

        public void createGanttItem(TimeOfDayBasedRule data) {
            ganttDisplay.createGanttItem(data);
        }

        public void clear() {
            ganttDisplay.clear();
        }

        /**
         * Outlined draws a thick red rounded border. Any other mode draws a thin dark-gray square
         * border.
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
     * Resets every row to the plain border after a drag ends or leaves the rows.
     */
    private void clearDaySelectorBorders() {
        for(DaySelector daySelector : daySelectors) {
            daySelector.setBorderMode(BORDER_MODE_CLEAR);
        }
    }

    /**
     * Draggable item floating in the root of the view (so on top of views the item is dragged across)
     */
    private class FloatingDetailWindow extends LinearLayout {
        /**
         * Black text on white, in an inner box with a thin black border. It is positioned in
         * dragDropArea with setX/setY.
         */
        private final TextView text;
        private boolean located;

        public FloatingDetailWindow(Context context) {
            super(context);
            setOrientation(VERTICAL);
            text = new MyAppTextView(context);
            text.setTextColor(Color.BLACK);

            LinearLayout inner = new LinearLayout(context);
            inner.addView(text);
            setBackgroundColor(Color.WHITE);
            addView(inner);
            inner.setPadding(dp10, dp5, dp10, dp5);
            configureGradient(inner);
            // Filled with sample text until the first setText call.
            setText("Placeholder Text\nAnother Line");
        }

        private void configureGradient(LinearLayout inner) {
            GradientDrawable gd = new GradientDrawable();
            gd.setColor(Color.TRANSPARENT);
            gd.setCornerRadius(0);
            gd.setStroke(strokeW1, Color.BLACK);
            inner.setBackground(gd);
        }

        public void setText(String action) {
            text.setText(action);
        }

        /**
         * The first call jumps straight to the spot. Later calls slide there over 100 ms.
         */
        @FutureImplementation("unused")
        public void setLocationAnimateTo(float x, float y) {
            if (!located) {
                setLocation(x, y);
            } else {
                animate().x(x).y(y).setDuration(100).start();
            }
        }

        /**
         * Marks the window as located, so setLocationAnimateTo animates from then on.
         */
        public void setLocation(float x, float y) {
            setX(x);
            setY(y);
            located = true;
        }
    }

    private static class DragDropArea extends RelativeLayout {
        public DragDropArea(Context context) {
            super(context);
        }
    }

    /**
     * Builds, from top to bottom: the toolbar with one button per category, a spacer and the trash
     * button; the seven day rows; the total line; and the warning line. The constructor assigns
     * several outer fields, which the outer constructor relies on.
     */
    private class MainGanttChart extends LinearLayout {
        @SuppressWarnings("DuplicateExpressions")
        public MainGanttChart(Context context) {
            super(context);
            setOrientation(VERTICAL);
            instructionsTextView = new MyAppTextView(context);
            instructionsTextView.setText(instructions);
            // Trash mode is always cancelled first. With nothing selected, the tapped button is
            // enlarged, the others are normalised and a hint is shown. Tapping the selected button
            // deselects it. Tapping another button moves the selection to it.
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    cancelDelete();
                    if (categoryToAddButton == null || view == categoryToAddButton) {
                        if (categoryToAddButton == null) {
                            for (DriveClassificationButton button : buttonList) {
                                if (button == view) {
                                    categoryToAddButton = button;
                                    categoryToAddButton.setButtonSizeDp(60);
                                } else {
                                    button.setButtonSizeDp(40);
                                }
                            }
                            Syslog.d("button selected = " + view);
                            makeSnackBar("To complete creating the schedule touch the day of the week around the time to create the schedule");
                        } else {
                            unSelectCategoryButton();
                        }
                    } else {
                        categoryToAddButton.setButtonSizeDp(40);
                        categoryToAddButton = (DriveClassificationButton) view;
                        categoryToAddButton.setButtonSizeDp(60);
                    }
                }
            };
            LinearLayout buttonLine = new LinearLayout(context);
            for (GanttCategoryEnum category : GanttCategoryEnum.values()) {
                DriveClassificationButton button = new GanttDriveClassificationButton(getContext());
                configureDriveButton(button, category);
                button.setOnClickListener(clickListener);
                buttonLine.addView(button);
                buttonList.add(button);
            }
            buttonLine.setMinimumHeight(AndroidLayoutUtil.toDips(context, 60));
            // The weight-1 spacer pushes the trash button to the right end of the toolbar.
            buttonLine.addView(new View(context), new LayoutParams(0, 0, 1));
            trashCanButton = new TrashCanButton(context);
            // Stays hidden until a period exists. modelChanged and setEnabled update it.
            trashCanButton.setVisibility(View.INVISIBLE);
            buttonLine.addView(trashCanButton);
            addView(buttonLine);
            // Row index and day number are the same value, 0 to 6, which setData and the popups
            // rely on.
            for (int dayIdx = 0; dayIdx < 7; dayIdx++) {
                DaySelector daySelector = new DaySelector(context);
                daySelector.setDayName(getDayName(dayIdx));
                daySelector.setDayOfWeek(dayIdx);
                addView(daySelector);
                daySelectors.add(daySelector);
            }
            summaryData = new MyAppTextView(context);
            summaryData.setPadding(0, dp10, 0, dp5);
            AndroidLayoutUtil.setTextSizeFromDimension(summaryData, R.dimen.edit_drive_label_medium);
            addView(summaryData);
            warningMessage = new MyAppTextView(context);
            warningMessage.setPadding(0, dp5, 0, dp5);
            addView(warningMessage);
            // Shows "Total: 0" and the warning until data arrives.
            setTotalRuleCount(0);
        }

        /**
         * Cancels trash mode, then passes the state to every control and row.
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
            for(DaySelector daySelector : daySelectors) {
                daySelector.setEnabled(enabled);
            }
        }
    }

    private static final String instructions = "Check help for details of now to use";

    /**
     * Wraps with the array length, so dayIdx equal to the length maps back to the first name. This
     * makes dayOfWeek + 1 safe for the last day.
     */
    private static String getDayName(int dayIdx) {
        return TimeOfDayBasedRuleDayNames.DAY_NAMES[dayIdx % TimeOfDayBasedRuleDayNames.DAY_NAMES.length];
    }

    /**
     * The toolbar trash button. A tap toggles trash mode, a long press asks to delete all periods,
     * and setMode highlights it while a dragged bar hovers over it.
     */
    private class TrashCanButton extends LinearLayout {
        private final AppCompatImageButton button;
        private final GradientDrawable gd = new GradientDrawable();

        public TrashCanButton(Context context) {
            super(context);
            button = new AppCompatImageButton(context);
            button.setImageResource(R.drawable.ic_delete_trashcan_01);
            button.setColorFilter(Color.WHITE);
            gd.setCornerRadius(dp5);
            gd.setColor(Color.TRANSPARENT);
            setPadding(dp5, dp5, dp5, dp5);
            addView(button);
            button.setOnClickListener(new OnClickListener() {
                // This is the delete button
                // When tapped turn off all other operations turn on the delete function and change the image to indicate this.
                // For the next operation it will either
                // 1) clear and unselect this button or
                // 2) begin the process of DeleteEvent
                @Override
                public void onClick(View v) {
                    // The new state decides the message: cancelled, nothing to delete, or
                    // instructions to touch a period.
                    setDeleteEnabled(!deleteEnabled);
                    unSelectCategoryButton();

                    if (!deleteEnabled) {
                        makeSnackBar("Delete canceled");
                    } else if (getData().isEmpty()) {
                        makeSnackBar("There is no period to delete");
                    } else {
                        button.setColorFilter(Color.RED);
                        makeSnackBar("Trash can selected\nTouch the period you want to delete");
                    }
                    repaint();
                }
            });
            // Returning true consumes the long press, so no tap follows it.
            button.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (hasData()) {
                        askToDeleteAll();
                    }
                    return true;
                }
            });
        }

        /**
         * Visible only when the chart is enabled and at least one period exists.
         */
        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            trashCanButton.setVisibility(enabled && hasData() ? VISIBLE : INVISIBLE);
        }

        /**
         * Turns the icon and border red while a dragged bar hovers over the can. The plain mode
         * resets the stroke and the icon colour.
         */
        public void setMode(int mode) {
            if (mode == BORDER_MODE_OUTLINED) {
                button.setColorFilter(Color.RED);
                gd.setStroke(strokeW2, Color.RED);
                setBackground(gd);
            } else {
                gd.setStroke(0, Color.TRANSPARENT);
                button.setColorFilter(Color.WHITE);
            }
        }

        /**
         * Writes the outer flag, which every bar's onDraw and performClick read. The red icon tint
         * signals trash mode.
         */
        public void setDeleteEnabled(boolean deleteEnabled) {
            GpsAutoStarterScheduleDayOfWeekGantt.this.deleteEnabled = deleteEnabled;
            if (deleteEnabled) {
                button.setColorFilter(Color.RED);
            } else {
                button.setColorFilter(Color.WHITE);
            }
        }
    }

    /**
     * Turns trash mode off through the button, so the icon tint returns to white.
     */
    private void cancelDelete() {
        trashCanButton.setDeleteEnabled(false);
    }

    /**
     * With zero periods a yellow warning appears; otherwise the warning is cleared.
     */
    public void setTotalRuleCount(int size) {
        summaryData.setText("Total: " + size);
        if (size == 0) {
            warningMessage.setTextColor(Color.YELLOW);
            warningMessage.setText("Sensors are enabled when there are no periods.");
        } else {
            warningMessage.setTextColor(Color.WHITE);
            warningMessage.setText("");
        }
    }

    /**
     * One bar for one rule. Dragging a knob changes the start or stop time. Dragging the body
     * sideways shifts both times. A mostly vertical first body move opens a floating copy that can
     * go to another day or to the trash. Taps open time pickers or delete in trash mode.
     */
    private class GanttDisplayItem extends View {
        private final RectF oval = new RectF();
        private int height, width;
        private float xDown, yDown;
        /**
         * Holds the release event that performClick uses to decide where a vertical drag ended.
         */
        private MotionEvent actionUpEvent;
        /**
         * Times captured at touch-down. Body drags offset from them, so repeated snapping on each
         * move doesn't accumulate.
         */
        private long startTimeDown, stopTimeDown;
        private boolean dragged = false;
        private boolean enabled = true;
        private final Paint paint;
        private TimeOfDayBasedRule model;
        public GanttDisplayItem(Context context) {
            super(context);
            setMinimumHeight(AndroidLayoutUtil.toSps(context, 20));
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setTextSize(canvasTextSize);
            paint.setTypeface(Typeface.create("arial", Typeface.NORMAL));

            // Holds a default 3:25 to 5:25 rule until setModel replaces it, which createGanttItem
            // always does.
            model = new TimeOfDayBasedRule();
            model.setCategory(DEFAULT_CATEGORY);
            long startTimeOfDay = DateUtil.hoursToMillis(3) + DateUtil.minutesToMillis(25);
            long stopTimeOfDay = DateUtil.hoursToMillis(2) + startTimeOfDay;
            model.setStartTimeOfDay(startTimeOfDay);
            model.setStopTimeOfDay(stopTimeOfDay);

            categoryEnum = GanttCategoryEnum.ActivateSensor;
        }

        /**
         * Times are turned into fractions of the width: 6:00 is 0.25. A stop past 24:00 gives more
         * than 1 and is drawn beyond the right edge.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float relativeStartX =  model.getStartTimeOfDay() / daysInMillisAsFloat;
            float relativeStopX =  model.getStopTimeOfDay() / daysInMillisAsFloat;
            if (categoryEnum == null) {
                categoryEnum = GanttCategoryEnum.ActivateSensor;
            }
            drawConnector(canvas, relativeStartX, relativeStopX, categoryEnum);
            // two ovals on the ends
            // move the start and stop represent it as circles colored the color of the
            // segment in the connector
            drawKnob(canvas, relativeStartX, categoryEnum);  // this is a circle with the connector color
            drawKnob(canvas, relativeStopX, categoryEnum);
            // Draw trashcan at the middle of the start and stop
            if (deleteEnabled && ganttEnabled) {
                // The trash icon is centred between the two ends, at the top of the bar.
                float x = (width * (relativeStartX + relativeStopX))/2;
                canvas.drawBitmap(trashCanIcon, x  - trashCanIcon.getWidth()/2f, 0, paint);
            }
        }

        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            this.enabled = enabled;
        }

        /**
         * Caches the measured size for the draw helpers.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            height = getMeasuredHeight();
            width = getMeasuredWidth();
        }

        /**
         * The ends are swapped when start is greater than stop, which happens mid-drag before
         * flipTimeIfNeeded, so the rectangle stays valid. The bar covers the middle half of the
         * height.
         */
        private void drawConnector(Canvas canvas, float relativeStartX, float relativeStopX, GanttCategoryEnum categoryEnum) {
            int height = this.height;
            int width = this.width;
            int plotStartX = (int) (relativeStartX * width);
            int plotEndX = (int) (relativeStopX * width);
            if (plotStartX > plotEndX) {
                int temp = plotStartX;
                plotStartX = plotEndX;
                plotEndX = temp;
            }
            // ---------------------------
            // | line of length
            // ---------------------------
            oval.set(plotStartX,height / 4f, plotEndX, height * 3 / 4f);
            // Enabled draws a category-coloured fill with a white outline. Disabled draws a gray
            // line, shortened by half the height at each end so it runs between the knobs.
            if (enabled) {
                paint.setColor(categoryEnum.getColor());
                paint.setStyle(Paint.Style.FILL);
                // horizontal line
                canvas.drawRect(oval, paint);
                paint.setStrokeWidth(2);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(enabledColor);
                // white outline of connector
                canvas.drawRect(oval, paint);
            } else {
                paint.setColor(DISABLED_COLOR);
                paint.setStrokeWidth(4);
                canvas.drawLine(plotStartX + height / 2f, height / 2f, plotEndX - height / 2f, height / 2f, paint);
            }
        }

        /**
         * Draws a circle of diameter height minus 2, shifted one pixel right and centred on the
         * end's x. Disabled knobs show only a gray outline.
         */
        private void drawKnob(Canvas canvas, float relativeX, GanttCategoryEnum categoryEnum) {
            int height = this.height;
            int plotX = (int) (relativeX * width);
            plotX++;
            int x = plotX - height / 2;
            int y = 1;
            int sz = height - 2;
            oval.set(x, y, x + sz, sz);
            paint.setColor(enabled ? categoryEnum.getColor() : DISABLED_COLOR);
            paint.setStyle(Paint.Style.FILL);
            if (enabled) {
                canvas.drawOval(oval, paint);
            }
            paint.setStrokeWidth(2);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(enabled ? enabledColor : DISABLED_COLOR);
            canvas.drawOval(oval, paint);
        }

        /**
         * These overloads use the default HIT_TOLERANCE. The width passed in is the row width,
         * ganttWidth.
         */
        public boolean isStartHitBy(int width, MotionEvent ev) {
            return isStartHitBy(width, ev, HIT_TOLERANCE);
        }

        public boolean isStopHitBy(int width, MotionEvent ev) {
            return isStopHitBy(width, ev, HIT_TOLERANCE);
        }

        /**
         * A hit is a strictly smaller horizontal distance than the converted tolerance. With width
         * 1000, a 6:00 start sits at 250, so a touch at 245 hits when the tolerance converts to
         * more than 5.
         */
        public boolean isStartHitBy(int width, MotionEvent ev, int hitTolerance) {
            float startX_1 = width * model.getStartTimeOfDay() / daysInMillisAsFloat;
            float offset = startX_1 - ev.getX();
            float hitToleranceDps = AndroidLayoutUtil.toDips(getContext(), hitTolerance);
            return offset > -hitToleranceDps && offset < hitToleranceDps;
        }

        public boolean isStopHitBy(int width, MotionEvent ev, int hitTolerance) {
            float stopX = width * model.getStopTimeOfDay() / daysInMillisAsFloat;
            float offset = stopX - ev.getX();
            float hitToleranceDps = AndroidLayoutUtil.toDips(getContext(), hitTolerance);
            return offset > -hitToleranceDps && offset < hitToleranceDps;
        }

        /**
         * Accepts x between the two ends in either order, edges included. The y position is not
         * checked.
         */
        public boolean isBodyHitBy(int width, MotionEvent ev) {
            boolean result = false;
            float startX_1 = width * model.getStartTimeOfDay() / daysInMillisAsFloat;
            float stopX_1 = width * model.getStopTimeOfDay() / daysInMillisAsFloat;
            if (startX_1 < stopX_1) {
                if (ev.getX() >= startX_1 && ev.getX() <= stopX_1) {
                    result = true;
                }
            } else {
                if (ev.getX() >= stopX_1 && ev.getX() <= startX_1) {
                    result = true;
                }
            }
            return result;
        }

        /**
         * At most one flag is set per gesture. The start knob is tested before the stop knob, so
         * the start wins when both knobs overlap.
         */
        private boolean draggableStart, draggableStop, draggableBody;

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Pointer-index bits are not masked, so secondary-pointer actions fall through to the
            // default branch.
            int actionMasked = event.getAction();
            if (!enabled) {
                return false;
            }
            switch (actionMasked) {
                case MotionEvent.ACTION_DOWN:
                    xDown = event.getX();
                    yDown = event.getY();
                    startTimeDown = model.getStartTimeOfDay();
                    stopTimeDown = model.getStopTimeOfDay();
                    draggableStart = false;
                    draggableStop = false;
                    draggableBody = false;
                    dragged = false;

                    // When nothing is hit the method returns false, and the touch goes on to the
                    // row. A tap on empty space can then create a period.
                    if (isStartHitBy(ganttWidth, event)) {
                        playClickSound();
                        setZOrderFirst();
                        draggableStart = true;
                        showInformationPopUp(event, model, model.getStartTimeOfDay(), model.getDayOfWeek(), ganttWidth );
                        setScrollingEnabled(false);
                        return true;
                    } else if (isStopHitBy(ganttWidth, event)) {
                        playClickSound();
                        setZOrderFirst();
                        draggableStop = true;
                        showInformationPopUp(event, model, model.getStopTimeOfDay(), model.getDayOfWeek(), ganttWidth);
                        setScrollingEnabled(false);
                        return true;
                    } else if (isBodyHitBy(ganttWidth, event)) {
                        playClickSound();
                        setZOrderFirst();
                        draggableBody = true;
                        setScrollingEnabled(false);
                        return true;
                    }
                    return false;
                case MotionEvent.ACTION_MOVE:
                    if (dragged || distanceMoved(event, xDown, yDown, DRAG_TOLERANCE)) {
                        // On the first move past the tolerance, a mostly vertical move on the body
                        // opens the floating copy and returns without setting dragged. The next
                        // move finds draggableRule set and marks the drag. A mostly horizontal
                        // move marks it at once.
                        if (!dragged) {
                            // a mostly vertical drag of the body moves the period to another day
                            if (Math.abs(event.getX() - xDown) < Math.abs(event.getY() - yDown)) {
                                if (draggableBody) {
                                    if (draggableRule == null) {
                                        createDraggableRuleTarget(event);
                                        return true;
                                    }
                                }
                            }
                            dragged = true;
                        }

                        // Any real drag ends trash mode.
                        if (deleteEnabled) {
                            cancelDelete();
                        }
                        if (draggableStart) {
                            // The knob follows the finger, snapped down. With width 1000, x = 410
                            // gives 9:50:24, which snaps to 9:30. Dragging past the other knob
                            // leaves start after stop until release. The change is saved only when
                            // performClick runs on release.
                            long currentXPosTime = (long) (daysInMillis * event.getX() / ganttWidth);
                            currentXPosTime = snapTimeTo(currentXPosTime, dragSnap);
                            model.setStartTimeOfDay(currentXPosTime);
                            showInformationPopUp(event, model, model.getStartTimeOfDay(), model.getDayOfWeek(), ganttWidth);
                            repaint();
                            return true;
                        } else if (draggableStop) {
                            long currentXPosTime = (long) (daysInMillis * event.getX() / ganttWidth);
                            currentXPosTime = snapTimeTo(currentXPosTime, dragSnap);
                            model.setStopTimeOfDay(currentXPosTime);
                            showInformationPopUp(event, model, model.getStopTimeOfDay(), model.getDayOfWeek(), ganttWidth);
                            repaint();
                            return true;
                        } else if (draggableBody) {
                            // Vertical mode. The copy's times shift with the horizontal offset. If
                            // the finger is over the trash, the can is highlighted and the popup
                            // hidden. Otherwise the row under the finger is outlined and becomes
                            // the copy's day.
                            if (draggableRule != null) {
                                TimeOfDayBasedRule draggableModel = getDraggableModel;
                                // The offset is measured from the down position. With width 1000,
                                // dx = 125 is three hours, so 8:00 to 12:00 becomes 11:00 to
                                // 15:00. dx = -20 is minus 28.8 minutes, which snaps toward zero
                                // to no change.
                                long currentXPosTime = (long) (daysInMillis * (event.getX() - xDown) / ganttWidth);
                                currentXPosTime = snapTimeTo(currentXPosTime, dragSnap);
                                draggableModel.setStartTimeOfDay(startTimeDown + currentXPosTime);
                                draggableModel.setStopTimeOfDay(stopTimeDown + currentXPosTime);

                                if (isInsideTrashCan(event)) {
                                    trashCanButton.setMode(BORDER_MODE_OUTLINED);
                                    removeInfoWindow();
                                    clearDaySelectorBorders();
                                    // outline the trash can region
                                } else {
                                    trashCanButton.setMode(BORDER_MODE_CLEAR);
                                    for (DaySelector daySelector : daySelectors) {
                                        if (daySelector.eventIsInWindow(event)) {
                                            daySelector.setBorderMode(BORDER_MODE_OUTLINED);
                                            draggableModel.setDayOfWeek(daySelector.ganttDisplay.dayOfWeek);
                                        } else {
                                            daySelector.setBorderMode(BORDER_MODE_CLEAR);
                                        }
                                    }
                                    showInformationPopUp(event, draggableModel, draggableModel.getStartTimeOfDay(), draggableModel.getDayOfWeek(), ganttWidth);
                                }
                                setDraggableRuleLocation(event);
                                draggableRule.invalidate();
                            } else {
                                // Sliding within the row keeps the duration. The times are not
                                // clamped, so sliding past either edge gives values below zero or
                                // past one day.
                                long currentXPosTime = (long) (daysInMillis * (event.getX() - xDown) / (float) ganttWidth);
                                currentXPosTime = snapTimeTo(currentXPosTime, dragSnap);
                                long newStart = startTimeDown + currentXPosTime;
                                long newStop = stopTimeDown + currentXPosTime;
                                model.setStartTimeOfDay(newStart);
                                model.setStopTimeOfDay(newStop);
                                showInformationPopUp(event, model, model.getStartTimeOfDay(), model.getDayOfWeek(), ganttWidth);

                                repaint();
                            }
                            return true;
                        }
                    }
                    break;
                // Handles any end of gesture: the popup closes, scrolling unlocks and a reversed
                // range is swapped. Cancel also drops the floating copy and clears the highlights.
                // Only ACTION_UP goes on to performClick, with the event saved for the drop logic.
                default:
                    removeInfoWindow();
                    setScrollingEnabled(true);
                    flipTimeIfNeeded();
                    repaint();
                    if (actionMasked != MotionEvent.ACTION_UP) {
                        if (actionMasked == MotionEvent.ACTION_CANCEL) {
                            hideDraggableRule();
                            trashCanButton.setMode(BORDER_MODE_CLEAR);
                            clearDaySelectorBorders();
                        }
                        return true;
                    }
                    actionUpEvent = event;
                    performClick();
            }
            return super.onTouchEvent(event);
        }

        /**
         * Snapshots a view through its drawing cache into an ImageView.
         */
        @FutureImplementation("unused")
        private View createImageToBeDragged(View v) {
            v.setDrawingCacheEnabled(true);
            Bitmap bitmap = Bitmap.createBitmap(v.getDrawingCache());
            v.setDrawingCacheEnabled(false);
            ImageView convertToImageView = new ImageView(getContext());
            convertToImageView.setImageBitmap(bitmap);
            return convertToImageView;
        }

        /**
         * The copy draws a copied rule, so the original rule stays unchanged until the drop. The
         * original bar is hidden while the copy follows the finger.
         */
        private void createDraggableRuleTarget(MotionEvent event) {
            draggableRule = new GanttDisplayItem(getContext());
            getDraggableModel = getModel().copy();
            draggableRule.setModel(getDraggableModel);
            draggableRule.setVisibility(View.VISIBLE);
            ruleBeingMoved = this;
            ruleBeingMoved.setVisibility(View.INVISIBLE);
            dragDropArea.addView(draggableRule);
            setDraggableRuleLocation(event);
            dragDropArea.invalidate();
        }

        /**
         * Converts the raw screen y into dragDropArea coordinates and subtracts the touch offset
         * inside the bar, so the copy stays at the same grab point. It stays at x 0.
         */
        private void setDraggableRuleLocation(MotionEvent event) {
            int[] location = new int[2];
            dragDropArea.getLocationOnScreen(location);

            draggableRule.setX(0);
            draggableRule.setY(event.getRawY() - location[1] - yDown);
        }

        /**
         * Trash mode wins. A pending vertical move comes next. For a plain tap, a knob opens a
         * time picker and the body opens the category choice only when there is more than one
         * category. After a horizontal drag, modelChanged saves the change.
         */
        @Override
        public boolean performClick() {
            if (deleteEnabled) {
                delete(this);
                return true;
            } else if (ruleBeingMoved != null && actionUpEvent != null) {
                boolean result = ruleBeingMovedDroppedOnChart();

                return result;

            } else {
                if (!dragged) {
                    if (draggableBody && GanttCategoryEnum.values().length > 1) {
                        changeClassification();
                        return true;
                    } else if (draggableStart) {
                        showTimePicker(model.getStartTimeOfDay(), new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                // The picked hour and minute become milliseconds since midnight.
                                // For example, 14:05 gives 50,700,000.
                                long startTimeOfDay = DateUtil.hoursToMillis(hourOfDay) + DateUtil.minutesToMillis(minute);
                                model.setStartTimeOfDay(startTimeOfDay);
                                modelChanged();
                            }
                        });
                        return true;
                    } else if (draggableStop) {
                        showTimePicker(model.getStopTimeOfDay(), new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                long stopTimeOfDay = DateUtil.hoursToMillis(hourOfDay) + DateUtil.minutesToMillis(minute);
                                model.setStopTimeOfDay(stopTimeOfDay);
                                modelChanged();
                            }
                        });
                        return true;
                    }
                } else {
                    modelChanged();
                }
                return super.performClick();
            }
        }

        /**
         * Reads the offset before hideDraggableRule clears the drag state. Released inside a row,
         * this bar moves there and keeps its duration: 8:00 to 12:00 shifted by 1.5 hours onto day
         * 4 becomes 9:30 to 13:30 on day 4. Over the trash, it is deleted. Anywhere else it goes
         * back unchanged. The copy's rule is discarded in every case.
         */
        private boolean ruleBeingMovedDroppedOnChart() {
            long currentTimeOfDaySinceMidnight = calculateTimeOfDayFromScreenPosition();

            hideDraggableRule();
            trashCanButton.setMode(BORDER_MODE_CLEAR);
            clearDaySelectorBorders();
            for (DaySelector daySelector : daySelectors) {
                if (daySelector.eventIsInWindow(actionUpEvent)) {
                    GanttRowSlidingDisplayView parent = (GanttRowSlidingDisplayView) getParent();
                    if (parent != null) {
                        parent.remove(this);
                        model.setDayOfWeek(daySelector.ganttDisplay.dayOfWeek);
                        // move the start and stop time in the model.
                        long duration = model.getStopTimeOfDay() - model.getStartTimeOfDay();
                        model.setStartTimeOfDay(currentTimeOfDaySinceMidnight);
                        model.setStopTimeOfDay(currentTimeOfDaySinceMidnight + duration);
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
         * Uses the release x against the down x, both relative to this bar, and snaps the
         * difference toward zero in 30-minute steps.
         */
        private long calculateTimeOfDayFromScreenPosition() {
            long currentXPosTime = (long) (daysInMillis * (actionUpEvent.getX() - xDown) / (float) ganttWidth);
            currentXPosTime = snapTimeTo(currentXPosTime, dragSnap);
            return startTimeDown + currentXPosTime;
        }

        /**
         * Re-adding the bar as the last child draws it above overlapping bars. Touch dispatch also
         * visits later children first, so the bar gets first pick of the next touch.
         */
        private void setZOrderFirst() {
            ViewParent parent = getParent();
            if (parent instanceof GanttRowSlidingDisplayView) {
                GanttRowSlidingDisplayView ganttRow = (GanttRowSlidingDisplayView) parent;
                if (ganttRow.getChildCount() > 1) {
                    ganttRow.removeView(this);
                    ganttRow.addView(this);
                    repaint();
                }
            } else {
                Syslog.fix("parent is not instance of GanttRowSlidingDisplayView " + (parent == null ? null : parent.getClass().getName()));
            }
        }

        /**
         * Swaps a reversed range. For example, 15:00 to 10:00 becomes 10:00 to 15:00.
         */
        private void flipTimeIfNeeded() {
            long startTimeOfDay = model.getStartTimeOfDay();
            long stopTimeOfDay = model.getStopTimeOfDay();
            if (startTimeOfDay > stopTimeOfDay) {
                long temp = startTimeOfDay;
                startTimeOfDay = stopTimeOfDay;
                stopTimeOfDay = temp;
                model.setStartTimeOfDay(startTimeOfDay);
                model.setStopTimeOfDay(stopTimeOfDay);
            }
        }

        /**
         * Derives hour and minute from milliseconds in 24-hour mode. 9:30, which is 34,200,000 ms,
         * gives hour 9 and minute 30. A stop of 26:00 opens at 02:00.
         */
        public void showTimePicker(long initialTime, TimePickerDialog.OnTimeSetListener listener) {
            int minute = (int) ((initialTime / 60000L) % 60);
            int hour = (int) ((initialTime / 3600000L) % 24);
            TimePickerDialog d = new TimePickerDialog(getContext(), listener, hour, minute, true);
            d.show();
        }

        private GanttCategoryEnum categoryEnum;

        /**
         * Keeps the rule's stored category name in step with the enum that the drawing uses.
         */
        public void setCategoryEnum(GanttCategoryEnum categoryEnum) {
            this.categoryEnum = categoryEnum;
            this.model.setCategory(categoryEnum.name());
        }

        @FutureImplementation("unused")
        public GanttCategoryEnum getCategoryEnum() {
            return categoryEnum;
        }

        public TimeOfDayBasedRule getModel() {
            return model;
        }

        /**
         * Adopts the given rule object itself, so edits here change the caller's rule. An empty
         * category is only logged, and the drawing always uses ActivateSensor.
         */
        public void setModel(TimeOfDayBasedRule model) {
            this.model = model;
            String category = model.getCategory();
            if (StringUtil.isEmpty(category)) {
                Syslog.fix("model is not set");
            }
            categoryEnum = GanttCategoryEnum.ActivateSensor;
        }

        /**
         * Lists every enum name and preselects the one that matches the rule's category, ignoring
         * case. A choice containing "delete" removes the bar. Any other choice sets ActivateSensor
         * and saves. The dialog closes through panel.
         */
        private void changeClassification() {
            final List<String> choices = new ArrayList<>();
            int idx = 0;
            int selectedIndex = 0;
            for (GanttCategoryEnum e : GanttCategoryEnum.values()) {
                choices.add(e.name());
                if (StringUtil.equalsIgnoreCase(e.name(),model.getCategory())) {
                    selectedIndex = idx;
                }
                idx++;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setCancelable(true);
            builder.setTitle("Select action to Take");
            DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    String action = choices.get(i);

                    if (StringUtil.stringContainsIgnoreCase(action, "delete")) {
                        delete(GanttDisplayItem.this);
                    } else {
                        setCategoryEnum(GanttCategoryEnum.ActivateSensor);
                        modelChanged();
                    }
                    panel.dismiss();
                }
            };
            int checkedItem = selectedIndex;
            builder.setSingleChoiceItems(choices.toArray(new String[0]), checkedItem, clickListener);
            panel = builder.show();
            ContentViewActivity.setPanel(getContext(), panel);
        }

    }

    private class GanttRowSlidingDisplayView extends RelativeLayout {
        /**
         * Keeps the bars in creation order. getData reads this list, not the child views, so add,
         * remove and clear update both.
         */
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
            setBackgroundColor(ganttEnabled ? GANTT_SLIDING_AREA_COLOR : GANTT_SLIDING_AREA_COLOR);
            for (GanttDisplayItem child : data) {
                child.setEnabled(enabled);
            }
        }

        /**
         * Clamps the requested height between minHeight and four times minHeight. With a minHeight
         * of 60 px, a request of 500 becomes 240 and a request of 30 becomes 60.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int heightSize = MeasureSpec.getSize(heightMeasureSpec);
            int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            if (heightSize > minHeight * HEIGHT_STRETCH_FACTOR ) {
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(minHeight * HEIGHT_STRETCH_FACTOR, heightMode);
            } else if (heightSize < minHeight) {
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(minHeight, heightMode);
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        public List<TimeOfDayBasedRule> getData() {
            List<TimeOfDayBasedRule> result = new ArrayList<>();
            for(GanttDisplayItem ganttDisplayItem : data) {
                TimeOfDayBasedRule row = ganttDisplayItem.model;
                result.add(row);
            }
            return result;
        }

        @Override
        public void invalidate() {
            super.invalidate();
            for(GanttDisplayItem child : data) {
                child.invalidate();
            }
        }

        /**
         * The bar shares the given rule, matches the row's enabled state and makes the trash
         * button visible when the row is enabled.
         */
        @SuppressWarnings("UnusedReturnValue")
        private GanttDisplayItem createGanttItem(TimeOfDayBasedRule modelData) {
            GanttDisplayItem child = new GanttDisplayItem(getContext());
            child.setModel(modelData);
            add(child);
            trashCanButton.setVisibility(isEnabled() ? View.VISIBLE : View.INVISIBLE);
            invalidate();
            child.setEnabled(isEnabled());
            return child;
        }

        /**
         * Both ends are rounded down to the snap. With 15 minutes, 9:47 to 13:47 becomes 9:45 to
         * 13:45.
         */
        private GanttDisplayItem createGanttItem(GanttCategoryEnum category, int dayOfWeek, long start, long stop, long dragSnap) {
            if (dragSnap > 0) {
                start -= (start % dragSnap);
                stop -= (stop % dragSnap);
            }
            TimeOfDayBasedRule model = new TimeOfDayBasedRule();
            model.setStartTimeOfDay(start);
            model.setStopTimeOfDay(stop);
            model.setDayOfWeek(dayOfWeek);
            model.setCategory(category.name());

            return createGanttItem(model);
        }

        public void add(GanttDisplayItem child) {
            addView(child);
            data.add(child);
        }

        public void remove(GanttDisplayItem child) {
            removeView(child);
            data.remove(child);
        }
        public void clear() {
            data.clear();
            removeAllViews();
        }
    }

    /**
     * One day's bar area above its hour ruler. It receives the touches that no bar takes, and
     * while a category is selected a tap or horizontal drag there creates a period.
     */
    private class GanttDisplay extends LinearLayout {
        private final GanttRowTimeHourOfDayView ganttRowTimeHourOfDayView;
        private final GanttRowSlidingDisplayView ganttRowSlidingView;
        private int dayOfWeek;
        private float xDown;
        private boolean dragged;
        private MotionEvent motionDownEvent;
        private GanttDisplayItem itemBeingCreated;

        public GanttDisplay(Context context) {
            super(context);
            setOrientation(VERTICAL);
            ganttRowSlidingView = new GanttRowSlidingDisplayView(context);
            addView(ganttRowSlidingView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            ganttRowTimeHourOfDayView = new GanttRowTimeHourOfDayView(context);
            addView(ganttRowTimeHourOfDayView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            ganttRowTimeHourOfDayView.setEnabled(enabled);
            ganttRowSlidingView.setEnabled(enabled);
            unSelectCategoryButton();
            cancelDelete();
        }

        /**
         * Each row writes the same shared ganttWidth, which every time/x conversion uses.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            ganttWidth = getMeasuredWidth();
        }

        /**
         * Finds the scroll view lazily if the attach listener hasn't. Returning true on down keeps
         * the gesture here.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            int actionMasked = event.getAction();
            if (!checkedForLockable) {
                linkToScrollerIfAny();
            }
            switch (actionMasked) {
                case MotionEvent.ACTION_DOWN:
                    itemBeingCreated = null;
                    motionDownEvent = event;
                    xDown = event.getX();
                    dragged = false;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // A horizontal move past the tolerance with a category selected creates a
                    // four-hour period at the finger once. The stop end then follows the finger,
                    // snapped to 30 minutes, and each move saves through modelChanged.
                    if (distanceMoved(event.getX() - xDown, 0, DRAG_TOLERANCE) && (!dragged) && categoryToAddButton != null) {
                        dragged = true;
                        playClickSound();
                        itemBeingCreated = createGanttItem(event);
                    }
                    if (itemBeingCreated != null) {
                        long currentXPosition = (long) (daysInMillis * event.getX()/ ganttWidth);
                        currentXPosition = snapTimeTo(currentXPosition, dragSnap);
                        itemBeingCreated.model.setStopTimeOfDay(currentXPosition);
                        modelChanged();
                    }
                    break;
                // Only ACTION_UP is consumed here. A release without a drag counts as a tap and
                // creates a period at the down position.
                default:
                    removeInfoWindow();
                    repaint();
                    setScrollingEnabled(true);
                    if (actionMasked == MotionEvent.ACTION_UP) {
                        if (!dragged) {
                            performClick();
                        }
                        return true;
                    }
            }
            return super.onTouchEvent(event);
        }

        /**
         * The start comes from the touch's fraction of the width. With width 1000, x = 340 is
         * 8:09:36, which snaps to 8:00 and gives a stop of 12:00 at 15-minute resolution.
         * Scrolling stays locked until the gesture ends.
         */
        private GanttDisplayItem createGanttItem(MotionEvent event) {
            long start = (long) ((event.getX()/ ganttWidth) * daysInMillisAsFloat);
            long stop = start + DateUtil.hoursToMillis(4);
            long dragSnapFine = DateUtil.minutesToMillis(15);
            GanttCategoryEnum category = categoryToAddButton.getCategory();
            GanttDisplayItem child = createGanttItem(category, start, stop, dragSnapFine);
            setScrollingEnabled(false);
            modelChanged();
            sendMessageRuleCreated(dayOfWeek, start, category.name());
            return child;
        }

        /**
         * Plays the click sound and creates a period at the down position only while a category is
         * selected.
         */
        @Override
        public boolean performClick() {
            if (categoryToAddButton != null) {
                playClickSound();
                createGanttItem(motionDownEvent);
                return true;
            }
            return super.performClick();
        }

        @Override
        public void invalidate() {
            super.invalidate();
            ganttRowTimeHourOfDayView.invalidate();
            ganttRowSlidingView.invalidate();
        }

        private GanttDisplayItem createGanttItem(GanttCategoryEnum category, long start, long stop, long dragSnap) {
            return ganttRowSlidingView.createGanttItem(category, dayOfWeek, start, stop, dragSnap);
        }

        /**
         * The ruler gets the same day, so only the matching row draws the current-time marker.
         */
        public void setDayOfWeek(int dayOfWeek) {
            this.dayOfWeek = dayOfWeek;
            this.ganttRowTimeHourOfDayView.dayOfWeek = dayOfWeek;
        }

        public List<TimeOfDayBasedRule> getData() {
            return this.ganttRowSlidingView.getData();
        }

        public void createGanttItem(TimeOfDayBasedRule modelData) {
            ganttRowSlidingView.createGanttItem(modelData);
        }
        public void clear() {
            ganttRowSlidingView.clear();
        }
    }

    /**
     * Shows a fixed "Period created" toast.
     */
    public void sendMessageRuleCreated(int dayOfWeek, long startTimeOfDaySinceMidnight, String category) {
        Toast.makeText(getContext(), "Period created", Toast.LENGTH_LONG).show();
    }

    /**
     * Draws the hour ruler under a day's bars: ticks every hour, the nine time labels and, on
     * today's row, a red line at the current time.
     */
    private class GanttRowTimeHourOfDayView extends View {
        private final Paint timeSinceMidnightPaint = new Paint();
        /**
         * Stays -1 until setDayOfWeek is called, so no marker is drawn before then.
         */
        public int dayOfWeek = -1;
        private boolean tickOnTop = true;
        private final int minHeight;
        private final Paint paint;

        public GanttRowTimeHourOfDayView(Context context) {
            super(context);
            minHeight = AndroidLayoutUtil.toSps(context, 20);
            setMinimumHeight(minHeight);
            setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setTypeface(Typeface.create("arial", Typeface.NORMAL));

            timeSinceMidnightPaint.setColor(Color.RED);
            timeSinceMidnightPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            timeSinceMidnightPaint.setStrokeWidth(AndroidLayoutUtil.toDips(getContext(), 2));
        }

        @FutureImplementation("unused")
        public void setTickOnTop(boolean tickOnTop) {
            this.tickOnTop = tickOnTop;
        }

        /**
         * Leaves an exact height alone and otherwise applies the same clamp as the bar row.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            if (heightMode != MeasureSpec.EXACTLY) {
                int heightSize = MeasureSpec.getSize(heightMeasureSpec);
                if (heightSize > minHeight * HEIGHT_STRETCH_FACTOR) {
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(minHeight * HEIGHT_STRETCH_FACTOR, heightMode);
                } else if (heightSize < minHeight) {
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(minHeight, heightMode);
                }
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        /**
         * Places the line at the fraction of the day. For example, 18:00 on a width of 800 is at
         * 600.
         */
        protected void drawTimeMarker(Canvas canvas) {
            float x = (currentTimeOfDaySinceMidnight / daysInMillisAsFloat) * getMeasuredWidth();
            float y1 = 0;
            float y2 = getMeasuredHeight();
            canvas.drawLine(x, y1, x, y2, timeSinceMidnightPaint);
        }

        /**
         * Splits the width into eight three-hour steps, with a full tick at each step and shorter
         * ticks at one and two hours. A width of 800 gives a step of 100 and minor ticks every
         * 33.3. With tickOnTop, the full ticks start at the top, the short ones 2 dp1 down, and
         * the labels sit below.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int height = getMeasuredHeight();

            float middle = height / 2f;
            int bottom = height;
            float strokeWidth = getMeasuredWidth();
            float bottomY = bottom - middle - sp1;
            float step = strokeWidth / (TIME_LABELS.length - 1);
            float unitStep = step / 3;
            float unitStep2 = unitStep + unitStep;
            paint.setTextSize(canvasTextSize);

            float textY = middle + sp1;
            float startLineY = middle + dp1 * 5;
            float endLineY = middle + middle - 1;
            float middleY = startLineY + dp1 * 2;
            if (tickOnTop) {
                middleY = dp1 * 2;
                textY = bottomY + middle;
                endLineY = bottomY;

                //noinspection UnusedAssignment
                startLineY = 0;
            }
            paint.setColor(isEnabled() ? Color.WHITE : DISABLED_COLOR);
            for (int i = 0; i < TIME_LABELS.length; i++) {
                float x = step * i;
                canvas.drawLine(x, startLineY, x, endLineY, paint);
                canvas.drawLine(x + unitStep, middleY, x + unitStep, endLineY, paint);
                canvas.drawLine(x + unitStep2, middleY, x + unitStep2, endLineY, paint);
            }
            if (showCurrentTime) {
                if (dayOfWeek == currentTimeDayOfWeek) {
                    drawTimeMarker(canvas);
                }
            }
            // The first label is left-aligned, the last right-aligned and the others centred on
            // their tick, so the edge labels stay inside the view.
            for (int i = 0; i < TIME_LABELS.length; i++) {
                float x = i * step;
                String label = TIME_LABELS[i];
                String formattedText = label;
                float textWidth = paint.measureText(formattedText);
                if (i == 0) {
                    canvas.drawText(formattedText, x, textY, paint);
                } else if (i == TIME_LABELS.length - 1) {
                    canvas.drawText(formattedText, x - textWidth, textY, paint);
                } else {
                    canvas.drawText(formattedText, x - textWidth / 2, textY, paint);
                }
            }
        }
    }
}
