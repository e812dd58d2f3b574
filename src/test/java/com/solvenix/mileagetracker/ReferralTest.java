package com.solvenix.mileagetracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Base64;
import android.view.View;

import com.solvenix.datatools.property.PropertyData;
import com.solvenix.mileagetracker.control.ControlData;
import com.solvenix.milesfortax.R;
import com.solvenix.support.ClearableEditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ReferralTest {
    @Rule
    public final ServiceStub.Running service = new ServiceStub.Running(
            "{\"ref@example.com\":{\"username\":\"ref@example.com\",\"password\":\"pw1\"},"
                    + "\"new@example.com\":{\"username\":\"new@example.com\",\"password\":\"pw2\"}}").signedIn("new@example.com");
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void referralCodeIsCheckedByTheServiceAndSavedOnlyWhenAccepted() throws Exception {
        ReferralActivity referral = openFromMain();
        View root = referral.findViewById(android.R.id.content);
        ClearableEditText code = referral.findViewById(R.id.referralGeneratorCode);

        // An address with no account on the service must be refused. After the error dialog is
        // dismissed, no referral file may exist, since that file is the only saved trace of a
        // referral.
        code.setText("nobody@example.com");
        TestViews.findText(root, "Save referral").performClick();
        TestViews.waitUntil(() -> TestViews.shownDialog("Error:") != null);
        assertNotNull(TestViews.findText(TestViews.shownDialog("Error:").getWindow().getDecorView(),
                "The referral code nobody@example.com is not known"));
        TestViews.press(TestViews.shownDialog("Error:"), DialogInterface.BUTTON_POSITIVE);
        assertFalse(ControlData.getReferralFile(app).exists());

        code.setText("ref@example.com");
        TestViews.findText(root, "Save referral").performClick();
        // The file appears only after the service has answered, so the test polls for it instead
        // of checking right after the click.
        TestViews.waitUntil(() -> ControlData.getReferralFile(app).exists());
        PropertyData saved = new PropertyData(ControlData.getReferralFile(app));
        assertEquals("ref@example.com", saved.getString("referralCode"));
        // A code typed into the screen is stored with the media value Other.
        assertEquals("Other", saved.getString("referralMedia"));
        // The service records the referral on the signed-in account in its own accounts.json. The
        // whole file is passed as the assertion message so a failure shows what was stored.
        String accounts = new String(Files.readAllBytes(new File(service.data(), "accounts.json").toPath()), StandardCharsets.UTF_8);
        assertTrue(accounts, accounts.contains("\"referrerAccount\":\"ref@example.com\""));
        // Once the referral is saved, the screen moves on to the main screen.
        assertEquals(MainActivity.class.getName(), shadowOf(referral).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void inviteOpensAnEmailWithTheReferrerLinkToTheService() throws Exception {
        ReferralActivity referral = openFromMain();
        TestViews.findText(referral.findViewById(android.R.id.content), "Send invite").performClick();
        Intent email = shadowOf(referral).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("MilesforTax Invite", email.getStringExtra(Intent.EXTRA_SUBJECT));
        // Rebuilds the link the app should send: server, page name, and the URL-safe Base64 of
        // a=<signed-in account>&m=email. Without NO_WRAP, Android's encoder ends its output with a
        // newline, which is why the link is trimmed before the search.
        String link = ControlData.getHostEnvironment().getServer() + "internalEmailCampaign.jsp?referrer="
                + Base64.encodeToString("a=new@example.com&m=email".getBytes(), Base64.URL_SAFE);
        // Confirms that the link's server comes from the milesfortax.host system property and not
        // from some other host.
        assertTrue(link.startsWith(System.getProperty("milesfortax.host")));
        assertTrue(String.valueOf(email.getCharSequenceExtra(Intent.EXTRA_TEXT)),
                email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains(link.trim()));
    }

    @Test
    public void installReferrerIsWrittenAndShownInTheReferralScreen() throws Exception {
        Intent install = new Intent("com.android.vending.INSTALL_REFERRER");
        install.putExtra("referrer", Base64.encodeToString("a=ref@example.com&m=email".getBytes(), Base64.URL_SAFE));
        // The receiver runs on the main looper, so the looper is idled before the referral file is
        // read.
        app.sendBroadcast(install);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        PropertyData saved = new PropertyData(ControlData.getReferralFile(app));
        assertEquals("ref@example.com", saved.getString("referralCode"));

        ReferralActivity referral = openFromMain();
        // The referral screen fills its code field from the saved referral.
        assertEquals("ref@example.com", ((ClearableEditText) referral.findViewById(R.id.referralGeneratorCode)).getText());
    }

    /**
     * Robolectric only records the activity a click starts, so the referral screen is built from
     * the intent that Refer a Friend recorded on the main screen.
     */
    private ReferralActivity openFromMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestViews.findText(main.findViewById(android.R.id.content), "Refer a Friend").performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(ReferralActivity.class, open).setup().get();
    }
}
