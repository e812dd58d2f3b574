/*
 * Shows a text or JSON file, or a string passed in the intent, in a scrolling text view with a
 * hideable search bar above it. onCreate builds the layout and wires the search bar's text, IME
 * and button events to the view's find methods. It then loads content from the "FILE" extra,
 * pretty-printing JSON, or falls back to the "DATA" extra. Search state lives in the
 * ScrollingTextView: findMatchingText marks occurrences, and findNext and findPrev step a marker
 * through them, reporting the position in the bar's message.
 */
package com.solvenix.mileagetracker;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.solvenix.datatools.bio.BufferedFileInputStream;
import com.solvenix.datatools.property.PropertyData;
import com.solvenix.log.Syslog;
import com.solvenix.milesfortax.R;
import com.solvenix.support.ClearableEditText;
import com.solvenix.support.ClearableEditTextSearchBar;
import com.solvenix.support.ScrollingTextView;
import com.solvenix.support.TextChangeListener;
import com.solvenix.ui.ContentViewActivity;
import com.solvenix.ui.UIEIgnored;
import com.solvenix.util.StringUtil;

import java.io.File;
import java.io.InputStream;
import java.util.List;

@UIEIgnored
public class FileBrowserTextViewerActivity extends ContentViewActivity {
    private ScrollingTextView       textView;
    private ClearableEditTextSearchBar searchBar;
    private LinearLayout searchBarLayout;
    /**
     * Byte count above which readFile does not read the whole file and instead reads only a fixed
     * 262144-byte prefix.
     */
    public static final int SIZE_LIMIT = 2040000;

    /** {@inheritDoc} */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // createContentView assigns textView, searchBar and searchBarLayout, so it must run before
        // any of the calls below that use them.
        setContentView(createContentView());

        textView.setSmoothScrolling(true);

        textView.setSizeFromDimension(R.dimen.edit_drive_label_small);

        // The search bar starts hidden; the show-search-bar menu item toggles it.
        searchBarLayout.setVisibility(View.GONE);
        ClearableEditText editText = searchBar.getEditText();

        // Each edit resets the marker position and updates the target text, but occurrences are
        // not re-marked until findMatchingText runs.
        editText.addTextChangedListener(new TextChangeListener() {
            @Override
            public void afterTextChanged(Editable editable) {
                textView.resetMarker();
                textView.setTextToFind(searchBar.getText());
            }
        });

        editText.setImeSearchListener(new ClearableEditText.ChangeListener() {
            @Override
            public void performImeAction() {
                // Pressing the keyboard's search key cancels any pending timer, re-marks the
                // matches and advances to the next one, after the keyboard is hidden.
                hideKeyBoard(new Runnable() {
                    @Override
                    public void run() {
                        cancelTimer();
                        findMatchingText();
                        findNext();
                    }
                });
            }
        });

