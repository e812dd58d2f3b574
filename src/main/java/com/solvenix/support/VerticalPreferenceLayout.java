/*
 * Stacks preference views vertically with divider lines and checks them once inflation ends.
 * onFinishInflate first walks the whole tree to flag any PreferenceView whose key is empty,
 * unknown to Prop or used twice, then walks it again to link each DependentKeyPanel to the panel
 * whose key it names, when that panel is a DependentController. Both walks are depth-first over
 * the child views; findViewWithKey always searches from this layout down, so a key is looked up
 * anywhere in the tree.
 */
package com.solvenix.support;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.solvenix.mileagetracker.control.Prop;
import com.solvenix.util.StringUtil;

import java.util.HashSet;
import java.util.Set;

public class VerticalPreferenceLayout extends LinearLayout
{
    private GradientDrawable dividerDrawable;
    private int bgColor;
    /**
     * Keys met so far in the check walk, in child order; the first PreferenceView with a given
     * known key is accepted and later ones are flagged.
     */
    private Set<String> definedKeys = new HashSet<>();

    public VerticalPreferenceLayout(Context context)
    {
        this(context, null);
    }

    public VerticalPreferenceLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.setOrientation(VERTICAL);

        dividerDrawable = new GradientDrawable();
        dividerDrawable.setColor(0xFF888888); //0xAARRGGBB;
        // The divider height comes from AndroidLayoutUtil.toDips(context, 1); MATCH_PARENT is
        // passed as the width.
        dividerDrawable.setSize(LayoutParams.MATCH_PARENT, AndroidLayoutUtil.toDips(context, 1));
        setDividerDrawable(dividerDrawable);
        // Dividers are drawn only between children, not above the first or below the last.
        setShowDividers(SHOW_DIVIDER_MIDDLE);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        checkChildViewKeyIsDefined(this);
        resolveDependentKeys(this);
    }

    private void setDividerColor(int dividerColor)
    {
        this.dividerDrawable.setColor(dividerColor);
    }

    @Override
    public void setBackgroundColor(int color)
    {
        super.setBackgroundColor(color);
        this.bgColor = color;
    }

    /**
     * A PreferenceView is checked and not searched further; any other ViewGroup is searched
     * through its children.
     */
    private void checkChildViewKeyIsDefined(View view)
    {
        if (view instanceof PreferenceView)
        {
            PreferenceView v = (PreferenceView) view;
            String key = v.getKey();
            if (StringUtil.isEmpty(key))
            {
                v.showError("key is not defined");
            }
            else if (!Prop.isKeyDefined(key))
            {
                v.showError("key is not defined in Prop.java: " + key);
                definedKeys.add(key);
            }
            else if (definedKeys.contains(key))
            {
                v.showError("key is was previously defined on earlier " + key);
            }
            else
            {
                definedKeys.add(key);
            }
        }
        else if (view instanceof ViewGroup)
        {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0, e = viewGroup.getChildCount(); i < e; ++i)
            {
                checkChildViewKeyIsDefined(viewGroup.getChildAt(i));
            }
        }
    }

    /**
     * Unlike the key check, this walk also descends into a DependentKeyPanel that is itself a
     * ViewGroup.
     */
    private void resolveDependentKeys(View view)
    {
        if (view instanceof DependentKeyPanel)
        {
            DependentKeyPanel dependent = (DependentKeyPanel) view;
            String dependentOnKey = dependent.getDependentKey();
            if (!StringUtil.isEmpty(dependentOnKey))
            {
                // A key with no match, or whose match is not a DependentController, leaves the
                // dependent unlinked without any error.
                KeyedPanel match = findViewWithKey(dependentOnKey, this);
                if (match instanceof DependentController)
                {
                    ((DependentController) match).addDependent(dependent);
                }
            }
        }
        if (view instanceof ViewGroup)
        {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0, e = viewGroup.getChildCount(); i < e; ++i)
            {
                resolveDependentKeys(viewGroup.getChildAt(i));
            }
        }
    }


    /**
     * Pre-order depth-first search: the root is tested before its children, and the first match
     * found wins; returns null when no KeyedPanel has the key.
     */
    private KeyedPanel findViewWithKey(String keyToFind, View rootView)
    {
        if (rootView instanceof KeyedPanel)
        {
            KeyedPanel v = (KeyedPanel) rootView;
            if (StringUtil.isEquals(keyToFind, v.getKey()))
            {
                return v;
            }
        }
        if (rootView instanceof ViewGroup)
        {
            ViewGroup viewGroup = (ViewGroup) rootView;
            for (int i = 0, e = viewGroup.getChildCount(); i < e; ++i)
            {
                KeyedPanel v = findViewWithKey(keyToFind, viewGroup.getChildAt(i));
                if (v != null)
                {
                    return v;
                }
            }
        }
        return null;
    }
}
