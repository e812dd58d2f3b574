/*
 * Shows a status icon beside a text in a horizontal row, with an int state choosing the icon
 * drawable. Every public state setter goes through setState, which stores the code and calls
 * updateStatusIcon, so the icon follows the stored state. Text comes from the android:text
 * attribute at construction and later from setText, which hands it to the more/less text view's
 * setInitialText. In the layout editor the box previews the caution icon, plus a sample sentence
 * when no text is set.
 */
package com.solvenix.support;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;

import com.solvenix.milesfortax.R;
import com.solvenix.ui.FutureImplementation;
import com.solvenix.util.StringUtil;

/**
 * This is a status control, similar to a checked textview, showing an icon for
 * one of several states (open, right, wrong, error, caution, unknown, calendar,
 * timer) next to a text.
 */
public class StatusCheckBox
		extends LinearLayout
		implements AttrNamespace {

	/**
	 * getState returns these raw codes, so callers comparing its result rely on these exact
	 * numbers even though the constants are private.
	 */
	private static final int STATE_OPEN = 0;
	private static final int STATE_RIGHT = 1;
	private static final int STATE_WRONG = 2;
	private static final int STATE_ERROR = 3;
	private static final int STATE_CAUTION = 4;
    private static final int STATE_UNKNOWN = 5;
    private static final int STATE_CALENDAR = 6;
	private static final int STATE_TIMER = 7;

	/**
	 * Defaults to 0, STATE_OPEN, so a new box shows the grey open icon until a setter runs, except
	 * in the editor preview.
	 */
	private int state;
	private final AppCompatMoreLessTextView textView;
	private final ImageView icon;

	public StatusCheckBox(Context context) {
		this(context, null);
	}

	public StatusCheckBox(Context context,
			AttributeSet attrs) {
		super(context,
				attrs);
		setOrientation(HORIZONTAL);
		icon = new AppCompatImageView(context);
		int padding = AndroidLayoutUtil.toDips(context, 5);
		icon.setPadding(padding, padding, padding, padding);
		addView(icon);

		// The same attrs go to the text view, so it reads the XML attributes as well.
		textView = new AppCompatMoreLessTextView(context, attrs);
		final LayoutParams textParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		textParams.gravity = Gravity.CENTER_VERTICAL;
		addView(textView, textParams);
		if (attrs != null) {
			// A resource reference is tried first; a literal string makes
			// getAttributeResourceValue return the default 0, so the raw string is read instead,
			// which is null when no text attribute exists.
			final int textRes = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "text", 0);
			if (textRes != 0) {
				textView.setText(textRes);
			} else {
				textView.setText(attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "text"));
			}
		}

		if (isInEditMode()) {
			setStateCaution();
			final String currentText = textView.getText().toString();
            if (StringUtil.isEmpty(currentText)) {
				setText("This is the text that is being displayed");
            }
		}

		// Runs last so the icon matches the state once construction ends.
		updateStatusIcon();
	}

	/**
	 * Calendar reuses the green right icon, and any code outside the eight falls back to the open
	 * icon.
	 */
	private void updateStatusIcon() {
		if (this.state == STATE_OPEN) {
			icon.setImageResource(R.drawable.ic_checkbox_open_grey);
		} else if (this.state == STATE_CAUTION) {
			icon.setImageResource(R.drawable.ic_checkbox_danger_caution);
		} else if (this.state == STATE_ERROR) {
			icon.setImageResource(R.drawable.ic_checkbox_danger_error);
		} else if (this.state == STATE_UNKNOWN) {
			icon.setImageResource(R.drawable.ic_checkbox_unknown);
		} else if (this.state == STATE_RIGHT) {
			icon.setImageResource(R.drawable.ic_checkbox_right_green);
		} else if (this.state == STATE_WRONG) {
			icon.setImageResource(R.drawable.ic_checkbox_wrong_red);
		} else if (this.state == STATE_TIMER) {
			icon.setImageResource(R.drawable.ic_hour_glass_with_bottom_sand);
		} else if (this.state == STATE_CALENDAR) {
			icon.setImageResource(R.drawable.ic_checkbox_right_green);
		} else {
			icon.setImageResource(R.drawable.ic_checkbox_open_grey);
		}
	}

	public int getState() {
		return this.state;
	}

	private void setState(int state) {
		this.state = state;
		updateStatusIcon();
	}

	public void setStateRight() {
		setState(STATE_RIGHT);
	}

	public void setStateWrong() {
		setState(STATE_WRONG);
	}

	@FutureImplementation
	public void setStateOpen() {
		setState(STATE_OPEN);
	}

	public void setStateUnknown() {
		setState(STATE_UNKNOWN);
	}

	public void setStateUnknown(String text) {
		setState(STATE_UNKNOWN);
		setText(text);
	}

	public void setStateError() {
		setState(STATE_ERROR);
	}

    public void setStateCaution() {
		setState(STATE_CAUTION);
    }

	public void setStateCalendar() {
		setState(STATE_CALENDAR);
	}

	@FutureImplementation
	public void setStateCalendar(String text) {
		setState(STATE_CALENDAR);
		setText(text);
	}

	@FutureImplementation
	public void setStateTimer(String text) {
		setState(STATE_TIMER);
		setText(text);
	}

	public void setStateTimer() {
		setState(STATE_TIMER);
	}

	public void setStateCaution(String text) {
		setStateCaution();
		setText(text);
	}

	/**
	 * Unchecked maps to the wrong state, not open, so this method never brings back the grey icon.
	 */
	public void setChecked(boolean selected) {
        if (selected) {
			setStateRight();
        } else {
			setStateWrong();
        }
    }

    public void setChecked(boolean selected,
			String text) {
        setChecked(selected);
		setText(text);
    }

    /**
     * Only STATE_RIGHT counts; caution, unknown, calendar and the rest all report false.
     */
    public boolean isChecked() {
		return this.state == STATE_RIGHT;
    }

	public void setText(String text) {
		textView.setInitialText(text);
    }

	/**
	 * GONE rather than INVISIBLE, so a hidden box takes no space in the layout.
	 */
	public void setVisible(boolean visible) {
		setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void setTextColor(int color) {
		textView.setTextColor(color);
	}

	public void setMaxSentences(int sentenceCount) {
		textView.setMaxSentences(sentenceCount);
	}
}
