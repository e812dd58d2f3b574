/*
 * Collects a password, a customer support pin, an optional display name and a referrer for an
 * account whose email or SMS address and activation pin arrive as intent extras, and sends them in
 * one signed request to the account-creation web service. onCreate binds the views and reads any
 * stored referrer from the referral file; when one is found it pre-fills the field and looks up
 * that referrer's name with a second signed request. The name fields stay hidden until the
 * customize checkbox is ticked. updateAccountAndActive checks the form in a fixed order and stops
 * at the first rule that fails. When the service reports the account as created, it stores the
 * credentials and authorization data and shows a dialog. One dialog button goes straight to
 * checkIfSetUpNeeded, and the other opens a welcome page in a browser; returning from that page
 * also ends in checkIfSetUpNeeded.
 */
package com.solvenix.mileagetracker.account;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvenix.datatools.property.PropertyData;
import com.solvenix.log.Syslog;
import com.solvenix.mileagetracker.SetUpActivity;
import com.solvenix.mileagetracker.WebServiceActivityTask;
import com.solvenix.mileagetracker.control.ControlData;
import com.solvenix.mileagetracker.control.SessionKeys;
import com.solvenix.mileagetracker.data.VehicleProfileManager;
import com.solvenix.milesfortax.R;
import com.solvenix.support.ClearableEditText;
import com.solvenix.ui.ContentView;
import com.solvenix.ui.ContentViewActivity;
import com.solvenix.ui.DialogButton;
import com.solvenix.util.StringUtil;
import com.solvenix.util.UserUtil;

import java.io.File;

@ContentView(R.layout.activity_create_account_security)
public class CreateAccountSetSecurityActivity extends ContentViewActivity implements AccountProfileKeys, SessionKeys {

    /**
     * Default first name sent when the name field is empty. onCreate also places it in the field,
     * so the request carries it even when the name table is never shown.
     */
    public static final String MILESFOR_TAX_FIRST_NAME = "MilesforTax";
    public static final String MILES_FOR_TAX_LAST_NAME = "Customer";
    private EditText password1EditText;
    private EditText password2EditText;
    private EditText firstNameEditText;
    private EditText lastNameEditText;
    private EditText customerPinEditText;
    private LinearLayout referralLayout;
    private ClearableEditText createAccountConfirmReferrerId;
    private TextView referralFirstAndLastName;
    private LinearLayout customerNameLayoutTable;
    private CheckBox customizeMessage;
    /**
     * Kept in a field, not a local, because the success callback of the create request writes it
     * to stored credentials after this activity's form method has returned.
     */
    private String password1;
    /**
     * activationPin and email are read from the launching intent's extras, and getStringExtra
     * gives null for a missing key; both are sent unchanged in the create request, and email is
     * also checked there and stored on success.
     */
    private String activationPin;
    private String email;
    /**
     * Terms-of-service notice with an embedded anchor, turned into styled text by fromHtml in
     * onCreate.
     */
    private static final String optionText = "By activating the account I agree to the <a href=\"http://www.vendor.example/help/termsOfService.html\">terms of service</a>";
    private TextView noticeText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ---------------------------------------------- //
        // get views
        // ---------------------------------------------- //
        password1EditText = (EditText) findViewById(R.id.CreateAccountSecurityPassword1);
        password2EditText = (EditText) findViewById(R.id.CreateAccountSecurityPassword2);
        firstNameEditText = (EditText) findViewById(R.id.CreateAccountSecurityFirstName);
        lastNameEditText = (EditText) findViewById(R.id.CreateAccountSecurityLastName);
        customerPinEditText = (EditText) findViewById(R.id.CreateAccountSecurityCustomerSupportPin);
        referralLayout = (LinearLayout) findViewById(R.id.CreateAccountSecurityReferralLayout);
        createAccountConfirmReferrerId = (ClearableEditText) findViewById(R.id.CreateAccountSecurityAgentReferralId);
        referralFirstAndLastName = (TextView) findViewById(R.id.CreateAccountSecurityReferralNames);
        noticeText = (TextView) findViewById(R.id.CreateAccountSecurityNotice);
        customizeMessage = (CheckBox) findViewById(R.id.CreateAccountSecurityCustomerCustomizeMessageCheckBox);
        customerNameLayoutTable = (LinearLayout) findViewById(R.id.CreateAccountSecurityCustomerNameLayoutTable);


