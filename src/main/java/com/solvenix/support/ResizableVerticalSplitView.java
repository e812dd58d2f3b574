package com.solvenix.support;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Vertical split: the views given in the layout form the upper pane, a view set in code the lower
 * one. In split mode each pane has a header, and dragging the header of the lower pane moves the
 * split. Otherwise only the upper pane shows, filling the view.
 */
public class ResizableVerticalSplitView extends LinearLayout {

    private final TextView upperHeader;
    private final TextView resizeHeader;
    private final FrameLayout upperPane;
    private final FrameLayout lowerPane;
    private boolean splitViewMode;
    /**
     * Fixed height of the upper pane in px; 0 shares the height evenly between the panes.
     */
    private int upperHeight;
    private float dragStartY;
    private int dragStartHeight;

    public ResizableVerticalSplitView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        upperHeader = createHeader(context);
        resizeHeader = createHeader(context);
        upperPane = new FrameLayout(context);
        lowerPane = new FrameLayout(context);
        resizeHeader.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return dragSplit(event);
            }
        });
    }

    private static TextView createHeader(Context context) {
        TextView header = new TextView(context);
        header.setTextColor(Color.WHITE);
        header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        AndroidLayoutUtil.setPaddingDips(header, 5);
        return header;
    }

    /**
     * Moves the children from the layout into the upper pane and adds the headers and the lower
     * pane around it.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        while (getChildCount() > 0) {
            View child = getChildAt(0);
            removeViewAt(0);
            upperPane.addView(child);
        }
        addView(upperHeader, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(upperPane);
        addView(resizeHeader, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(lowerPane, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        applyMode();
    }

    public void setUpperHeaderTitle(String title) {
        upperHeader.setText(title);
    }

    public void setResizeHeaderTitle(String title) {
        resizeHeader.setText(title);
    }

    public void setUpperHeaderBackgroundColor(int color) {
        upperHeader.setBackgroundColor(color);
    }

    public void setResizeHeaderBackground(int color) {
        resizeHeader.setBackgroundColor(color);
    }

    /**
     * Puts the view into the lower pane; null empties it.
     */
    public void setLowerView(View view) {
        lowerPane.removeAllViews();
        if (view != null) {
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            lowerPane.addView(view, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    public void setSplitViewMode(boolean splitViewMode) {
        this.splitViewMode = splitViewMode;
        applyMode();
    }

    /**
     * In split mode, keeps the upper pane at the height it has now once it has been laid out, so
     * the lower pane gives way when the space shrinks. A height already fixed stays.
     */
    public void saveHeightOfUpperViewWithCheck() {
        if (splitViewMode && upperHeight == 0 && upperPane.getHeight() > 0) {
            upperHeight = upperPane.getHeight();
            applyMode();
        }
    }

    private void applyMode() {
        int headers = splitViewMode ? VISIBLE : GONE;
        upperHeader.setVisibility(headers);
        resizeHeader.setVisibility(headers);
        lowerPane.setVisibility(headers);
        if (splitViewMode && upperHeight > 0) {
            upperPane.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, upperHeight));
        } else {
            upperPane.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        }
    }

    private boolean dragSplit(MotionEvent event) {
        if (!splitViewMode) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragStartY = event.getRawY();
                dragStartHeight = upperPane.getHeight();
                return true;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // Both panes keep at least the height of a header.
                int min = resizeHeader.getHeight();
                int max = getHeight() - upperHeader.getHeight() - 2 * resizeHeader.getHeight();
                int height = dragStartHeight + (int) (event.getRawY() - dragStartY);
                upperHeight = Math.max(min, Math.min(max, height));
                applyMode();
                return true;
            default:
                return false;
        }
    }
}
