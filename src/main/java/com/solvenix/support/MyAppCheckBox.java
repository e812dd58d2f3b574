/*
 * Checkbox with change tracking and enable chaining: each box keeps a list of dependents whose
 * enabled state follows this box being both enabled and checked. Propagation runs on setEnabled
 * and on every user click through a private listener installed at construction, and an external
 * click listener is called after it. Setting the checked state from code with setValue or
 * setChecked does not propagate. On light themes the box is tinted so the checked state uses the
 * opaque highlight colour.
 */
package com.solvenix.support;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.widget.CompoundButtonCompat;

import com.solvenix.mileagetracker.control.ColorThemes;
import com.solvenix.milesfortax.R;

import java.util.ArrayList;
import java.util.List;

public class MyAppCheckBox extends AppCompatCheckBox implements ModifiedField {
    private boolean originalValue;
    private List<MyAppCheckBox> dependents= new ArrayList<MyAppCheckBox>();
    private View.OnClickListener otherListener;
    public MyAppCheckBox(Context context) {
        this(context, null);
    }
    public MyAppCheckBox(Context context, AttributeSet attributes) {
        super(context, attributes);

        if (ColorThemes.darkBackground == false) {
            // forces the checkbox to honour the highlighted color which is ignored otherwise.
            int color = getContext().getResources().getColor(R.color.colorAccent);
            // OR-ing in 0xFF000000 forces full alpha while keeping the highlight colour's RGB.
            color = getHighlightColor() | 0xFF000000; // opaque color
            // ColorStateList uses the first matching state set; the empty set matches everything,
            // so unchecked boxes fall through to dark grey.
            int states[][] = {{android.R.attr.state_checked}, {}};
            int colors[] = {color, Color.DKGRAY};
            ColorStateList colorList = new ColorStateList(states, colors);
            CompoundButtonCompat.setButtonTintList(this, colorList);
        }

        // Calls the superclass directly, bypassing the override below. Field initialisers have
        // already run once the super constructor returns, so myPrivateListener is not null here.
        super.setOnClickListener(myPrivateListener);
    }

    /**
     * utility method to create a menu item with text easily
     * @param context - the current context supplied by the runtime
     * @param label - the label text for the menu item
     * @return a newly created element ready for insert
     */
    public static MyAppCheckBox create(Context context, String label) {
        MyAppCheckBox result = new MyAppCheckBox(context, null);
        result.setText(label);
        return result;
    }

    /**
     * Sets the state and its clean baseline together; dependents are not updated until the next
     * click or setEnabled call.
     */
    public void setValue(boolean value) {
        setChecked(value);
        this.originalValue = value;
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
    }


    @Override
    public boolean isModified() {
        return originalValue != this.isChecked();
    }
    public void markClean() {
        originalValue = isChecked();
    }

    @Override
    public void setEnableEdit(boolean status) {
        this.setEnabled(status);
    }


    public void andDependsOn(MyAppCheckBox upStream1, MyAppCheckBox upStream2, boolean dependsOnEnable) {
    }
    public void orDependsOn(MyAppCheckBox upStream1, MyAppCheckBox upStream2, boolean dependsOnEnable) {
    }



    @Override
    public String toString() {
        return isChecked() + " modified=" + isModified();
    }

    /**
     * Recurses down the dependent chain, so dependencies must not form a cycle or this never
     * returns.
     */
    @Override
    public void setEnabled(boolean status) {
        super.setEnabled(status);
        propagate();
    }
    /**
     * The new dependent is enabled only if this box is enabled and checked; setEnableEdit reaches
     * setEnabled, so the dependent's own dependents update as well.
     */
    public void addDependent(MyAppCheckBox dependent) {
        dependents.add(dependent);
        dependent.setEnableEdit(this.isChecked() && this.isEnabled());
    }
    public void dependsOn(MyAppCheckBox upStream) {
        upStream.addDependent(this);
    }

    private void propagate() {
        boolean value = isEnabled() && this.isChecked();
        for (MyAppCheckBox dependent : dependents) {
            dependent.setEnabled(value);
        }

    }

    /**
     * Propagates before calling the external listener, so that listener already sees the
     * dependents updated for the new checked state.
     */
    private View.OnClickListener myPrivateListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            propagate();
            if (otherListener != null) {
                otherListener.onClick(MyAppCheckBox.this);
            }
        }
    };

    /**
     * Only one external listener is kept, and passing null clears it; the internal listener always
     * stays installed.
     */
    @Override
    public void setOnClickListener(View.OnClickListener l) {
        if (l != myPrivateListener) {
            otherListener = l;
        }
    }

    public boolean getValue() {
        return this.isChecked();
    }
}
