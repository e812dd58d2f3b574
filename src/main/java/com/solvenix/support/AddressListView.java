/*
 * Shows a list of AddressData records, one row per address, where the user can open, select or
 * reclassify each entry. setData wraps the list in an inner ArrayAdapter whose constructor also
 * stores that list in the outer records field, so getView, setExpanded and the scroll listener all
 * read the list on screen. Each row is an AddressListViewItem built entirely in code: a bookmark
 * strip, a round category button, two address lines with statistics and error text, and a
 * selection checkbox. Row clicks, checkbox taps and category choices are passed to the hosting
 * AddressListViewActivity when the context is one, and are otherwise ignored.
 */
package com.solvenix.support;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatTextView;

import com.solvenix.mileagetracker.AddressListViewActivity;
import com.solvenix.mileagetracker.ContentViewAnimator;
import com.solvenix.mileagetracker.TripCategoryEnum;
import com.solvenix.mileagetracker.control.ColorThemes;
import com.solvenix.mileagetracker.control.Prop;
import com.solvenix.mileagetracker.data.AddressData;
import com.solvenix.milesfortax.R;
import com.solvenix.ui.ContentViewActivity;
import com.solvenix.util.DateUtil;
import com.solvenix.util.StringUtil;
import com.solvenix.util.UserUtil;

import java.util.ArrayList;
import java.util.List;

public class AddressListView extends ListView {
    /**
     * Points at the list given to the latest setData, because the adapter constructor reassigns
     * it; it is empty until then.
     */
    private List<AddressData> records = new ArrayList<>();
    /**
     * Applied only when getView builds a new row, so it must be set before setData to reach every
     * row.
     */
    private boolean showStatistics = true;
    private boolean bookMarkEnabled;
    /**
     * Like showStatistics, read only when a new row is built; recycled rows keep the line mode
     * they were built with.
     */
    private boolean singLineAddress = true;
    private ViewDataAdapter adapter;
    /**
     * Starts false, so the scroll listener is attached only through setSnapOnScroll(true).
     */
    private boolean snapOnScroll = false;

    public AddressListView(Context context) {
        this(context, null);
    }

