/*
 * Tests the rate-table screens against the web-service stub with one signed-in account. The first
 * test installs a table that the stub lists and checks that it is stored with its server file id
 * and gives its business rate. The second test opens the rate editor, is refused when publishing
 * without a business rate, then saves a rate and publishes. It checks the uploaded zip the stub
 * received: a manifest plus a rate table holding that rate. Screens are reached through the
 * RateTablesTest helpers.
 */
package com.solvenix.mileagetracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Menu;
import android.widget.EditText;
import android.widget.TextView;

import com.solvenix.datatools.property.PropertyData;
import com.solvenix.mileagetracker.data.MileageRateData;
import com.solvenix.mileagetracker.data.MileageRateDataManager;
import com.solvenix.milesfortax.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Rate tables and the website, through the rate screens against the running web-service
 * stand-in: install a table the website lists, publish a table made in the editor.
 */
@RunWith(RobolectricTestRunner.class)
public class WebsiteRatesTest {
    /**
     * The rule starts the stub with one account and signs it in, giving each test a clean service
     * and a signed-in app.
     */
    @Rule
    public final ServiceStub.Running service = new ServiceStub.Running(
            "{\"tess@example.com\":{\"username\":\"tess@example.com\",\"password\":\"pass123\"}}").signedIn("tess@example.com");

    @Test
    public void installsATableTheWebsiteLists() throws Exception {
        MileageRateListViewActivity rates = RateTablesTest.openRates();
        MileageRateInstallActivity install = RateTablesTest.chooseInstall(rates, 0);
        TextView results = install.findViewById(R.id.activity_mileage_install_results_text_view);
        // The list arrives asynchronously, so the test polls until the results label shows the
        // stub's count of eight.
        TestViews.waitUntil(() -> "Results: 8".contentEquals(results.getText()));

        RateTablesTest.row(install, "IRS 2025 Standard Mileage Rates").performClick();
        install.findViewById(R.id.activity_mileage_install_button).performClick();
        // The negative button dismisses the completion dialog without any further action.
        TestViews.press(TestViews.shownDialog("New table install complete"), DialogInterface.BUTTON_NEGATIVE);

        List<MileageRateData> installed = MileageRateDataManager.readFiles(rates);
        assertEquals(1, installed.size());
        assertEquals("rate_US_2025.json", installed.get(0).getServerFileId());
        // A time inside the installed table's span gives the business rate from the table,
        // compared exactly.
        assertEquals(0.70, MileageRateDataManager.getRate(rates, TripCategoryEnum.Business, 1750000000000L), 0);
    }

    @Test
    public void publishesATableMadeInTheEditorOnceItHasABusinessRate() throws Exception {
        ServiceStub.signIn(MilesforTaxApp.getContext());

        MileageRateEditActivity editor = Robolectric.buildActivity(MileageRateEditActivity.class,
                RateTablesTest.chooseSource(RateTablesTest.openRates(), 2)).setup().get();
        Menu menu = shadowOf(editor).getOptionsMenu();
        // Called by hand so the publish item's enabled state is computed before it is checked.
        editor.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.menu_item_publish_tax_rate).isEnabled());

        editor.onOptionsItemSelected(menu.findItem(R.id.menu_item_publish_tax_rate));
        AlertDialog refused = TestViews.shownDialog("Error:");
        // Publishing with no business rate set is refused in a dialog before any upload.
        assertEquals("Business rate is required and cannot be zero", shadowOf(refused).getMessage().toString());
        TestViews.press(refused, DialogInterface.BUTTON_POSITIVE);

        TestViews.find(editor.findViewById(R.id.content_mileage_rate_business_rate), EditText.class).setText("0.72");
        // The rate is saved before publishing, so the publish step reads the stored table and not
        // the unsaved field.
        TestViews.findText(editor.findViewById(android.R.id.content), "Save").performClick();
        editor.onOptionsItemSelected(menu.findItem(R.id.menu_item_publish_tax_rate));
        // The report dialog marks the end of the upload, after which the stub has written the
        // file.
        TestViews.waitUntil(() -> TestViews.shownDialog("Issue Report") != null);

        File[] uploads = new File(service.data(), "uploads/rates").listFiles();
        assertEquals(1, uploads.length);
        try (ZipFile zip = new ZipFile(uploads[0])) {
            assertNotNull(zip.getEntry("manifest.json"));
            // The table entry is found by its name prefix because the rest of its file name is not
            // fixed here.
            ZipEntry entry = zip.stream().filter(e -> e.getName().startsWith("rate_US_")).findFirst().get();
            PropertyData table = new PropertyData(zip.getInputStream(entry));
            assertEquals(0.72, table.getDouble("business", 0), 0);
        }
    }
}
