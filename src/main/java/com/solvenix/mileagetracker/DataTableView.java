/*
 * Builds a vertical view with a caption text above an inner table, where each row starts with a
 * stretching label cell followed by end-aligned value cells. Callers add rows through the public
 * addRow, which turns each item into one column on a ModifiedTableRow. A string with line breaks
 * becomes a vertical stack of text views inside a single cell. Every cell and the caption come
 * from createProgressText, so they all share the dialog text appearance and the theme's enabled
 * text color.
 */
package com.solvenix.mileagetracker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.solvenix.mileagetracker.control.ColorThemes;
import com.solvenix.support.MyAppTextView;

public class DataTableView extends TableLayout {
  private final TextView caption;
  private final TableLayout tableLayout;
  
  public DataTableView(Context context) {
    this(context, null);
  }
  
  public DataTableView(Context context, AttributeSet attrs) {
    super(context, attrs);
    
    caption = createProgressText();
    tableLayout = new TableLayout(context);
    
    // Vertical orientation plus this addView order puts the caption above the inner table.
    setOrientation(VERTICAL);
    addView(caption);
    addView(tableLayout);

    // Sample rows are filled in only when the view is rendered in the layout editor, so the design
    // preview shows a populated table.
    if (this.isInEditMode()) {
      setCaptionText("This is the response from the server. As you can see there are two columns of data.\n");
      addRow("Data affected by update", " Heading2 ", " heading3 ");
      addRow("Time of day", " 11pm ", " 200 ");
      addRow("Time of day", " 12pm ", " 500 ");
      addRow("Time of day", " 1 am ", " 500 ");
    }
  }
  
  public void setCaptionText(String text) {
    caption.setVisibility(VISIBLE);
    caption.setText(text);
  }

  private ModifiedTableRow addRow(String progressText) {
    ModifiedTableRow row = new ModifiedTableRow(getContext());
    TextView progressView = createProgressText();
    // Weight 1 gives the label cell the leftover row width, which pushes the value columns toward
    // the end edge.
    row.addView(progressView, new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
    progressView.setText(progressText);
    tableLayout.addView(row);
    return row;
  }

  public ModifiedTableRow addRow(String progressText,  Object... items) {
    ModifiedTableRow row = addRow(progressText);
    for (Object value : items) {
      // View items are inserted as they are; anything else goes through String.valueOf, so 500
      // shows as "500" and a null item shows the text "null" rather than an empty cell.
      if (value instanceof View) {
        row.addColumn((View)value);
        
      } else {
        row.addColumn(String.valueOf(value));
      }
    }
    return row;
  }

  class ModifiedTableRow extends TableRow {
    public ModifiedTableRow(Context context) {
      super(context);
    }

    public ModifiedTableRow addColumn(long value) {
      return addColumn(String.valueOf(value));
    }

    public ModifiedTableRow addColumn(String value) {
      // A null string still adds an empty text view, so this row keeps the same column count as
      // the other rows.
      if (value == null) {
        addColumn(createProgressText());
        
      } else if (value.contains("\n")) {
        LinearLayout stackLayout = new LinearLayout(getContext());
        stackLayout.setOrientation(LinearLayout.VERTICAL);
        addColumn(stackLayout);

        // For example, "11pm\n200" gives two text views stacked in one cell. split drops trailing
        // empty pieces, so "a\n" yields only "a", while "a\n\nb" keeps an empty middle line.
        for (String valueSection : value.split("\n")) {
          TextView valueView = createProgressText();
          valueView.setText(valueSection);
          TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
          layoutParams.gravity = Gravity.END;
          stackLayout.addView(valueView, layoutParams);
          
        }
        
      } else {
        TextView progressView = createProgressText();
        progressView.setText(value);
        addColumn(progressView);
      }
      return this;
    }

    /**
     * Every value column goes through here, so all of them wrap their content and align to the end
     * side of their cell.
     */
    private ModifiedTableRow addColumn(View progressView) {
      TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      layoutParams.gravity = Gravity.END;
      addView(progressView, layoutParams);
      return this;
    }
  }
  
  private TextView createProgressText() {
    TextView progressView = new MyAppTextView(getContext());
    progressView.setTextAppearance(getContext(), android.R.style.TextAppearance_Theme_Dialog);
    progressView.setTextColor(ColorThemes.regularEnabledTextColor);
    return progressView;
  }
}
