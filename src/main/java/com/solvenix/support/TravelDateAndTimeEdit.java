/*
 * Edits a travel time in milliseconds through two read-only fields, one for the date and one for
 * the time, each opening a picker dialog on tap. setValue loads a value and records it as the
 * clean baseline; the dialog callbacks change the current value, refresh the matching field and
 * tell the optional TimeChangeListener. isModified compares the current value with the baseline
 * and markClean moves the baseline up to the current value. The editable flag decides whether a
 * tap opens a dialog or shows a toast.
 */
package com.solvenix.support;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;

import com.solvenix.mileagetracker.dialog.DateChangeDateDialog;
import com.solvenix.mileagetracker.dialog.DateChangeTimeDialog;
import com.solvenix.ui.ContentViewActivity;
import com.solvenix.util.DateUtil;

public class TravelDateAndTimeEdit extends LinearLayout implements AttrNamespace, ModifiedField
{
    /**
     * Shown in the date field until setValue is called.
     */
    public static final String DATE_PLACE_HOLDER = "1900-01-01";
    public static final String TIME_PLACE_HOLDER = "00:00:00";
    private boolean editable = true;

    private EditText dateField;
    private EditText timeField;
    private long travelDateUtcMs;
    /**
     * Optional; may stay null, so every callback checks it before use.
     */
    private TimeChangeListener timeChangeListener;
    /**
     * Baseline for isModified, set by setValue and markClean.
     */
    private long initialTime;

    public TravelDateAndTimeEdit(Context context)
    {
        this(context, null);
    }

    public TravelDateAndTimeEdit(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        dateField = AndroidLayoutUtil.createAppCompatEditText(context, attrs);
        dateField.setSingleLine();
        timeField = AndroidLayoutUtil.createAppCompatEditText(context, attrs);
        timeField.setSingleLine();
        TextView spacer = new AppCompatTextView(context);

        dateField.setGravity(Gravity.CENTER_HORIZONTAL);
        timeField.setGravity(Gravity.CENTER_HORIZONTAL);

        // Both fields get weight 1 so they split the width evenly around the one-space spacer.
        addView(dateField, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f));
        addView(spacer);
        addView(timeField, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f));

        dateField.setText(DATE_PLACE_HOLDER);
        spacer.setText(" ");
        timeField.setText(TIME_PLACE_HOLDER);
        // Listeners are attached before focus is turned off; clicks still arrive on a
        // non-focusable view.
        initializePickers();

        // Non-focusable fields never take keyboard input, so the value can only change through the
        // dialogs.
        dateField.setFocusable(false);
        timeField.setFocusable(false);
    }

    /**
     * Sets current value and baseline together, so a freshly loaded value reads as not modified.
     */
    public void setValue(long travelDate)
    {
        this.travelDateUtcMs = travelDate;
        this.initialTime = travelDate;
        dateField.setText(DateUtil.getLocalTimeFormatter("yyyy-MM-dd").format(travelDate));
        timeField.setText(DateUtil.getLocalTimeFormatter("HH:mm").format(travelDate));
    }

    /**
     * Has no effect; editing is turned on and off through setEditable instead.
     */
    @Override
    public void setEnableEdit(boolean enableEdit)
    {
        //noop
    }

    @Override
    public boolean isModified()
    {
        // E.g. after setValue(1000) a picker result of 2000 makes this true, and markClean turns
        // it back to false.
        return initialTime != travelDateUtcMs;
    }

    @Override
    public void markClean()
    {
        initialTime = travelDateUtcMs;
    }

    public long getValue()
    {
        return travelDateUtcMs;
    }

    public void setTimeChangeListener(TimeChangeListener timeChangeListener)
    {
        this.timeChangeListener = timeChangeListener;
    }

    private void initializePickers()
    {
        dateField.setOnClickListener(
                new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (editable)
                        {
                            // The context must be a ContentViewActivity or the cast throws when
                            // the field is tapped; setRetainTimeOfDay(true) is applied to the date
                            // dialog.
                            new DateChangeDateDialog((ContentViewActivity) getContext(), travelDateUtcMs)
                            {
                                @Override
                                public void dateChanged(long newValue)
                                {
                                    // Only the date text is refreshed here, although the whole
                                    // millisecond value is replaced and passed on to the listener.
                                    travelDateUtcMs = newValue;
                                    dateField.setText(DateUtil.getLocalTimeFormatter("yyyy-MM-dd").format(newValue));
                                    if (timeChangeListener != null) {
                                        timeChangeListener.setTime(newValue);
                                    }
                                }
                            }.setRetainTimeOfDay(true);
                        }
                        else
                        {
                            notEditable();
                        }
                    }
                });
        timeField.setOnClickListener(
                new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (editable)
                        {
                            new DateChangeTimeDialog((ContentViewActivity) getContext(), travelDateUtcMs)
                            {
                                @Override
                                public void timeChanged(long newValue)
                                {
                                    // Mirrors the date callback: the full value is replaced but
                                    // only the time field text is refreshed.
                                    travelDateUtcMs = newValue;
                                    timeField.setText(DateUtil.getLocalTimeFormatter("HH:mm").format(newValue));
                                    if (timeChangeListener != null) {
                                        timeChangeListener.setTime(newValue);
                                    }
                                }
                            };
                        }
                        else
                        {
                            notEditable();
                        }
                    }
                });
    }

    private void notEditable()
    {
        Toast.makeText(getContext(), "Date field is not editable", Toast.LENGTH_LONG).show();
    }

    /**
     * Only read at tap time, so a change applies to the next tap on either field.
     */
    public void setEditable(boolean editable)
    {
        this.editable = editable;
    }
}
