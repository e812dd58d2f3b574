/*
 * Lets the user pick a file or directory from a FileBrowser list and, in most modes, type a name
 * in an edit field below it, all shown inside an alert dialog. Each configure method sets the
 * browser's filter, checkbox-click and navigation callbacks. Those callbacks keep parentDirectory
 * and the name field in step, and getFile joins the two into the result. The constructor applies
 * configureSelectDirectory as the default. A configure method called afterwards sets the browser
 * callbacks again and adds a further text listener next to the earlier one. The OK button is only
 * known once show has run, so every text listener skips it until then.
 */
package com.solvenix.support;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Editable;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;

import com.solvenix.log.Syslog;
import com.solvenix.ui.ButtonNames;
import com.solvenix.ui.ContentViewActivity;
import com.solvenix.ui.DialogButton;
import com.solvenix.util.FileUtils;
import com.solvenix.util.StringUtil;

import java.io.File;
import java.util.List;

public class FileBrowserFileChooser extends LinearLayout implements ButtonNames, ModifiedField, AttrNamespace {

    /**
     * Label shown above the name field in configureSelectExistingOrNewFile.
     */
    private static final String SELECT_OUTPUT_FILE_NAME = "Select or Enter output file:";
    /**
     * Label used by both directory modes.
     */
    private static final String DIRECTORY_NAME = "Directory name:";
    private final AppCompatTextView labelTextView;
    private FileBrowser fileBrowser;
    /**
     * Directory that getFile combines with the typed name; the callbacks of every mode, setCurrent
     * and setFile keep it in step with the browser.
     */
    private File parentDirectory;
    private File outputFile;
    private ClearableEditText clearableNodeNameEditText;
    /**
     * Positive button of the dialog, null until show() fetches it, which is why each text listener
     * checks it before use.
     */
    private Button okButton;
    /**
     * Initial text of the name field; setFileName overwrites it.
     */
    private String defaultFileName = "outputFile";
    private LinearLayout specificFileNameView;
    /**
     * Baseline for isModified, set by setValue and markClean.
     */
    private String originalValue;

    public FileBrowserFileChooser(Context context) {
        this(context, null);
    }

    /**
     * Places the browser, which takes all spare height through weight 1, above a vertical panel
     * holding the label and the one-line name field, then applies directory selection as the
     * default mode.
     */
    public FileBrowserFileChooser(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);
        fileBrowser = new FileBrowser(getContext());
        // Default filter: hidden entries are dropped and only directories get a checkbox, so plain
        // files are listed but cannot be checked.
        fileBrowser.setFileFilter(new FileBrowser.FileEntryFilter() {
            @Override
            public boolean filterFileOrSetBehaviour(FileBrowserFileEntry fileBrowserFileEntry) {
                if (FileUtils.isHiddenFile(fileBrowserFileEntry.getFile())) {
                    return false;
                }
                fileBrowserFileEntry.setCheckable(fileBrowserFileEntry.isDirectory());
                return true;
            }
        });
        // A folder created in the browser has its name copied into the name field.
        fileBrowser.setCreateFolderDelegate(new FileBrowser.CreateFolderDelegate() {
                @Override public void createFolder(File file) {
                    clearableNodeNameEditText.setText(file.getName());
                }
            });



