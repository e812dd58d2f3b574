/*
 * Opens a small JSON file from the file browser in the text viewer and checks the viewer's
 * formatting, search and wrap. The browser row is clicked to capture the viewer's intent, and the
 * viewer is built from that intent. Menu items are fired through menu, which builds and prepares a
 * fresh options menu on each call, so their enabled states match the viewer's current state.
 */
package com.solvenix.mileagetracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.HorizontalScrollView;

import com.solvenix.milesfortax.R;
import com.solvenix.support.ClearableEditTextSearchBar;
import com.solvenix.support.MyAppTextView;
import com.solvenix.support.ScrollingTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import java.io.File;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
public class FileTextViewerTest {

    @Test
    public void jsonFileOpenedInTheFileBrowserIsShownAsTextWithSearchAndWrap() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File folder = new File(context.getFilesDir(), "browse");
        assertTrue(folder.mkdirs());
        try (FileWriter writer = new FileWriter(new File(folder, "drive.json"))) {
            // The value Seattle appears twice, in origin and destination; the search below counts
            // these two.
            writer.write("{\"origin\":\"600 4th Ave, Seattle\",\"destination\":\"747 Broadway, Seattle\",\"note\":\"doctor visit\"}");
        }
        FileBrowserActivity browser = Robolectric.buildActivity(FileBrowserActivity.class,
                FileBrowserActivity.createFileBrowserIntent(context, folder)).setup().get();
        View row = TestViews.findText(browser.findViewById(android.R.id.content), "drive.json");
        // Climbs from the file name's text view up to the FileEntryView row around it, which is
        // the view that gets clicked.
        while (!row.getClass().getSimpleName().equals("FileEntryView")) {
            row = (View) row.getParent();
        }
        row.performClick();
        Intent open = shadowOf(browser).getNextStartedActivity();
        assertEquals(FileBrowserTextViewerActivity.class.getName(), open.getComponent().getClassName());

        FileBrowserTextViewerActivity viewer = Robolectric.buildActivity(FileBrowserTextViewerActivity.class, open).setup().get();
        View root = viewer.findViewById(android.R.id.content);
        ScrollingTextView text = TestViews.find(root, ScrollingTextView.class);
        // the JSON is shown formatted, one field a line
        assertEquals("drive.json", viewer.getTitle().toString());
        String shown = TestViews.find(text, MyAppTextView.class).getText().toString();
        // The text is shown pretty-printed: the opening brace on its own line, and fields indented
        // four spaces with unquoted keys.
        assertTrue(shown, shown.startsWith("{\n") && shown.contains("\n    note: \"doctor visit\",\n"));

        // search: the bar opens from the menu, the keyboard's search key marks the matches and
        // steps to the first
        ClearableEditTextSearchBar searchBar = TestViews.find(root, ClearableEditTextSearchBar.class);
        assertFalse(searchBar.isShown());
        viewer.onOptionsItemSelected(menu(viewer).findItem(R.id.menu_show_search_bar));
        assertTrue(searchBar.isShown());
        EditText field = TestViews.find(searchBar, EditText.class);
        field.setText("seattle");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // When case is ignored, seattle matches both Seattle values, which gives 1 of 2 with the
        // first selected.
        TestViews.waitUntil(() -> TestViews.findText(searchBar, "1 of 2") != null);
        TestViews.findText(searchBar, "Match Case").performClick();
        // With Match Case on, the lowercase query matches neither value.
        TestViews.waitUntil(() -> TestViews.findText(searchBar, "0 occurrences") != null);

        // wrap: the text starts unwrapped in a sideways scroller
        assertNotNull(TestViews.find(text, HorizontalScrollView.class));
        // Unwrap is disabled while the text is unwrapped; after wrapping, the scroller is removed
        // and wrap is disabled in turn.
        assertFalse(menu(viewer).findItem(R.id.menu_item_unwrap_text).isEnabled());
        viewer.onOptionsItemSelected(menu(viewer).findItem(R.id.menu_item_wrap_text));
        assertNull(TestViews.find(text, HorizontalScrollView.class));
        assertFalse(menu(viewer).findItem(R.id.menu_item_wrap_text).isEnabled());
        viewer.onOptionsItemSelected(menu(viewer).findItem(R.id.menu_item_unwrap_text));
        // Unwrapping puts the text back inside a horizontal scroller.
        assertNotNull(TestViews.find(text, HorizontalScrollView.class));
    }

    /**
     * The viewer's own options menu, prepared as the action bar does.
     */
    private static RoboMenu menu(FileBrowserTextViewerActivity viewer) {
        // A new RoboMenu is made on each call and passed through onCreateOptionsMenu and then
        // onPrepareOptionsMenu, so its items reflect the viewer's state at this call.
        RoboMenu menu = new RoboMenu(viewer);
        viewer.onCreateOptionsMenu(menu);
        viewer.onPrepareOptionsMenu(menu);
        return menu;
    }
}
