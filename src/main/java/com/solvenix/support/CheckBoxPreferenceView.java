/*
 * Presents a boolean preference as a check box with an optional indented description, bound to the
 * key from the android:key XML attribute. At runtime the box is loaded from Prop under that key,
 * and each user click writes the new state back to Prop, refreshes dependent panels and then calls
 * any listener given to setOnClickListener. Panels registered with addDependent are enabled only
 * while this box is both checked and enabled. In the layout editor the constructor instead checks
 * the key against Prop and against the view's resource id name, and shows any problem in red.
 */
package com.solvenix.support;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvenix.log.Syslog;
import com.solvenix.mileagetracker.control.Prop;
import com.solvenix.milesfortax.R;
import com.solvenix.ui.UIElementUtil;
import com.solvenix.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class CheckBoxPreferenceView extends LinearLayout implements KeyedPanel, DependentKeyPanel, AttrNamespace {
    
    /**
     * Appended to the class name when a missing key is reported at runtime.
     */
    private static final String ERROR_RESOURCE_KEY = " component must have a key or a resource id";

    /**
     * Panels whose enabled state follows areDependentsEnabled; they are updated on every check
     * change and on every setEnabled call.
     */
    private final List<DependentKeyPanel> dependents = new ArrayList<DependentKeyPanel>();

    private CheckBox checkBox;

    private String key;

    private TextView optionalDescription;

    /**
     * Read from android:dependency and only returned by getDependentKey; nothing in this class
     * acts on it.
     */
    private String dependentKey;

    /**
     * Outer listener stored by the overridden setOnClickListener and called after the new state
     * has been saved.
     */
    private View.OnClickListener postClickListener;
    
    public CheckBoxPreferenceView(Context context) {
        this(context, null);
    }

    public CheckBoxPreferenceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        checkBox = new MyAppCheckBox(context); 

        optionalDescription = AndroidLayoutUtil.createLabel(context, R.dimen.edit_drive_label_medium, "optional");
        // indent 30dp
        AndroidLayoutUtil.setPaddingDips(optionalDescription, 30, 0, 0, 0);
        setOrientation(LinearLayout.VERTICAL);
        
        this.addView(checkBox);
        this.addView(optionalDescription);

        boolean defaultValue = false;
        if (attrs != null) {
            // A true res-auto defaultValue wins; a false one falls back to the android namespace,
            // so either attribute set to true gives true.
            defaultValue = attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res-auto", "defaultValue", false);
            if (!defaultValue) {
                // use default Android tag.
                defaultValue = attrs.getAttributeBooleanValue(
                        "http://schemas.android.com/apk/res/android", "defaultValue", false);
            } 
            String summary = AndroidLayoutUtil.getStringResourceValue(getContext(), attrs, "http://schemas.android.com/apk/res/android", 
                    "summary");
            optionalDescription.setText(summary);
            // The description is hidden when the summary is empty, so it adds no height.
            optionalDescription.setVisibility(StringUtil.isEmpty(summary) ? View.GONE : View.VISIBLE);
            
            key = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "key");
            
            String title = attrs.getAttributeValue("http://schemas.android.com/apk/res/android",
                    "title");
            // title takes priority; otherwise android:text is used, resolved through
            // getStringResourceValue.
            if (!StringUtil.isEmpty(title)) {
                checkBox.setText(title);
            } else {
                checkBox.setText(AndroidLayoutUtil.getStringResourceValue(getContext(), attrs,
                        "http://schemas.android.com/apk/res/android", "text"));
            }
            
            dependentKey = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "dependency");
        }
        
        // Editor-only checks: the box shows the XML default rather than a stored preference, and
        // errors are drawn into the view itself.
        if (isInEditMode()) {
            if (key == null) {
                if (getVisibility() == View.VISIBLE) {
                    showDesignError("Key is missing in xml");
                } else {
                    showDesignError("Key is missing in xml in none visible");
                }
            } else if (isKeyDefined() == false) {
                if (getVisibility() == View.VISIBLE) {
                    showDesignError("Key is empty in xml");
                } else {
                    showDesignError("Key is empty in xml in none visible");
                }
            } else {
                if (Prop.isKeyDefined(key) == false) { 
                    showDesignError("key is missing in Prop.java");
                    checkBox.setTextColor(Color.MAGENTA);
                } else {
                    // Verify the key matches the resource id name.
                    if ( (getId() != 0) && (getId() != View.NO_ID) ) {
                        String resourceIdName = UIElementUtil.getResIdFieldName(R.id.class, getId());
                        // For example, android:key="trackGps" passes with id R.id.trackGps, and
                        // any other id name is reported.
                        if (!StringUtil.isEquals(resourceIdName, key)) {
                            showDesignError("android:key=\"" + key 
                                    + "\" and resId " + resourceIdName
                                    + " do not match ");
                        }
                    }
                    toggleChecked(defaultValue);
                }
            }
        } else {
            // Without a key nothing is loaded, so the box keeps its unchecked state.
            if (isKeyDefined() == false) {
                Syslog.fix(getClass() + ERROR_RESOURCE_KEY);
            } else {
                toggleChecked(Prop.getBoolean(getContext(), getKey()));
            }
        }
        
        // super is needed because this class overrides setOnClickListener to store an outer
        // listener; calling the override here would not register the row listener.
        super.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Row taps must flip the box here, because a tap on the CheckBox itself is toggled
                // by the widget before its own listener runs.
                checkBox.setChecked(!checkBox.isChecked());
                performUserAction();
            }
            
        });
        
        checkBox.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                performUserAction();
            }
        });
    }

    private void performUserAction() {
        boolean isChecked = checkBox.isChecked();
        // Stored on every user click, even when the state matches what Prop already holds.
        Prop.setBoolean(getContext(), key, isChecked);
        updateDependents();
        if (postClickListener != null) {
            postClickListener.onClick(CheckBoxPreferenceView.this);
        }
    }
    
    private void updateDependents() {
        setDependentsEnabled(areDependentsEnabled());
    }

    /**
     * Also forces the whole view visible, so errors show even for views declared invisible.
     */
    private void showDesignError(String string) {
        checkBox.setTextColor(Color.RED);
        optionalDescription.setTextColor(Color.RED);
        setOptionalDescription(string);
        
        // make the error visible in design mode.
        optionalDescription.setVisibility(VISIBLE);
        setVisibility(VISIBLE);
        checkBox.setVisibility(VISIBLE);
    }
    
    @Override
    public void setOnClickListener(OnClickListener l) {
        // Does not replace the internal row listener; the given listener is called from
        // performUserAction after the state is saved.
        postClickListener = l;
    }
    
    public void setOptionalDescription(String errorText) {
        optionalDescription.setText(errorText);
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public boolean isKeyDefined() {
        return (StringUtil.isEmpty(key) == false);
    }

    @Override
    public String getKeyOrResId() {
        return key;
    }

    @Override
    public String getDependentKey() {
        return dependentKey;
    }
    
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        checkBox.setEnabled(enabled);
        optionalDescription.setEnabled(enabled);
        // match the description colour to the check box.
        optionalDescription.setTextColor(checkBox.getCurrentTextColor());
        
        updateDependents();
    }
    
    public void addDependent(DependentKeyPanel dependent) {
        dependents.add(dependent);
        // A newly added dependent is brought into line with the current state straight away.
        dependent.setEnabled(areDependentsEnabled());
    }
    
    private void setDependentsEnabled(boolean enabled) {
        for (DependentKeyPanel dependent : dependents) {
            dependent.setEnabled(enabled);
        }
    }

    public void setChecked(boolean b) {
        // Writes to Prop only when a key is set and the state differs, so repeating the same value
        // stores nothing; the box and its dependents are updated in every case.
        if (isKeyDefined() == true) {
            if (b != isChecked()) {
                Prop.setBoolean(getContext(), getKey(), b);
            }
        }
        toggleChecked(b);
    }

    /** 
     * Sets the check box state without storing it and updates the dependents.
     * @param b
     */
    private void toggleChecked(boolean b) {
        checkBox.setChecked(b);
        updateDependents();
    }
    
    public boolean areDependentsEnabled() {
        return (checkBox.isChecked() && isEnabled());
    }

    public boolean isChecked() {
        return checkBox.isChecked();
    }


}
