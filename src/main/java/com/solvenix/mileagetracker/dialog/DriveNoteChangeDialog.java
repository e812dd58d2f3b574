/*
 * Builds an alert dialog for editing a drive note: a text field sits above a radio list of notes
 * from earlier drives. The constructor starts a background read of drive records. When the read
 * finishes, the notes are deduplicated, sorted newest first and stored in allProposals, and then
 * the list is rebuilt. Each change to the text also calls fillSelected, which filters the
 * proposals by the typed words and caps the list at LIMIT_ROWS. Tapping a proposal copies its text
 * into the field. The Change button passes the field text to the abstract changeDriveNote.
 */
package com.solvenix.mileagetracker.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatRadioButton;

import com.solvenix.log.Syslog;
import com.solvenix.mileagetracker.BackgroundTask;
import com.solvenix.mileagetracker.data.DriveDataManager;
import com.solvenix.mileagetracker.data.DriveIndexRecord;
import com.solvenix.support.AndroidLayoutUtil;
import com.solvenix.support.AppCompatMoreLessTextView;
import com.solvenix.support.BorderLinearLayout;
import com.solvenix.support.ClearableEditText;
import com.solvenix.support.TextChangeListener;
import com.solvenix.ui.ButtonNames;
import com.solvenix.ui.ContentViewActivity;
import com.solvenix.util.DateUtil;
import com.solvenix.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Edit drive note dialog
 */
abstract public class DriveNoteChangeDialog implements ButtonNames {

    /**
     * The maximum number of proposals shown at once, both with and without a search.
     */
    private static final int LIMIT_ROWS = 30;
    private static final String MATCHING_TEXT = "Enter new drive note or select from previous notes. " +
            "You can edited after selection to create a new note.";

    private final ContentViewActivity context;

    /**
     * Stays empty until the background task's onPostExecute fills it. It is cleared and refilled
     * in place rather than replaced, because the field is final.
     */
    private final DescriptionArray allProposals = new DescriptionArray();

    private final ClearableEditText descriptionEditText;
    private final RadioGroup radioGroupLayout;
    /**
     * Replaced on each fillSelected call. It holds the proposals that createRadioList turns into
     * buttons.
     */
    private DescriptionArray output = new DescriptionArray();

