/*
 * Runs the first step of account creation. The user enters an email or SMS number, asks the server
 * to send a validation code, enters that code, and on a positive server check moves to the
 * security-setup screen. onCreate prefills the field from the stored email, an intent extra, a
 * test-mode value or the device's Google account, and a reservation check runs at startup and
 * whenever the field loses focus. Each server exchange is a WebServiceActivityTask subclass whose
 * onPostExecute runs on the UI thread and updates username, uuid or expectedPin. The continue
 * button and code field stay disabled until a reservation is found or the code-sent dialog is
 * dismissed.
 */
package com.solvenix.mileagetracker.account;

import android.accounts.Account;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.solvenix.billing.util.AccessCodeEncryption;
import com.solvenix.datatools.property.PropertyData;
import com.solvenix.log.Syslog;
import com.solvenix.mileagetracker.WebServiceActivityTask;
import com.solvenix.mileagetracker.control.ControlData;
import com.solvenix.mileagetracker.control.EnvironmentHosting;
import com.solvenix.milesfortax.R;
import com.solvenix.ui.ContentView;
import com.solvenix.ui.ContentViewActivity;
import com.solvenix.ui.DialogButton;
import com.solvenix.util.StringUtil;
import com.solvenix.util.UserUtil;

@ContentView(R.layout.activity_create_account)
public class CreateAccountActivity extends ContentViewActivity {
    /**
     * The %s receives the username, and the text is rendered as HTML so the address shows in bold
     * red.
     */
    private static final String ableToSendText = "An validation code was sent to <font color=red><b>%s</b></font>. Please check the email or sms message and enter the validation code below.";
    private static final String COMMUNICATIONS_ERROR = "There was a problem with communications - please verify you are using the latest version";

    private static final String CREATE_ACCOUNT_TYPE = "createAccount";
    private static final boolean validateUUID = false;

    private static final String NO_RESPONSE_ERROR = "There was no response from the service";
    private Button continueButton;
    private TextView emailLabel;
    private Button sendActivationCodeButton;
    private Button createAccountActivitySkipPin;
    private EditText emailOrSmsEditText;
    private TextView emailMessageResult;
    private EditText mValidationPin;
    /**
     * Code typed at the latest activation attempt; it is also forwarded to the next screen as
     * activationPin.
     */
    private String validationPin;
    /**
     * Set only when the server returns a pin for a return-to-sender request.
     */
    private String expectedPin;
    /**
     * Returned by the send-code reply and echoed back when the code is validated; it stays null if
     * no code was sent in this activity.
     */
    private String uuid;

    /**
     * Static, so the count is shared by every instance in the process. It is reset in onCreate and
     * after each code is sent.
     */
    private static int validateAttemptCount;
    /**
     * Current email or SMS number, overwritten from the edit text each time the fields are
     * validated.
     */
    private String username;