        // ---------------------------------------------- //
        // Get vars passed from previous activity
        // ---------------------------------------------- //
        Intent i = getIntent();
        activationPin = i.getStringExtra("activationPin");
        email = i.getStringExtra("email");

        // ---------------------------------------------- //
        // set html ref
        // ---------------------------------------------- //
        noticeText.setText(fromHtml(optionText));
        // Without this movement method the anchor in the HTML text would be displayed but would
        // not respond to taps.
        noticeText.setMovementMethod(LinkMovementMethod.getInstance());

        // ---------------------------------------------- //
        // Don't show referral layout
        // ---------------------------------------------- //
        referralLayout.setVisibility(View.GONE);

        // A stored referral file, when it exists, supplies a referrer address that pre-fills the
        // referrer field and triggers a name lookup; a missing file or a null or empty
        // referralEmail leaves the field empty and sends no request.
        File referralFile = ControlData.getReferralFile(this);
        if(referralFile.exists()){

            try {
                PropertyData data = new PropertyData(referralFile);
                String referrerEmailAddress = data.getString("referralEmail");
                if(referrerEmailAddress != null && !referrerEmailAddress.isEmpty()){
                    createAccountConfirmReferrerId.setText(referrerEmailAddress);
                    referralAccountChanged(referrerEmailAddress);
                }

            } catch (Exception e) {
                // Any failure reading or parsing the referral file is only logged, so account
                // creation can go ahead without a referrer.
                Syslog.e(e);
            }

        }

        // ---------------------------------------------- //
        // Fill in defaults in test mode
        // ---------------------------------------------- //
        if(ControlData.isLoginTestMode() && ControlData.isEmulator() && ControlData.isDebuggable()){
            // Test values are filled only when all three conditions hold: login test mode, an
            // emulator and a debuggable build.
            fillDefault();
        }

