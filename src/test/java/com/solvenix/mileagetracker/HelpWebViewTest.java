/*
 * Checks two ways into the in-app web view under Robolectric. The main screen's Help button starts
 * CustomWebViewActivity, which loads the help page under the host given by the milesfortax.host
 * system property. The download-rates intent exposes a JavaScript interface named Android, whose
 * calls install a mileage table and check the licence. Both tests run with the one signed-in
 * account the service rule sets up. Each builds its activities by hand from the intents the
 * previous screen started.
 */
package com.solvenix.mileagetracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;

import com.solvenix.mileagetracker.data.MileageRateData;
import com.solvenix.mileagetracker.data.MileageRateDataManager;
import com.solvenix.milesfortax.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HelpWebViewTest {
    /**
     * The JSON map keys each account by its user name, and signedIn names the map's only key.
     */
    @Rule
    public final ServiceStub.Running service = new ServiceStub.Running(
            "{\"lea@example.com\":{\"username\":\"lea@example.com\",\"password\":\"pw77\"}}").signedIn("lea@example.com");
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void helpOpensTheServicePageInTheWebView() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestViews.findText(main.findViewById(android.R.id.content), "Help").performClick();
        // The click only records the started intent in the shadow, so the web activity has to be
        // built from it by hand.
        Intent help = shadowOf(main).getNextStartedActivity();
        CustomWebViewActivity web = Robolectric.buildActivity(CustomWebViewActivity.class, help).setup().get();
        String url = shadowOf((WebView) web.findViewById(R.id.webViewActivity_webView)).getLastLoadedUrl();
        // The expected URL is built from the same system property, so the test follows whatever
        // host the build passes in. If the property is missing, Java string concatenation puts the
        // text null in front.
        assertEquals(System.getProperty("milesfortax.host") + "/milesfortax1/help/activity_main.html", url);
        assertEquals("MilesforTax Help", web.getTitle().toString());
    }

    @Test
    public void portalScriptInstallsAMileageTableAndHearsTheLicenceRefused() throws Exception {
        CustomWebViewActivity web = Robolectric.buildActivity(CustomWebViewActivity.class,
                CustomWebViewActivity.createDownloadRatesIntent(app)).setup().get();
        // The interface is read back from the WebView's shadow under the name the page script
        // uses. It is then cast to the implementing class so the test can call its methods
        // directly, as the page would.
        JavaScriptAndroidImpl android = (JavaScriptAndroidImpl) shadowOf((WebView) web.findViewById(R.id.webViewActivity_webView))
                .getJavascriptInterface("Android");

        // what the portal page's link runs: Android.installMileageTable('rate_US_2024.json')
        android.installMileageTable("rate_US_2024.json");
        // The confirmation dialog may appear after the call returns, so the test polls for it
        // before pressing its positive button.
        TestViews.waitUntil(() -> TestViews.shownDialog("Install Mileage Reference Table") != null);
        TestViews.press(TestViews.shownDialog("Install Mileage Reference Table"), DialogInterface.BUTTON_POSITIVE);
        TestViews.waitUntil(() -> TestViews.shownDialog("Install complete") != null);
        assertNotNull(TestViews.findText(TestViews.shownDialog("Install complete").getWindow().getDecorView(),
                "Mileage install for\nIRS 2024 Standard Mileage Rates\nComplete."));
        // Any installed table with the expected title counts, and the OR keeps the flag true once
        // a match is seen, whatever files follow.
        boolean installed = false;
        for (MileageRateData table : MileageRateDataManager.readFiles(app)) {
            installed |= "IRS 2024 Standard Mileage Rates".equals(table.getTitle());
        }
        assertTrue(installed);

        // The licence check is expected to fail here and to report the failure through a toast,
        // which the test polls for.
        android.checkLicense();
        TestViews.waitUntil(() -> "license failed".equals(ShadowToast.getTextOfLatestToast()));
    }
}
