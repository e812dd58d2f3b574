/*
 * Shows a headline icon tinted white, with methods that swap in the expand or collapse drawable.
 */
package com.solvenix.support;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.solvenix.milesfortax.R;

public class DriveListViewHeadliner extends AppCompatImageView {
    public DriveListViewHeadliner(Context context) {
        this(context,null);
    }

    public DriveListViewHeadliner(Context context, AttributeSet res) {
        super(context, res);
        setImageResource(R.drawable.ic_view_headline_black_24dp);
        setColorFilter(Color.WHITE);
    }

    public void setExpandedIcon() {
        setImageResource(R.drawable.ic_view_expand_black_24dp);
        // The white tint is set again after each image swap, so every icon shows in white.
        setColorFilter(Color.WHITE);
    }

    public void setCollapsedIcon() {
        setImageResource(R.drawable.ic_view_collapse_black_24dp);
        setColorFilter(Color.WHITE);
    }

}
