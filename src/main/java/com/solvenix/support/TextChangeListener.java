package com.solvenix.support;

import android.text.TextWatcher;

/**
 * TextWatcher for callers that only act after the text changed: the two other callbacks are empty.
 */
public abstract class TextChangeListener implements TextWatcher {

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
