/*
 * Shows a description beside a switch and keeps the switch value in Prop storage under the view's
 * key. The constructor builds the row, then either previews the XML defaultValue in the layout
 * editor or loads the stored boolean, and attaches checkChangeListener only afterwards. Each
 * change while that listener is attached writes the value back as a string, calls
 * invokeValueChanged, updates dependents and then forwards to the extra listeners. Dependent
 * panels are enabled only while the switch is on and this view is enabled, and each path that
 * changes either one recomputes them.
 */
package com.solvenix.support;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.appcompat.widget.SwitchCompat;

import com.solvenix.log.Syslog;
import com.solvenix.mileagetracker.control.Prop;
import com.solvenix.ui.UIElementUtil;
import com.solvenix.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class SwitchPreferenceView
        extends PreferenceView
        implements DependentController {

    private static final String ERROR_RESOURCE_KEY = "useless component with attrs... must have a key or resId for storage";

    private final SwitchCompat switchView;
    private final MyAppTextView descriptionTextView;

    public SwitchPreferenceView(Context context) {
        this(context, null);
    }

    public SwitchPreferenceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayout clickBox = new LinearLayout(context);
        clickBox.setOrientation(LinearLayout.HORIZONTAL);

        descriptionTextView = new MyAppTextView(context);
        // Weight 1 gives the description all spare width, pushing the switch to the right end.
        final LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        clickBox.addView(descriptionTextView, textParams);
        descriptionTextView.setText(getDescription());

        this.switchView = new SwitchCompat(context);
        final LinearLayout.LayoutParams switchParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        switchParams.gravity = Gravity.CENTER_VERTICAL;
        AndroidLayoutUtil.setPaddingDips(switchView, 5, 0, 0, 0);
        clickBox.addView(switchView, switchParams);

        addView(clickBox);

        if (isInEditMode()) {
            if (attrs != null) {
                final String xmlStr = "http://schemas.android.com/apk/res-auto";
                final String DEFAULT_VALUE = "defaultValue";

                // The res-auto namespace is read first and the android namespace only when that
                // gives false; for example app:defaultValue="false" with
                // android:defaultValue="true" previews as checked.
                boolean defaultValue = attrs.getAttributeBooleanValue(xmlStr,
                        DEFAULT_VALUE, false);
                if (!defaultValue) {
                    defaultValue = attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res/android", DEFAULT_VALUE, false);
                }
                this.switchView.setChecked(defaultValue);
            }
        } else {
            String key = getKey();
            if (!StringUtil.isEmpty(key)) {
                // This runs before the listener is attached, so loading the stored value neither
                // writes it back nor calls invokeValueChanged.
                toggleChecked(Prop.getBoolean(getContext(), key));
            } else if (attrs != null) {
                // Without a key the value has no storage; a view from XML that also lacks an id is
                // only logged.
                if (getId() == 0 || getId() == View.NO_ID) {
                    Syslog.fix(context + " " + "useless component with attrs... must have a key or resId for storage");
                }
            }
        }

        this.switchView.setOnCheckedChangeListener(this.checkChangeListener);
    }

    @Override
    public void setKey(String key) {
        // Once the listener is attached, a stored value that differs from the switch fires
        // checkChangeListener, which writes the same value back and calls invokeValueChanged.
        super.setKey(key);
        final boolean checked = Prop.getBoolean(getContext(), key);
        toggleChecked(checked);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The checks run only in the layout editor: a key or id is required, the key must be
        // defined in Prop, and with an id set its resource field name must equal the key.
        if (isInEditMode()) {
            String key = getKey();
            if (StringUtil.isEmpty(key)) {
                if (getId() == 0 || getId() == View.NO_ID) {
                    showError("either key or resId are required");
                }
            } else if (!Prop.isKeyDefined(key)) {
                showError(getKey() + " is not defined in Prop.java");
            } else {
                int id = getId();
                if (id != 0 && id != View.NO_ID) {
                    String resIdName = UIElementUtil.getResIdFieldName(id);
                    if (!StringUtil.stringEquals(key, resIdName)) {
                        showError(getKey() + " does not match resId=" + id + "\n" + UIElementUtil.getResIdFieldName(id));
                    }
                }
            }
        }

    }
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        switchView.setEnabled(enabled);
        descriptionTextView.setEnabled(enabled);
        // areDependentsEnabled reads isEnabled, so dependents are recomputed after the new state
        // is in place.
        setDependentsEnabled(areDependentsEnabled());
    }


    @Override
    public void addDependent(DependentKeyPanel dependent) {
        super.addDependent(dependent);
        // A new dependent gets the current state at once rather than at the next toggle.
        dependent.setEnabled(areDependentsEnabled());
    }

    @Override
    public boolean performClick() {
		if (isEnabled()) {
            // Flipping the switch fires checkChangeListener, which stores the value, before
            // super.performClick runs the click listeners; a disabled view neither flips nor
            // reports a click.
            this.switchView.setChecked(!this.switchView.isChecked());
            return super.performClick();
        } else {
            return false;
        }
    }

    public SwitchCompat getSwitchView() {
        return this.switchView;
    }

    public void setChecked(boolean chk) {
        // Read before the switch changes, so the write below can tell whether the value moved.
        final boolean pvChecked = isChecked();
        // The listener is detached, so this programmatic change skips invokeValueChanged and the
        // extra listeners; a changed value is stored below.
        switchView.setOnCheckedChangeListener(null);
        this.switchView.setChecked(chk);
        toggleChecked(chk);
        switchView.setOnCheckedChangeListener(this.checkChangeListener);
        {
            // With a key, setChecked(true) on a switch already on writes nothing, while false to
            // true stores true.
            if (isKeyDefined() && (chk != pvChecked)) {
                Prop.setBoolean(getContext(), getKey(), chk);
            }
        }
    }

    /**
     * The listener stays attached here, so a change made after construction also runs
     * checkChangeListener.
     */
    private void toggleChecked(boolean newChecked) {
        this.switchView.setChecked(newChecked);
        setDependentsEnabled(areDependentsEnabled());
    }

    @Override
    public boolean areDependentsEnabled() {
        // Both must hold: a switch that is on inside a disabled view still disables its
        // dependents.
        return switchView.isChecked() && isEnabled();
    }

    public boolean isChecked() {
        return switchView.isChecked();
    }

    @Override
    public String toString() {
        return "checked=" + this.isChecked();
    }

    @Override
    public void setDescription(String desc) {
        super.setDescription(desc);
        descriptionTextView.setText(desc);
    }


    /**
     * Called after the internal handling, in the order added; a listener added twice runs twice.
     */
    private final List<CompoundButton.OnCheckedChangeListener> otherCheckChangeListeners = new ArrayList<>();
    private final CompoundButton.OnCheckedChangeListener checkChangeListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView,
                                     boolean isChecked) {

            if (isKeyDefined()) {
                Prop.setString(getContext(),
                        getKey(),
                        String.valueOf(SwitchPreferenceView.this.switchView.isChecked()));
            }
            invokeValueChanged();
            setDependentsEnabled(isChecked && isEnabled());

            for (CompoundButton.OnCheckedChangeListener other : otherCheckChangeListeners) {
                other.onCheckedChanged(buttonView, isChecked);
            }
        }
    };

    public void addCheckChangeListener(CompoundButton.OnCheckedChangeListener checkChangeListener) {
        otherCheckChangeListeners.add(checkChangeListener);
    }
}
