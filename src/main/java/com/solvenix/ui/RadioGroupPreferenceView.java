/*
 * Collects RadioButtons from the whole child tree once inflation finishes, then enforces single
 * selection itself with check-change listeners, since the buttons need not be direct children.
 * Selection can be set by index, id, view or tag; index order is the depth-first order in which
 * the walk met the buttons. A group listener set through setGroupChangeListener or configure
 * receives clicks after the clicked button has been selected. Buttons are gathered only in
 * onFinishInflate, so a view built in code rather than inflated finds none.
 */
package com.solvenix.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.solvenix.log.Syslog;
import com.solvenix.support.AttrNamespace;
import com.solvenix.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Groups the RadioButtons found anywhere below this layout, keeps only one of them
 * checked and passes clicks on them to a single group listener.
 */
public class RadioGroupPreferenceView extends LinearLayout implements AttrNamespace {
    /**
     * Positions used by setSelectedIndex, getSelectedIndex and performClickOnButtonWithIndex are
     * indexes into this list.
     */
    private List<RadioButton> buttons = new ArrayList<>();
    /**
     * Buttons without an id; they are only used to log errors when a group listener is set.
     */
    private List<RadioButton> noClickId = new ArrayList<>();
    private View.OnClickListener groupChangeListener;
    private boolean inXml;
    /**
     * One shared listener instance is installed on every button so that all clicks go through
     * radioButtonClicked.
     */
    private final View.OnClickListener buttonClickChangeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            radioButtonClicked(v);
        }
    };

    public RadioGroupPreferenceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            // Reads android:onClick straight from the XML attribute set; when it is present, the
            // only action here is to log a warning.
            final String onClick = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "onClick");
            if (!StringUtil.isEmpty(onClick)) {
                Syslog.fix("Using on click in xml will break this in Android 4.4 " + onClick);
            }
        }
    }

    private void radioButtonClicked(View view) {
        // Selects the clicked button before notifying, so the group listener sees the new state if
        // it calls getSelectedIndex.
        setSelectedButtonWithId(view);
        if (groupChangeListener != null) {
            groupChangeListener.onClick(view);
        }
    }

    public RadioGroupPreferenceView(Context context) {
        this(context, null);
    }

    /**
     * Depth-first walk into nested ViewGroups, so buttons wrapped in other layouts still join the
     * group. Every button found gets the check-change listener, and both NO_ID (-1) and 0 count as
     * a missing id.
     */
    private void findRadioButtons(final ViewGroup viewGroup) {
        int childCount = viewGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = viewGroup.getChildAt(i);
            if (child instanceof RadioButton) {
                RadioButton button = (RadioButton) child;
                buttons.add(button);
                if (button.getId() == View.NO_ID || button.getId() == 0) {
                    noClickId.add(button);
                }
                button.setOnCheckedChangeListener(buttonCheckChangeListener);
            } else if (child instanceof ViewGroup) {
                findRadioButtons((ViewGroup) child);
            }

        }
    }

    /**
     * Initialised during construction, so it is already non-null when onFinishInflate runs
     * findRadioButtons.
     */
    CompoundButton.OnCheckedChangeListener buttonCheckChangeListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            unSelectOtherButtons(buttonView, isChecked);
        }
    };


    /**
     * Each button's listener is detached before it is unchecked, so setChecked(false) does not
     * re-enter this method, and is reattached after. isChecked is not consulted, so a button
     * becoming unchecked also clears all the others, leaving none checked.
     */
    private void unSelectOtherButtons(CompoundButton buttonView, boolean isChecked) {
        for (RadioButton but : buttons) {
            but.setOnCheckedChangeListener(null);
            if (but != buttonView) {
                but.setChecked(false);
            }
            but.setOnCheckedChangeListener(buttonCheckChangeListener);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Starts from an empty list so the walk does not add to earlier entries.
        buttons = new ArrayList<>();
        findRadioButtons(this);
    }

    /**
     * selects the button at the given index and sets the group listener
     */
    public void configure(int selectedIndex, View.OnClickListener onClickListener) {
        setSelectedIndex(selectedIndex);
        setGroupChangeListener(onClickListener);
    }

    /**
     * An id that no button has leaves every button unchecked. If several buttons share the id,
     * each is checked in turn and the check listener leaves the last one checked.
     */
    public void setSelectedButtonWithId(int id) {
        for (RadioButton but : buttons) {
            but.setChecked(id == but.getId());
        }
    }

    public void setSelectedButtonWithId(View sender) {
        for (RadioButton but : buttons) {
            but.setChecked(but == sender);
        }
    }

    /**
     * An out-of-range index, such as -1, unchecks every button.
     */
    public void setSelectedIndex(int selectedIndex) {
        for (int i = 0; i < buttons.size(); i++) {
            RadioButton button = buttons.get(i);
            button.setChecked(i == selectedIndex);
        }
    }

    /**
     * The listener becomes the group listener but is not installed on the buttons, which only
     * setGroupChangeListener does; the layout itself gets no click listener.
     */
    @Override
    public void setOnClickListener(View.OnClickListener l) {
        groupChangeListener = l;
        Syslog.fix("onClick should be set programmatically - not in xml - call setGroupChangeListener - onClick is incorrectly called");

    }

    /**
     * The shared click listener is installed on the buttons only for a non-null listener; passing
     * null clears the group listener but leaves the button listeners, which then only select. Call
     * this after inflation, because before onFinishInflate the list is empty and nothing is
     * installed.
     */
    public void setGroupChangeListener(View.OnClickListener groupChangeListener) {
        this.groupChangeListener = groupChangeListener;
        if (groupChangeListener != null) {
            for (RadioButton button : buttons) {
                button.setOnClickListener(buttonClickChangeListener);
            }
            if (!noClickId.isEmpty()) {
                Syslog.fix("setGroupChangeListener for component has errors - some RadioButtons fo not have ids");
                for(RadioButton me : noClickId){
                    Syslog.e("Radio button missing id=" + me);
                }
            }
        }
    }

    /**
     * Returns the position of the first checked button in walk order, or -1 when none is checked
     * or no buttons were found.
     */
    public int getSelectedIndex() {
        for (int i = 0; i < buttons.size(); i++) {
            RadioButton button = buttons.get(i);
            if (button.isChecked()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * perform an actual click on the button at the given index
     */
    public void performClickOnButtonWithIndex(int index) {
        // performClick also fires the shared click listener if one was installed, so both
        // selection and the group listener run.
        if (index >= 0 && !buttons.isEmpty() && index < buttons.size()) {
            RadioButton button = buttons.get(index);
            button.performClick();
        } else {
            Syslog.fix("cannot find radio button with index " + index);
        }
    }

    /**
     * Compares with StringUtil.stringEquals, unlike performClick(String), which ignores case; a
     * button without a String tag is unchecked.
     */
    public void setSelectedButtonWithTag(String tag) {
        for (RadioButton button : buttons) {
            final Object tag1 = button.getTag();
            if (tag1 instanceof String) {
                button.setChecked(StringUtil.stringEquals((String) tag1, tag));
            } else {
                button.setChecked(false);
            }
        }
    }

    /**
     * perform an actual click on the first button whose tag matches, ignoring case
     */
    public void performClick(String tag) {
        // Only the first match is clicked, and no match does nothing. tag must be non-null once a
        // String-tagged button is reached, since equalsIgnoreCase is called on it.
        for (RadioButton button : buttons) {
            final Object tag1 = button.getTag();
            if (tag1 instanceof String) {
                if (tag.equalsIgnoreCase((String) tag1)) {
                    button.performClick();
                    break;
                }
            }
        }
    }

}
