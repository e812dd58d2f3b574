/*
 * Checkbox that saves its checked state in Prop under a key and, when inflated from XML, restores
 * it from there.
 */
package com.solvenix.support;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.solvenix.mileagetracker.control.Prop;
import com.solvenix.ui.UIElementUtil;
import com.solvenix.util.StringUtil;

public class PersistedCheckBox extends AppCompatCheckBox {

    String key;

    public PersistedCheckBox(Context context) {
        this(context, null);
    }

    public PersistedCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (attrs != null) {
            // The key is the view's resource id name; an instance without one is neither restored
            // nor saved until setKey is called.
            key = UIElementUtil.getResIdFieldName(getId());
            if (!StringUtil.isEmpty(key)) {
                setChecked(Prop.getBoolean(context, key));
            }
        }
        // Each click saves the new state; a later setOnClickListener call replaces this listener
        // and stops the saving.
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                writeStateToPreferences();
            }
        });
    }

    /**
     * Writes the current state under the new key at once instead of reading a stored value.
     */
    public void setKey(String key) {
        this.key = key;
        writeStateToPreferences();
    }

    private void writeStateToPreferences() {
        if (key != null) {
            Prop.setBoolean(getContext(), key, isChecked());
        }
    }
}
