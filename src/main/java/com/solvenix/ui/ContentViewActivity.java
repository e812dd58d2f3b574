/*
 * Provides a common base for the app's screens. On creation it inflates the layout named by a
 * ContentView annotation and hands the content root to UIElementUtil for view binding, unless the
 * class carries UIEIgnored. Lifecycle flags (paused, window active, returning from a started
 * activity, and a static backward-animation flag) pick the slide transition in onStart and decide
 * whether alert dialogs get built at all. Every alert variant passes its dialog to setPanel, which
 * records it so that dismissPanel can close all of them and getPanel can give the newest one to
 * screenshot capture for issue reports. It also wraps storage permission requests, file viewing
 * and sharing through content URIs, toasts and keyboard control, and it declares empty hooks for
 * mileage and system status events that subclasses may override.
 */
package com.solvenix.ui;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Application;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnMultiChoiceClickListener;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.solvenix.log.Syslog;
import com.solvenix.mileagetracker.ContentViewRegistry;
import com.solvenix.mileagetracker.CustomWebViewActivity;
import com.solvenix.mileagetracker.IssueReporterActivity;
import com.solvenix.mileagetracker.MainActivity;
import com.solvenix.mileagetracker.control.ColorThemes;
import com.solvenix.mileagetracker.control.ControlData;
import com.solvenix.mileagetracker.control.Prop;
import com.solvenix.mileagetracker.data.UnImplementedException;
import com.solvenix.mileagetracker.task.GpsDataQueue;
import com.solvenix.mileagetracker.task.MileageRecorderTask;
import com.solvenix.milesfortax.R;
import com.solvenix.support.AttrNamespace;
import com.solvenix.support.MyAppTextView;
import com.solvenix.transport.HttpHandler;
import com.solvenix.util.FileUtils;
import com.solvenix.util.SeparatorStringBuilder;
import com.solvenix.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * every activity should derive from this
 *
 */
public abstract class ContentViewActivity extends AppCompatActivity implements ButtonNames, AttrNamespace {

    public static final String PROPOSAL_END_ADDRESS_LABEL = "End Address";
    public static final String PROPOSAL_START_ADDRESS_LABEL = "Start Address";
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult, so only
     * the result of the storage request releases storageGrantedCallback.
     */
    private static final int REQUEST_STORAGE_WRITE_ACCESS_PERMISSION = 7866;
    /**
     * Static, so it is shared by all instances. goToMainActivityAndClearActivityStack sets it so
     * that the next onStart of any instance uses the from-right transition, and that onStart
     * resets it.
     */
    private static boolean animateBackward = false;
    /**
     * Dialogs registered through setPanel, oldest first. getPanel reads the last entry and
     * dismissPanel cancels and clears them all. Entries stay in the list after the user closes a
     * dialog, until dismissPanel runs.
     */
    private final List<Dialog> alertDialogs = new ArrayList<>();
    /**
     * Raw URL kept by setBrowserUrl. getBrowserUrl passes it through HttpHandler.fixLocalUrl on
     * every read instead of storing the fixed form.
     */
    private String browserUrl;
    /**
     * True between onPause and onResume; read through isPaused.
     */
    private boolean paused;
    /**
     * Set true by both onCreate variants and false in onDestroy. The alert and alertCancellable
     * overloads return null without building a dialog while it is false or while the activity is
     * finishing.
     */
    private boolean isWindowActive;
    /**
     * Set true by the startActivity and startActivityForResult overrides, so the onStart that runs
     * on coming back plays the from-right transition. onCreate and onStart reset it to false.
     */
    private boolean returningFromActivity;
    /**
     * Run once the storage write permission requested by requestWriteAccessToStorage is granted.
     */
    private Runnable storageGrantedCallback;

    /**
     * Parses with the single-argument Html.fromHtml overload.
     */
    protected Spanned fromHtml(String html) {
        return Html.fromHtml(html);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Builds the layout from the class's ContentView annotation and then binds views through
        // UIElementUtil.mapUIElements on the content frame. Classes marked UIEIgnored, or lacking
        // ContentView, get no layout here and must set their own. Any exception during inflation
        // or mapping is logged and swallowed, so the activity still starts with whatever view
        // state resulted.
        super.onCreate(savedInstanceState);
        // Start time covers inflation and mapping together. For example, 620 ms elapsed is over
        // the 500 ms limit and gets logged, while 480 ms does not.
        long time = System.currentTimeMillis();
        if (getClass().getAnnotation(UIEIgnored.class) == null) {

            ContentView annotation = getClass().getAnnotation(ContentView.class);
            if (annotation != null) {
                try {

                    // Calls the superclass directly, which bypasses this class's final
                    // setContentView and its warning.
                    super.setContentView(annotation.value());
                    UIElementUtil.mapUIElements(this, super.findViewById(android.R.id.content));
                    long passedTime = System.currentTimeMillis() - time;
                    // log slow layout inflation
                    if (passedTime > 500) {
                        Syslog.d(getClass().getName() + " took " + passedTime + " ms");
                    }

                } catch (Exception ex) {
                    Syslog.e(ex);
                }
            }
        }
        // Set after the layout work, so alerts stay enabled even when inflation failed and was
        // only logged.
        isWindowActive = true;
        returningFromActivity = false;
    }

