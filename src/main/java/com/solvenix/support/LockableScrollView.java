/*
 * A ScrollView whose scrolling can be switched off. While locked, it leaves touches to its
 * children and, if clicks are enabled, turns a down followed by an up into a click on itself.
 * getLockableScrollView finds the nearest such scroller above a view.
 */
package com.solvenix.support;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.ScrollView;

import com.solvenix.log.Syslog;

public class LockableScrollView extends ScrollView {
    private boolean mScrollable = true;
    /**
     * Whether a down followed by an up while locked counts as a click; it is off by default.
     */
    private boolean canPerformClick = false;
    private boolean clickLoaded = false;

    public LockableScrollView(final Context context) {
        super(context);
    }

    public LockableScrollView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollingEnabled(final boolean enabled) {
        mScrollable = enabled;
    }

    public boolean isScrollable() {
        return mScrollable;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent motionEvent) {
        // An ACTION_UP without an armed click falls through to the default case, which clears
        // clickLoaded and lets ScrollView handle the event.
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                if (mScrollable) {
                    return super.onTouchEvent(motionEvent);
                } else {
                    // The down event is accepted only when a click is armed, so that the up event
                    // still arrives. clickLoaded records that a down arrived while locked.
                    clickLoaded = true;
                    return canPerformClick;
                }
            }
            case MotionEvent.ACTION_UP: {
                if (canPerformClick && clickLoaded) {
                    return this.performClick();
                }
            }
            default: {
                clickLoaded = false;
                return super.onTouchEvent(motionEvent);
            }
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent ev) {
        // While locked the scroller never takes over touches, so children receive the whole
        // gesture.
        if (!mScrollable) {
            return false;
        } else {
            return super.onInterceptTouchEvent(ev);
        }
    }

    public void setCanPerformClick(final boolean canPerformClick) {
        this.canPerformClick = canPerformClick;
    }

    public static LockableScrollView getLockableScrollView(final View view) {
        // Walks up the parents; if a plain ScrollView comes first the search ends with null, so
        // only the innermost scroller counts.
        for (ViewParent current = view.getParent(); current != null; current = current.getParent()) {
            if (current instanceof LockableScrollView) {
                return (LockableScrollView) current;
            } else if (current instanceof ScrollView) {
                Syslog.d("in regular scroller - controls may be difficult to handle up/down");
                return null;
            }
        }
        Syslog.d("NOT in any scroller");
        return null;
    }
}