        // ---------------------------------------------- //
        // User Name layout
        // ---------------------------------------------- //
        firstNameEditText.setText(MILESFOR_TAX_FIRST_NAME);
        lastNameEditText.setText(MILES_FOR_TAX_LAST_NAME);
        // The name table starts hidden and the checkbox unchecked, so by default the preset names
        // go out as the account name; ticking the checkbox reveals the fields for editing.
        customerNameLayoutTable.setVisibility(View.GONE);
        customizeMessage.setChecked(false);
        customizeMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Visibility follows the checkbox after each click; unticking only hides the
                // fields, and any text typed in them is still read and sent on submit.
                if(customizeMessage.isChecked()){
                    customerNameLayoutTable.setVisibility(View.VISIBLE);
                } else{
                    customerNameLayoutTable.setVisibility(View.GONE);
                }
            }
        });

        // ---------------------------------------------- //
        // Lock orientation
        // ---------------------------------------------- //
        lockScreenOrientation();
    }


    /**
     * Look up the referrer and show the referrer's name
     */
    protected void referralAccountChanged(String referrerEmailAddress) {

        // Only a value that passes the email check or the SMS number check is looked up; any other
        // value leaves the referral name text as it was and sends no request.
        if(UserUtil.isEmailValid(referrerEmailAddress) || UserUtil.isValidSmsNumber(referrerEmailAddress)){

            // The lookup value is set before setSignature, the same order every request in this
            // class follows: all properties first, signature last.
            PropertyData rq = ControlData.createRequestForTicket();
            rq.setProperty("lookup", referrerEmailAddress);
            rq.setSignature();

            new WebServiceActivityTask(this, "internalEmailAddressLookup.jsp", rq) {

                @Override
                protected void onPostExecute(PropertyData data) {

                    // A missing validated flag counts as false, and the service's message is shown
                    // in the names view in place of a name; when it is true, first and last name
                    // are joined by one space, so "A" and "B" give "A B".
                    if(data.getBoolean("validated", false)){
                        final String referralFirstAndLastName = data.getString("firstName")
                                + " "
                                + data.getString("lastName");

                        // The outer-class qualifier is needed because the local string above
                        // shadows the field of the same name.
                        CreateAccountSetSecurityActivity.this.referralFirstAndLastName.setText(referralFirstAndLastName);

                    } else{

                        final String message = data.getMessage();
                        CreateAccountSetSecurityActivity.this.referralFirstAndLastName.setText(message);
                    }

                }

            }.execute();
        }

    }

    /**
     * Fill in test values
     */
    protected void fillDefault() {

        // ---------------------------------------------- //
        // fill in passwords
        // ---------------------------------------------- //
        password1EditText.setText("abc123");
        password2EditText.setText("abc123");

        // ---------------------------------------------- //
        // fill in pin code
        // ---------------------------------------------- //
        customerPinEditText.setText("1234");
    }

    /**
     * Validate the form and create the account
     *
     * @param view
     */
    public void updateAccountAndActive(View view) {

        // All four inputs are trimmed before checking, so surrounding spaces neither count toward
        // the pin length nor become part of the password that is sent and later stored.
        password1 = password1EditText.getText().toString().trim();
        String password2 = password2EditText.getText().toString().trim();
        String customerSupportPin = customerPinEditText.getText().toString().trim();
        String referrerAccount = createAccountConfirmReferrerId.getText().trim();

        // ---------------------------------------------- //
        // Clear errors
        // ---------------------------------------------- //
        password1EditText.setError(null);
        // Along with the line above and below, clears markers left by a previous attempt so that
        // only the field failing in this attempt is flagged.
        password2EditText.setError(null);
        customerPinEditText.setError(null);

        // ---------------------------------------------- //
        // validate email and password
        // ---------------------------------------------- //
        if(!UserUtil.validateEmail(email) && !UserUtil.isValidSmsNumber(email)){
            // The checks form an else-if chain, so only the first failing rule is reported. The
            // address comes first because it was entered on an earlier screen and has no field
            // here, so only an error dialog is shown.
            complain("The email or sms account " + email + "\nis not valid need to go back and re-enter the email/sms\n");

        } else if(password1.isEmpty()){
            // An empty password gets its own message and a "required" marker before the strength
            // rule is tried.
            complain("A password is required to activate the account\n\n - At least 6 chars\n - must include digits and letters\n");
            password1EditText.setError("required");
            password1EditText.requestFocus();

        } else if(!UserUtil.isPasswordValid(password1)){
            complain("The password does not meet requirements\n\n - At least 6 chars\n - must include digits and letters\n");
            password1EditText.setError("weak or invalid");
            password1EditText.requestFocus();

        } else if(!password1.equals(password2)){
            // Passwords are compared exactly after trimming, so a difference in letter case counts
            // as a mismatch.
            password2EditText.setError("password doesn't match");
            password2EditText.requestFocus();
            complain("The password and confirmation password don't match");

        } else if(customerSupportPin.length() < 4
                || customerSupportPin.length() > 8){
            // The pin is checked by length only, 4 to 8 characters inclusive: "123" fails, "1234"
            // and "12345678" pass, and "123456789" fails.
            customerPinEditText.setError("requires at least 4 digits - no more than 8");
            complain("Customer support pin code must be at least 4 and no more than 8 characters");

        } else{

            // ---------------------------------------------- //
            // Set optional user name to default if empty
            // ---------------------------------------------- //
            // capitalize the first letter
            String editedFirstName = firstNameEditText.getText().toString();
            String editedLastName = lastNameEditText.getText().toString();

            // Names are read without trimming; an empty name is replaced by the default constant,
            // so the request carries the default in place of an empty first or last name.
            editedFirstName = StringUtil.isEmpty(editedFirstName)?
                    MILESFOR_TAX_FIRST_NAME :
                            StringUtil.capitalizeFirstLetter(editedFirstName);
            editedLastName = StringUtil.isEmpty(editedLastName)?
                    MILES_FOR_TAX_LAST_NAME :
                            StringUtil.capitalizeFirstLetter(editedLastName);

            // ---------------------------------------------- //
            // include current time
            // ---------------------------------------------- //
            final long now = System.currentTimeMillis();

            // Built with createRequestForTicket(false), unlike the no-argument call used for the
            // referrer lookup. One address fills the account, username and email properties, and
            // time carries the moment of submission.
            PropertyData rq = ControlData.createRequestForTicket(false);
            rq.setProperty("account", email);
            rq.setProperty("username", email);
            rq.setProperty("email", email);
            rq.setProperty("password", password1);
            rq.setProperty("activationCode", activationPin);
            rq.setProperty("firstName", editedFirstName);
            rq.setProperty("lastName", editedLastName);
            rq.setProperty("customerPin", customerSupportPin);
            rq.setProperty("referrerAccount", referrerAccount);
            rq.setProperty("time", now);
            rq.setSignature();

            new WebServiceActivityTask(this, "createAccount.jsp", rq) {

                @Override
                protected void onPostExecute(PropertyData data) {

                    // A missing created flag counts as a refusal: the service's message is shown
                    // and nothing is stored.
                    final boolean created = data.getBoolean("created", false);

                    if(!created){
                        final String message = data.getMessage();
                        CreateAccountSetSecurityActivity.this.complain("account declined message:\n" + message);
                        return;
                    }

                    // ---------------------------------------------- //
                    // store credentials
                    // ---------------------------------------------- //
                    ControlData.writeUsernameAndPassword(CreateAccountSetSecurityActivity.this.getContext(), email, password1);

                    // ---------------------------------------------- //
                    // store info
                    // ---------------------------------------------- //
                    try {
                        // Credentials are written before this step and are kept even if storing
                        // the authorization data throws; such a failure only produces a toast and
                        // a log entry, and the success dialog is still shown.
                        ControlData.writeAuthZ(CreateAccountSetSecurityActivity.this.getContext(), data);
                    } catch (Exception e) {
                        CreateAccountSetSecurityActivity.this.makeToast("Unable to store credentials");
                        Syslog.e(e);
                    }

                    // ---------------------------------------------- //
                    // show user
                    // ---------------------------------------------- //

                    CreateAccountSetSecurityActivity.this.alert("Account Created", "Your account has been created."
                            + " A message has been sent to "
                            + email
                            + ". In a few days MilesforTax will ask for some feedback."
                            ,
                            new DialogButton("OK") {
                                @Override
                                public void onClick(DialogInterface dialog, int about) {
                                    // OK goes straight to the setup check.
                                    checkIfSetUpNeeded();
                                }
                            },
                            new DialogButton("View\nWelcome") {
                                @Override
                                public void onClick(DialogInterface dialog, int about) {
                                    // The welcome page is opened with startActivityForResult, so
                                    // returning from the browser lands in onActivityResult, which
                                    // runs the same setup check as OK.
                                    showWelcomePage("activate_account_success.html");
                                }
                            }
                    );

                }

            }.execute();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The request and result codes are not examined, so any result, including a cancelled
        // browser, leads to the setup check.
        checkIfSetUpNeeded();

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showWelcomePage(String localPageUrl) {
        // The page name is appended directly to the host's help URL, so that URL must end with a
        // path separator for the page to resolve.
        String hosturl = ControlData.getHostEnvironment().getHelpUrl();
        String url = hosturl + localPageUrl;

        Intent intentBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivityForResult(intentBrowser, 0);
    }

    // check to see if permissions are needed or vehicle profiles have not been set up
    // if so then show set up activity to let user complete the information
    private void checkIfSetUpNeeded() {

        // Setup is needed when permissions are still required or no vehicle profile exists; the
        // permission check runs first and short-circuits the profile lookup.
        boolean needsSetup = arePermissionsNeeded() || VehicleProfileManager.getVehicleProfiles(this).isEmpty();
        if(needsSetup){
            startActivity(SetUpActivity.class);
        } else {
            goToMainActivityAndClearActivityStack();
        }

    }

}
