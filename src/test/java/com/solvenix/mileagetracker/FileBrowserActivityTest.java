/*
 * Checks the file browser on a folder built in app storage, holding an empty target folder and
 * a.txt. Each file action goes through rowAction, which long-presses a row and picks from its
 * action list, and then a named dialog is confirmed. The test waits for the file or toast change
 * before it checks the disk and the list size.
 */
package com.solvenix.mileagetracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.solvenix.support.FileBrowserFileChooser;
import com.solvenix.support.FileBrowserListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
public class FileBrowserActivityTest {

    @Test
    public void listsAFolderAndRenamesCopiesAndDeletesAFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File folder = new File(context.getFilesDir(), "browse");
        File target = new File(folder, "target");
        // mkdirs creates browse and target together, so the folder exists before a.txt is written
        // into it.
        assertTrue(target.mkdirs());
        try (FileWriter writer = new FileWriter(new File(folder, "a.txt"))) {
            writer.write("mileage");
        }

        FileBrowserActivity browser = Robolectric.buildActivity(FileBrowserActivity.class,
                FileBrowserActivity.createFileBrowserIntent(context, folder)).setup().get();
        View root = browser.findViewById(android.R.id.content);
        FileBrowserListView list = TestViews.find(root, FileBrowserListView.class);
        // Two entries: the target folder and a.txt.
        assertEquals(2, list.getAdapter().getCount());

        // rename a.txt to b.txt
        rowAction(root, "a.txt", "Rename ...");
        AlertDialog rename = TestViews.shownDialog("Rename: a.txt");
        TestViews.find(rename.getWindow().getDecorView(), EditText.class).setText("b.txt");
        // the keyboard's Next key sends its action without a key event
        TestViews.find(rename.getWindow().getDecorView(), EditText.class).onEditorAction(EditorInfo.IME_ACTION_NEXT);
        TestViews.press(rename, DialogInterface.BUTTON_POSITIVE);
        File renamed = new File(folder, "b.txt");
        // The rename may finish after the press returns, so the test waits for b.txt to appear.
        TestViews.waitUntil(renamed::exists);
        assertFalse(new File(folder, "a.txt").exists());

        // copy b.txt into the target folder, chosen in the folder chooser
        rowAction(root, "b.txt", "Copy to ...");
        AlertDialog copy = TestViews.shownDialog("Copy to");
        FileBrowserFileChooser chooser = TestViews.find(copy.getWindow().getDecorView(), FileBrowserFileChooser.class);
        // The folder is chosen by setting the chooser list's selected file, not by tapping its
        // row.
        TestViews.find(chooser, FileBrowserListView.class).setSelectedFile(target);
        TestViews.press(copy, DialogInterface.BUTTON_POSITIVE);
        File copied = new File(target, "b.txt");
        // The toast gives the number of files copied and the destination folder; waiting for it
        // lets the copy finish first.
        TestViews.waitUntil(() -> "1 copied to target".equals(ShadowToast.getTextOfLatestToast()));
        // Copying leaves the source file in place.
        assertTrue(renamed.exists());

        // delete b.txt
        rowAction(root, "b.txt", "Delete ...");
        TestViews.press(TestViews.shownDialog("Delete"), DialogInterface.BUTTON_POSITIVE);
        assertFalse(renamed.exists());
        assertTrue(copied.exists());
        // Only the target folder is listed now.
        assertEquals(1, list.getAdapter().getCount());
    }

    /** Long-presses the file's row and picks the action in the list it offers. */
    private static void rowAction(View root, String fileName, String action) throws InterruptedException {
        // Waits for the row to appear, since the list may still be refreshing after the previous
        // action.
        TestViews.waitUntil(() -> row(root, fileName) != null);
        row(root, fileName).performLongClick();
        TestViews.chooseItem(TestViews.shownDialog("Select Action"), action);
    }

    private static View row(View root, String fileName) {
        // A row is any view whose class has the simple name FileEntryView and which holds the file
        // name as text; the result is null when no view matches.
        return TestViews.find(root, View.class, view -> view.getClass().getSimpleName().equals("FileEntryView")
                && TestViews.findText(view, fileName) != null);
    }
}
