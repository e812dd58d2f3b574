package com.solvenix.support;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

/**
 * Bookmark strip beside a list item: shows its colour once the item has a review date. A colour of
 * 0 hides it.
 */
public class ReviewIndicator extends View {

    private int color;
    private long reviewDate;

    public ReviewIndicator(Context context) {
        super(context);
    }

    public void setColor(int color) {
        this.color = color;
        update();
    }

    public void setReviewDate(long reviewDate) {
        this.reviewDate = reviewDate;
        update();
    }

    private void update() {
        setBackgroundColor(reviewDate > 0 ? color : Color.TRANSPARENT);
    }
}
