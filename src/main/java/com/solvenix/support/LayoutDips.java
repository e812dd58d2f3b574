/*
 * Builds LinearLayout params whose sizes are given in dips.
 */
package com.solvenix.support;

import android.content.Context;
import android.widget.LinearLayout;

public class LayoutDips extends LinearLayout.LayoutParams
{
    public LayoutDips(Context context, int w, int h)
    {
        // Non-negative sizes go through AndroidLayoutUtil.toDips; negatives such as MATCH_PARENT
        // (-1) and WRAP_CONTENT (-2) pass through unchanged.
        super(w>=0 ? AndroidLayoutUtil.toDips(context, w) :w,
              h>=0 ? AndroidLayoutUtil.toDips(context, h) :h );
    }

    public LayoutDips(Context context, int w, int h, float weight)
    {
        super(w>=0 ? AndroidLayoutUtil.toDips(context, w) :w,
              h>=0 ? AndroidLayoutUtil.toDips(context, h) :h,
                      weight);
    }
}