    @Override
    protected void onStart() {
        // Registers with ContentViewRegistry before picking the transition; onDestroy removes the
        // entry.
        ContentViewRegistry.registerActivity(this);

        // if not returning from another activity and not in draw backward mode - show old view on left
        if (!returningFromActivity && !animateBackward) {
            overridePendingTransition(R.anim.view_enters_from_left_new_view, R.anim.view_enters_from_left_old_view);
        } else {
            overridePendingTransition(R.anim.view_enters_from_right_new_view, R.anim.view_enters_from_right_old_view);
            returningFromActivity = false;
            animateBackward = false;
        }
        super.onStart();
    }

    /**
     * Alternative creation path that skips annotation-driven inflation and view mapping entirely,
     * leaving the subclass to set its own content. It only marks the window active.
     */
    protected void onCreate(Bundle savedInstanceState, boolean forceNoUIMapper) {
        super.onCreate(savedInstanceState);

        isWindowActive = true;

    }

    /**
     * Final so subclasses cannot change it. It still inflates the given layout, but it logs a
     * warning unless the class is annotated UIEIgnored, because annotated classes are expected to
     * get their layout in onCreate.
     */
    @Override
    public final void setContentView(int layoutResID) {
        if (getClass().getAnnotation(UIEIgnored.class) == null) {
            Syslog.w("class " + getClass().getName() + " still references ContentViewActivity.setContentView()");
        }
        super.setContentView(layoutResID);
    }

    /**
     * Any TextView subclass qualifies, including Button and CheckBox.
     */
    private boolean isCheckedView(View v) {
        return v instanceof TextView;
    }

