/*
 * Runs a two-step password reset against a web service. The user enters an email or SMS number,
 * and the activity requests an access code, keeping the returned pin and uuid. The user then types
 * the pin and a new password, which are sent back with that uuid. On creation, the account field
 * is prefilled from the intent or the stored email, and if it is non-empty a reservation check
 * decides whether the pin fields start enabled. The shared fields username, uuid and expectedPin
 * carry state from the network callbacks to resetNow and the dialogs.
 */
package com.solvenix.mileagetracker.account;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvenix.datatools.property.PropertyData;
import com.solvenix.log.Syslog;
import com.solvenix.mileagetracker.WebServiceActivityTask;
import com.solvenix.mileagetracker.control.ControlData;
import com.solvenix.milesfortax.R;
import com.solvenix.support.ClearableEditText;
import com.solvenix.support.TextChangeListener;
import com.solvenix.ui.ContentView;
import com.solvenix.ui.ContentViewActivity;
import com.solvenix.ui.DialogButton;
import com.solvenix.ui.UIElement;
import com.solvenix.util.StringUtil;
import com.solvenix.util.UserUtil;

@ContentView(R.layout.activity_forgot_password)
public class ForgotPasswordActivity extends ContentViewActivity {
	
	/**
	 * Sent as requestType by both the access-code request and the reservation check.
	 */
	private static final String RESET_PASSWORD_TYPE = "resetPassword";
	/**
	 * Format template whose %s receives the username; it is rendered through fromHtml so the
	 * account shows in bold red.
	 */
	private static final String ableToSendText = "An message was sent to your account at <font color=red><b>%s</b></font>." +
			" Please check the email/sms and enter the confirmation code here.";
	private static final String ISSUE_RESETTING_ERROR = "There was an issue " +
			"with the service while resetting your password, please try again later";

	@UIElement(R.id.resetPasswordEmailField)
	private ClearableEditText accountToReset;
	@UIElement(R.id.resetPasswordEmailSentToAccountMessage)
	private TextView emailMessageResult;
	/** layout to accept the pin and the new password. */
	@UIElement(R.id.resetPasswordAcceptPinLayout)
	private LinearLayout resetPasswordAcceptPinLayout;
	/** pin to change a password. */
	@UIElement(R.id.resetPasswordPin)
	private EditText resetPasswordPin;
	@UIElement(R.id.resetPasswordNewPassword1)
	private EditText resetPasswordNewPassword1;
	@UIElement(R.id.resetPasswordNewPassword2)
	private EditText resetPasswordNewPassword2;
	@UIElement(R.id.resetPasswordResetButton)
	private Button resetPasswordResetButton;
	@UIElement(R.id.resetPasswordSendEmailButton)
	private Button sendEmailButton;
	@UIElement(R.id.resetPasswordShowActivationPin)
	private Button showActivationPin;
	/**
	 * Account the reset applies to. It is set when a code is requested, or by a reservation check
	 * that finds one, and is reused by the reset request and both dialogs.
	 */
	private String username;
	

	/**
	 * Returned by the access-code response and sent back unchanged with the reset request.
	 */
	private String uuid;

	/**
	 * Pin from the access-code response; it is copied into the pin field only when returnToSender
	 * was requested.
	 */
	private String expectedPin;


	/**
	 * Re-evaluated after every edit, so Send stays disabled until the field holds something
	 * UserUtil accepts as an email or an SMS number.
	 */
	private TextChangeListener enableSendButtonListener = new TextChangeListener() {

		@Override
		public void afterTextChanged(Editable s) {
			String name = accountToReset.getText();
			sendEmailButton.setEnabled((UserUtil.isEmailValid(name) || UserUtil
					.isValidSmsNumber(name)));
		}
	};
	
