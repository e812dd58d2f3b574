/*
 * Tests account jobs through the account screens against a web-service stub seeded with one full
 * account: creating an account with an emailed access code, signing in, resetting a password and
 * editing the profile. Each step clicks real views and then polls with waitUntil, because service
 * calls finish asynchronously. Access codes are taken from the last message the stub recorded for
 * an address, so creating and resetting depend on the stub recording outgoing mail. The app's
 * resulting sign-in state is checked through ControlData.
 */
package com.solvenix.mileagetracker.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.solvenix.mileagetracker.MainActivity;
import com.solvenix.mileagetracker.MilesforTaxApp;
import com.solvenix.mileagetracker.ServiceStub;
import com.solvenix.mileagetracker.SetUpActivity;
import com.solvenix.mileagetracker.TestViews;
import com.solvenix.mileagetracker.control.ControlData;
import com.solvenix.milesfortax.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Account jobs through the account screens against the running web-service stand-in: create an
 * account, reset a password, edit the profile.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
    /**
     * Seeds the stub with an account whose offers opt-in is true; the profile test expects that
     * box to start ticked.
     */
    @Rule
    public final ServiceStub.Running service = new ServiceStub.Running("{\"tess@example.com\":{\"username\":\"tess@example.com\","
            + "\"password\":\"pass123\",\"firstName\":\"Tess\",\"lastName\":\"Miles\",\"customerPin\":\"4321\","
            + "\"optInSendMftOffer\":\"true\"}}");

    @Test
    public void createsAnAccountWithTheAccessCodeSentToTheEmail() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.loginActivityEmail)).setText("new@example.com");
        TestViews.findText(login.findViewById(android.R.id.content), "Create account").performClick();
        Intent next = shadowOf(login).getNextStartedActivity();
        CreateAccountActivity create = Robolectric.buildActivity(CreateAccountActivity.class, next).setup().get();

        // The stub records the message carrying the code, which accessCode reads later.
        create.findViewById(R.id.CreateAccountActivitySendActivationCodeButton).performClick();
        TestViews.waitUntil(() -> TestViews.shownDialog("Message sent") != null);
        TestViews.press(TestViews.shownDialog("Message sent"), DialogInterface.BUTTON_POSITIVE);
        Button continueButton = create.findViewById(R.id.CreateAccountValidationContinueButton);
        // Continue is enabled once the code has been sent.
        assertTrue(continueButton.isEnabled());

        // a wrong code is refused with the service's message
        EditText pin = create.findViewById(R.id.CreateAccountValidationPin);
        // A value that cannot match a six-digit code, so the service must refuse it.
        pin.setText("000000x");
        continueButton.performClick();
        TestViews.waitUntil(() -> TestViews.shownDialog("Error:") != null);
        assertTrue(shadowOf(TestViews.shownDialog("Error:")).getMessage().toString().contains("not valid"));
        TestViews.press(TestViews.shownDialog("Error:"), DialogInterface.BUTTON_POSITIVE);

        pin.setText(accessCode("new@example.com"));
        continueButton.performClick();
        // peekNextStartedActivity leaves the intent queued, so the following
        // getNextStartedActivity still gets it.
        TestViews.waitUntil(() -> shadowOf(create).peekNextStartedActivity() != null);
        Intent security = shadowOf(create).getNextStartedActivity();
        assertEquals(CreateAccountSetSecurityActivity.class.getName(), security.getComponent().getClassName());

        CreateAccountSetSecurityActivity secure = Robolectric.buildActivity(CreateAccountSetSecurityActivity.class, security).setup().get();
        ((EditText) secure.findViewById(R.id.CreateAccountSecurityPassword1)).setText("secret42");
        ((EditText) secure.findViewById(R.id.CreateAccountSecurityPassword2)).setText("secret42");
        ((EditText) secure.findViewById(R.id.CreateAccountSecurityCustomerSupportPin)).setText("2468");
        TestViews.findText(secure.findViewById(android.R.id.content), "Activate account").performClick();
        TestViews.waitUntil(() -> TestViews.shownDialog("Account Created") != null);

        // Account creation leaves the app signed in as the new address without a separate sign-in.
        assertEquals("new@example.com", ControlData.getEmail());
        assertTrue(ControlData.isSignedIn());
        TestViews.press(TestViews.shownDialog("Account Created"), DialogInterface.BUTTON_POSITIVE);
        // no vehicle yet: the app goes on to set up
        assertEquals(SetUpActivity.class.getName(), shadowOf(secure).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signsInWithTheRightPasswordOnlyAndGoesOnToSetUpWithoutAnEndOfLifeAlert() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TextView password = login.findViewById(R.id.loginActivityPassword);
        ((TextView) login.findViewById(R.id.loginActivityEmail)).setText("tess@example.com");
        // A wrong password is shown as an error on the password field and leaves the app signed
        // out.
        password.setText("pass999");
        login.findViewById(R.id.loginActivitySignInButton).performClick();
        TestViews.waitUntil(() -> password.getError() != null);
        assertFalse(ControlData.isSignedIn());

        // Clears the old error so it does not stay on the field into the second attempt.
        password.setError(null);
        password.setText("pass123");
        login.findViewById(R.id.loginActivitySignInButton).performClick();
        // Waits for either outcome so the test cannot hang if the version dialog appears instead;
        // it is then asserted absent.
        TestViews.waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null
                || TestViews.shownDialog("Software Version Management") != null);

        assertNull(TestViews.shownDialog("Software Version Management"));
        assertEquals(SetUpActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(ControlData.isSignedIn());
    }

    @Test
    public void resetsAPasswordWithTheAccessCodeSentToTheAccount() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.loginActivityEmail)).setText("tess@example.com");
        TestViews.findText(login.findViewById(android.R.id.content), "Forgot password").performClick();
        ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();

        forgot.findViewById(R.id.resetPasswordSendEmailButton).performClick();
        TestViews.waitUntil(() -> TestViews.shownDialog("Message sent") != null);
        TestViews.press(TestViews.shownDialog("Message sent"), DialogInterface.BUTTON_POSITIVE);
        ((EditText) forgot.findViewById(R.id.resetPasswordPin)).setText(accessCode("tess@example.com"));
        ((EditText) forgot.findViewById(R.id.resetPasswordNewPassword1)).setText("newPass9");
        ((EditText) forgot.findViewById(R.id.resetPasswordNewPassword2)).setText("newPass9");
        forgot.findViewById(R.id.resetPasswordResetButton).performClick();
        TestViews.waitUntil(() -> TestViews.shownDialog("Reset Password Success") != null);
        TestViews.press(TestViews.shownDialog("Reset Password Success"), DialogInterface.BUTTON_POSITIVE);

        // the service now takes the new password the app stored
        assertEquals("newPass9", ControlData.getPassword());
        // Signs in against the stub with the credentials the app now holds.
        ServiceStub.signIn(forgot);
    }

    @Test
    public void editsTheProfileFromTheMainMenu() throws Exception {
        // Stored credentials let the profile screen load the account from the stub.
        ControlData.writeUsernameAndPassword(MilesforTaxApp.getContext(), "tess@example.com", "pass123");
        EditAccountProfileActivity profile = openProfile();
        assertEquals("Miles", ((EditText) profile.findViewById(R.id.EditAccountProfileLastName)).getText().toString());
        CheckBox offers = profile.findViewById(R.id.EditAccountProfile_send_mft_offers_checkbox);
        assertTrue(offers.isChecked());

        ((EditText) profile.findViewById(R.id.EditAccountProfileLastName)).setText("Rivers");
        // Turns offers off and the summary message on, so both checkboxes change from their loaded
        // state.
        offers.performClick();
        profile.findViewById(R.id.EditAccountProfile_send_summary_message_checkbox).performClick();
        TestViews.findText(profile.findViewById(android.R.id.content), "Update profile").performClick();
        TestViews.waitUntil(() -> TestViews.shownDialog("Customer Profile Updated") != null);
        TestViews.press(TestViews.shownDialog("Customer Profile Updated"), DialogInterface.BUTTON_POSITIVE);

        // A fresh screen loads from the stub again, so these checks read what the update stored.
        EditAccountProfileActivity again = openProfile();
        assertEquals("Rivers", ((EditText) again.findViewById(R.id.EditAccountProfileLastName)).getText().toString());
        assertFalse(((CheckBox) again.findViewById(R.id.EditAccountProfile_send_mft_offers_checkbox)).isChecked());
        assertTrue(((CheckBox) again.findViewById(R.id.EditAccountProfile_send_summary_message_checkbox)).isChecked());
    }

    /**
     * Opens the profile from the main menu and returns only after the first name has arrived,
     * which marks the end of the asynchronous load.
     */
    private EditAccountProfileActivity openProfile() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestViews.chooseMenuItem(main, "Account Profile");
        EditAccountProfileActivity profile = Robolectric.buildActivity(EditAccountProfileActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        EditText firstName = profile.findViewById(R.id.EditAccountProfileFirstName);
        TestViews.waitUntil(() -> "Tess".contentEquals(firstName.getText()));
        return profile;
    }

    private String accessCode(String account) throws Exception {
        String message = service.stub().lastMessageTo(account);
        assertNotNull(message);
        // Takes the first run of six digits in the message; if there is none, the assertion fails
        // with the message text.
        Matcher m = Pattern.compile("(\\d{6})").matcher(message);
        assertTrue(message, m.find());
        return m.group(1);
    }
}