    /**
     * Create an account form.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        emailLabel = (TextView) findViewById(R.id.CreateAccountActivityEmailLabel);
        emailOrSmsEditText = (EditText) findViewById(R.id.CreateAccountActivityEmailEditText);
        sendActivationCodeButton = (Button) findViewById(R.id.CreateAccountActivitySendActivationCodeButton);
        continueButton = (Button) findViewById(R.id.CreateAccountValidationContinueButton);
        mValidationPin = (EditText) findViewById(R.id.CreateAccountValidationPin);
        emailMessageResult = (TextView) findViewById(R.id.emailSentToAccountMessage);
        createAccountActivitySkipPin = (Button) findViewById(R.id.CreateAccountActivitySkipPin);

        // Later steps override this value: a valid intent extra wins over the stored email, and
        // test mode wins over both.
        username = ControlData.getEmail();              //use the last username if present

        Intent intent = getIntent();
        String input = intent.getStringExtra("account");
        if (UserUtil.isEmailValid(input) || UserUtil.isValidSmsNumber(input)) {
            username = input;
        }

        // All four conditions must hold before the skip button is shown and the test address is
        // used.
        if (ControlData.isLoginTestMode() && ControlData.isDebuggable() && ControlData.isEmulator() && ControlData.getHostEnvironment() != EnvironmentHosting.Production) {
            createAccountActivitySkipPin.setVisibility(View.VISIBLE);
            username = "tester@mail.example";
        }

        int textColor = ContextCompat.getColor(this, R.color.editable);
        emailOrSmsEditText.setTextColor(textColor);
        // Falls back to the device's Google account only when the username is neither a valid SMS
        // number nor a valid email, for example when no email is stored.
        if (UserUtil.isValidSmsNumber(username)) {
            emailOrSmsEditText.setText(username);
        } else if (UserUtil.validateEmail(username)) {
            emailOrSmsEditText.setText(username);  //use default email
        } else {
            Account gmailAccount1 = getGoogleAccount();   //get unique gmail account if defined
            if (gmailAccount1 != null) {
                emailOrSmsEditText.setText(gmailAccount1.name);
            }
        }
        // Starts disabled; either a found reservation or OK on the code-sent dialog enables it.
        setAllowContinue(false);

        emailOrSmsEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Each loss of focus sends one reservation request when the field is non-empty.
                if (!hasFocus) {
                    checkEmailReservation();
                }
            }
        });

        checkEmailReservation();            //check if a reservation was made for email if present
        validateAttemptCount = 0;
        lockScreenOrientation();
    }

    private void checkEmailReservation() {
        String userEmail = emailOrSmsEditText.getText().toString();
        if (!StringUtil.isEmpty(userEmail)) {
            checkReservationPresent(userEmail);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.activity_create_account, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.menu_item_help) {
            startHelpActivity("activity_create_account.html");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults) {   //callback
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void skipPin(View view) {        ///return to sender for automatic entry if no sms
        // Does nothing outside debuggable builds, even if the button is reached.
        if (!ControlData.isDebuggable()) {
            return;
        }

        if (requiredFieldsAreValidated()) {
            EnvironmentHosting env = ControlData.getHostEnvironment();
            // Return-to-sender is requested only for staging, local or internal hosts; on other
            // hosts the code is sent normally.
            boolean returnToSender = env == EnvironmentHosting.Staging || env == EnvironmentHosting.Local || env == EnvironmentHosting.Internal;
            sendEmailAndEnableReturnToSender(returnToSender);
        } else {
            Syslog.w("errors in input form - not sending message");
        }
    }

    public void easyPhoneSetup(View view) {
    }

    public void sendConfirmationEmail(View view) {
        if (requiredFieldsAreValidated()) {
            // Storing the username as the app's email lets the next onCreate prefill the field
            // with it.
            ControlData.setEmail(username);
            sendEmailAndEnableReturnToSender(false);
        } else {
            Syslog.w("errors in input form - not sending message");
        }
    }

    public void activateUsingCode(View view) {
        validationPin = mValidationPin.getText().toString();
        // The count rises before any check, so empty or invalid attempts count too.
        validateAttemptCount++;

        // Attempts one to ten proceed, and the eleventh and later are refused until onCreate runs
        // again or a new code is sent.
        if (validateAttemptCount > 10) {
            complain("Too many attempts on this instance. Please check the SMS or Email entered. If correct use the [send validation code] button. Please exit the app, or reinstall.");
        } else if (StringUtil.isEmpty(validationPin)) {
            if (UserUtil.isEmailValid(username)) {
                mValidationPin.setError("a validation code is required from the email you entered");
            } else {
                mValidationPin.setError("a validation code is required from the SMS number you entered");
            }
            mValidationPin.requestFocus();
            Syslog.w("validation code is not entered");
        } else if (!requiredFieldsAreValidated()) {
            complain("Required fields are needed along with a valid activation code.");
        } else {
            PropertyData props = new PropertyData();
            // Both pin and accessCode carry the typed code, and uuid is the value returned when
            // the code was sent.
            props.setProperty("email", username);
            props.setProperty("emei", ControlData.getEmei());
            props.setProperty("uuid", uuid);
            props.setProperty("pin", validationPin);
            props.setProperty("accessCode", validationPin);
            props.setSignature();
            new WebServiceActivityTask(this, "validateActivationAccessCode.jsp", props) {
                protected void onPostExecute(final PropertyData resp) {
                    // A missing validated key counts as failure.
                    boolean validationOK = resp.getBoolean("validated", false);
                    if (validationOK) {
                        doPinValidated();
                    } else {
                        String message = resp.getMessage();
                        if (StringUtil.isEmpty(message)) {
                            complain(COMMUNICATIONS_ERROR);
                        } else {
                            complain(message);
                        }
                    }
                }
            }.execute();
        }
    }

    protected boolean requiredFieldsAreValidated() {
        boolean errors = false;
        // The trimmed text replaces username even when validation fails, so later steps use what
        // is on screen.
        username = emailOrSmsEditText.getText().toString().trim();
        if (!(UserUtil.validateEmail(username) || UserUtil.isValidSmsNumber(username))) {
            emailOrSmsEditText.setError("Invalid email or sms");
            emailOrSmsEditText.requestFocus();
            errors = true;
        }
        return !errors;
    }

    /**
     * Send email if remotely hosted else add automatically for internal setup here
     */
    private void sendEmailAndEnableReturnToSender(boolean returnToSender) {
        PropertyData props = new PropertyData();
        props.setProperty("email", username);        //send username for validation
        props.setProperty("account", username);        //send username for validation
        props.setProperty("requestType", "createAccount");
        props.setProperty("emei", ControlData.getEmei());
        if (ControlData.isDebuggable()) {
            props.setProperty("debug", true);
        }
        if (returnToSender) {
            props.setProperty("returnToSender", true);      //ask to return to sender
        }
        // The button stays disabled until a reply or error arrives. Every callback path below
        // re-enables it, so a failed send can be retried.
        sendActivationCodeButton.setEnabled(false);
        props.setSignature();
        new WebServiceActivityTask(this, "requestActivationEmailOrSmsAccessCode.jsp", props) {
            @Override
            protected void onServiceError(int resultCode) {
                sendActivationCodeButton.setEnabled(true);
                super.onServiceError(resultCode);
            }

            @Override
            protected void onException(Exception e) {
                sendActivationCodeButton.setEnabled(true);
                super.onException(e);
            }

            protected void onPostExecute(final PropertyData resp) {
                sendActivationCodeButton.setEnabled(true);
                // A fresh code gives the user a new set of ten attempts.
                validateAttemptCount = 0;
                if ((resp == null) || resp.isEmpty()) {               //response check
                    complain(NO_RESPONSE_ERROR);
                } else if (!resp.verifySignature()) {  //bad response
                    complain(COMMUNICATIONS_ERROR);
                } else {
                    // Either key set to true counts as sent.
                    boolean sentMessageOK = resp.getBoolean("sentMessage", false) || resp.getBoolean("emailSent", false);
                    if (!sentMessageOK) {
                        String message = resp.getMessage();
                        if (StringUtil.isEmpty(message)) {
                            complain(PROBLEM_TRY_AGAIN_LATER_ERROR);
                        } else {
                            complain(message);
                        }
                    } else {
                        final String pin = resp.getString("pin");
                        if (returnToSender && !StringUtil.isEmpty(pin)) {     //auto enter if requested and pin present
                            // Up to eight digits is taken as plain text, for example "482913" is
                            // used as is. Anything longer or containing non-digits is decrypted,
                            // and if decryption throws, the raw value is kept.
                            if (StringUtil.isAllDigits(pin) && pin.length() <= 8) {                         //plain text pin
                                expectedPin = pin;
                            } else {                                                            //encrypted pin
                                try {
                                    Syslog.d("pin is encrypted [" + pin + "]");
                                    expectedPin = AccessCodeEncryption.decryptText(pin);
                                } catch (Exception e) {
                                    expectedPin = pin;
                                    Syslog.e(e);
                                }
                            }
                            // The expected code is typed in automatically only on a debuggable
                            // emulator.
                            if (ControlData.isEmulator() && ControlData.isDebuggable()) {
                                mValidationPin.setText(expectedPin);
                            }
                        }
                        uuid = resp.getString("uuid");
                        emailMessageResult.setText(fromHtml(String.format(ableToSendText, username)));
                        showAccessCodeRequestSentMessage();
                        // The field is locked after a send so the code stays tied to this
                        // username, and the label's colour is borrowed to make it look disabled.
                        emailOrSmsEditText.setEnabled(false);
                        emailOrSmsEditText.setTextColor(emailLabel.getCurrentTextColor());     //make it look disabled
                    }
                }
            }
        }.execute();
    }

