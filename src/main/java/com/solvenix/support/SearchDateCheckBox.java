/*
 * Date chooser with an optional label above a row that holds a checkbox and a calendar button,
 * where an unchecked box means no time (-1). dateTime keeps the last chosen moment even while the
 * box is unchecked, so checking it again restores that value. The date and time dialogs start from
 * dateTime, write the pick back through setTime, check the box and pass the result to the
 * TimeChangeListener. formatDisplay keeps the checkbox text, the time text and the calendar button
 * in step with the checked state and dateTime.
 */
package com.solvenix.support;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.widget.AppCompatTextView;

import com.solvenix.log.Syslog;
import com.solvenix.util.DateUtil;
import com.solvenix.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Labelled date chooser; an unchecked box means any time.
 */
public class SearchDateCheckBox extends LinearLayout implements AttrNamespace {
	private TextView label;
	private CheckBox activateCheckBox;
	private CalendarButton calendarButton;
	private TextView timeOfDayTextView;
	private TimeChangeListener changeListener;
	/**
	 * These shared formatters supply the checkbox text (the year pattern) and the 24-hour HH:mm
	 * time text.
	 */
	private static SimpleDateFormat df = new SimpleDateFormat("yyyy ",Locale.US);
	private static SimpleDateFormat tf = new SimpleDateFormat("HH:mm",Locale.US);
	/**
	 * Defaults to the current time and is left unchanged when the box is unchecked.
	 */
	private long dateTime = System.currentTimeMillis();
	public static final String SAMPLE_LABEL = "Sample label";
	/**
	 * When true, date picks without a visible time become the end of the chosen day.
	 */
	private boolean stopDateChooser;
	
	public SearchDateCheckBox(Context context) {
		this(context,null);
	}
	
