/*
 * Drives the issue reporter end to end. Holding Back on the main screen starts
 * IssueReporterActivity with a screen capture, and a rectangle is drawn on it by simulated touch.
 * The annotated image is saved as a JPEG under the app's external screenshots folder, sent as a
 * zip to the service, and offered for e-mail. The service rule supplies a signed-in account and a
 * data folder, whose uploads/issues directory the test reads to see what arrived. The later checks
 * rely on the expected-result text typed before the send, which must reappear in the uploaded
 * manifest and in the e-mail subject.
 */
package com.solvenix.mileagetracker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;

import androidx.core.content.FileProvider;

import com.solvenix.mileagetracker.control.ControlData;
import com.solvenix.milesfortax.R;
import com.solvenix.support.IssueReporterEditorImageView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;
import java.util.zip.ZipFile;

/**
 * Native graphics mode makes the capture and the drawn rectangle render into real bitmaps, which
 * the non-empty JPEG checks depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IssueReporterTest {
    @Rule
    public final ServiceStub.Running service = new ServiceStub.Running(
            "{\"ida@example.com\":{\"username\":\"ida@example.com\",\"password\":\"pw42\"}}").signedIn("ida@example.com");

    @Test
    public void annotatedScreenshotIsSavedUploadedAndMailedToSupport() throws Exception {
        // FileProvider keeps the storage roots of an earlier test in a static cache (as ReportToEmailTest notes)
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        Application app = RuntimeEnvironment.getApplication();
        // The save step writes under the external path, so storage write permission is granted
        // before the activity starts.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Back held down, the control that starts the reporter
        long t = SystemClock.uptimeMillis();
        // The down time and the event time differ by 500 ms and the repeat count is 1, which marks
        // the key as held rather than tapped.
        main.dispatchKeyEvent(new KeyEvent(t, t + 500, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 1));
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(IssueReporterActivity.class.getName(), open.getComponent().getClassName());
        // The reporter is built from the intent the main screen started, so it receives the extras
        // that screen put in it.
        IssueReporterActivity reporter = Robolectric.buildActivity(IssueReporterActivity.class, open).setup().get();

        IssueReporterEditorImageView image = reporter.findViewById(R.id.activity_issue_screen_capture);
        assertNotNull(image.getDrawable());
        drag(image, 20, 20, 120, 90); // the rectangle tool is chosen when the reporter opens
        // One drag adds exactly one element, so the intermediate move events extend the shape
        // instead of starting new ones.
        assertEquals(1, image.elementCount());

        reporter.onOptionsItemSelected(new RoboMenuItem(R.id.menu_issue_report_save_screen_shot));
        // listFiles returns null when the folder does not exist, so a save that wrote nothing
        // fails here with an exception rather than an assertion.
        File[] saved = new File(ControlData.getExternalPath(app), "screenshots").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".jpg") && saved[0].length() > 0);

        TestViews.find(reporter.findViewById(R.id.activity_issue_expected_result), EditText.class).setText("The drive shows its map");
        reporter.onOptionsItemSelected(new RoboMenuItem(R.id.menu_issue_report_send));
        // Sending first asks for confirmation, and the result dialog titled Issue Report only
        // appears later, hence the wait.
        TestViews.press(TestViews.shownDialog("Send Feedback Report"), DialogInterface.BUTTON_POSITIVE);
        TestViews.waitUntil(() -> TestViews.shownDialog("Issue Report") != null);
        // The upload is checked on disk in the service's data folder, and its file name must match
        // the one the confirmation text shows.
        File[] uploads = new File(service.data(), "uploads/issues").listFiles();
        assertEquals(1, uploads.length);
        assertNotNull(TestViews.findText(TestViews.shownDialog("Issue Report").getWindow().getDecorView(),
                "Issue report received: " + uploads[0].getName()));
        // The uploaded zip must hold a manifest.json containing the typed expected result and a
        // non-empty screen_shot.jpg.
        try (ZipFile zip = new ZipFile(uploads[0])) {
            String manifest = new String(zip.getInputStream(zip.getEntry("manifest.json")).readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(manifest, manifest.contains("The drive shows its map"));
            assertTrue(zip.getEntry("screen_shot.jpg").getSize() > 0);
        }

        reporter.onOptionsItemSelected(new RoboMenuItem(R.id.menu_issue_report_email));
        // The e-mail step starts a multi-attachment send intent addressed to a single support
        // recipient, whose subject ends with the expected result.
        Intent email = shadowOf(reporter).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, email.getAction());
        assertArrayEquals(new String[]{"support@feedback.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(email.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("The drive shows its map"));
        ArrayList<Uri> attached = email.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Two attachments are expected, and the first must be problem_report.zip; the second is
        // not checked.
        assertEquals(2, attached.size());
        assertTrue(attached.get(0).toString().endsWith("problem_report.zip"));
    }

    /**
     * Simulates a one-finger drag as a down at the start point, two moves (to the midpoint, then
     * to the end) and an up at the end, 50 ms apart with a shared down time. For example,
     * drag(view, 20, 20, 120, 90) moves through (70, 55) to (120, 90).
     */
    private static void drag(IssueReporterEditorImageView view, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x1, y1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x1, y1, 0));
    }
}