    private void showAccessCodeRequestSentMessage() {
        boolean validSmsNumber = UserUtil.isValidSmsNumber(username);
        String message = validSmsNumber ?
                "An sms has been sent to " + this.username + ".\n\nPlease check the message and enter the validation code provided below" :
                "An email has been sent to " + this.username + ".\n\nPlease check the email enter the validation code provided below";
        final DialogButton ok = new DialogButton("OK") {
            public void onClick(DialogInterface dialog, int whichButton) {      //enable continue button
                setAllowContinue(true);      //let user continue
                mValidationPin.requestFocus();        //auto focus
            }
        };
        // Continue becomes possible only when the user taps OK, not when the reply arrives.
        alert("Message sent", message, ok);
    }

    private void doPinValidated() {//password needed so go to next ui
        Intent intent = new Intent(this, CreateAccountSetSecurityActivity.class);     //show create view
        intent.putExtra("activationPin", validationPin);
        intent.putExtra("email", username);
        // finish is called first so back navigation does not return here; the intent already
        // carries the pin and email.
        finish();      //done with this view since can't backup
        startActivity(intent);
    }

    private void checkReservationPresent(final String userEmail) {
        PropertyData props = new PropertyData();
        props.setProperty("email", userEmail);        //send username for validation
        props.setProperty("account", userEmail);        //send username for validation
        props.setProperty("requestTimeMillis", System.currentTimeMillis());
        props.setProperty("requestType", CREATE_ACCOUNT_TYPE);
        if (ControlData.isDebuggable()) {
            props.setProperty("debug", true);
        }
        props.setSignature();
        new WebServiceActivityTask(this, "checkReservation.jsp", props) {
            protected void onPostExecute(final PropertyData resp) {
                // A reply without the key counts as a reservation present, so continue is enabled.
                boolean missingReservation = resp.getBoolean("missingReservation", false);
                if (missingReservation) {
                    setAllowContinue(false);
                } else {
                    setAllowContinue(true);
                    Syslog.d("enabling display to continue");
                }
            }
        }.execute();
    }


    /**
     * The button and code field are toggled together, so a code can only be typed while continuing
     * is allowed.
     */
    private void setAllowContinue(final boolean onOff) {
        continueButton.setEnabled(onOff);
        mValidationPin.setEnabled(onOff);
    }
}
