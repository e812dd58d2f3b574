/*
 * Shows a FileBrowser over the root folders passed in as string extras and acts on the entries the
 * user checks in it. Taps are routed to folder navigation, a text viewer or openFile. The public
 * actions view, rename, move or copy, delete, or count the space used of the current selection.
 * Each action reads the selection from fileBrowser and stops with a complaint when it is unusable.
 * Copying, moving and counting run in a BackgroundTask whose completion callbacks reload the
 * listing and report. roots is filled once in onCreate and reused by the folder chooser for move
 * and copy.
 */
package com.solvenix.mileagetracker;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.solvenix.log.Syslog;
import com.solvenix.mileagetracker.control.ColorThemes;
import com.solvenix.support.FileBrowser;
import com.solvenix.support.FileBrowserFileChooser;
import com.solvenix.support.FileBrowserListView;
import com.solvenix.ui.ContentViewActivity;
import com.solvenix.ui.DialogButton;
import com.solvenix.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Browses the folders handed in by createFileBrowserIntent. A tap opens a folder or views a file;
 * a long press offers the file actions, or the space used of a folder (see FileBrowserListView).
 */
public class FileBrowserActivity extends ContentViewActivity {
    /**
     * Extra keys written by createFileBrowserIntent and read back in onCreate.
     */
    private static final String FIRST = "first";
    private static final String ROOTS = "roots";

    /**
     * Operation codes passed to executeMoveOrCopy and on to moveOrCopy.
     */
    private static final int MOVE = 1;
    private static final int COPY = 2;

    private FileBrowser fileBrowser;
    /**
     * Filled in onCreate in the order of the ROOTS extra, so the starting folder comes first;
     * executeMoveOrCopy reads roots.get(0), so the list must not be empty by then.
     */
    private final List<File> roots = new ArrayList<>();

