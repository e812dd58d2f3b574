package com.solvenix.mileagetracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.solvenix.mileagetracker.control.ControlData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ContentViewTest {

    /**
     * The started main screen is registered as the current one, gets an event sent from a
     * background thread on the UI thread (its auto-start switch follows the saved setting), and is
     * gone from the registry once destroyed.
     */
    @Test
    public void registryHandsEventsToStartedScreenOnUiThread() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity screen = controller.get();
        assertSame(screen, ContentViewRegistry.getCurrentActivity());
        SwitchCompat autoStart = (SwitchCompat) TestViews.findText(screen.findViewById(android.R.id.content), "Automated Start");
        boolean shown = autoStart.isChecked();
        // the setting changes away from the screen, as the schedule changes it
        ControlData.setGeneralAutoStartEnabled(screen, !shown);

        Thread sender = new Thread(ContentViewRegistry::systemStatusChanged);
        sender.start();
        sender.join();
        assertEquals(shown, autoStart.isChecked());
        ShadowLooper.idleMainLooper();
        assertEquals(!shown, autoStart.isChecked());

        controller.pause().stop().destroy();
        assertNotSame(screen, ContentViewRegistry.getCurrentActivity());
    }

    /**
     * DriveListView releases a group's rows only in onAnimationEnd of the collapse, so the collapse
     * must end, leaving the view hidden; expand shows it again at full height.
     */
    @Test
    public void collapseEndsHiddenAndExpandShowsAgain() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        LinearLayout details = new LinearLayout(activity);
        details.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < 3; i++) {
            TextView row = new TextView(activity);
            row.setText("drive " + i);
            details.addView(row);
        }
        root.addView(details);
        activity.setContentView(root);
        ShadowLooper.idleMainLooper();
        int height = details.getHeight();
        final int[] ended = {0};

        ContentViewAnimator.collapse(details, 500, new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                ended[0]++;
            }

            public void onAnimationRepeat(Animation animation) {
            }
        });
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(1, ended[0]);
        assertEquals(View.GONE, details.getVisibility());

        ContentViewAnimator.expand(details, null);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, details.getVisibility());
        assertTrue(height > 0);
        assertEquals(height, details.getHeight());
    }
}
