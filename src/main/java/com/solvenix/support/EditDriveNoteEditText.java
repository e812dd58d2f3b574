/*
 * Builds a three-line note field that cannot be typed into directly. Tapping it constructs a
 * DriveNoteChangeDialog seeded with the current text, and the dialog's changeDriveNote callback
 * writes the new note into the field. That write reaches any attached listeners and can make
 * isModified true. setValue detaches the listeners while it writes, but setText does not; both
 * reset the baseline.
 */
package com.solvenix.support;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.solvenix.mileagetracker.dialog.DriveNoteChangeDialog;
import com.solvenix.ui.ContentViewActivity;
import com.solvenix.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class EditDriveNoteEditText extends LinearLayout implements AttrNamespace, ModifiedField {

   /**
    * Mirrors the listeners attached to textField so setValue can detach and reattach them.
    */
   private List<TextChangeListener> changeListeners = new ArrayList<>();

   private EditText textField;
   private String originalText;

   public EditDriveNoteEditText(Context context, AttributeSet attrs) {
      super(context, attrs);
      textField = AndroidLayoutUtil.createAppCompatEditText(context, attrs);
      addView(textField, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
      textField.setMaxLines(3);
      textField.setMinLines(3);
      textField.setLines(3);
      textField.setGravity(Gravity.TOP);
      // Without focus the soft keyboard never opens, so a tap raises the click that starts the
      // dialog.
      textField.setFocusable(false);
      textField.setOnClickListener(new OnClickListener() {
         @Override
         public void onClick(View v) {
            // The view's context must be a ContentViewActivity or this cast throws. The dialog
            // instance is not kept.
            new DriveNoteChangeDialog((ContentViewActivity) getContext(), getText()){
               @Override
               public void changeDriveNote(String note) {
                  textField.setText(note);
               }
            };
         }
      });
   }

   public EditDriveNoteEditText(Context context) {
      this(context, null);
   }


   /**
    * Listeners stay attached here and receive the change, yet the new text still becomes the clean
    * baseline.
    */
   public void setText(String text) {
      textField.setText(text);
      originalText = text;
   }

   public void setValue(String note) {
      for (TextChangeListener changeListener : changeListeners) {
         textField.removeTextChangedListener(changeListener);
      }
      textField.setText(note);
      originalText = note;
      for (TextChangeListener changeListener : changeListeners) {
         textField.addTextChangedListener(changeListener);
      }
   }

   public void setHint(String hint) {
      textField.setHint(hint);
   }

   public void addTextChangedListener(TextChangeListener watcher) {
      changeListeners.add(watcher);
      textField.addTextChangedListener(watcher);
   }

   public void removeTextChangedListeners() {
   }

   public void removeTextChangedListener(TextChangeListener watcher) {
      changeListeners.remove(watcher);
      textField.removeTextChangedListener(watcher);
   }

   @Override
   public boolean isModified() {
      // Compares the baseline with the untrimmed current text.
      return StringUtil.isModified(originalText, getText());
   }

   @Override
   public void markClean() {
      originalText = getText();
   }

   @Override
   public void setEnableEdit(boolean aBoolean) {
      textField.setEnabled(aBoolean);
   }

   public String getText() {
      return textField.getText().toString();
   }

   public String getValue() {
      return textField.getText().toString();
   }

   /**
    * Replaces the fixed three-line height set in the constructor.
    */
   public void setLines(int lines) {
      textField.setMaxLines(lines);
      textField.setMinLines(lines);
      textField.setLines(lines);
   }

   @Override
   public String toString() {
      return getText() + " modified=" + isModified();
   }

}