    /**
     * The browser opens at first; first and the other roots are the folders the root selector
     * offers. The paths travel as strings.
     */
    public static Intent createFileBrowserIntent(Context context, File first, File... roots) {
        ArrayList<String> paths = new ArrayList<>();
        // first always heads the list, so the selector offers it even when no other roots are
        // given; e.g. first=/a with roots /b gives ROOTS ["/a", "/b"] and FIRST "/a". Duplicates
        // are not removed.
        paths.add(first.getPath());
        for (File root : roots) {
            paths.add(root.getPath());
        }
        Intent intent = new Intent(context, FileBrowserActivity.class);
        intent.putExtra(FIRST, first.getPath());
        intent.putStringArrayListExtra(ROOTS, paths);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before the extras are checked, so fileBrowser is already set even when the
        // activity finishes at once.
        fileBrowser = new FileBrowser(this);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(ColorThemes.regularEnabledListViewBackgroundColor);
        layout.addView(fileBrowser, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        setContentView(layout);

        List<String> paths = getIntent().getStringArrayListExtra(ROOTS);
        String first = getIntent().getStringExtra(FIRST);
        // An intent not built by createFileBrowserIntent may lack either extra; the screen then
        // closes instead of browsing nothing.
        if (paths == null || first == null) {
            makeToast("no folder to browse");
            finish();
            return;
        }
        for (String path : paths) {
            roots.add(new File(path));
        }
        fileBrowser.setRoots(roots);
        // A directory opens in place, a file whose name FileUtils counts as text opens in the text
        // viewer, and anything else goes to openFile.
        fileBrowser.setFileNavigationSelector(new FileBrowserListView.FileNavigationSelector() {
            @Override
            public void navigateToFile(File file) {
                if (file.isDirectory()) {
                    fileBrowser.setCurrent(file);
                } else if (FileUtils.isTextFile(file.getName())) {
                    FileBrowserTextViewerActivity.openAsText(FileBrowserActivity.this, file);
                } else {
                    openFile(file);
                }
            }
        });
        // Roots are set before the first folder is opened.
        fileBrowser.setCurrent(new File(first));
    }

    @Override
    public void onBackPressed() {
        // Back walks the browser's own history first and leaves the activity only when there is
        // none.
        if (fileBrowser != null && fileBrowser.canGoBack()) {
            fileBrowser.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Returns the one checked file, or null after telling the user that exactly one is needed.
     */
    private File getSingleSelectedFile() {
        File file = fileBrowser.getSingleSelectedFileOrNull();
        // Null means zero or several entries are checked; every caller must test for null.
        if (file == null) {
            complain("Select one file");
        }
        return file;
    }

    /**
     * Returns the list even when empty, after complaining, so callers still test isEmpty
     * themselves.
     */
    private List<File> getSelectedOrComplain() {
        List<File> selected = fileBrowser.getSelected();
        if (selected.isEmpty()) {
            complain("Select the files first");
        }
        return selected;
    }

    /**
     * Counts the files, folders and bytes under the given entries on a background thread.
     */
    public void showSpaceUsed(final List<File> files) {
        new BackgroundTask(this) {
            // Set on the background thread and read only in onPostExecute, so the exception path
            // never touches it.
            FileUtils.DirectoryInfo info;

            @Override
            protected void doInBackground() {
                info = FileUtils.accumulateFileInfo(files);
            }

            @Override
            protected void onPostExecute() {
                // One entry shows its name, e.g. "a.txt"; three entries show "3 entries".
                String name = files.size() == 1 ? files.get(0).getName() : files.size() + " entries";
                taskComplete("Space Used", name
                        + "\n\nFiles: " + info.getFileCount()
                        + "\nFolders: " + info.getSubDirectoryCount()
                        + "\nSize: " + FileUtils.getSizeStringWithUnit(info.getFileSize())
                        + "\nBlocks (4KB): " + info.getBlockCount());
            }

            @Override
            protected void onException(Exception e) {
                askToReportError("Cannot compute the space used", e);
            }
        }.start();
    }

    public void viewText() {
        File file = getSingleSelectedFile();
        if (file != null) {
            FileBrowserTextViewerActivity.openAsText(this, file);
        }
    }

    public void viewHtml() {
        File file = getSingleSelectedFile();
        if (file != null) {
            startActivity(CustomWebViewActivity.createFileViewIntent(this, file.getName(), file));
        }
    }

    /**
     * Asks for a new name for each checked entry in turn; the next is asked only after a rename
     * succeeds.
     */
    public void renameSelectedFiles() {
        List<File> selected = getSelectedOrComplain();
        if (!selected.isEmpty()) {
            // Starts the chain at the first entry; renameNext moves on from its callback.
            renameNext(selected, 0);
        }
    }

    private void renameNext(final List<File> files, final int index) {
        // An index equal to the size ends the chain. A rename that is cancelled or fails never
        // runs the callback, so the remaining entries are skipped.
        if (index < files.size()) {
            fileBrowser.askToRenameFile(files.get(index), new Runnable() {
                @Override
                public void run() {
                    renameNext(files, index + 1);
                }
            });
        }
    }

    /**
     * Lets the user pick an existing folder, then moves (1) or copies (2) the checked entries into
     * it. A folder is copied with its content.
     */
    public void executeMoveOrCopy(final int operation) {
        final List<File> selected = getSelectedOrComplain();
        if (selected.isEmpty()) {
            return;
        }
        final String action = operation == MOVE ? "Move" : "Copy";
        final FileBrowserFileChooser chooser = new FileBrowserFileChooser(this);
        chooser.configureSelectExistingDirectory();
        // The chooser gets the same roots as the browser; subList(1, size) is empty when there is
        // only one root.
        chooser.setFileRoots(roots.get(0), roots.subList(1, roots.size()).toArray(new File[0]));
        chooser.setCurrent(fileBrowser.getCurrent());
        // Only a folder is chosen, so no file name is prefilled.
        chooser.setFileName("");
        chooser.show(action + " to", new DialogButton(action) {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                File destination = chooser.getFile();
                // The chooser can return a path that is not an existing folder.
                if (!destination.isDirectory()) {
                    complain("Choose an existing folder");
                } else if (destination.equals(selected.get(0).getParentFile())) {
                    complain("The files are already in " + destination.getName());
                } else {
                    moveOrCopy(operation, selected, destination);
                }
            }
        });
    }

    private void moveOrCopy(final int operation, final List<File> files, final File destination) {
        new BackgroundTask(this) {
            // Counts finished entries so onException can say how many were done before the
            // failure.
            int count;

            @Override
            protected void doInBackground() throws IOException {
                for (File file : files) {
                    File target = new File(destination, file.getName());
                    // Checked before anything is written, so an existing entry is never
                    // overwritten; the first clash stops the loop and earlier entries stay moved
                    // or copied.
                    if (target.exists()) {
                        throw new IOException(target + " already exists");
                    }
                    if (operation == COPY) {
                        // The copy is given the destination folder, not the target path.
                        FileUtils.copy(file, destination);
                    } else if (!file.renameTo(target)) {
                        // A rename fails across file systems; copying and deleting still moves it.
                        FileUtils.copy(file, destination);
                        // When the delete fails the copy stays and the original is left in place.
                        if (!FileUtils.deleteRecursive(file)) {
                            throw new IOException("copied but cannot remove " + file);
                        }
                    }
                    count++;
                }
            }

            @Override
            protected void onPostExecute() {
                // The current folder lost entries (move) or may show new ones (copy), so the
                // listing is reloaded.
                fileBrowser.reloadCurrent();
                makeToast(count + (operation == COPY ? " copied to " : " moved to ") + destination.getName());
            }

            @Override
            protected void onException(Exception e) {
                Syslog.e(e);
                // Reloaded on failure too, because some entries may already have been moved or
                // copied.
                fileBrowser.reloadCurrent();
                complain((operation == COPY ? "Copy" : "Move") + " failed after " + count + " entries: " + e.getMessage());
            }
        }.start();
    }

    /**
     * Deletes the checked entries, folders with their content, after confirmation.
     */
    public void deleteSelectedFiles() {
        final List<File> selected = getSelectedOrComplain();
        if (selected.isEmpty()) {
            return;
        }
        String what = selected.size() == 1 ? selected.get(0).getName() : selected.size() + " entries";
        alert("Delete", "Delete " + what + "?\n\nThis cannot be undone.",
                new DialogButton("Delete") {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Runs on the main thread from the dialog. Each entry is tried even after
                        // one fails, and all failures are reported together.
                        List<File> failed = new ArrayList<>();
                        for (File file : selected) {
                            if (!FileUtils.deleteRecursive(file)) {
                                failed.add(file);
                            }
                        }
                        fileBrowser.reloadCurrent();
                        if (!failed.isEmpty()) {
                            complain("Cannot delete " + failed);
                        }
                    }
                }, DialogButton.cancel());
    }
}
