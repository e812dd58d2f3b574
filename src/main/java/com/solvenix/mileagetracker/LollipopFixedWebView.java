/*
 * WebView subclass whose every constructor passes the incoming context through getFixedContext
 * before it reaches the WebView superclass. On API levels 21 and 22 the caller's context is
 * swapped for a configuration context built from a freshly constructed Configuration; on any other
 * level the caller's context is used as given.
 */
package com.solvenix.mileagetracker;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebView;

public class LollipopFixedWebView extends WebView {
    public LollipopFixedWebView(Context context) {
        super(getFixedContext(context));
    }

    public LollipopFixedWebView(Context context, AttributeSet attrs) {
        super(getFixedContext(context), attrs);
    }

    public LollipopFixedWebView(Context context, AttributeSet attrs, int defStyle) {
        super(getFixedContext(context), attrs, defStyle);
    }

    public LollipopFixedWebView(Context context, AttributeSet attrs, int defStyle, int privateBrowsing) {
        super(getFixedContext(context), attrs, defStyle, privateBrowsing);
    }

    public LollipopFixedWebView(Context context, AttributeSet attrs, int defStyle, boolean privateBrowsing) {
        super(getFixedContext(context), attrs, defStyle, privateBrowsing);
    }

    private static Context getFixedContext(Context context) {
        // Only SDK_INT 21 and 22 take this branch; levels below 21 and from 23 upward fall through
        // to the caller's own context.
        if (Build.VERSION.SDK_INT >= 21 && Build.VERSION.SDK_INT < 23) { // Android Lollipop 5.0 & 5.1
            return context.createConfigurationContext(new Configuration());
        }
        return context;
    }
}
