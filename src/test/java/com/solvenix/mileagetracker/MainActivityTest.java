/*
 * Checks that the launcher intent opens MainActivity showing no drive in progress. Its auto-start
 * switch starts on, and clicking it turns off the general auto-start setting read back through
 * ControlData. The Drive List button must start DriveListViewActivity.
 */
package com.solvenix.mileagetracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import com.solvenix.mileagetracker.control.ControlData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherOpensMainScreenWithDriveStatusSwitchAndDestinations() {
        Application app = RuntimeEnvironment.getApplication();
        // The launch intent is resolved through the package manager, so this also checks that
        // MainActivity is the launcher entry.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        View root = main.findViewById(android.R.id.content);
        assertNotNull(TestViews.findText(root, "No drive in progress"));

        SwitchCompat autoStart = TestViews.find(root, SwitchCompat.class);
        // The switch starts checked, and the click must change the stored setting, not only the
        // widget.
        assertTrue(autoStart.isChecked());
        autoStart.performClick();
        assertFalse(ControlData.isGeneralAutoStartEnabled(main));

        TestViews.findText(root, "Drive List").performClick();
        assertEquals(DriveListViewActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