    public DriveNoteChangeDialog(final ContentViewActivity context, String currentDescription) {

        this.context = context;

        // Starts the load before the views are built. Proposals appear only after the task
        // completes and calls fillSelected again.
        getProposals();

        //a container layout for the popup
        ScrollView scrollLayout = new ScrollView(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        AndroidLayoutUtil.setPaddingDips(layout, 10, 1, 10, 0);
        scrollLayout.addView(layout);

        //editable field

        BorderLinearLayout inputLayout = new BorderLinearLayout(context);
        descriptionEditText = new ClearableEditText(context);
        inputLayout.addView(descriptionEditText);
        layout.addView(inputLayout);

        //a layout for the proposals
        radioGroupLayout = new RadioGroup(context);
        layout.addView(radioGroupLayout);

        descriptionEditText.setLines(3);
        descriptionEditText.requestTextFocus();
        if (currentDescription != null) {
            descriptionEditText.setText(currentDescription);
            int length = descriptionEditText.length();
            // Moves the cursor to the end of the existing note so that typing continues it.
            descriptionEditText.setSelection(length, length);
        }

        // Registered after the initial setText. Each later edit refilters the proposal list.
        descriptionEditText.addTextChangedListener(new TextChangeListener() {
            @Override
            public void afterTextChanged(Editable s) {
                fillSelected();
            }
        });

        // Fills the list for the initial text. allProposals may still be empty here, which yields
        // no rows and no header text.
        fillSelected();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Change Drive Note");
        builder.setView(scrollLayout);
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        builder.setPositiveButton("Change", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                // The note is taken from the field when Change is pressed. A radio selection only
                // matters through the text it copied into the field.
                changeDriveNote(descriptionEditText.getText());
            }
        });
        AlertDialog panel = builder.create();
        context.setPanel(panel);
        panel.show();
    }

    private synchronized void fillSelected() {

        // Lowercases the input and splits it into words of letters or digits. If no such words are
        // found, the list falls back to the unfiltered proposals.
        String[] search = StringUtil.splitWordsLettersOrDigits(descriptionEditText.getText().toLowerCase());

        output = new DescriptionArray();

        if (search.length == 0) {
            // With no search words, the first LIMIT_ROWS proposals are shown. Since allProposals
            // is sorted by date, these are the most recently used notes.
            output.addAll(allProposals.limit(LIMIT_ROWS));
        } else {
            for (DescriptionItem item : allProposals) {
                String itemNameLowerCase = item.getDescription().toLowerCase();
                // Both sides are lowercased, so matching ignores case.
                if (StringUtil.containsAllWordsInOrder(itemNameLowerCase, search)) {
                    output.add(item);
                }
            }
            // Capping happens after filtering, so matches beyond the first LIMIT_ROWS proposals
            // are still found.
            output = output.limit(LIMIT_ROWS);
        }
        createRadioList();
    }

    private void createRadioList() {

        // The old buttons are removed before adding new ones, so repeated fills do not stack up.
        radioGroupLayout.removeAllViews();

        // The instruction text is added only when at least one proposal matches.
        if (!output.isEmpty()) {
            TextView textView = new AppCompatMoreLessTextView(context);
            textView.setText(MATCHING_TEXT);
            radioGroupLayout.addView(textView);

            for (DescriptionItem item : output) {
                RadioButtonItem radioButtonItem = new RadioButtonItem(item);
                AndroidLayoutUtil.setPaddingDips(radioButtonItem, 10);
                radioGroupLayout.addView(radioButtonItem);
            }
        }
    }

    public abstract void changeDriveNote(String newValue);

    private void getProposals() {

        BackgroundTask task = new BackgroundTask(context) {

            final DescriptionArray proposals = new DescriptionArray();

            @Override
            protected void doInBackground() throws Exception {

                // A lower bound of -1 combined with the current time as the upper bound asks for
                // every record up to now.
                long fromDate = -1;
                long toDate = System.currentTimeMillis();

                List<DriveIndexRecord> records = DriveDataManager.readIndexRecords(DriveNoteChangeDialog.this.context, fromDate, toDate);
                for (DriveIndexRecord record : records) {
                    String description = record.getNote();
                    // Drives without a note are skipped, so empty proposals never appear.
                    if (StringUtil.isEmpty(description)) {
                        continue;
                    }
                    // Duplicate notes are kept here, each with its own travel date. They are
                    // merged in onPostExecute.
                    proposals.add(new DescriptionItem(description, record.getTravelDate()));
                }
            }

            @Override
            protected void onException(Exception ex) {
                Syslog.e(ex);
            }

            @Override
            protected void onPostExecute() {

                allProposals.clear();
                // unique must run before sortByDate, because it raises each kept item's date to
                // the latest date of its duplicates. Example: "Office" on day 1 and on day 5
                // becomes one item dated day 5, which is then sorted by that date.
                allProposals.addAll(proposals.unique().sortByDate());

                fillSelected();
            }
        };
        task.start();
    }

    /**
     * A note text paired with the latest travel date seen for it.
     */
    private static class DescriptionItem {

        String description;
        /**
         * Not final, because DescriptionArray.unique overwrites it with a later date from a
         * duplicate.
         */
        long latestDate;

        DescriptionItem(String description, long latestDate) {
            this.description = description;
            this.latestDate = latestDate;
        }

        public String getDescription() {
            return description;
        }

        @Override
        public String toString() {
            // Produces, for example, "2020-01-31 Office". The radio buttons show getDescription
            // instead, so this form is not used for them.
            String date = DateUtil.getLocalTimeFormatter("yyyy-MM-dd").format(latestDate);
            return date + " " + description;
        }
    }

    private static class DescriptionArray extends ArrayList<DescriptionItem> {

        private static final long serialVersionUID = 1L;

        /**
         * Keeps the first item for each distinct note text, using exact case-sensitive equality,
         * and preserves list order. The kept item takes the newest date among its duplicates. The
         * kept items are the same objects, so their dates change in the source list too.
         */
        DescriptionArray unique() {

            DescriptionArray output = new DescriptionArray();
            Map<String, DescriptionItem> index = new HashMap<>();

            for (DescriptionItem item : this) {
                String description = item.getDescription();
                DescriptionItem indexItem = index.get(description);
                if (indexItem == null) {
                    index.put(description, item);
                    output.add(item);
                    continue;
                }
                if (indexItem.latestDate < item.latestDate) {
                    indexItem.latestDate = item.latestDate;
                }
            }
            return output;
        }

        /**
         * Returns this same list when it already fits. Otherwise it returns a new list of the
         * first rows items. Example: 45 items with rows 30 gives the first 30.
         */
        public DescriptionArray limit(int rows) {

            if (size() <= rows) {
                return this;
            }
            DescriptionArray rtn = new DescriptionArray();
            int count = 0;
            for (DescriptionItem item : this) {
                if (count >= rows) {
                    break;
                }
                count++;
                rtn.add(item);
            }
            return rtn;
        }

        /**
         * Sorts in place and returns this, so calls can be chained.
         */
        DescriptionArray sortByDate() {
            Collections.sort(this, new Comparator<DescriptionItem>() {
                @Override
                public int compare(DescriptionItem o1, DescriptionItem o2) {
                    // The arguments are swapped, which sorts descending, with the newest date
                    // first.
                    return DateUtil.longCompare(o2.latestDate, o1.latestDate);
                }
            });
            return this;
        }
    }

    /**
     * An inner class, so it can reach the activity and the text field of the enclosing dialog.
     */
    private class RadioButtonItem extends AppCompatRadioButton {

        DescriptionItem proposal;

        public RadioButtonItem(DescriptionItem proposal) {
            super(context);
            this.proposal = proposal;
            // Long notes are cut to one line so that each proposal takes a single row.
            setSingleLine();
            setLines(1);
            setText(proposal.getDescription());

            setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Replaces the field text with the whole proposal, which the user can then
                    // edit into a new note.
                    descriptionEditText.setValue(proposal.getDescription());
                }
            });
        }
    }
}