	public SearchDateCheckBox(final Context context, AttributeSet attrib) {
		super(context, attrib);
		label = new AppCompatTextView(context);
		activateCheckBox = new MyAppCheckBox(context);
		timeOfDayTextView = new AppCompatTextView(context);
		setOrientation(VERTICAL);
		addView(label);
		label.setText(SAMPLE_LABEL);
		LinearLayout valueLayout = new LinearLayout(context);
		valueLayout.setOrientation(HORIZONTAL);
		valueLayout.setGravity(Gravity.TOP);
		addView(valueLayout);
		// The checkbox column is 100 units wide after conversion through toFloatSps.
		float width = AndroidLayoutUtil.toFloatSps(getContext(), 100);
        activateCheckBox.setLayoutParams(new LinearLayout.LayoutParams(
                (int) width, ViewGroup.LayoutParams.WRAP_CONTENT));
        activateCheckBox.setGravity(Gravity.CENTER);
        LinearLayout stackedLayout = new LinearLayout(context);
        stackedLayout.setOrientation(VERTICAL);
        valueLayout.addView(stackedLayout);
        stackedLayout.addView(activateCheckBox);
		calendarButton = new CalendarButton(context);
		valueLayout.addView(calendarButton);
		// The label comes from the android:text attribute when the view is inflated from XML.
		if(attrib != null) {
			setLabelText(AndroidLayoutUtil.getStringResourceValue(context, attrib, "http://schemas.android.com/apk/res/android", "text"));
		}
		calendarButton.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				showDatePicker();
			}});
		timeOfDayTextView.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				showTimePicker();
			}});
		timeOfDayTextView.setVisibility(View.GONE);
		// Starts checked at the current time unless DateUtil treats that value as "any".
		setTime(System.currentTimeMillis());
		activateCheckBox.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The box has already toggled by the time this runs, so the listener gets dateTime
				// when checked and -1 otherwise.
				formatDisplay();
				if(activateCheckBox.isChecked()) {
					if(changeListener != null) {
						changeListener.setTime(dateTime);
					}
				} else {
					if(changeListener != null) changeListener.setTime(-1);
				}
			}
			});
	}
	
	private void formatDisplay() {
		if(!activateCheckBox.isChecked()) {
			activateCheckBox.setText("- ANY - ");
			timeOfDayTextView.setText("ANY");
			// The calendar button also receives -1 in the ANY state.
			calendarButton.setTime(-1);
		} else {
			activateCheckBox.setText(df.format(dateTime));
			timeOfDayTextView.setText(tf.format(dateTime));
			calendarButton.setTime(dateTime);
		}
	}

	/**
	 * hides the label when the text is empty
	 * @param text
	 */
	public void setLabelText(String text) {
		label.setText(text);
		if(StringUtil.isEmpty(text)) {
			label.setVisibility(View.GONE);
		} else {
			label.setVisibility(View.VISIBLE);
		}
	}
	
	public void setValue(long time) {
		setTime(time);
	}

	public void setTime(long dateTime) {
		// An "any" value only unchecks the box, so the earlier dateTime survives for a later
		// re-check.
		if(DateUtil.isAnyDateTime(dateTime)) {
			activateCheckBox.setChecked(false);
		} else {
			this.dateTime = dateTime;
			activateCheckBox.setChecked(true);
		}
		formatDisplay();
	}
	
	/**
	 * @return the chosen time, or -1 for ANY
	 */
	public long getDateTime() {
		// -1 is the "any" result whenever the box is unchecked.
		if(!isChecked()) return -1;
		return dateTime;
	}

	public void setChecked(boolean checked) {
		activateCheckBox.setChecked(checked);
		formatDisplay();
	}
	
	public boolean isChecked() {
		return activateCheckBox.isChecked();
	}
	
	public void showTimePicker() {
		// The dialog opens at the stored time, even while the box shows ANY.
		final GregorianCalendar c = new GregorianCalendar();
		c.setTimeInMillis(dateTime);
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
		// Create and show a 24 hour TimePickerDialog
		TimePickerDialog td = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay,
					int minuteOfHour) {
				c.set(Calendar.MINUTE,minuteOfHour);
				c.set(Calendar.HOUR_OF_DAY,hourOfDay);
				// Seconds and milliseconds are zeroed, so picking 14:30 gives 14:30:00.000 on the
				// stored day.
				c.set(Calendar.SECOND, 0);
				c.set(Calendar.MILLISECOND,0);
				setTime(c.getTimeInMillis());
				activateCheckBox.setChecked(true);
				if(changeListener != null) {
					changeListener.setTime(dateTime);
				} else {
					Syslog.fix("date picker is null");
				}
			}}, hour, minute, true);
		td.show();
	}

	public void showDatePicker() {
		final GregorianCalendar c = new GregorianCalendar();
		c.setTimeInMillis(dateTime);
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);

		DatePickerDialog dp = new DatePickerDialog(getContext(),new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker datePicker, int year, int month,
					int day) {
				c.set(Calendar.YEAR,year);
				c.set(Calendar.MONTH,month);
				c.set(Calendar.DAY_OF_MONTH,day);
				// With the time field hidden, a start chooser pins the pick to 00:00:00.000 and a
				// stop chooser pins it to 23:59:59, keeping the prior milliseconds.
				if(timeOfDayTextView.getVisibility() == View.GONE) {
					if(stopDateChooser) {
						c.set(Calendar.HOUR_OF_DAY,23);
						c.set(Calendar.MINUTE,59);
						c.set(Calendar.SECOND,59);
					} else {
						c.set(Calendar.HOUR_OF_DAY,0);
						c.set(Calendar.MINUTE,0);
						c.set(Calendar.SECOND,0);
						c.set(Calendar.MILLISECOND,0);
					}
				}
				setTime(c.getTimeInMillis());
				activateCheckBox.setChecked(true);
				if(changeListener == null) {
					Syslog.fix("Change listener was not set");
				} else 	changeListener.setTime(dateTime);
			}}, year, month, day);
		// Dates more than 30 days past today cannot be picked.
		dp.getDatePicker().setMaxDate(System.currentTimeMillis()+DateUtil.daysToMillis(30));
		dp.show();
	}

	public void setTimeChangeListener(TimeChangeListener listen) {
		changeListener = listen;
	}
	
	@Override
	public String toString() {
		if(!isChecked()) return "ANY TIME"; 
		// Prints getDateTime in yyyy-MM-dd HH:mm:ss through DateUtil's formatter.
		return DateUtil.getLocalTimeFormatter("yyyy-MM-dd HH:mm:ss").format(getDateTime());
	}

	public void setStopDateChooser(boolean value) {
		stopDateChooser = value;
	}
}