	/**
	 * Reset is enabled once the first password passes isPasswordValid and the trimmed pin has at
	 * least 3 characters. For example, a pin of "12 " trims to "12" and keeps the button off.
	 * Whether the two passwords match is checked only in resetNow.
	 */
	private TextChangeListener enableResetButtonListener = new TextChangeListener() {

		@Override
		public void afterTextChanged(Editable s) {
			String password1 = resetPasswordNewPassword1.getEditableText().toString().trim();
			String password2 = resetPasswordNewPassword2.getEditableText().toString().trim();
			String pin = resetPasswordPin.getEditableText().toString().trim();
			
			boolean maybePassword = UserUtil.isPasswordValid(password1);
			
			resetPasswordResetButton.setEnabled(maybePassword && pin.length() >= 3);
		}
	};

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgot_password);

		accountToReset = (ClearableEditText) findViewById(R.id.resetPasswordEmailField);
		sendEmailButton = (Button) findViewById(R.id.resetPasswordSendEmailButton);
		resetPasswordAcceptPinLayout = (LinearLayout) findViewById(R.id.resetPasswordAcceptPinLayout);
		resetPasswordPin = (EditText) findViewById(R.id.resetPasswordPin);
		resetPasswordNewPassword1 = (EditText) findViewById(R.id.resetPasswordNewPassword1);
		resetPasswordNewPassword2 = (EditText) findViewById(R.id.resetPasswordNewPassword2);
		resetPasswordResetButton = (Button) findViewById(R.id.resetPasswordResetButton);
		emailMessageResult = (TextView) findViewById(R.id.resetPasswordEmailSentToAccountMessage);
		showActivationPin = (Button) findViewById(R.id.resetPasswordShowActivationPin);

		lockScreenOrientation();

		accountToReset.addTextChangedListener(enableSendButtonListener);
		resetPasswordNewPassword1.addTextChangedListener(enableResetButtonListener);
		resetPasswordNewPassword2.addTextChangedListener(enableResetButtonListener);
		resetPasswordPin.addTextChangedListener(enableResetButtonListener);
		
		
		// The account from the launching intent takes priority, and the stored email is used only
		// when that extra is empty.
		String onePlaceToGet = getIntent().getStringExtra("account");
		if(!StringUtil.isEmpty(onePlaceToGet)) {
			accountToReset.setText(onePlaceToGet);
		} else {
			onePlaceToGet = ControlData.getEmail();
			if(!StringUtil.isEmpty(onePlaceToGet))
			accountToReset.setText(onePlaceToGet);
		}

		// Reads the field back, so a value from either source triggers the reservation check; an
		// empty field skips it.
		String present = accountToReset.getText();
		if(!StringUtil.isEmpty(present))
			checkReservationPresent(present);
		// The test-pin button appears only when login test mode, debuggable and emulator are all
		// true.
		if (ControlData.isLoginTestMode() && ControlData.isDebuggable() &&
				ControlData.isEmulator()) {
			showActivationPin.setVisibility(View.VISIBLE);
		} else {
			showActivationPin.setVisibility(View.GONE);
		}
		lockScreenOrientation();
	}

	/**
	 * Click handler for the test-pin button. returnToSender is passed as true only on a debuggable
	 * emulator, which makes the returned pin auto-fill.
	 */
	public void runWithTestPin(View view) {
		if (ControlData.isDebuggable() && ControlData.isEmulator()) {
			sendResetPasswordEmail(true);
		} else {
			sendResetPasswordEmail(false);
		}
	}

	public void sendResetPasswordEmail(View view) {
		sendResetPasswordEmail(false);
	}
	
	/**
	 * Builds a signed ticket request. The entry goes under both account and email because the user
	 * may have typed either kind of address.
	 */
	public void sendResetPasswordEmail( boolean returnToSender) {
		username = accountToReset.getText();
		/** send reset email to specified username, which is a email and/or number. */
		PropertyData collector = ControlData.createRequestForTicket();
		collector.setProperty("account", username);
		collector.setProperty("email", username);
		collector.setProperty("requestType", RESET_PASSWORD_TYPE);
		if(returnToSender)
			collector.setProperty("returnToSender", true);
		collector.setSignature();

		new WebServiceActivityTask(this,
				"requestResetPasswordAccessCode.jsp", collector) {
			@Override
			protected void onPostExecute(PropertyData result) {

				// Pin and uuid are stored before success is checked, so a failed response still
				// overwrites the previous values.
				expectedPin = result.getString("pin");
				uuid = result.getString("uuid");

				boolean success = result.getBoolean("sentMessage", false);
				// On success, confirms by dialog, shows the target account, reveals the pin layout
				// and enables its fields. Otherwise it shows the server message, or a generic one
				// when that message is null or empty.
				if (success) {
					showAccessCodeRequestSentMessage();
					emailMessageResult.setText(fromHtml(String
							.format(ableToSendText,
									username)));
					resetPasswordAcceptPinLayout.setVisibility(View.VISIBLE);
					setPinFieldEnabled();
					if(returnToSender)
						resetPasswordPin.setText(expectedPin);
				} else {
					String message = result.getMessage();
					if (message == null || message.isEmpty())
						complain("There was a problem with the service please try again later: ");
					else
						complain(message);
				}
			}
		}.execute();
	}
	private void setPinFieldEnabled() {
		resetPasswordPin.requestFocus();
		resetPasswordPin.setEnabled(true);
		resetPasswordNewPassword1.setEnabled(true);
		resetPasswordNewPassword2.setEnabled(true);
	}

	private void setPinFieldDisabled() {
		resetPasswordPin.requestFocus();
		resetPasswordPin.setEnabled(false);
		resetPasswordNewPassword1.setEnabled(false);
		resetPasswordNewPassword2.setEnabled(false);
		
	}

	/**
	 * Checks run in order: pin present, password strength, then match. The first failure sets an
	 * error on its field and stops, so each tap reports at most one problem.
	 */
	public void resetNow(View view) {
		String pin = resetPasswordPin.getEditableText().toString().trim();
		if(pin.isEmpty()){
			complain("Pin must be entered");
			resetPasswordPin.setError("Pin is required");
		}else {
			final String password1 = resetPasswordNewPassword1.getEditableText().toString().trim();
			String password2 = resetPasswordNewPassword2.getEditableText().toString().trim();
			if(!UserUtil.isPasswordValid(password1)) {
				complain("Passwords is too weak. Must include at least one UPPER, one LOWER and one digit, " +
						"and must be longer than 5 characters.\nDo not use dictionary words " +
						"or parts of your username32");// TODO define this in an XML
				resetPasswordNewPassword1.setError("Weak password");
			}else if(!StringUtil.stringEquals(password1, password2)) {
				complain("Passwords don't match");// TODO define this in an XML
				resetPasswordNewPassword2.setError("Confirmed password doesn't match password");
			} else {
				// Sends the pin under both pin and accessCode, together with the uuid from the
				// code request.
				PropertyData collector = ControlData.createRequestForTicket();
				collector.setProperty("account", username);
				collector.setProperty("pin", pin);
				collector.setProperty("accessCode", pin);
				collector.setProperty("uuid", uuid);
				collector.setProperty("password", password1);
				collector.setSignature();


				new WebServiceActivityTask(this,
						"resetPassword.jsp", collector) {
					@Override
					protected void onPostExecute(PropertyData result) {

						// Saves the new credentials before the success dialog, whose OK clears the
						// activity stack.
						boolean success = result.getBoolean("passwordReset", false);
						if (success) {
							//Confirmation dialog then return
							ControlData.writeUsernameAndPassword(username, password1);
							showResetComplete();
						} else {
							String message = result.getMessage();
							if (message == null || message.isEmpty())
								complain(ISSUE_RESETTING_ERROR);
							else
								complain(message);
						}
					}
				}.execute();
			}
		}
	}

	/**
	 * Picks SMS or email wording by whether the username validates as an SMS number.
	 */
	private void showAccessCodeRequestSentMessage() {
		boolean smsNumber = UserUtil.isValidSmsNumber(username);
		String message = (smsNumber ? "An SMS message" : "An email") + " has been sent to "
				+ username + ".\n\nPlease check the email and enter the access code provided on this form";
		alert("Message sent", message, new DialogButton("OK") {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// OK only dismisses, leaving the user on this form to enter the code.
				return;
			}
		});

	}

	public void showResetComplete() {
		String message = "The password for "
				+ username + " has been reset.";
		alert("Reset Password Success", message, new DialogButton("OK") {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				goToMainActivityAndClearActivityStack();
			}
		});

	}

	/**
	 * Built from a plain PropertyData with a timestamp, plus a debug flag on debuggable builds,
	 * and then signed.
	 */
	private void checkReservationPresent(final String account) {
		PropertyData collector = new PropertyData();
		collector.setProperty("email", account);
		collector.setProperty("account", account);
		collector.setProperty("requestTimeMillis", System.currentTimeMillis());
		collector.setProperty("requestType", RESET_PASSWORD_TYPE);
		if (ControlData.isDebuggable())
			collector.setProperty("debug", true);
		
		collector.setSignature();

		new WebServiceActivityTask(this, "checkReservation.jsp", collector) {
			@Override
			protected void onPostExecute(PropertyData result) {

				// A missingReservation of true disables the pin fields. Otherwise the account is
				// adopted as username and the fields are enabled, so a code requested earlier can
				// be entered without sending a new one.
				boolean success = result.getBoolean("missingReservation", false);
				if (success) {
					setAllowContinue(false);
				} else {

					username = account;
					setAllowContinue(true);
					Syslog.d("enabling display to continue");
				}
			}
		}.execute();
	}

	/**
	 * Maps the flag onto the enable or disable helper for the pin and both password fields.
	 */
	private void setAllowContinue(boolean value) {
		if(value)
			setPinFieldEnabled();
		else
			setPinFieldDisabled();
	}

}
