/*
 * Base for preference rows: a vertical layout whose first child is a bold title, filled from XML
 * attributes. Title, description, key and dependency are read from the app namespace and the
 * android namespace with fallbacks, and an error is logged when key or dependency appears only in
 * the app namespace. A click plays a sound and calls, by reflection, the android:onClick method
 * named in XML on the Context. Other panels can be registered as dependents and enabled or
 * disabled together, and one PostClickListener can be told of value changes through
 * invokeValueChanged.
 */
package com.solvenix.support;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.LinearLayout;

import com.solvenix.log.Syslog;
import com.solvenix.mileagetracker.control.ColorThemes;
import com.solvenix.milesfortax.R;
import com.solvenix.ui.UIElementUtil;
import com.solvenix.util.StringUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public abstract class PreferenceView extends LinearLayout implements DependentKeyPanel, KeyedPanel {
    private String dependentKey;
    private String key;
    private String description;
    private String onClickMethod;
    private MyAppTextView titleView;
    /**
     * Panels enabled or disabled together by setDependentsEnabled; this panel is never among them,
     * because both add methods reject it.
     */
    private final List<DependentKeyPanel> dependents = new ArrayList<DependentKeyPanel>();

    public PreferenceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // super is needed because this class's setOrientation always throws.
        super.setOrientation(VERTICAL);
        titleView = new MyAppTextView(context);
        AndroidLayoutUtil.setTextSizeFromDimension(titleView, R.dimen.edit_drive_label_large);
        AndroidLayoutUtil.setPaddingDips(titleView, 0, 0, 0, 3);
        titleView.setTypeface(null, Typeface.BOLD);
        addView(titleView);

        if (attrs != null) {
            String title = attrs.getAttributeValue("http://schemas.android.com/apk/res-auto", "title");
            if (StringUtil.isEmpty(title)) {
                // try android
                title = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "title");
            }
            titleView.setText(title);

            description = attrs.getAttributeValue("http://schemas.android.com/apk/res-auto", "description");
            if (StringUtil.isEmpty(description)) {
                // try android
                description = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "description");
                if (StringUtil.isEmpty(description)) {
                    // With no description in either namespace, the android summary attribute is
                    // resolved as a string resource.
                    description = AndroidLayoutUtil.getStringResourceValue(getContext(), attrs, "http://schemas.android.com/apk/res/android", "summary");
                }
            }

            key = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "key");
            if (StringUtil.isEmpty(key)) {
                key = attrs.getAttributeValue("http://schemas.android.com/apk/res-auto", "key");
                if (!StringUtil.isEmpty(key)) {
                    Syslog.e("key should be in namespace android " + key);
                }
            }

            dependentKey = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "dependency");
            if (StringUtil.isEmpty(dependentKey)) {
                dependentKey = attrs.getAttributeValue("http://schemas.android.com/apk/res-auto", "dependency");
                if (!StringUtil.isEmpty(dependentKey)) {
                    Syslog.e("http://schemas.android.com/apk/res-auto should be in namespace android " + dependentKey);
                }
            }

            // Only the method name is kept here; it is resolved on the Context at each click.
            onClickMethod = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "onClick");
            if (!StringUtil.isEmpty(onClickMethod)) {
                Syslog.d("setting on click to " + onClickMethod);
            }
        }

        // The overridden performClick does not call super, so this listener calling it causes no
        // recursion.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                performClick();
            }
        });
    }

    /**
     * Each call appends another red line below the existing children; nothing removes earlier
     * messages.
     */
    public void showError(String errorMessage) {
        MyAppTextView errorView = new MyAppTextView(getContext());
        errorView.setTextColor(Color.RED);
        errorView.setText(errorMessage);
        addView(errorView);
    }

    public String getDescription() {
        return description;
    }

    @Override
    public void setOrientation(int orientation) {
        throw new IllegalStateException("Cannot change orientation - use one of the inner views getVertical() or getHorizontal()");
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

    }

    @Override
    public boolean performClick() {
        // Returns true whenever the view is enabled, whether or not a handler was found or
        // succeeded, and false when disabled, which also skips the sound.
        if (isEnabled()) {
            playSoundEffect(SoundEffectConstants.CLICK);
            if (!StringUtil.isEmpty(onClickMethod)) {
                Context ctx = getContext();
                if (ctx != null) {
                    try {
                        // The handler must be a public method on the Context that takes one View,
                        // for example onSaveClicked(View).
                        final Method method = ctx.getClass().getMethod(onClickMethod, View.class);
                        try {
                            method.invoke(ctx, this);
                            return true;
                        } catch (Exception ex) {         //Your method above throws an exception
                            Syslog.e(ex.toString());
                            return true;
                        }
                    } catch (NoSuchMethodException e) {
                        // A missing method is reported, and the click still counts as handled.
                        Syslog.fix(e);
                    }
                }
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public String getKey() {
        return key;
    }

    /**
     * Prefers the key. Otherwise it falls back to the name of the view's R.id field, and returns
     * null when the view has no id, 0 or -1.
     */
    @Override
    public String getKeyOrResId() {
        if (!StringUtil.isEmpty(key)) {
            return key;
        } else if (getId() == 0 || getId() == -1) {
            Syslog.fix(getClass() + " does not have a key or an resId");
            return null;
        } else {
            return UIElementUtil.getResIdFieldName(R.id.class, getId());
        }
    }

    @Override
    public String getDependentKey() {
        return dependentKey;
    }


    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Only one listener is held; setPostClickListener replaces any earlier one.
     */
    private PostClickListener postClickListener;

    public void invokeValueChanged() {
        if (postClickListener != null) {
            postClickListener.onValueChanged(this);
        }
    }

    public String getTitle() {
        return titleView.getText().toString();
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        titleView.setEnabled(enabled);
    }

    /**
     * Each color getter switches to the disabled text color when the view is disabled.
     */
    public int getHighlightTextColor() {
        if (isEnabled()) {
            return ColorThemes.regularEnabledSelectedListOptionColor;
        } else {
            return ColorThemes.regularDisabledTextColor;
        }
    }

    public int getAccentComponentColor() {
        if (isEnabled()) {
            return ColorThemes.regularEnabledAccentTextColor;
        } else {
            return ColorThemes.regularDisabledTextColor;
        }
    }

    public int getAccentOptionTextComponentColor() {
        if (isEnabled()) {
            return ColorThemes.regularEnabledSelectedListOptionColor;
        } else {
            return ColorThemes.regularDisabledTextColor;
        }
    }

    @Override
    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public boolean isKeyDefined() {
        return !StringUtil.isEmpty(key);
    }

    /**
     * A panel already present, as judged by equals, is reported and not added twice.
     */
    public void addDependent(DependentKeyPanel panel) {
        if (panel == this) {
            throw new IllegalStateException("" + getKey() + " cannot add self as a dependent - will cause infinite loop " + panel.getKeyOrResId());
        }
        if (dependents.contains(panel)) {
            Syslog.fix("dependent is " + panel.getKeyOrResId() + " already present in " + getKey());
        } else {
            dependents.add(panel);
        }
    }

    /**
     * Same as addDependent, but a duplicate is skipped silently.
     */
    public final void addDependentIfNotPresent(DependentKeyPanel panel) {
        if (panel == this) {
            throw new IllegalStateException("" + getKey() + " cannot add self as a dependent - will cause infinite loop " + panel.getKeyOrResId());
        }
        if (!dependents.contains(panel)) {
            dependents.add(panel);
        }
    }

    /**
     * Returns the live list, so changes made through it change this panel's dependents.
     */
    public final List<DependentKeyPanel> getDependents() {
        return dependents;
    }

    /**
     * Returns true in this class; subclasses may override it.
     */
    public boolean areDependentsEnabled() {
        return true;
    }

    public final void setDependentsEnabled(boolean enabled) {
        for (DependentKeyPanel panel : dependents) {
            panel.setEnabled(enabled);
        }
    }

    public void setPostClickListener(PostClickListener listener) {
        postClickListener = listener;
    }


    public interface PostClickListener {
        void onValueChanged(View changedView);
    }
}