        searchBar.getFindNextButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findNext();
            }
        });

        searchBar.getFindPrevButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findPrev();
            }
        });


        // Changing the search options re-runs the marking, so the count shown reflects the current
        // match-case and match-word settings.
        searchBar.setSearchOptionsClickHandler(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findMatchingText();
            }
        });

        // A File extra takes precedence; the DATA string is shown only when no file was passed,
        // and in that case the title is left unchanged.
        File file = (File) getIntent().getSerializableExtra("FILE");
        if (file != null) {
            String lowerName = file.getName().toLowerCase();
            setTitle(file.getName());
            // Files named .json are parsed and re-serialised with indentation; if parsing throws,
            // the error is logged and the view stays empty. Other files go through readFile, which
            // has its own size cap and JSON detection.
            if (lowerName.endsWith(".json")) {
                try {
                    PropertyData data = new PropertyData(file);
                    textView.setText(data.toJSON(true));
                }catch (Exception err) {
                    Syslog.e(err);
                }

            } else {
                readFile(file);
            }
            return;
        }else {
            String data = getIntent().getStringExtra("DATA");
            textView.setText(data);

            return;
        }


    }

    /**
     * Builds a vertical column: a wrapper holding the search bar, so it can be hidden as one unit,
     * sits above the text view.
     */
    private LinearLayout createContentView() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        searchBarLayout = new LinearLayout(this);
        searchBarLayout.setOrientation(LinearLayout.VERTICAL);
        searchBar = new ClearableEditTextSearchBar(this);
        searchBarLayout.addView(searchBar);
        layout.addView(searchBarLayout);

        layout.addView(textView = new ScrollingTextView(this));
        return layout;
    }

    private void readFile(File file) {
        InputStream in = null;
        try {
            in = new BufferedFileInputStream(file);
            // available() is taken as the file's length, and the whole buffer is filled by a
            // single read call.
            int size = in.available();
            // Example: a 3,000,000-byte file exceeds the limit, so only its first 262144 bytes are
            // allocated and shown; a 2,000,000-byte file is read whole.
            if (size > SIZE_LIMIT) {
                makeToast("File is too large " + size + " limited to 256K");
                size = 262144;
            }
            byte [] data = new byte[size];
            // A short read is only logged; the buffer is still shown, with any unread tail left as
            // zero bytes.
            if (in.read(data) != size) {
                Syslog.e("unable to read "+size+" "+ file);
            }
            searchBar.setMessage("File size: "+size);
            // Content whose first byte is '{' is treated as JSON and pretty-printed; buffers of 0
            // or 1 byte skip the check. If parsing fails, the raw bytes are kept.
            if (size>1) {
                if (data[0] == '{') {
                    try {
                        PropertyData propData = new PropertyData(data);

                        data = propData.toJSON(true).getBytes();
                    } catch (Exception err) {
                        Syslog.w("could not format data as json " + file+"\n"+err);
                    }
                }
            }
            String text = null;
            // Decodes as UTF-8, falling back to the platform default charset if that encoding name
            // is rejected.
            try {
                text = new String(data, "UTF8");
            } catch (Exception uu) {
                text = new String(data);
            }
            textView.setText(text);
        } catch (Exception err) {
            Syslog.e(err);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception closeErr) {
                    Syslog.e(closeErr);
                }
            }
        }
    }


    public synchronized void timeSearchStart(int userTime) {

    }


    /**
     * Stops the countdown timer if one is set and clears the reference; with no timer set, the
     * field simply stays null.
     */
    public synchronized void cancelTimer() {
        if (timer != null) {
            timer.cancel();
        }
        timer = null;
    }

    private CountDownTimer timer;

    /**
     * Starts this viewer for a file; the File travels as a Serializable extra under the "FILE" key
     * that onCreate reads.
     */
    public static void openAsText(ContentViewActivity activity, File file) {
        Intent intent = new Intent(activity, FileBrowserTextViewerActivity.class);
        intent.putExtra("FILE", file);
        activity.startActivity(intent);

    }

    /** {@inheritDoc} */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_simple_text_editor, menu);

        return super.onCreateOptionsMenu(menu);
    }

    /** {@inheritDoc} */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Help opens a fixed page. The search-bar item toggles visibility and focuses the field
        // when showing it. The wrap items switch line wrapping. Unknown items go to the
        // superclass.
        if (itemId == R.id.menu_item_help) {
            startHelpActivity("activity_simple_text_editor.html");
            return true;
        } else if (itemId == R.id.menu_show_search_bar){
            if (searchBarLayout.getVisibility() == View.VISIBLE) {
                searchBarLayout.setVisibility(View.GONE);
            } else {
                searchBarLayout.setVisibility(View.VISIBLE);
                searchBar.requestTextFocus();
            }
            return true;
        } else if (itemId == R.id.menu_item_unwrap_text) {
            textView.setWrapped(false);
            return true;
        } else if (itemId == R.id.menu_item_wrap_text) {
            textView.setWrapped(true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Only the option that would change the current wrap state is enabled: when wrapped,
        // unwrap is enabled and wrap disabled, and vice versa.
        boolean on = textView.isWrapped();
        MenuContentAppender.setMenuEnabled(menu, !on, R.id.menu_item_wrap_text);
        MenuContentAppender.setMenuEnabled(menu, on, R.id.menu_item_unwrap_text);
        return super.onPrepareOptionsMenu(menu);
    }

    public void findMatchingText() {
        // Runs after the keyboard is hidden. It applies the bar's match-case and match-word
        // options, marks every occurrence and reports the count. It then scrolls so the end offset
        // of the first occurrence is visible.
        hideKeyBoard(new Runnable() {
            @Override
            public void run() {
                textView.setMatchCase(searchBar.isMatchCaseEnabled());
                textView.setMatchWord(searchBar.isMatchWordEnabled());
                String searchText = searchBar.getText();
                textView.setTextToFind(searchText);

                textView.markMatchingText();
                List<StringUtil.SearchMarkUp> markUps = textView.getOccurrences();
                searchBar.setMessage(""+markUps.size()+" occurrences");
                if (!markUps.isEmpty()) {
                    StringUtil.SearchMarkUp markups = markUps.get(0);
                    int stop = markups.stop;
                    textView.bringPointIntoView(stop);
                }
            }
        });
    }

    /**
     * Advances the view's search marker and shows it as "marker of total"; how the marker is
     * numbered is decided by ScrollingTextView.
     */
    public void findNext() {
        hideKeyBoard(searchBar, new Runnable() {
            @Override
            public void run() {
                textView.findNext();
                List<StringUtil.SearchMarkUp> markUps = textView.getOccurrences();
                searchBar.setMessage(textView.getSearchMarker() + " of " + markUps.size());
            }
        });
    }

    /**
     * Mirror of findNext that steps the marker backwards.
     */
    public void findPrev() {
        hideKeyBoard(searchBar, new Runnable() {
            @Override
            public void run() {
                textView.findPrev();
                List<StringUtil.SearchMarkUp> markUps = textView.getOccurrences();
                searchBar.setMessage(textView.getSearchMarker() + " of " + markUps.size());
            }
        });
    }

    /**
     * Removes the highlight markers and hides the search bar; the text and its wrap state stay as
     * they are.
     */
    public void close(View view) {
        textView.clearMarkers();
        searchBarLayout.setVisibility(View.GONE);

    }
}
