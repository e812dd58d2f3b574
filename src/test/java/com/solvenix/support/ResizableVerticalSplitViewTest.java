package com.solvenix.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ResizableVerticalSplitViewTest {

    /**
     * Split mode shows the lower view below the upper one; leaving it removes the lower view and
     * gives the upper view the whole height again.
     */
    @Test
    public void splitModeShowsAndHidesTheLowerView() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ResizableVerticalSplitView split = new ResizableVerticalSplitView(activity, null);
        TextView upper = new TextView(activity);
        // As the layout inflater does: the child from the layout, then onFinishInflate.
        split.addView(upper, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        split.onFinishInflate();
        activity.setContentView(split);
        TextView lower = new TextView(activity);

        split.setLowerView(lower);
        split.setSplitViewMode(true);
        ShadowLooper.idleMainLooper();
        assertTrue(lower.isShown());
        assertTrue(upper.isShown());
        assertTrue(upper.getHeight() < split.getHeight() / 2);

        split.setLowerView(null);
        split.setSplitViewMode(false);
        ShadowLooper.idleMainLooper();
        assertNull(lower.getParent());
        assertEquals(split.getHeight(), upper.getHeight());
    }
}
