/*
 * Lets the user reorder report columns by dragging checkboxes in a ShuffleBoardVerticalLayout and
 * choose which ones to include. Checked state is set and read by view id, and getCheckedOptions
 * returns the checked ids in the current dragged order.
 */
package com.solvenix.support;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class ReportColumnOrderSelector extends LinearLayout implements AttrNamespace {
    /**
     * Keeps every checkbox added through addView(CheckBox), in insertion order; setCheckedItems
     * walks this list.
     */
    private List<CheckBox> checkBoxes = new ArrayList<>();
    private ShuffleBoardVerticalLayout shuffle;

    public ReportColumnOrderSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        shuffle = new ShuffleBoardVerticalLayout(context);
        shuffle.setHideOriginalWhenDragging(true);
        shuffle.setCardBackgroundColor(0xff222222);
        // shuffle is not a CheckBox, so this call goes to LinearLayout's addView rather than the
        // overload below.
        addView(shuffle);
    }

    public ReportColumnOrderSelector(Context context) {
        this(context, null);
    }

    /**
     * The overload is chosen by static type: a CheckBox passed as a View goes to LinearLayout
     * instead and is not tracked.
     */
    public void addView(CheckBox checkbox) {
        checkBoxes.add(checkbox);
        shuffle.addView(checkbox);
    }

    public void setDisplayOrder(int[] options) {
        shuffle.setDisplayOrder(options);
    }

    public int[] getDisplayOrder() {
        return shuffle.getDisplayOrder();
    }

    /**
     * Example: a display order b3, b1, b2 with b3 and b2 checked returns {id3, id2}.
     */
    public int[] getCheckedOptions() {
        List<View> currentViewOrder = shuffle.getCurrentViewOrder();
        List<Integer> checked = new ArrayList<>();
        for (View v : currentViewOrder) {
            if (v instanceof CheckBox) {
                CheckBox cb = (CheckBox) v;
                if (cb.isChecked()) {
                    checked.add(v.getId());
                }
            }
        }
        int[] arr = new int[checked.size()];
        for (int i = 0; i < arr.length; i++) {
            arr[i] = checked.get(i);
        }
        return arr;
    }

    public List<View> getCurrentViewOrder() {
        return shuffle.getCurrentViewOrder();
    }

    /**
     * Checks each tracked box whose id appears in checkedItems and unchecks the rest; an empty
     * array unchecks them all.
     */
    public void setCheckedItems(int[] checkedItems) {
        for (CheckBox cb : checkBoxes) {
            cb.setChecked(isMarked(cb.getId(), checkedItems));
        }
    }

    private boolean isMarked(int id, int[] marked) {
        boolean checked = false;
        for (int i : marked) {
            if (i == id) {
                checked = true;
                break;
            }
        }
        return checked;
    }

    public void setBorderColor(int redColor) {
        shuffle.setBorderColor(redColor);
    }
}
