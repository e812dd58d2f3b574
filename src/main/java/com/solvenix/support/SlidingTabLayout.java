/*
 * Builds a horizontally scrolling row of tab labels from a ViewPager's adapter and keeps it in
 * step with the pager. setViewPager registers a page listener and creates one tab per page. Scroll
 * callbacks pass the page and its fractional offset to the inner strip, which recolours the labels
 * and draws a bar placed between the current tab and the next. The same callbacks scroll the row
 * to follow the moving tab. setDistributeEvenly affects only tabs created later, so it must be
 * called before setViewPager.
 */
package com.solvenix.support;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.solvenix.mileagetracker.ContentViewAnimator;
import com.solvenix.mileagetracker.control.ColorThemes;

/**
 * Row of tabs above a ViewPager, one per page title. Tapping a tab shows its page, and the bar
 * under the selected tab follows the pager while it scrolls.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    private final TabStrip tabStrip;
    private boolean distributeEvenly;

    public SlidingTabLayout(Context context) {
        super(context);
        setHorizontalScrollBarEnabled(false);
        // Filling the viewport stretches the strip to the full width when the tabs are narrower,
        // which the even-width layout needs to fill the row.
        setFillViewport(true);
        // The app's list background, on which the tab colours below are readable.
        setBackgroundColor(ColorThemes.regularEnabledListViewBackgroundColor);
        tabStrip = new TabStrip(context);
        addView(tabStrip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * True gives every tab the same width, filling the row.
     */
    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    /**
     * Builds one tab per page of the pager's adapter, which is set already.
     */
    public void setViewPager(final ViewPager viewPager) {
        viewPager.addOnPageChangeListener(pageListener);
        PagerAdapter adapter = viewPager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            // getPageTitle must return a title for each page; it is upper-cased in the default
            // locale.
            tab.setText(adapter.getPageTitle(i).toString().toUpperCase());
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tab.setTypeface(Typeface.DEFAULT_BOLD);
            AndroidLayoutUtil.setPaddingDips(tab, 12);
            tab.setBackground(ContentViewAnimator.getAdaptiveRippleDrawable());
            // The index is copied into a final local so each click listener keeps its own page
            // number.
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            // Width 0 with weight 1 shares the strip's width equally among the tabs; otherwise
            // each tab is as wide as its text plus padding.
            LinearLayout.LayoutParams lp = distributeEvenly
                    ? new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1)
                    : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            tabStrip.addView(tab, lp);
        }
        // Offset 0 puts the bar fully under the pager's current page before any scroll.
        tabStrip.setSelection(viewPager.getCurrentItem(), 0);
    }

    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // position is the page at the left of the visible area, and positionOffset is the
            // fraction from 0 to 1 of the way to the next page.
            tabStrip.setSelection(position, positionOffset);
            View tab = tabStrip.getChildAt(position);
            if (tab != null) {
                // Puts the point positionOffset of the way across the tab one third in from the
                // row's left edge; e.g. tab left 300, width 120, offset 0.5 and row width 360 give
                // 300 + 60 - 120 = 240.
                smoothScrollTo(tab.getLeft() + (int) (positionOffset * tab.getWidth()) - getWidth() / 3, 0);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // Resets the offset to 0, so the bar and the colours settle on the chosen page.
            tabStrip.setSelection(position, 0);
        }
    };

    /**
     * The tabs, with the selection bar drawn under the selected one.
     */
    private static class TabStrip extends LinearLayout {

        private final Paint barPaint = new Paint();
        private final int barHeight;
        /**
         * onDraw places the bar from selected and offset, and setSelection sets both.
         */
        private int selected;
        private float offset;

        TabStrip(Context context) {
            super(context);
            // A LinearLayout without a background skips onDraw by default; this turns drawing on
            // so the bar is painted.
            setWillNotDraw(false);
            barHeight = AndroidLayoutUtil.toDips(context, 3);
            barPaint.setColor(ColorThemes.regularEnabledSelectedListOptionColor);
        }

        void setSelection(int position, float positionOffset) {
            selected = position;
            offset = positionOffset;
            // Each child is cast to TextView, so the strip must hold only the tabs that
            // setViewPager adds.
            for (int i = 0; i < getChildCount(); i++) {
                View tab = getChildAt(i);
                tab.setSelected(i == position);
                ((TextView) tab).setTextColor(i == position ? ColorThemes.regularEnabledSelectedListOptionColor
                        : ColorThemes.regularDemphasizedTextColor);
            }
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            View tab = getChildAt(selected);
            // With no tab at that index, e.g. before any tabs are built, no bar is drawn.
            if (tab == null) {
                return;
            }
            float left = tab.getLeft();
            float right = tab.getRight();
            View next = getChildAt(selected + 1);
            // Both edges move linearly toward the next tab's edges; e.g. current 0 to 100, next
            // 100 to 260 and offset 0.25 give left 25 and right 140. On the last page there is no
            // next tab, so the bar stays put.
            if (offset > 0 && next != null) {
                left += offset * (next.getLeft() - left);
                right += offset * (next.getRight() - right);
            }
            // The bar runs along the bottom edge of the strip and is barHeight tall.
            canvas.drawRect(left, getHeight() - barHeight, right, getHeight(), barPaint);
        }
    }
}
