/*
 * Builds a tappable panel that stacks a bold title, a description line and an accent-coloured
 * prompt vertically, and fills them from layout attributes. The title falls back from the app
 * namespace to android:title, and the description from the app namespace to android:summary. An
 * app toGoto value replaces the default prompt only when it is non-empty. A dependency key is also
 * read, which callers get through getDependentKey. Setters cover title, description, error text
 * and prompt, and setEnabled greys the parts.
 */
package com.solvenix.support;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatTextView;

import com.solvenix.mileagetracker.ContentViewAnimator;
import com.solvenix.mileagetracker.control.ColorThemes;
import com.solvenix.milesfortax.R;
import com.solvenix.util.StringUtil;

public class GotoActivityPanelView extends LinearLayout implements DependentKeyPanel
{
    public static final String TAP_HERE_TO_EXPAND = "Tap here to go to activity...";

    private final TextView        titleView;
    private final TextView        description;
    private String                dependency;
    private final TextView        expandText;

    public GotoActivityPanelView(Context context)
    {
        this(context, null);
    }

    public GotoActivityPanelView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // A throwaway checkbox supplies the theme's label colour, so the title and description
        // match checkbox labels.
        int labelColor = new AppCompatCheckBox(context).getCurrentTextColor();

        LinearLayout holder = new LinearLayout(context);
        holder.setOrientation(VERTICAL);
        addView(holder);

        titleView = new AppCompatTextView(context);
        titleView.setTextColor(labelColor);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);

        description = new AppCompatTextView(context);
        description.setTextColor(labelColor);

        expandText = new AppCompatTextView(context);

        // Sizes come from dimension resources: large for the title, medium for the description and
        // the prompt.
        AndroidLayoutUtil.setTextSizeFromDimension(titleView,R.dimen.edit_drive_ItemLabel_FontSize_Large);
        AndroidLayoutUtil.setTextSizeFromDimension(description,R.dimen.edit_drive_ItemLabel_FontSize_Medium);
        AndroidLayoutUtil.setTextSizeFromDimension(expandText,R.dimen.edit_drive_label_medium);
        holder.addView(titleView);
        holder.addView(description);
        holder.addView(expandText);

        expandText.setTextColor(getResources().getColor(R.color.colorAccent));
        expandText.setText(TAP_HERE_TO_EXPAND);
        // The ripple background is skipped in the layout editor preview, where isInEditMode is
        // true.
        if (!isInEditMode()) {
            setBackground(ContentViewAnimator.getAdaptiveRippleDrawable());
        }

        // Without attributes, as from the one-argument constructor, the title and description stay
        // empty, the prompt keeps TAP_HERE_TO_EXPAND and the dependency stays null.
        if (attrs != null) {
            String value = attrs.getAttributeValue("http://schemas.android.com/apk/res-auto", "title");
            if (StringUtil.isEmpty(value)) {
                value = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "title");
            }
            titleView.setText(value);

            value = attrs.getAttributeValue("http://schemas.android.com/apk/res-auto", "description");
            if (StringUtil.isEmpty(value)) {
                // The summary fallback goes through AndroidLayoutUtil.getStringResourceValue
                // rather than reading the raw attribute string.
                value = AndroidLayoutUtil.getStringResourceValue(getContext(), attrs, "http://schemas.android.com/apk/res/android", "summary");
            }
            description.setText(value);

            value = attrs.getAttributeValue("http://schemas.android.com/apk/res-auto", "toGoto");
            if (!StringUtil.isEmpty(value)) {
                expandText.setText(value);
            }
            dependency = attrs.getAttributeValue("http://schemas.android.com/apk/res-auto", "dependency");
        }
    }

    public void setTitle(final String string)
    {
        titleView.setText(string);
    }

    /**
     * Plain descriptions are drawn in black, replacing the label colour set in the constructor or
     * the red left by setError.
     */
    public void setDescription(String description1)
    {
        description.setTextColor(Color.BLACK);
        description.setText(description1);
    }

    public void setError(String description1)
    {
        description.setTextColor(Color.RED);
        description.setText(description1);
    }

    public void setOption(String text)
    {
        expandText.setText(text);
    }

    @Override
    public String getDependentKey()
    {
        return dependency;
    }
    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        titleView.setEnabled(enabled);
        description.setEnabled(enabled);
        // The prompt's colour is switched between ColorThemes values instead of calling setEnabled
        // on it.
        expandText.setTextColor(enabled ? ColorThemes.regularEnabledPrimaryColor
                                        : ColorThemes.regularDisabledTextColor);
    }

    @Override
    public String getKeyOrResId()
    {
        // This panel has no key or resource id of its own, so null is returned.
        return null;
    }
}
