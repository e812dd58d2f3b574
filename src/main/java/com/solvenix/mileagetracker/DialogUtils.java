/*
 * Builds modal alert dialogs with a title, a padded content view and one or two buttons. The
 * string overloads wrap the text in a themed text view and hand it to the view overloads. Those
 * overloads configure an AlertDialog.Builder and return the created dialog without showing it, so
 * the caller must call show. Each DialogButton supplies its own label and also acts as the click
 * listener for its button.
 */
package com.solvenix.mileagetracker;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.solvenix.mileagetracker.control.ColorThemes;
import com.solvenix.support.AndroidLayoutUtil;
import com.solvenix.support.MyAppTextView;
import com.solvenix.ui.DialogButton;

public class DialogUtils {
  private static TextView createProgressText(Context context) {
    TextView progressView = new MyAppTextView(context);
    progressView.setTextAppearance(context, android.R.style.TextAppearance_Theme_Dialog);
    progressView.setTextColor(ColorThemes.regularEnabledTextColor);
    return progressView;
  }

  /**
   * Setting both the minimum and maximum line count to the same value fixes the view at exactly
   * that many lines of height.
   */
  private static TextView createProgressText(Context context, int minHeight) {
    TextView progressView = createProgressText(context);
    progressView.setMinLines(minHeight);
    progressView.setMaxLines(minHeight);
    return progressView;
  }
  
  public static AlertDialog createDialog(Context context, String titleText, String text, DialogButton buttonOk, DialogButton buttonCancel) {
    TextView progressView = createProgressText(context);
    progressView.setText(text);
    return createDialog(context, titleText, progressView, buttonOk, buttonCancel);
  }

  public static AlertDialog createDialog(Context context, String titleText, String text, DialogButton buttonOk) {
    TextView progressView = createProgressText(context);
    progressView.setText(text);
    return createDialog(context, titleText, progressView, buttonOk);
  }

  public static AlertDialog createDialog(Context context, String titleText, View view, DialogButton cancelOrOkButton) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    // With cancelable off, the back key and touches outside the dialog do not dismiss it, so it
    // closes only through one of its buttons.
    builder.setCancelable(false);
    builder.setTitle(titleText);

    // The padding is set on the caller's own view, 25 dips left and right and 10 dips top and
    // bottom, so the view keeps this padding after the dialog is gone.
    AndroidLayoutUtil.setPaddingDips(view, 25, 10, 25, 10);
    builder.setView(view);
    // Whether this single button means OK or cancel, it always sits in the positive slot.
    builder.setPositiveButton(cancelOrOkButton.getButtonName(),  cancelOrOkButton);
    return builder.create();
  }

  public static AlertDialog createDialog(Context context, String titleText, View view, DialogButton okButton, DialogButton cancelButton) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setCancelable(false);
    builder.setTitle(titleText);

    AndroidLayoutUtil.setPaddingDips(view, 25, 10, 25, 10);
    builder.setView(view);
    builder.setPositiveButton(okButton.getButtonName(),  okButton);
    // The cancel button takes the negative slot, so the platform places it beside the OK button.
    builder.setNegativeButton(cancelButton.getButtonName(), cancelButton);
    return builder.create();
  }
}