        addView(fileBrowser, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1));
        labelTextView = new AppCompatTextView(getContext());
        labelTextView.setTextColor(Color.GREEN);
        labelTextView.setPadding(0, AndroidLayoutUtil.toDips(getContext(),20), 0, 0);
        AndroidLayoutUtil.setPaddingDips(labelTextView, 5, 0, 5, 0);
        specificFileNameView = new LinearLayout(context);
        specificFileNameView.setOrientation(LinearLayout.VERTICAL);
        addView(specificFileNameView);
        specificFileNameView.addView(labelTextView);

        clearableNodeNameEditText = new ClearableEditText(getContext());
        clearableNodeNameEditText.setLines(1);
        clearableNodeNameEditText.setValue(defaultFileName);
        AndroidLayoutUtil.setPaddingDips(clearableNodeNameEditText, 5, 0, 5, 0);
        specificFileNameView.addView(clearableNodeNameEditText);
        // Must run after the name field exists, since the callbacks it installs write into
        // clearableNodeNameEditText.
        configureSelectDirectory();
    }

    /**
     * Listeners added here stack up; each configure method adds one to drive the OK button's
     * enabled state.
     */
    public void addFileNameTextChangeListener(TextChangeListener tcl) {
        clearableNodeNameEditText.addTextChangedListener(tcl);
    }

    /**
     * Mode for opening an existing file: the name panel and folder creation are hidden and every
     * non-hidden entry is checkable. Checking a file sets parentDirectory to its folder and the
     * field to its name, so getFile returns that file. Navigating into a directory makes it both
     * the current and the parent directory.
     */
    public void configureSelectExistingInputFile() {
        setEnableCreateFolder(false);
        specificFileNameView.setVisibility(GONE);
        fileBrowser.setFileFilter(new FileBrowser.FileEntryFilter() {
            @Override
            public boolean filterFileOrSetBehaviour(FileBrowserFileEntry fileBrowserFileEntry) {
                if (FileUtils.isHiddenFile(fileBrowserFileEntry.getFile())) {
                    return false;
                }
                fileBrowserFileEntry.setCheckable(true);
                return true;
            }
        });
        fileBrowser.setCheckBoxOnClickHandler(new FileBrowserListView.FileEntryOnClickListener() {
            @Override
            public void onClick(FileBrowserFileEntry fileEntry) {
                if (fileEntry.isFile()) {
                    outputFile = fileEntry.getFile();
                    parentDirectory = outputFile.getParentFile();
                    clearableNodeNameEditText.setText(outputFile.getName());
                }
            }
        });
        fileBrowser.setFileNavigationSelector(new FileBrowserListView.FileNavigationSelector() {
            @Override
            public void navigateToFile(File file) {
                if (file.isDirectory()) {
                    outputFile = file;
                    parentDirectory = file;
                    fileBrowser.setCurrent(file);
                }
            }
        });
        addFileNameTextChangeListener(new TextChangeListener() {
            @Override
            public void afterTextChanged(Editable editable) {
                if (okButton != null) {
                    okButton.setEnabled(!clearableNodeNameEditText.isEmpty());
                }
            }
        });
    }

    /**
     * Mode for naming a directory with an editable field. Checking a directory splits it into its
     * parent and its name, so getFile returns it unchanged; for example, checking /sdcard/docs
     * gives parent /sdcard and name docs. OK needs only a non-empty name, so a typed name need not
     * exist yet.
     */
    public void configureSelectDirectory() {
        specificFileNameView.setVisibility(VISIBLE);
        labelTextView.setText(DIRECTORY_NAME);

        fileBrowser.setSingleSelectOnly(true);
        fileBrowser.setCheckBoxOnClickHandler(new FileBrowserListView.FileEntryOnClickListener() {
            @Override
            public void onClick(FileBrowserFileEntry fileEntry) {
                if (fileEntry.file.isDirectory()) {
                    outputFile = fileEntry.file;
                    parentDirectory = outputFile.getParentFile();
                    clearableNodeNameEditText.setText(outputFile.getName());
                }
            }
        });
        fileBrowser.setFileNavigationSelector(new FileBrowserListView.FileNavigationSelector() {
            @Override
            public void navigateToFile(File file) {
                if (file.isDirectory()) {
                    outputFile = file;
                    parentDirectory = file;
                    fileBrowser.setCurrent(file);
                }
            }
        });

        addFileNameTextChangeListener(new TextChangeListener() {
            @Override
            public void afterTextChanged(Editable editable) {
                if (okButton != null) {
                    okButton.setEnabled(!clearableNodeNameEditText.isEmpty());
                }
            }
        });
    }

    /**
     * Mode for choosing a directory that already exists: the field is read-only and filled only by
     * the callbacks, and OK is enabled only while getFile() exists on disk.
     */
    public void configureSelectExistingDirectory() {
        specificFileNameView.setVisibility(VISIBLE);
        labelTextView.setText(DIRECTORY_NAME);
        clearableNodeNameEditText.setEditable(false);
        clearableNodeNameEditText.setEnabled(false);
        fileBrowser.setSingleSelectOnly(true);
        fileBrowser.setCheckBoxOnClickHandler(new FileBrowserListView.FileEntryOnClickListener() {
            @Override
            public void onClick(FileBrowserFileEntry fileEntry) {
                if (fileEntry.file.isDirectory()) {
                    outputFile = fileEntry.file;
                    parentDirectory = outputFile.getParentFile();
                    clearableNodeNameEditText.setText(outputFile.getName());
                }
            }
        });
        fileBrowser.setFileNavigationSelector(new FileBrowserListView.FileNavigationSelector() {
            @Override
            public void navigateToFile(File file) {
                // A null file is logged and ignored instead of being dereferenced.
                if (file == null) {
                    Syslog.fix("file is null");
                    return;
                }
                if (file.isDirectory()) {
                    // Only directories that contain subdirectories are opened, and opening one
                    // clears the name. A leaf directory is not opened but chosen: its name joins
                    // the current parentDirectory, so in /data with leaf logs, getFile gives
                    // /data/logs.
                    if (hasSubDirectory(file)) {
                        outputFile = file;
                        parentDirectory = file;
                        fileBrowser.setCurrent(file);
                        clearableNodeNameEditText.setText(null);
                    } else {
                        clearableNodeNameEditText.setText(file.getName());
                    }
                }
            }

            // Returns true at the first entry that is a directory; a directory holding only files,
            // or nothing, gives false.
            private boolean hasSubDirectory(File file) {
                for (File f : FileUtils.listFileAsListOrEmpty(file)) {
                    if (f.isDirectory())
                        return true;
                }
                return false;
            }

        });

        addFileNameTextChangeListener(new TextChangeListener() {
            @Override
            public void afterTextChanged(Editable editable) {
                if (okButton != null) {
                    // Existence is rechecked on each text change, so the button follows whatever
                    // the callbacks put in the field.
                    okButton.setEnabled(getFile().exists());
                }
            }
        });
    }

    /**
     * Mode for saving, where files and directories are both checkable and navigable. Checking or
     * opening a file adopts its name and folder. Checking or opening a directory keeps the typed
     * name and moves it there; for example, name out.csv followed by directory /a/b gives
     * /a/b/out.csv.
     */
    public void configureSelectExistingOrNewFile() {
        specificFileNameView.setVisibility(VISIBLE);
        labelTextView.setText(SELECT_OUTPUT_FILE_NAME);

        fileBrowser.setSingleSelectOnly(true);
        fileBrowser.setFileFilter(new FileBrowser.FileEntryFilter() {
            @Override
            public boolean filterFileOrSetBehaviour(FileBrowserFileEntry fileBrowserFileEntry) {
                if (FileUtils.isHiddenFile(fileBrowserFileEntry.getFile())) {
                    return false;
                }
                fileBrowserFileEntry.setNavigation(true);
                fileBrowserFileEntry.setCheckable(true);
                return true;
            }
        });
        fileBrowser.setCheckBoxOnClickHandler(new FileBrowserListView.FileEntryOnClickListener() {
            @Override
            public void onClick(FileBrowserFileEntry fileEntry) {
                if (fileEntry.isFile()) {
                    outputFile = fileEntry.getFile();
                    parentDirectory = outputFile.getParentFile();
                    clearableNodeNameEditText.setText(outputFile.getName());
                } else if (fileEntry.isDirectory()) {
                    parentDirectory = fileEntry.getFile();
                    outputFile = new File(parentDirectory, clearableNodeNameEditText.getText());
                }
            }
        });
        fileBrowser.setFileNavigationSelector(new FileBrowserListView.FileNavigationSelector() {
            @Override
            public void navigateToFile(File file) {
                if (file.isDirectory()) {
                    parentDirectory = file;
                    fileBrowser.setCurrent(file);
                    outputFile = new File(parentDirectory, clearableNodeNameEditText.getText());
                } else if (file.isFile()) {
                    outputFile = file;
                    clearableNodeNameEditText.setText(file.getName());
                }
            }
        });
        addFileNameTextChangeListener(new TextChangeListener() {
            @Override
            public void afterTextChanged(Editable editable) {
                if (okButton != null) {
                    okButton.setEnabled(!clearableNodeNameEditText.isEmpty());
                }
            }
        });
    }

    /**
     * Stores only the baseline for isModified; it changes neither the selected file nor the name
     * field.
     */
    public void setValue(String value) {
        this.originalValue = value;
    }

    @Override
    public boolean isModified() {
        return !StringUtil.isEquals(originalValue, getValue());
    }

    public String getValue() {
        return "";
    }

    @Override
    public void setEnableEdit(boolean enableEdit) {
        setEnabled(enableEdit);
    }

    @Override
    public void markClean() {
        // Takes the current value as the new baseline, so isModified stays false until getValue
        // changes.
        originalValue = getValue();
    }

    @Override
    public String toString() {
        return getValue() + " modified=" + isModified();
    }

    /**
     * Moves the browser and the directory used by getFile together, so a later getFile resolves
     * the typed name inside directory.
     */
    public void setCurrent(File directory) {
        parentDirectory = directory;
        fileBrowser.setCurrent(directory);
    }

    /**
     * Opens the browser at the file's parent, making it both current and root, and puts the file's
     * name in the field; the parent also becomes getFile's directory.
     */
    public void setFile(File file) {
        parentDirectory = file.getParentFile();
        fileBrowser.setCurrent(parentDirectory);
        fileBrowser.setRoot(parentDirectory);
        setFileName(file.getName());
    }

    public String getFileName() {
        return clearableNodeNameEditText.getText();
    }

    /**
     * Also hands the name to the browser as its new-folder name and records it as the default.
     */
    public void setFileName(String name) {
        fileBrowser.setNewFolder(name);
        clearableNodeNameEditText.setText(name);
        defaultFileName = name;
    }

    /**
     * Result of every mode: parentDirectory joined with the field text, e.g. /sdcard/docs plus
     * report.txt gives /sdcard/docs/report.txt; with a null parentDirectory, java.io.File uses the
     * name alone.
     */
    public File getFile() {
        return new File(parentDirectory, getFileName());
    }

    /**
     * Wraps this view in a cancelable dialog whose positive button calls okNo and whose Cancel
     * only closes it. The positive button is fetched after show(), because AlertDialog creates its
     * buttons only then.
     */
    public void show(String title, DialogButton okNo) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setView(this);
        alertDialogBuilder.setPositiveButton(okNo.getButtonName(), okNo);
        alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setCancelable(true);
        alertDialog.show();
        ContentViewActivity.setPanel(getContext(), alertDialog);
        okButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
    }

    public void setFileRoots(File userRoot, File... fileRoots) {
        fileBrowser.setRoots(userRoot, fileRoots);
    }

    public void setEnableCreateFolder(boolean enable) {
        fileBrowser.setEnableCreateFolder(enable);

    }

    /**
     * Checked entries as held by the browser, separate from the name field and from getFile.
     */
    public List<File> getSelectedFiles() {
        return fileBrowser.getSelected();
    }

}