    public AddressListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Lets focusable children such as the row checkbox take focus; with
        // FOCUS_AFTER_DESCENDANTS the list takes focus only when no child wants it.
        super.setItemsCanFocus(true);
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
        if (snapOnScroll) {
            setOnScrollListener(onScrollListener);
        }
        // In the layout editor preview, sample rows are loaded so the design shows content.
        if (isInEditMode()) {
            createSample();
        }
    }

    /**
     * Builds six records, because each sample string is added once by each loop, and loads them
     * through setData like real data.
     */
    private void createSample() {
        String address1 = "1234 Main Street,\nDallas TX, 75200";
        String address2 = "1235 Main Street,\nDallas TX, 75200";
        String address3 = "234 Jet Street,\nMelbourne\nAustralia\nSomewhere";
        String[] fakelArray = new String[]{address1, address2, address3};
        List<AddressData> records = new ArrayList<>();
        for (String s : fakelArray) {
            AddressData addressData = new AddressData(s);
            records.add(addressData);
        }
        for (String aFakelArray : fakelArray) {
            AddressData addressData = new AddressData(aFakelArray);
            records.add(addressData);
        }
        setData(records);
    }

    public void setData(List<AddressData> records) {
        // The first visible position is kept before the adapter is replaced and restored
        // afterwards, so reloading the data does not jump back to the top.
        int index = getFirstVisiblePosition();
        // Resource 0 is passed because getView builds every row in code and never inflates a
        // layout resource.
        adapter = new ViewDataAdapter(getContext(), 0, records);
        setAdapter(adapter);
        setSelection(index);
    }

    /**
     * Refreshes the rows after records were changed in place; does nothing before the first
     * setData.
     */
    public void dataModelChanged() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private class ViewDataAdapter extends ArrayAdapter<AddressData> {
        ViewDataAdapter(Context context, int resource, List<AddressData> data) {
            super(context, resource, data);
            // Sharing the list with the outer field keeps getView and setExpanded working on
            // exactly the data the adapter reports.
            records = data;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AddressData addressData;
            // Only a newly built row gets the statistics and line settings; a recycled convertView
            // is reused as it is and just receives new data below.
            if (convertView == null) {
                AddressListViewItem item = new AddressListViewItem(getContext(), null);
                item.setShowStatistics(showStatistics);
                item.setSingleLine(singLineAddress);
                convertView = item;
            }
            // Reads the outer records list, which is the same list the adapter was built with.
            addressData = records.get(position);
            AddressListViewItem row = (AddressListViewItem) convertView;
            row.setData(addressData);
            return convertView;
        }
    }

    public void setBookMarkEnabled(boolean bookMarkEnabled) {
        this.bookMarkEnabled = bookMarkEnabled;
    }

    /**
     * Sets the flag on every record in the current list and then redraws the rows in one pass.
     */
    public void setExpanded(boolean expaned) {
        for (AddressData addressData : records) {
            addressData.setExpanded(expaned);
        }
        dataModelChanged();
    }

    public void setSingLineAddress(boolean singLineAddress) {
        this.singLineAddress = singLineAddress;
    }

    public void setShowStatistics(boolean showStatistics) {
        this.showStatistics = showStatistics;
    }

    public class AddressListViewItem extends LinearLayout implements AttrNamespace {
        /**
         * Opaque blue in ARGB, used for the bookmark strip when the bookmark preference is on.
         */
        public static final int ITEM_REVIEWED_COLOR = 0xff0000ff;
        private TextView editText1;
        private TextView editText2;
        private TextView statisticsTextView;
        private CheckBox selectionCheckBox;
        private TextView errorTextView;
        private AppCompatRoundButton classificationButton;
        private AddressData address;
        private ReviewIndicator bookMark;
        /**
         * Set by setData and read by updateColoring to tint the row red.
         */
        private boolean hasErrors;

        @SuppressWarnings("unused")
        public AddressListViewItem(final Context context, AttributeSet attrs) {
            super(context, attrs);
            // 5 dp converted to pixels; reused as row padding, bookmark strip width and spacer
            // widths.
            int margin = AndroidLayoutUtil.toDips(context, 5);
            setOrientation(LinearLayout.HORIZONTAL);
            setPadding(0, margin, margin, margin);
            LinearLayout textArea = new LinearLayout(context);
            textArea.setOrientation(LinearLayout.VERTICAL);
            editText1 = createAddressLine(context, R.dimen.edit_drive_ItemValue_FontSize_Medium);
            editText1.setTypeface(null, Typeface.BOLD);
            editText2 = createAddressLine(context, R.dimen.edit_drive_ItemValue_FontSize_Medium);
            statisticsTextView = createAddressLine(context, R.dimen.edit_drive_ItemValue_FontSize_Small);
            errorTextView = createAddressLine(context, R.dimen.edit_drive_ItemValue_FontSize_Small);
            errorTextView.setTextColor(Color.RED);
            errorTextView.setTypeface(null, Typeface.BOLD);
            textArea.addView(editText1);
            textArea.addView(editText2);
            textArea.addView(statisticsTextView);
            textArea.addView(errorTextView);
            // 10 dp in pixels, applied below as the checkbox's right-hand padding.
            int selectionLeftMargin = AndroidLayoutUtil.toDips(context, 10);
            selectionCheckBox = new AppCompatCheckBox(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Centers the checkbox vertically within the row height.
            params.gravity = Gravity.CENTER_VERTICAL;
            selectionCheckBox.setPadding(0, 0, selectionLeftMargin, 0);

            classificationButton = new AppCompatRoundButton(context);
            classificationButton.setBorderColor(Color.WHITE);
            classificationButton.setButtonSizeDp(40);
            View.OnClickListener showClassification = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            };

            bookMark = new ReviewIndicator(context);
            // A color of 0 is fully transparent, so the strip keeps its width but shows nothing
            // when the preference is off.
            bookMark.setColor(Prop.getBoolean(context, "prefAddressListShowBookmarks") ? ITEM_REVIEWED_COLOR : 0);
            LinearLayout.LayoutParams bookMarkParams = new LinearLayout.LayoutParams(margin, LayoutParams.MATCH_PARENT);

            // Children are added left to right: spacer, bookmark strip, double spacer, category
            // button, spacer, text area, checkbox.
            addView(getSpacer(margin, null));

            addView(bookMark, bookMarkParams);

            addView(getSpacer(margin * 2, null));

            addView(classificationButton);
            addView(getSpacer(margin, null));

            // Weight 1 lets the text area take all remaining width, which pushes the checkbox to
            // the row's right end.
            addView(textArea, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            addView(selectionCheckBox, params);
            // A tap on the row outside its clickable children opens the editor for whichever
            // record the latest setData bound.
            OnClickListener editAddress = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getContext() instanceof AddressListViewActivity) {
                        AddressListViewActivity activity = (AddressListViewActivity) getContext();
                        activity.editAddress(address);
                    }
                }
            };
            setOnClickListener(editAddress);

            selectionCheckBox.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The checkbox has already toggled when onClick runs, so isChecked is the new
                    // state; storing it on the record lets setData restore it when the row is
                    // recycled.
                    boolean isChecked = selectionCheckBox.isChecked();
                    address.setSelected(isChecked);
                    if (getContext() instanceof AddressListViewActivity) {
                        AddressListViewActivity activity = (AddressListViewActivity) getContext();
                        activity.itemSelected(address);
                    }
                }
            });

            classificationButton.setOnClickListener(new View.OnClickListener() {
                // Holds the shown dialog so the choice listener can dismiss it; show() assigns it
                // before any choice can be tapped.
                AlertDialog panel;

                @Override
                public void onClick(View v) {
                    List<String> categories = new ArrayList<>();
                    int index = 0;
                    int categoryIndex = 0;
                    // Lists all categories in enum order; categoryIndex marks the record's current
                    // one, and if none matches the first entry stays preselected.
                    for (TripCategoryEnum categoryEnum : TripCategoryEnum.values()) {
                        categories.add(categoryEnum.name());
                        if (StringUtil.stringEquals(categoryEnum.name(), address.getCategory())) {
                            categoryIndex = index;
                        }
                        index++;
                    }
                    final AlertDialog.Builder popDialog = new AlertDialog.Builder(context);
                    popDialog.setCancelable(true);
                    popDialog.setTitle("Select classification for Address");
                    popDialog.setSingleChoiceItems(categories.toArray(new String[0]), categoryIndex, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // which indexes categories, which follows enum order.
                            String newCategory = categories.get(which);
                            panel.dismiss();
                            if (context instanceof AddressListViewActivity) {
                                AddressListViewActivity activity = (AddressListViewActivity) context;
                                activity.changeAddressCategory(address, newCategory);
                            }
                            // Only this row is redrawn; the icon is read from
                            // address.getCategory(), so it shows the new choice once
                            // changeAddressCategory has stored it on the record.
                            updateClassificationIcon();
                            updateColoring();
                        }
                    });
                    panel = popDialog.show();
                    ContentViewActivity.setPanel(getContext(), panel);
                }
            });

            // Skipped in the layout preview; updateColoring later replaces this background in
            // every setData.
            if (!isInEditMode()) {
                setBackground(ContentViewAnimator.getAdaptiveRippleDrawable());
            }
        }

        /**
         * A fixed-width, full-height blank view; all three calls here pass a null click listener.
         */
        private View getSpacer(int margin, View.OnClickListener onClick) {
            View spacer = new View(AddressListViewItem.this.getContext());
            spacer.setLayoutParams(new LinearLayout.LayoutParams(margin, LayoutParams.MATCH_PARENT));
            spacer.setOnClickListener(onClick);
            return spacer;
        }

        /**
         * Each line shows one to two lines of text, takes the full width, and gets its pixel size
         * from the given dimension resource.
         */
        public AppCompatTextView createAddressLine(Context context, int resourceId) {
            AppCompatTextView textEdit = new MyAppTextView(context);
            textEdit.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            textEdit.setMaxLines(2);
            textEdit.setMinLines(1);
            AndroidLayoutUtil.setTextSizeFromDimension(textEdit, resourceId);
            return textEdit;
        }

        /**
         * Called by getView for new and recycled rows alike, so every field is reset here,
         * including hiding the error line when the record is fine.
         */
        public void setData(AddressData data) {
            address = data;
            selectionCheckBox.setChecked(data.isSelected());
            setAddressText(address.getFormattedAddress());
            // An error is shown only when exactly one coordinate is zero: lat 32.7 with lng 0 is
            // an error, while both zero or both non-zero is not.
            hasErrors = (address.getLng() == 0 && address.getLat() != 0) || (address.getLng() != 0 && address.getLat() == 0);
            if (hasErrors) {
                errorTextView.setVisibility(VISIBLE);
                String error = "location error (" + UserUtil.fCords(address.getLat()) + ", " + UserUtil.fCords(address.getLng()) + ") tap to resolve";
                errorTextView.setText(error);
            } else {
                errorTextView.setVisibility(GONE);
            }
            updateClassificationIcon();
            updateColoring();
        }

        // The first newline or comma splits the address into two display lines
        private void setAddressText(String rawAddress) {
            if (rawAddress == null) {
                editText1.setText("");
                editText2.setText("");
                return;
            }
            StringBuilder line1 = new StringBuilder();
            StringBuilder line2 = new StringBuilder();
            char[] characters = rawAddress.toCharArray();
            StringBuilder line = line1;
            for (char ch : characters) {
                if ((ch == '\n' || ch == ',') && line == line1) {
                    line = line2;
                } else {
                    line.append(ch);
                }
            }
            editText1.setText(line1.toString().trim());
            editText2.setText(line2.toString().trim());
        }

        /**
         * Order matters: the review shading or ripple is set first and the error tint last,
         * because the last background call wins.
         */
        private void updateColoring() {
            Context context = getContext();
            long reviewDate = address.getReviewDate();
            bookMark.setReviewDate(reviewDate);
            if (Prop.getBoolean(context, "prefAddressListShadeReviewed")) {
                // A positive review date marks the record as reviewed; otherwise the background is
                // cleared to transparent.
                if (reviewDate > 0)
                    setBackgroundColor(ColorThemes.reviewedBackgroundColor);
                else {
                    setBackgroundColor(0);
                }
            } else {
                setBackground(isInEditMode() ? null : ContentViewAnimator.getAdaptiveRippleDrawable());
            }
            if (hasErrors) {
                // Translucent red in ARGB laid over the row when its coordinates are inconsistent.
                setBackgroundColor(0x22ff0000);
            }
            invalidate();
        }

        /**
         * The button shows the category letter on the category color; the statistics line shows
         * the category, plus the last-used date when one is recorded.
         */
        public void updateClassificationIcon() {
            TripCategoryEnum tripCategoryEnum = TripCategoryEnum.fromString(address.getCategory());
            classificationButton.setTextColor(Color.WHITE);
            classificationButton.setText(tripCategoryEnum.getCategoryLetterString());
            classificationButton.setInnerFillColor(tripCategoryEnum.getColor());

            // A last-used date of 0 means none is recorded, so only the category is shown.
            if (address.getLastUsedDate() == 0) {
                String statistics = address.getCategory();
                statisticsTextView.setText(statistics);
            } else {
                String statistics = address.getCategory() + ", Last used: " + DateUtil.formatDateOnlyWithLocale(address.getLastUsedDate());
                statisticsTextView.setText(statistics);
            }
        }

        public void setShowStatistics(boolean showStatistics) {
            if (showStatistics) {
                statisticsTextView.setVisibility(VISIBLE);
            } else {
                statisticsTextView.setVisibility(GONE);
            }
        }

        public void setSingleLine(boolean singLineAddress) {
            editText1.setSingleLine(singLineAddress);
            editText2.setSingleLine(singLineAddress);
        }
    }

    /**
     * After a fling ends with the top row partly scrolled off, waits about 100 ms and then
     * smooth-scrolls so that row is fully shown.
     */
    AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
        // Becomes true when a fling starts and is cleared on the next non-fling state, so only
        // scrolls that went through a fling can snap.
        boolean snapToTop;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (scrollState != SCROLL_STATE_FLING) {
                if (snapToTop) {
                    final ListView listView = (ListView) view;
                    final int firstVisibleItem = listView.getFirstVisiblePosition();
                    final int lastVisibleItem = listView.getLastVisiblePosition();
                    // A negative top on the first child means the first visible row is partly
                    // above the list's top edge.
                    if (listView.getChildAt(0).getTop() < 0 && lastVisibleItem < records.size()) {
                        // A 100 ms total with an empty onTick acts as a short delay; the scroll
                        // runs in onFinish.
                        CountDownTimer timer = new CountDownTimer(100, 500) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                            }

                            @Override
                            public void onFinish() {
                                listView.smoothScrollToPosition(firstVisibleItem);
                            }
                        };
                        timer.start();
                    }
                }
                snapToTop = false;
            } else {
                snapToTop = true;
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }
    };

    /**
     * Passing true attaches the listener; passing false only stores the flag and leaves an
     * attached listener in place.
     */
    public void setSnapOnScroll(boolean snapOnScroll) {
        this.snapOnScroll = snapOnScroll;
        if (snapOnScroll) {
            setOnScrollListener(onScrollListener);
        }
    }
}
