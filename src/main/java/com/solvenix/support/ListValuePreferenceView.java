/*
 * Shows a stored string setting as a description line plus a row with an icon and the title of the
 * current choice, and lets the user change it through a single-choice dialog. Titles and values
 * are two parallel lists matched by position, taken from the entries and entryValues XML
 * attributes or from setTitlesAndValues. syncTitlesToValues reads the stored value through Prop
 * and shows its title, and runs again whenever the key or the lists change. The dialog either
 * saves on tap or, with OK/Cancel enabled, stages the tapped position in index and saves it on OK.
 */
package com.solvenix.support;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.solvenix.log.Syslog;
import com.solvenix.mileagetracker.control.Prop;
import com.solvenix.milesfortax.R;
import com.solvenix.ui.ButtonNames;
import com.solvenix.ui.ContentViewActivity;
import com.solvenix.ui.UIElementUtil;
import com.solvenix.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ListValuePreferenceView extends PreferenceView implements DependentController, ButtonNames {
    /**
     * Last value read from Prop or tapped in the dialog; it is null when nothing is stored for the
     * key.
     */
    private String value;
    /**
     * Position staged for the OK button, also set by setSelectedIndex; it is -1 when the stored
     * value matches no option.
     */
    private int index;
    /**
     * Set only when no value is stored and there is exactly one option; the design-time message
     * shows it.
     */
    private String defaultValue;
    private final AppCompatImageView imageView;
    private MyAppTextView descriptionTextView;
    /**
     * When true the dialog gets OK and Cancel buttons, and taps only stage a choice.
     */
    private boolean enableOkCancelButtons;

    public ListValuePreferenceView(Context context, AttributeSet attrs) {
        super(context, attrs);

        descriptionTextView = new MyAppTextView(context);
        addView(descriptionTextView);
        descriptionTextView.setText(getDescription());

        selectedTitleView = new AppCompatTextView(context);
        AndroidLayoutUtil.setPaddingDips(selectedTitleView, 6, 3, 0, 0);
        selectedTitleView.setTypeface(null, Typeface.BOLD);
        final LinearLayout selectionLayout = new LinearLayout(context);
        selectionLayout.setOrientation(HORIZONTAL);
        AndroidLayoutUtil.setPaddingDips(selectionLayout, 0, 5, 0, 0);
        imageView = new AppCompatImageView(context);
        imageView.setColorFilter(getAccentComponentColor());
        imageView.setImageResource(R.drawable.ic_radio_button_checked_more_right_24dp);
        // Tapping the icon opens the same dialog as tapping the whole view.
        imageView.setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        performClick();
                    }
                });
        selectionLayout.addView(imageView);
        selectionLayout.addView(selectedTitleView);
        addView(selectionLayout);

        // if we follow the list that is built in xml this will sync the key properly
        if (attrs != null) {
            // android:entries="@array/list"
            optionTitles = getStringArrayResource(attrs, "entries");
            // entryValues="@array/list_values"
            optionValues = getStringArrayResource(attrs, "entryValues");
            // Runs after both lists are filled so that titles and values line up; a key set later
            // triggers another sync through setKey.
            syncTitlesToValues();
        }

        // Replaces the accent filter applied above, so the icon ends up with the highlight color.
        imageView.setColorFilter(getHighlightTextColor());
        selectedTitleView.setTextColor(getHighlightTextColor());
    }

    public ListValuePreferenceView(Context context) {
        this(context, null);
    }

    @Override
    public void setKey(String key) {
        super.setKey(key);
        // Resyncs so the row shows the stored value for the new key.
        syncTitlesToValues();
    }

    /**
     * Looks the array up under the android namespace first and then the app namespace; 0 is passed
     * as the default, so 0 means the attribute is absent. When neither namespace names an array
     * the result is empty, and syncTitlesToValues then compares two empty lists.
     */
    private List<String> getStringArrayResource(AttributeSet attrs, String resourceName) {
        int resId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", resourceName, 0);
        if (resId == 0 || resId == -1) {
            resId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto", resourceName, 0);
        }
        final List<String> list = new ArrayList<String>();
        if (resId != 0 && resId != -1) {
            list.addAll(Arrays.asList(getResources().getStringArray(resId)));
        }
        return list;
    }

    private List<String> optionTitles = new ArrayList<String>();
    private List<String> optionValues = new ArrayList<String>();
    private TextView selectedTitleView;

    @Override
    public void setDescription(String description) {
        super.setDescription(description);
        descriptionTextView.setText(description);
    }

    @Override
    public void setOrientation(int orientation) {
        // Every call throws, so the description and selection row keep the arrangement built in
        // the constructor.
        throw new IllegalStateException("Cannot change orientation - the option will be broken");
    }

    /**
     * Linear search that returns the first position whose value equals the argument under
     * StringUtil.stringEquals, or -1; for values [a, b] and the argument b it returns 1.
     */
    private int getTitleIndexFor(String values) {
        for (int i = 0; i < optionValues.size(); i++) {
            if (StringUtil.stringEquals(optionValues.get(i), values)) {
                return i;
            }
        }
        return -1;
    }

    @SuppressWarnings("boxing")
    private void syncTitlesToValues() {
        // In the layout editor the checks run in order, only the first failing one is reported
        // through showError, and nothing is written to Prop.
        if (isInEditMode()) {
            final int resourceId = getId();
            if (!isKeyDefined()) {
                showError("Design Error key is not defined");
            } else if (optionTitles.size() != optionValues.size()) {
                showError("Design Error optionTitles (" + optionTitles.size() + ") != optionValues (" + optionValues.size() + ")");
            } else if (optionTitles.isEmpty()) {
                showError("deferred=" + StringUtil.stringValueOrEmpty(defaultValue));
            } else if (!Prop.isKeyDefined(getKey())) {
                showError("Prop.java does not have key[" + getKey() + "]");
            } else if (resourceId != 0 && resourceId != -1 && !StringUtil.equalsIgnoreCase(getKey(), UIElementUtil.getResIdFieldName(resourceId))) {
                showError(getKey() + " does not match resId=" + resourceId + "\n" + UIElementUtil.getResIdFieldName(resourceId));
            } else {
                value = Prop.getString(getContext(), getKey());

                final int indexOf = getTitleIndexFor(value); // returns -1 if not found
                if (indexOf >= 0) {
                    selectedTitleView.setText(optionTitles.get(indexOf));
                } else {
                    showError("Design Error key=[" + getKey() + "] value=[" + value + "]");
                }
            }
        } else {
            // At run time a stored value that matches an option shows its title, and a missing or
            // unmatched value shows a prompt instead. With exactly one option and nothing stored,
            // only defaultValue is set and the row text is left as it was.
            value = Prop.getString(getContext(), getKey());
            if (value == null) {
                if (optionValues.size() == 1) {
                    defaultValue = optionValues.get(0);
                } else {
                    Syslog.w("value is null - using the default value for key [" + getKey() + "]");
                    final String prompt = "Choose a setting - [" + value + "]";
                    selectedTitleView.setText(prompt);
                }
            } else {
                final int indexOf = getTitleIndexFor(value); // returns -1 if not found
                if (indexOf >= 0) {
                    selectedTitleView.setText(optionTitles.get(indexOf));
                } else {
                    final String prompt = "Choose a setting - [" + value + "]";
                    selectedTitleView.setText(prompt);
                }
            }
        }
    }

    /**
     * Keeps these list objects, so later changes to them show up in the dialog; the sizes must
     * match because a tap pairs title and value by position.
     */
    public void setTitlesAndValues(List<String> titles, List<String> values) {
        optionTitles = titles;
        optionValues = values;
        syncTitlesToValues();
    }

    public void setTitlesAndValues(String[] titles, String[] values) {
        // Arrays.asList wraps the arrays in fixed-size lists backed by them.
        optionTitles = Arrays.asList(titles);
        optionValues = Arrays.asList(values);
        syncTitlesToValues();
    }

    @Override
    public boolean performClick() {
        // A disabled view skips the dialog and only runs the base click handling.
        if (!isEnabled()) {
            return super.performClick();
        }
        final String key = getKey();
        final String[] listTitles = optionTitles.toArray(new String[0]);
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        // Rereads the stored value so the dialog marks the current choice; a checkedIndex of -1
        // leaves no item marked.
        value = Prop.getString(getContext(), key);
        final int checkedIndex = getTitleIndexFor(value);
        if (enableOkCancelButtons) {
            // Only the OK path reads index, so it is seeded only when that path exists.
            index = checkedIndex;
        }
        builder.setTitle(getTitle());
        builder.setSingleChoiceItems(listTitles, checkedIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                final String title = optionTitles.get(which);
                ListValuePreferenceView.this.value = optionValues.get(which);

                // Immediate mode shows the title and stores the value as soon as an item is
                // tapped.
                if (!enableOkCancelButtons) {
                    Syslog.d("setting preference " + key + " to title=[" + title + "] value=[" + ListValuePreferenceView.this.value + "]");
                    selectedTitleView.setText(optionTitles.get(which));
                    Prop.setString(getContext(), key, optionValues.get(which));

                    // short delay so the selection is visible before the dialog closes
                    final CountDownTimer counter = new CountDownTimer(100, 100) {
                        @Override
                        public void onFinish() {
                            dialog.dismiss();
                        }

                        @Override
                        public void onTick(final long arg0) {
                            // do nothing
                        }
                    };
                    counter.start();
                } else {
                    Syslog.d("staging preference " + key + " to title=" + title + " value=" + value);
                    index = which;
                }

                // Runs on every tap in both modes, so with OK/Cancel enabled it is called before
                // anything is stored, and again on each further tap.
                invokeValueChanged();
            }
        });
        builder.setCancelable(true);
        if (enableOkCancelButtons) {
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    // If no item was tapped in this dialog, index holds the checked stored
                    // position, and OK saves nothing when no item is checked.
                    if (index >= 0) {
                        selectedTitleView.setText(optionTitles.get(index));
                        Prop.setString(getContext(), key, optionValues.get(index));
                    }
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    // do nothing
                }
            });
        }

        final AlertDialog panel = builder.create();
        ContentViewActivity.setPanel(getContext(), panel);
        panel.show();
        // Returns the base result, which also runs any click listener, after the dialog is shown.
        return super.performClick();
    }

    @Override
    public void setEnabled(final boolean enabled) {
        // Passes the state to the description and the icon and reapplies the highlight color to
        // the icon and the title.
        super.setEnabled(enabled);
        descriptionTextView.setEnabled(enabled);
        imageView.setEnabled(enabled);
        imageView.setColorFilter(getHighlightTextColor());
        selectedTitleView.setTextColor(getHighlightTextColor());
    }

    public void setEnableOkCancelButtons(boolean enableOkCancelButtons) {
        this.enableOkCancelButtons = enableOkCancelButtons;
    }

    /**
     * In immediate mode only setSelectedIndex changes index, so it can differ from the stored
     * value.
     */
    public int getSelectedIndex() {
        return index;
    }

    public void setSelectedIndex(int newIndex) {
        // Only the upper bound is clamped: with three options, 5 becomes 2.
        if (newIndex >= optionTitles.size()) {
            newIndex = optionTitles.size() - 1;
        }
        final String key = getKey();
        ListValuePreferenceView.this.index = newIndex;
        selectedTitleView.setText(optionTitles.get(index));

        // Without a key only the displayed title changes.
        if (!StringUtil.isEmpty(key)) {
            Prop.setString(getContext(), key, optionValues.get(index));
        }
    }
}
