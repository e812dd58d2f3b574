/*
 * Pairs a button label with a click action for a dialog; each subclass supplies onClick.
 * selectedOption is a plain holder changed only by its setter, so readers get the last value set,
 * or 0 by default.
 */
package com.solvenix.ui;

import android.content.DialogInterface;

public abstract class DialogButton implements DialogInterface.OnClickListener {
    final private String buttonName;
    private int selectedOption;

    public String getButtonName() {
        return buttonName;
    }

    public DialogButton(final String buttonName) {
        super();
        this.buttonName = buttonName;
    }

    /**
     * Shared instance whose click does nothing. cancel() returns a new equivalent on each call, so
     * identity checks against CANCEL fail for those.
     */
    public final static DialogButton CANCEL = new DialogButton("Cancel") {
        @Override
        public void onClick(DialogInterface dialog, int which) {

        }
    };

    @Deprecated
    public DialogButton() {
        // The label defaults to "OK".
        buttonName = "OK";
    }

    public void setSelectedOption(int selectedOption) {
        this.selectedOption = selectedOption;
    }

    public int getSelectedOption() {
        return selectedOption;
    }

    public static DialogButton cancel() {
        return new DialogButton("Cancel") {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        };
    }

    public static DialogButton dismiss() {
        return new DialogButton("Dismiss") {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        };
    }
}
