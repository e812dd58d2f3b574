/*
 * Shows a drive note on one line and tracks whether it has changed since it was last loaded or
 * saved. setValue loads a note and makes it the saved baseline. changeValue is reached from the
 * edit dialog opened on click; it updates only the current note and then runs the change listener.
 * isModified compares the current note with the baseline, and markClean adopts the current note as
 * the new baseline once the caller has stored it.
 */
package com.solvenix.support;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvenix.mileagetracker.dialog.DriveNoteChangeDialog;
import com.solvenix.milesfortax.R;
import com.solvenix.ui.ContentViewActivity;
import com.solvenix.util.StringUtil;

/**
 * Single line display of a drive note.
 * When editing is enabled, a click opens a dialog to change the note.
 */
public class DriveListViewNoteTextView extends LinearLayout implements AttrNamespace, ModifiedField {

    /**
     * Current note shown in the text view; savedNote is the baseline that isModified compares
     * against.
     */
    private String note;
    private String savedNote;
    private Runnable changeListener;

    private TextView textView;

    public DriveListViewNoteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textView = AndroidLayoutUtil.createAppCompatTextView(context, attrs);
        textView.setSingleLine();
        AndroidLayoutUtil.setTextSizeFromDimension(textView, R.dimen.edit_drive_label_medium);
        // A red hint makes an empty note stand out, since the hint only appears while the text is
        // empty.
        textView.setHintTextColor(Color.RED);
        // Weight 1 lets the text view take the free width of this horizontal layout.
        addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));

        if (isInEditMode()) {
            setValue("1234 Sample Street was not the correct address when we went there");
        }
    }

    public DriveListViewNoteTextView(Context context) {
        this(context, null);
    }

    public void setValue(String value) {
        this.note = value;
        this.savedNote = value;
        textView.setText(value);
    }

    /**
     * Unlike setValue, this leaves savedNote untouched, so the view reports itself modified until
     * markClean runs.
     */
    public void changeValue(String value) {
        this.note = value;
        textView.setText(value);
        if (changeListener != null) {
            changeListener.run();
        }
    }


    @Override
    public void setEnableEdit(boolean enableEdit) {
        if (enableEdit) {
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog starts from the current note, and its changeDriveNote callback
                    // feeds the edited text back through changeValue.
                    new DriveNoteChangeDialog((ContentViewActivity) getContext(), note) {
                        @Override
                        public void changeDriveNote(String note) {
                            changeValue(note);
                        }
                    };
                }
            });
        } else {
            setOnClickListener(null);
        }
    }

    public void setHint(String hint) {
        textView.setHint(hint);
    }

    @Override
    public boolean isModified() {
        return !StringUtil.isEquals(savedNote, note);
    }

    @Override
    public void markClean() {
        savedNote = note;
    }

    public void setChangeListener(Runnable changeListener) {
        this.changeListener = changeListener;
    }

    public String getValue() {
        return note;
    }

    public void setTextColor(int color) {
        textView.setTextColor(color);
    }
}