    /**
     * After a 100 ms delay posted on the view, toggles the soft keyboard and then focuses the
     * view. toggleSoftInput flips the current state, so calling this while the keyboard is already
     * showing can hide it instead.
     */
    public void showKeyBoard(final View edit) {
        edit.postDelayed(new Runnable() {

            @Override
            public void run() {

                InputMethodManager imm = (InputMethodManager) getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
                }
                edit.requestFocus();

            }
        }, 100);
    }

    /**
     * Posts to the main looper after 50 ms, hides the keyboard using the content frame's window
     * token, then runs whenDone if one is given. whenDone therefore runs on the main thread even
     * when this is called from another thread.
     */
    public void hideKeyBoard(final Runnable whenDone) {
        runOnMainThreadWithoutViewOrContext(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(getViewGroup().getWindowToken(), 0);
                }
                if (whenDone != null) {
                    whenDone.run();
                }

            }
        }, 50);
    }

    /**
     * Same steps as the other overload, but posted on the given view and using that view's window
     * token.
     */
    public void hideKeyBoard(final View edit, final Runnable whenDone) {
        edit.postDelayed(new Runnable() {

            @Override
            public void run() {

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
                }
                if (whenDone != null) {
                    whenDone.run();
                }

            }
        }, 50);
    }

    /**
     * Creates a new main-looper Handler on each call, so it works from any thread. The runnable is
     * not tied to a view and still runs if this activity has been destroyed meanwhile.
     */
    public void runOnMainThreadWithoutViewOrContext(Runnable run, long wait) {
        new Handler(Looper.getMainLooper()).postDelayed(run, wait);

    }

    public void runOnMainThreadWithoutViewOrContext(Runnable run) {
        new Handler(Looper.getMainLooper()).post(run);

    }

    /**
     * Queries the raw contacts of the device owner's profile and returns the display name from the
     * first row. It returns null when the query gives no cursor or no rows. Every column of that
     * first row is also written to the debug log. The cursor is closed in finally on every path,
     * including the early return.
     */
    protected final String getOwner() {
        Application app = getApplication();
        ContentResolver cr = app.getContentResolver();
        Uri uri = ContactsContract.Profile.CONTENT_RAW_CONTACTS_URI;
        final String DISPLAY_NAME = ContactsContract.Contacts.DISPLAY_NAME;
        Cursor c = cr.query(uri, null, null, null, null);
        if (c != null) {
            try {
                int numRows;
                numRows = c.getCount();
                String name = null;

                if (!c.moveToFirst()) {
                    return null;
                }
                name = c.getString(c.getColumnIndex(DISPLAY_NAME));
                Syslog.d("number of rows = " + numRows);
                int numberColIndex = c.getColumnCount();
                for (int ii = 0; ii < numberColIndex; ++ii) {
                    Syslog.d("  " + ii + " ColumnName=[" + c.getColumnName(ii) + "] value = [" + c.getString(ii) + "]");
                }
                return name;
            } finally {
                c.close();
            }
        }
        return null;
    }

    protected final String getOwnerAccount() {
        // Returns the name of the first account of type com.google, or an empty string rather than
        // null when there is none.
        Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
        if (accounts.length > 0) {
            return accounts[0].name;
        }
        return "";

    }

    protected Map<String, CheckBox> getCheckboxes() {
        return UIElementUtil.getCheckboxes(this);
    }

    /**
     * Does nothing for a null message. A literal backslash followed by n in the text becomes a
     * real line break. The toast is posted through runOnUiThread, so this can be called from
     * worker threads.
     */
    public void makeToast(final String msg) {
        if (msg != null) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Toast.makeText(ContentViewActivity.this, msg.replace("\\n", "\n"), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Long toast showing the message followed by the exception's string form. A null message shows
     * nothing, while a null exception prints as the word null.
     */
    public void makeToast(final String msg, final Exception ex) {
        if (msg != null) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Toast.makeText(
                            ContentViewActivity.this,
                            msg.replace("\\n", "\n") + " " + ex, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Shows only the exception's toString as a long toast. A null ex makes the posted runnable
     * throw on the UI thread.
     */
    public void makeToast(final Exception ex) {

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(
                        ContentViewActivity.this,
                        ex.toString(), Toast.LENGTH_LONG).show();
            }
        });

    }

    /**
     * Returns the window's android.R.id.content frame, which is the parent of the inflated layout,
     * not the layout itself.
     */
    public ViewGroup getViewGroup() {
        return (ViewGroup) super.findViewById(android.R.id.content);
    }

    /**
     * convenience method for inflating a view without parent
     *
     * @param viewId layout view id
     *
     * @return the requested view
     */
    public View inflateView(final int viewId) {

        // Passing the content frame as parent with attachToRoot false lets the XML root's layout
        // params resolve without adding the view anywhere.
        return getLayoutInflater().inflate(viewId, getViewGroup(), false);
    }

    /**
     * convenience method for inflating a view
     *
     * @param viewId layout view id
     * @param parent parent viewgroup
     *
     * @return the requested view
     */
    public View inflateView(final int viewId, ViewGroup parent) {
        return getLayoutInflater().inflate(viewId, parent, false);
    }

    /**
     * Logs the message tagged with the caller's source location from getFrom. It then shows a
     * non-cancellable Error dialog whose OK button only closes it.
     */
    public final void complain(String message) {
        Syslog.e(getFrom() + " " + message);
        alert("Error:", message, new DialogButton("OK") {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
    }

    /**
     * complain and call runable when dismissed
     *
     * @param message the complaint
     * @param dismiss when message dismissed
     */
    public final void complain(String message, final Runnable dismiss) {
        // dismiss runs when OK is pressed, so it must not be null.
        Syslog.e(getFrom() + " " + message);
        alert("Error:", message, new DialogButton("OK") {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss.run();

            }
        });
    }

    /**
     * The caller's button decides what happens after the error dialog; it still goes through the
     * non-cancellable single-button alert.
     */
    protected final void complain(String message, final DialogButton button) {
        Syslog.e(getFrom() + " " + message);
        alert("Error:", message, button);
    }

    /**
     * Walks a fresh stack trace past this class's own frames and returns the first following frame
     * formatted as (File.java:line). Frames whose method name contains a dollar sign are skipped.
     * For example, the frames getFrom, then complain, then a subclass's save method give save's
     * file and line. If no frame follows this class's frames, it returns an empty string.
     */
    private String getFrom() {
        Exception e = new Exception();
        StackTraceElement[] stackTrace = e.getStackTrace();
        boolean findFirst = false;
        for (StackTraceElement element : stackTrace) {
            if (element.getClassName().equals(ContentViewActivity.class.getName())) {
                findFirst = true;
                continue;

            }
            if (findFirst) {
                String methodName = element.getMethodName();
                if (methodName.contains("$")) {
                    continue;
                }
                return "(" + element.getFileName() + ":" + element.getLineNumber() + ")";
            }
        }
        return "";
    }

    /**
     * Builds a non-cancellable two-button dialog, shows it through setPanel and returns it. If the
     * activity is finishing or destroyed it returns null and shows nothing. Both buttons must be
     * non-null, since their names are read directly.
     */
    public final AlertDialog alert(String title, String message, DialogButton positiveButton, DialogButton negativeButton) {
        if (!isFinishing() && isWindowActive) {
            Builder builder = new Builder(this);
            builder.setCancelable(false);
            builder.setTitle(title);
            builder.setMessage(message);

            builder.setPositiveButton(positiveButton.getButtonName(), positiveButton);
            builder.setNegativeButton(negativeButton.getButtonName(), negativeButton);
            AlertDialog dialog = builder.create();
            setPanel(dialog);
            return dialog;
        }
        return null;
    }

    /**
     * Same as the two-button alert, except the dialog is made cancelable after creation. The back
     * key can then close it without either button's listener running.
     */
    public final AlertDialog alertCancellable(String title, String message, DialogButton positiveButton,
            DialogButton negativeButton) {
        if (!isFinishing() && isWindowActive) {
            Builder builder = new Builder(this);
            builder.setCancelable(false);
            builder.setTitle(title);
            builder.setMessage(message);

            builder.setPositiveButton(positiveButton.getButtonName(), positiveButton);
            builder.setNegativeButton(negativeButton.getButtonName(), negativeButton);
            AlertDialog dialog = builder.create();
            // This call on the built dialog comes after the builder's false setting, so it is the
            // one that takes effect.
            dialog.setCancelable(true);
            setPanel(dialog);
            return dialog;
        }
        return null;
    }

    /**
     * View-bodied variant with only a positive button, made cancelable like the other
     * alertCancellable overloads.
     */
    public final AlertDialog alertCancellable(String title, View view, DialogButton positiveButton) {
        if (!isFinishing() && isWindowActive) {
            Builder builder = new Builder(this);
            builder.setCancelable(false);
            builder.setTitle(title);
            builder.setView(view);

            builder.setPositiveButton(positiveButton.getButtonName(), positiveButton);
            AlertDialog dialog = builder.create();
            dialog.setCancelable(true);
            setPanel(dialog);
            return dialog;
        }
        return null;
    }

    public final AlertDialog alertCancellable(String title, View view, DialogButton positiveButton,
            DialogButton negativeButton) {
        if (!isFinishing() && isWindowActive) {
            Builder builder = new Builder(this);
            builder.setCancelable(false);
            builder.setTitle(title);
            builder.setView(view);

            builder.setPositiveButton(positiveButton.getButtonName(), positiveButton);
            builder.setNegativeButton(negativeButton.getButtonName(), negativeButton);
            AlertDialog dialog = builder.create();
            dialog.setCancelable(true);
            setPanel(dialog);
            return dialog;
        }
        return null;
    }

    /**
     * Three-button message dialog. It is non-cancellable, so one of the three buttons must be
     * pressed to leave.
     */
    public final AlertDialog alert(String title, String message, DialogButton positiveButton, DialogButton negativeButton,
            DialogButton neutralButton) {
        if (!isFinishing() && isWindowActive) {
            Builder builder = new Builder(this);
            builder.setCancelable(false);
            builder.setTitle(title);
            builder.setMessage(message);

            builder.setPositiveButton(positiveButton.getButtonName(), positiveButton);
            builder.setNegativeButton(negativeButton.getButtonName(), negativeButton);
            builder.setNeutralButton(neutralButton.getButtonName(), neutralButton);
            AlertDialog dialog = builder.create();
            setPanel(dialog);
            return dialog;
        }
        return null;
    }

    /**
     * Three-button dialog whose body is the caller's view rather than a message.
     */
    public final AlertDialog alert(String title, View view, DialogButton positiveButton, DialogButton negativeButton,
            DialogButton neutralButton) {
        if (!isFinishing() && isWindowActive) {
            Builder builder = new Builder(this);
            builder.setCancelable(false);
            builder.setTitle(title);
            builder.setView(view);

            builder.setPositiveButton(positiveButton.getButtonName(), positiveButton);
            builder.setNegativeButton(negativeButton.getButtonName(), negativeButton);
            builder.setNeutralButton(neutralButton.getButtonName(), neutralButton);
            AlertDialog dialog = builder.create();
            setPanel(dialog);
            return dialog;
        }
        return null;
    }

    /**
     * Three-button message dialog that can also be closed with the back key.
     */
    public final AlertDialog alertCancellable(String title, String message, DialogButton positiveButton,
            DialogButton negativeButton, DialogButton neutralButton) {
        if (!isFinishing() && isWindowActive) {
            Builder builder = new Builder(this);
            builder.setCancelable(false);
            builder.setTitle(title);
            builder.setMessage(message);

            builder.setPositiveButton(positiveButton.getButtonName(), positiveButton);
            builder.setNegativeButton(negativeButton.getButtonName(), negativeButton);
            builder.setNeutralButton(neutralButton.getButtonName(), neutralButton);

            AlertDialog dialog = builder.create();
            dialog.setCancelable(true);
            setPanel(dialog);
            return dialog;
        }
        return null;
    }

    /**
     * Unlike the other cancellable overloads, the builder here is also set cancelable. The result
     * is the same, because the dialog is set cancelable after creation anyway.
     */
    public final AlertDialog alertCancellable(String title, View view, DialogButton positiveButton,
            DialogButton negativeButton, DialogButton neutralButton) {
        if (!isFinishing() && isWindowActive) {
            Builder builder = new Builder(this);
            builder.setCancelable(true);
            builder.setTitle(title);
            builder.setView(view);

            builder.setPositiveButton(positiveButton.getButtonName(), positiveButton);
            builder.setNegativeButton(negativeButton.getButtonName(), negativeButton);
            builder.setNeutralButton(neutralButton.getButtonName(), neutralButton);

            AlertDialog dialog = builder.create();
            dialog.setCancelable(true);
            setPanel(dialog);
            return dialog;
        }
        return null;
    }

    /**
     * alert single choice
     *
     * @param title          title
     * @param options        options
     * @param checked        checked
     * @param positiveButton default
     * @param negativeButton cancel
     */
    public void alertSingleChoice(String title, String[] options, int checked, final DialogButton positiveButton,
            final DialogButton negativeButton) {
        // Unlike the alert overloads, this does not check isFinishing or isWindowActive.
        // Builder.show displays the dialog before setPanel registers it, and setPanel then skips
        // its own show. Both buttons are seeded with the initial index and updated on every row
        // tap. For example, starting with checked 0 and tapping row 2 leaves both buttons holding
        // 2, so either handler reads the latest choice.
        Builder alert = new Builder(this);

        alert.setCancelable(true);
        alert.setTitle(title);
        positiveButton.setSelectedOption(checked);
        negativeButton.setSelectedOption(checked);
        alert.setSingleChoiceItems(options, checked, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                positiveButton.setSelectedOption(which);
                negativeButton.setSelectedOption(which);

            }
        });
        alert.setPositiveButton(positiveButton.getButtonName(), positiveButton);
        alert.setNegativeButton(negativeButton.getButtonName(), negativeButton);

        AlertDialog dialog = alert.show();
        setPanel(dialog);
    }

    /**
     * show selection dialog
     *
     * @param title          dialog title
     * @param options        choices
     * @param checked        checked option
     * @param positiveButton default
     * @param negativeButton cancel
     * @param neutralButton  title of option 3
     */
    public void alertSingleChoice(String title, String[] options, int checked, final DialogButton positiveButton,
            final DialogButton negativeButton, final DialogButton neutralButton) {
        // Same as the two-button variant plus a neutral button. The neutral button is not given
        // the selected index, so its handler cannot read the choice from it.
        Builder alert = new Builder(this);

        alert.setCancelable(true);
        alert.setTitle(title);
        positiveButton.setSelectedOption(checked);
        negativeButton.setSelectedOption(checked);
        alert.setSingleChoiceItems(options, checked, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                positiveButton.setSelectedOption(which);
                negativeButton.setSelectedOption(which);

            }
        });
        alert.setPositiveButton(positiveButton.getButtonName(), positiveButton);
        alert.setNegativeButton(negativeButton.getButtonName(), negativeButton);
        alert.setNeutralButton(neutralButton.getButtonName(), neutralButton);

        AlertDialog dialog = alert.show();
        setPanel(dialog);
    }

    /**
     * show multi selection dialog
     *
     * @param title          dialog title
     * @param options        choices
     * @param checkedItems   checked options
     * @param positiveButton default
     * @param negativeButton cancel
     */
    public void alertMultiChoice(String title, String[] options, boolean[] checkedItems,
            final DialogButton positiveButton, final DialogButton negativeButton) {
        // The dialog writes row toggles back into checkedItems. The buttons receive no selection,
        // so their handlers read the choices from the caller's array.
        Builder alert = new Builder(this);

        alert.setTitle(title);
        alert.setCancelable(true);
        alert.setMultiChoiceItems(options, checkedItems, new OnMultiChoiceClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
            }
        });
        alert.setPositiveButton(positiveButton.getButtonName(), positiveButton);
        alert.setNegativeButton(negativeButton.getButtonName(), negativeButton);

        AlertDialog dialog = alert.show();
        setPanel(dialog);
    }

    /**
     * Two-button, non-cancellable dialog whose body is the caller's view.
     */
    public final AlertDialog alert(String title, View view, DialogButton positiveButton,
            DialogButton negativeButton) {
        if (!isFinishing() && isWindowActive) {
            Builder builder = new Builder(this);
            builder.setCancelable(false);
            builder.setTitle(title);
            builder.setView(view);

            builder.setPositiveButton(positiveButton.getButtonName(), positiveButton);
            builder.setNegativeButton(negativeButton.getButtonName(), negativeButton);
            AlertDialog dialog = builder.create();
            setPanel(dialog);
            return dialog;
        }
        return null;
    }

    /**
     * With a null button the dialog is cancelable and gets a plain OK that just closes it. With a
     * button it is non-cancellable, so that button is the only way out.
     */
    public final AlertDialog alert(String title, String message, DialogButton positiveButton) {
        if (!isFinishing() && isWindowActive) {
            AlertDialog.Builder builder = new Builder(this);
            builder.setTitle(title);
            builder.setMessage(message);
            if (positiveButton == null) {
                builder.setCancelable(true);
                builder.setPositiveButton("OK", null);
            } else {
                builder.setCancelable(false);
                builder.setPositiveButton(positiveButton.getButtonName(), positiveButton);
            }

            AlertDialog dialog = builder.create();
            setPanel(dialog);
            return dialog;
        }
        return null;
    }

    /**
     * Same null-button rule as the message variant, applied to a view body.
     */
    public final AlertDialog alert(String title, View view, DialogButton positiveButton) {

        if (!isFinishing() && isWindowActive) {
            AlertDialog.Builder builder = new Builder(this);
            builder.setTitle(title);
            builder.setView(view);
            if (positiveButton == null) {
                builder.setCancelable(true);
                builder.setPositiveButton("OK", null);
            } else {
                builder.setCancelable(false);
                builder.setPositiveButton(positiveButton.getButtonName(), positiveButton);
            }

            AlertDialog dialog = builder.create();
            setPanel(dialog);
            return dialog;
        }
        return null;
    }

    /**
     * Cancels and then dismisses every tracked dialog, then empties the list. An exception from
     * any dialog is logged and ends the loop before clear runs, so the list keeps all its entries.
     */
    public void dismissPanel() {
        try {
            for (Dialog dialog : alertDialogs) {
                dialog.cancel();
                dialog.dismiss();
            }
            alertDialogs.clear();
        } catch (Exception ex) {
            Syslog.e(ex);
        }
    }

    /**
     * Does nothing for contexts that are not ContentViewActivity instances.
     */
    public static void dismissPanel(Context context) {
        if (context instanceof ContentViewActivity) {
            ((ContentViewActivity) context).dismissPanel();
        }
    }

    /**
     * Returns only accounts whose type matches com.google, ignoring case. The list is empty when
     * GET_ACCOUNTS is not granted. When the permission is granted but the device has no accounts
     * at all, it also shows an error dialog through complain.
     */
    private List<Account> getAccounts() {
        List<Account> ret = new ArrayList<>();
        if (isAccountAccessGranted()) {

            AccountManager manager = AccountManager.get(this);
            Account[] accounts = manager.getAccounts();

            if (accounts.length == 0) {
                complain("There are no accounts defined on this device. You will need to set up a google account");
            } else {
                for (Account account : accounts) {
                    if ("com.google".equalsIgnoreCase(account.type)) {
                        ret.add(account);
                    }
                }
            }
        }
        return ret;
    }

    private boolean isAccountAccessGranted() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns the first Google account from getAccounts, or null when there is none or the
     * permission is missing.
     */
    protected Account getGoogleAccount() {

        Account ret = null;
        if (isAccountAccessGranted()) {
            List<Account> accounts = getAccounts();
            if (!accounts.isEmpty()) {
                ret = accounts.get(0);
            }
        }
        return ret;
    }

    /**
     * Copies the current text color of checked onto each given button. With no buttons, nothing
     * changes.
     */
    protected void setButtonTextColor(TextView checked, Button... buttons) {
        int currentTextColor = checked.getCurrentTextColor();
        for (Button button : buttons) {
            button.setTextColor(currentTextColor);
        }
    }

    /**
     * Closes tracked dialogs, clears ContentViewRegistry and sets the static animateBackward, so
     * MainActivity's onStart slides from the right. It calls super.startActivity, bypassing this
     * class's override, so returningFromActivity is left unchanged. CLEAR_TOP finishes activities
     * above an existing MainActivity in its task. A launch failure is reported through ControlData
     * and logged, not thrown.
     */
    protected void goToMainActivityAndClearActivityStack() {

        dismissPanel();
        ContentViewRegistry.clear();
        animateBackward = true;
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        try {
            super.startActivity(intent);
        } catch (Exception ex) {
            ControlData.reportException(ex);
            Syslog.e(ex);
        }

    }

    @Override
    protected void onDestroy() {
        // Clearing isWindowActive makes later alert calls, such as those from callbacks still
        // pending, return null instead of building a dialog for a destroyed window.
        super.onDestroy();
        ContentViewRegistry.removeActivity(this);
        isWindowActive = false;
    }

    @Override
    protected void onPause() {
        // Set before super.onPause, so code running during the pause already sees it.
        paused = true;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
    }

    /**
     * All three unimplemented variants wrap a description in UnImplementedException and pass it to
     * askToReportError.
     */
    public void askToReportUnimplemented() {

        askToReportError("Unimplemented feature", new UnImplementedException("feature not implemented see logs"));
    }

    public void askToReportUnimplemented(String feature) {

        askToReportError("Unimplemented feature", new UnImplementedException(feature));
    }

    public void askToReportUnimplementedMenu(int id) {
        // UIElementUtil turns the menu id into its resource field name for the message.
        askToReportError("Unimplemented menu item", new UnImplementedException("menu item not implemented:\n[" + UIElementUtil.getResIdFieldName(id) + "\n]"));
    }

    public void askToReportError(String errorMessage, final Exception e) {
        // Logs the exception, then shows a non-cancellable dialog. Report starts an issue report
        // with logs included and the exception text as its message; Cancel only closes the dialog.
        // If the activity is finishing or destroyed, no dialog appears and only the log entry
        // remains.
        Syslog.e(e);
        alert("An Error Occurred", errorMessage + ":\n[" + e + "]\n\n\nDo you want to report the error ?",
                new DialogButton("Report") {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startIssueReportWithScreenShot(true, e.toString());
                    }
                }, new DialogButton("Cancel") {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
    }

    public void notImplemented(String details) {
        // Report here starts an issue report with neither logs nor an error message.
        Syslog.fix("Not implemented");
        alert("Not Implemented", details + "\n\nDo you want to report the error ?",
                new DialogButton("Report") {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startIssueReportWithScreenShot();
                    }
                }, new DialogButton("Cancel") {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
    }

    /**
     * Builds a MyAppTextView in dialog text style and then applies the theme's regular enabled
     * text color. The color is set after setTextAppearance so the appearance's own color does not
     * replace it.
     */
    public TextView createProgressText() {
        TextView text = new MyAppTextView(this);
        text.setTextAppearance(this, android.R.style.TextAppearance_Theme_Dialog);
        text.setTextColor(ColorThemes.regularEnabledTextColor);
        return text;
    }

    /**
     * Fixes the height to exactly the given number of text rows by setting min and max lines to
     * the same value. For example, 3 keeps the view three rows tall even when it holds one line of
     * text.
     */
    public TextView createProgressText(int lines) {
        TextView progressOperationView = createProgressText();
        progressOperationView.setMinLines(lines);
        progressOperationView.setMaxLines(lines);

        return progressOperationView;
    }

    /**
     * Does nothing for contexts that are not ContentViewActivity instances.
     */
    public static void setPanel(Context running, AlertDialog dialog) {
        if (running instanceof ContentViewActivity) {
            ((ContentViewActivity) running).setPanel(dialog);
        }
    }

    public void setPanel(Dialog dialog) {
        // Records the dialog, installs a key listener, then shows the dialog unless it is already
        // showing. A failed show is logged, but the dialog stays in the list.
        alertDialogs.add(dialog);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {

                // Acts on the first repeat of a held back key (repeat count 1) when problem
                // reporting is enabled. It starts an issue report without logs and consumes the
                // key; every other key continues to the dialog's normal handling.
                if (event.getRepeatCount() == 1 && event.getKeyCode() == KeyEvent.KEYCODE_BACK && isBugReportEnabled()) {
                    startIssueReportWithScreenShot(false, null);
                    return true;
                }
                return false;
            }
        });
        try {

            if (!dialog.isShowing()) {
                dialog.show();
            }
        } catch (Exception ex) {
            Syslog.e(ex);
        }
    }

    private boolean isBugReportEnabled() {
        // Reads the enableProblemReporter property through Prop. Both the dialog and the activity
        // back-key shortcuts depend on it.
        return Prop.getBoolean(getContext(), "enableProblemReporter");
    }

    protected void startHelpActivity(String htmlPath) {
        // Appends htmlPath to the host environment's help URL and opens it in
        // CustomWebViewActivity. Because this goes through the startActivity override,
        // returningFromActivity is set.
        startActivity(CustomWebViewActivity.createWebViewIntent(this, "MilesforTax Help", ControlData.getHostEnvironment().getHelpUrl() + htmlPath));

    }

    public void setBrowserUrl(String url) {
        browserUrl = url;

    }

    public String getBrowserUrl() {
        // Returns the stored URL after HttpHandler.fixLocalUrl; nothing here checks for a null URL
        // before passing it on.
        String url = browserUrl;
        String fixedUrl = HttpHandler.fixLocalUrl(url);

        return fixedUrl;
    }

    public void makeSnackBar(final String msg) {
        // Shows a short toast; no snackbar is involved.
        makeToast(msg);
    }

    protected void openFile(File file) {
        // Derives the MIME type from the lower-cased extension through MimeTypeMap and falls back
        // to text/html when the extension is unknown. For example, report.PDF becomes pdf and maps
        // to application/pdf.
        String extension = FileUtils.getExtensionFromFileName(file.getName().toLowerCase());
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (mime == null) {
            mime = "text/html";
        }
        displayFile(file, mime);

    }

    public void displayFile(File file, String mime) {

        // Converts the file to a content URI with FileUtils.uriFromFile. If that fails, it offers
        // an error report and returns without launching anything. Otherwise it opens a chooser for
        // an ACTION_VIEW intent carrying the URI and MIME type. A missing handler or any other
        // launch failure is shown through complain instead of being thrown.
        try {
            String packageName = getPackageName();
            Uri uri = null;
            try {
                uri = FileUtils.uriFromFile(this, file);
            } catch (Exception ex) {
                if (StringUtil.stringContainsIgnoreCase(ex.getMessage(), packageName)) {
                    askToReportError("File provider permission - not allowed to copy or view file external to MilesforTax APP:\n\n" + file + "\n\ngot", ex);
                } else {
                    askToReportError("File provider permission - not allowed to copy or view file external to MilesforTax APP:\n\n" + file + "\n\ngot", ex);
                }
                Syslog.e(ex);
                return;

            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The read grant lets the chosen app open the content URI, which it could not
            // otherwise read.
            int flagGrantReadUriPermission = Intent.FLAG_GRANT_READ_URI_PERMISSION;
            int flagClearTopMultipleTask = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
            intent.setFlags(flagGrantReadUriPermission | flagClearTopMultipleTask);
            intent.setDataAndType(uri, mime);
            startActivity(Intent.createChooser(intent, "Open File"));

        } catch (ActivityNotFoundException ex) {
            complain("There was no application to view the file - the file is located: " + file);
        } catch (Exception ex) {

            complain("Something went wrong while viewing file path: " + file + " got " + ex);
        }
    }

    /**
     * Uses the same URI conversion and failure handling as displayFile, including its wording
     * about viewing.
     */
    public void sendToOther(File file, String mime) {

        try {
            String packageName = getPackageName();
            Uri uri = null;
            try {
                uri = FileUtils.uriFromFile(this, file);
            } catch (Exception ex) {
                if (StringUtil.stringContainsIgnoreCase(ex.getMessage(), packageName)) {
                    askToReportError("File provider permission - not allowed to copy or view file external to MilesforTax APP:\n\n" + file + "\n\ngot", ex);
                } else {
                    askToReportError("File provider permission - not allowed to copy or view file external to MilesforTax APP:\n\n" + file + "\n\ngot", ex);
                }
                Syslog.e(ex);
                return;

            }
            // ACTION_SEND with the file as a stream extra, and the same read grant and chooser as
            // displayFile.
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            intent.setType(mime);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(Intent.createChooser(intent, "Send To"));

        } catch (ActivityNotFoundException ex) {
            complain("There was no application to view the file - the file is located: " + file);
        } catch (Exception ex) {

            complain("Something went wrong while viewing file path: " + file + " got " + ex);
        }
    }

    public void takeScreenShot(ScreenShotCallback screenShotCallback) {
        // Passes the newest tracked dialog from getPanel, or null when there is none, to
        // IssueReporterActivity, which delivers the image through the callback.
        IssueReporterActivity.takeScreenshotX(this, getPanel(), screenShotCallback);

    }

    /**
     * Starts a report with neither logs nor an error message.
     */
    public void startIssueReportWithScreenShot() {
        startIssueReportWithScreenShot(false, null);
    }

    public void startIssueReportWithScreenShot(final boolean includeLogs) {
        startIssueReportWithScreenShot(includeLogs, null);
    }

    /**
     * start issue report
     *
     * @param includeLogs include recent logs
     * @param errorMessage error message
     */
    public void startIssueReportWithScreenShot(final boolean includeLogs, final String errorMessage) {
        // The reporter starts only once the screenshot callback fires. A failure to start it
        // becomes a new report prompt through askToReportError.
        takeScreenShot(new ScreenShotCallback() {
            @Override
            public void screenShotReady(Bitmap image) {
                try {
                    IssueReporterActivity.startReporter(getContext(), image, includeLogs, errorMessage);
                } catch (Exception ex) {
                    askToReportError("Unable to start feedback reporter", ex);
                }
            }
        });

    }

    public Dialog getPanel() {
        // Returns the newest dialog added through setPanel, or null. It may already have been
        // closed by the user, because closing a dialog does not remove its entry.
        return alertDialogs.isEmpty() ? null : alertDialogs.get(alertDialogs.size() - 1);
    }

    /**
     * request write access to storage; runs the callback directly when access is already granted
     */
    protected final void requestWriteAccessToStorage(Runnable callWhenGranted) {
        // Only the storage permission is checked, so requested is true exactly when
        // WRITE_EXTERNAL_STORAGE is missing. In that case an explanation dialog comes first:
        // Continue stores the callback and triggers the system request, while Cancel calls
        // onBackPressed and drops the callback. When the permission is already granted, the
        // callback runs at once on the calling thread.
        boolean requested = false;
        // Joins permission explanations with blank lines; at most one entry is ever appended.
        SeparatorStringBuilder sb = new SeparatorStringBuilder("\n\n");
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            requested = true;
            sb.append("storage:\nStore mileage data, reports, and backups to SD so you can access with other apps and if you uninstall the MilesforTax" +
                    " you wont loose your reports.");
        }
        if (requested) {

            alert("Permission Required", "MilesforTax needs the following permissions:\n\n" + sb.toString() + "\n\nPress continue to grant the requested permissions.\n",
                    new DialogButton("Continue") {
                        public void onClick(DialogInterface dialog, int which) {
                            // Stored before the request so onRequestPermissionsResult can pick it
                            // up. A second request made before the result arrives overwrites the
                            // first callback.
                            storageGrantedCallback = callWhenGranted;
                            grantPermissionAsNeeded();
                        }
                    },
                    new DialogButton("Cancel") {
                        public void onClick(DialogInterface dialog, int which) {
                            onBackPressed();
                        }
                    }
            );

        } else {
            callWhenGranted.run();
        }
    }

    private void grantPermissionAsNeeded() {
        // Triggers the system permission prompt; the answer arrives in onRequestPermissionsResult
        // under the same request code.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE_WRITE_ACCESS_PERMISSION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_STORAGE_WRITE_ACCESS_PERMISSION) {
            // Takes and clears the pending callback before checking the result, so it runs at most
            // once and a denial discards it. It runs only when grantResults is non-empty and its
            // first entry is granted.
            Runnable callback = storageGrantedCallback;
            storageGrantedCallback = null;
            if (callback != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                callback.run();
            }
        }
    }

    public void startActivity(Class<? extends ContentViewActivity> requestedActivity) {

        // Convenience launch by class, routed through the startActivity(Intent) override.
        startActivity(new Intent(this, requestedActivity));
    }


    @Override
    public void startActivity(Intent intent) {

        // Every launch through this activity, including choosers and settings screens, sets the
        // flag so that the next onStart here slides from the right. The flag stays set even if the
        // launch throws.
        returningFromActivity = true;

        super.startActivity(intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int code) {
        returningFromActivity = true;
        super.startActivityForResult(intent, code);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Holding back until its first repeat starts a feedback report with a screenshot and
        // consumes the key. This is skipped inside the reporter itself or when reporting is
        // disabled. A plain back press has repeat count 0 and falls through to normal handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 1) {
            if (!(this instanceof IssueReporterActivity)) {
                if (isBugReportEnabled()) {
                    makeToast("Starting Feedback Reporter");
                    startIssueReportWithScreenShot();
                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);

    }

    protected void sayDiscard() {
        makeToast("discarded");
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * True if any one of fine location, external storage write or Bluetooth is not granted; for
     * example, only Bluetooth missing still returns true. The method synchronizes on this
     * activity.
     */
    protected synchronized boolean arePermissionsNeeded() {
        boolean needed = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED;
        needed |= ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
        needed |= ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED;
        return needed;
    }

    protected boolean isLocationServicePermissionNeeded() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Empty hooks for mileage recording events; subclasses override the ones they need.
     */
    public void mileageTaskStarted(MileageRecorderTask task) {

    }

    public boolean mileageTaskWillStart() {
        // Defaults to true.
        return true;
    }

    public void mileageTaskFileUpdated(MileageRecorderTask task) {

    }

    public void mileageTaskUpdatesReady(MileageRecorderTask task) {

    }

    public void gpsDataUpdateReady(GpsDataQueue queue, int size) {

    }

    /**
     * Empty hooks for location provider, Bluetooth and general status changes.
     */
    public void systemLocationProviderStateChanged() {

    }

    public void systemBluetoothStateChanged() {

    }

    public void systemStatusChanged() {

    }

    public void turnOnLocationServices() {

        // Opens the system location source settings screen through the startActivity override.
        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    public void showMySubscriptionInGooglePlay() {
        // Opens the Play Store subscriptions page as a plain view intent.
        startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/account/subscriptions")));
    }

    public void showMyApplicationInGooglePlay() {
        // Tries the market: scheme first, which a store app handles. If no app handles it, it
        // retries with the web page link for the same package. A failure of that fallback is only
        // logged.
        String appPackageName = getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (android.content.ActivityNotFoundException anfe) {
            Syslog.e(anfe);
            try {
                // no store app available - fall back to the web page
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
            } catch (Exception e) {
                Syslog.e(e);
            }


        }


    }

    public void mileageTaskEnded(MileageRecorderTask task) {

    }

    public void lockScreenOrientation() {
        // Locks to the sensor variant of the current orientation, so the screen can still flip 180
        // degrees but cannot turn sideways. Any value other than landscape locks to portrait.
        int currentOrientation = getResources().getConfiguration().orientation;
        if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    protected ContentViewActivity getContext() {
        // Returns this activity itself, for anonymous classes where "this" would mean the inner
        // object.
        return this;
    }
}
