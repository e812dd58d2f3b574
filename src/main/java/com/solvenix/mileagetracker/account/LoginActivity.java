/*
 * Sign-in screen that prefills stored credentials, checks the email or SMS number and the
 * password, and hands them to LoginService.authenticate, whose callbacks lead into loginSucceeded
 * or loginFailed. Both outcomes then pass the server reply through checkSDLCAndExecuteGoal. That
 * method may show an alert, an update prompt or an end-of-life prompt; otherwise, after a
 * successful login, it opens SetUpActivity or leaves the screen. On creation the activity checks
 * the network and, when no email is prefilled, fetches a data collection disclosure from the
 * server, falling back to built-in text. In debuggable builds it also offers an environment
 * chooser that switches and persists the service host.
 */
package com.solvenix.mileagetracker.account;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatRadioButton;

import com.solvenix.datatools.property.PropertyData;
import com.solvenix.log.Syslog;
import com.solvenix.mileagetracker.MenuContentAppender;
import com.solvenix.mileagetracker.MilesforTaxApp;
import com.solvenix.mileagetracker.SetUpActivity;
import com.solvenix.mileagetracker.WebServiceActivityTask;
import com.solvenix.mileagetracker.control.ControlData;
import com.solvenix.mileagetracker.control.EnvironmentHosting;
import com.solvenix.mileagetracker.control.NotificationHelper;
import com.solvenix.mileagetracker.control.Prop;
import com.solvenix.mileagetracker.control.SessionKeys;
import com.solvenix.mileagetracker.data.LicenseManager;
import com.solvenix.mileagetracker.data.VehicleProfileManager;
import com.solvenix.mileagetracker.task.MileageRecorderTask;
import com.solvenix.milesfortax.R;
import com.solvenix.support.AndroidLayoutUtil;
import com.solvenix.support.BorderLinearLayout;
import com.solvenix.support.ClearableEditText;
import com.solvenix.support.MyAppCheckBox;
import com.solvenix.support.MyAppTextView;
import com.solvenix.ui.ContentView;
import com.solvenix.ui.ContentViewActivity;
import com.solvenix.ui.DialogButton;
import com.solvenix.ui.UIEIgnored;
import com.solvenix.util.DateUtil;
import com.solvenix.util.NetworkUtil;
import com.solvenix.util.StringUtil;
import com.solvenix.util.UserUtil;

import java.io.IOException;

/**
 * This Activity displays the log in screen.
 */
@ContentView(R.layout.activity_login)
@UIEIgnored
public class LoginActivity extends ContentViewActivity implements SessionKeys {
	private static final String TITLE = "Software Version Management";
	private static final String DISMISS = "Dismiss";

	/**
	 * Shared dialog buttons reused by the version-management alerts in checkSDLCAndExecuteGoal;
	 * this one opens the app's store listing.
	 */
	private final DialogButton updateSoftware = new DialogButton("Update") {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			showMyApplicationInGooglePlay();
		}
	};

	/**
	 * Closing a version alert with this button resumes the post-login flow, which the alert
	 * branches otherwise skip by returning early.
	 */
	private final DialogButton dismissAndCheckSetup = new DialogButton(DISMISS) {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			checkIfSetUpNeeded();
		}
	};
	/**
	 * Used only when the version is past end of life: it shows a toast and kills the process.
	 */
	private final DialogButton terminate = new DialogButton("Terminate") {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			makeToast("Exiting application");
			terminateApplication();
		}
	};

	// UI references.
	private AutoCompleteTextView emailTextView;
	private EditText passwordEditText;
	private View mLoginFormView;
	private Button loginActivitySignInButton;
	private View debugEnvironmentLayout;
	private Button changeEnvironmentButton;

	/**
	 * Captured from the form at each login attempt, and by forgotPassword and createAccount, so
	 * the asynchronous callbacks store the values that were submitted rather than what the fields
	 * hold later.
	 */
	private String username;
	private String password;
	/**
	 * Set before finish so that onDestroy also kills the process.
	 */
	private boolean terminateApp;
	/**
	 * The environment chooser dialog on screen; it is dismissed and cleared once a radio choice is
	 * made.
	 */
	private AlertDialog panel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		emailTextView = (AutoCompleteTextView) findViewById(R.id.loginActivityEmail);
		passwordEditText = (EditText) findViewById(R.id.loginActivityPassword);
		loginActivitySignInButton = (Button) findViewById(R.id.loginActivitySignInButton);
		mLoginFormView = findViewById(R.id.loginActivityGeneralForm);
		debugEnvironmentLayout = findViewById(R.id.LoginActivityDebugModeLayout);
		changeEnvironmentButton = (Button) findViewById(R.id.LoginActivityChangeEnvironmentButton);

		// Pressing the keyboard's done, go, next or enter action in the password field submits the
		// form like the sign-in button; any other action id returns false and is left to default
		// handling.
		passwordEditText
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView textView, int id,
							KeyEvent keyEvent) {
						if (id == LoginActivity.LoginActivityEditorAction
								|| id == EditorInfo.IME_NULL
								|| id == EditorInfo.IME_FLAG_NAVIGATE_NEXT
								|| id == EditorInfo.IME_ACTION_NEXT
								|| id == EditorInfo.IME_ACTION_GO) {
							attemptLogin();
							return true;
						}
						return false;
					}
				});

		loginActivitySignInButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				attemptLogin();
			}
		});

		showDebuggableOptions();

		NotificationHelper.cancelNotification(this, 8);

		// Any stored email and password are copied into the form; a missing or unreadable control
		// file is only logged, which leaves the fields empty on a first run.
		try {
			if (ControlData.readUsernameAndPassword(this)) { // load login info
				if (ControlData.getEmail() == null
						|| ControlData.getEmail().isEmpty()) {
					Syslog.w("username not found in login properties");
				} else {
					emailTextView.setText(ControlData.getEmail());
					passwordEditText.setText(ControlData.getPassword());
				}
			} else {
				Syslog.d("unable to load login data");
			}
		} catch (Exception e) {// this is the first time this has been run. the
								// control file does not exist
			Syslog.e("login properties not found " + e);
		}

		setEnvironmentButtonText();

		// checkNetwork runs after the stored email is loaded, because fetchAndShowDisclosure only
		// requests the disclosure while the email field is still empty.
		lockScreenOrientation();
		checkNetwork();
	}

	private void showDebuggableOptions() {
		if (ControlData.isDebuggable()) {
			debugEnvironmentLayout.setVisibility(View.VISIBLE);
		} else {
			debugEnvironmentLayout.setVisibility(View.GONE);
		}
	}

	private void setEnvironmentButtonText() {
		String s = "Environment: " + ControlData.getHostEnvironment().getRadioText();
		changeEnvironmentButton.setText(s);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void checkNetwork() {
		// Without a network the user can open system settings or postpone; only "Ask Me Later"
		// goes on to the disclosure, so the settings route skips it for this creation.
		if (!NetworkUtil.hasNetwork(this)) {
			alert("Network Required",
					"Network required to complete action. Please turn on a network to continue",
					new DialogButton("Settings...") {
						public void onClick(DialogInterface dialog, int which) {
							startActivityForResult(
									new Intent(Settings.ACTION_SETTINGS), 0);
						}
					}, new DialogButton("Ask Me Later") {
						public void onClick(DialogInterface dialog, int which) {
							fetchAndShowDisclosure();
						}
					});
		} else {
			fetchAndShowDisclosure();
		}
	}

	private void fetchAndShowDisclosure() {
		// Only users with an empty email field see the disclosure; the request is a signed common
		// request.
		String email = emailTextView.getText().toString().trim();
		if (StringUtil.isEmpty(email)) {
			PropertyData requestit = ControlData.createCommonRequest();
			requestit.setSignature();
			new WebServiceActivityTask(this, "webAppDisclosure.jsp", requestit) {
				@Override
				protected void onPostExecute(PropertyData result) {
					String disclosure = result.getMessage();
					// Server text of 20 characters or fewer counts as missing: a 12-character
					// message falls back to the built-in text, while a 200-character one is shown
					// as is. Both failure callbacks fall back to the built-in text as well.
					if (disclosure != null && disclosure.length() > 20) {
						showDisclosure(disclosure);
					} else {
						Syslog.w("the disclosure returned was too short (<20) default to built-in"
								+ jspName + "[" + disclosure + "}");
						showBuiltInDisclosure();
					}
				}

				@Override
				protected void onException(Exception exception) {
					showBuiltInDisclosure();
					Syslog.w("Failed to call service for getWebDisclosure "
							+ jspName);
				}

				@Override
				protected void onServiceError(int serviceError) {
					showBuiltInDisclosure();
					Syslog.w("Failed to call service for getWebDisclosure "
							+ jspName);
				}
			}.execute();
		}
	}

	private void showDisclosure(String disclosure) {
		// Accepting only closes the dialog; declining shows a second notice whose Continue button
		// leaves the screen through onBackPressed.
		alert("Please Accept Our Data Collection Disclosure", disclosure,
				new DialogButton("Accept\nContinue") {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// just dismiss the dialog
					}
				}, new DialogButton("Decline\nCancel") {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						alert("Limited Functionality",
								"The profile is an important component of MilesforTax.\n\nWithout a user profile MilesforTax is limited is several areas that require data security upgrades.\nIf you need this functionality you must accept the disclosure",
								new DialogButton("Continue") {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										LoginActivity.this.onBackPressed();
									}
								});
					}
				});
	}

	/**
	 * Fallback text used when the server disclosure fails or is too short.
	 */
	private void showBuiltInDisclosure() {
		showDisclosure("Hi There, Heads up...\n"
				+ "MilesforTax uses self service accounts that are based on email or SMS required for important services.\n"
				+ "\n"
				+ "We are letting you know that we collect emails or sms and how the email is used.\n"
				+ "The email or sms number you provide is send you your a code to set your password:\n"
				+ "\n"
				+ "Your profile enables the following:\n"
				+ "\n"
				+ "1. Enable features such as upgrades, autostart, backup, sync, support etc.\n"
				+ "2. Create or use your MilesforTax profile in the app and related website (accounts.example).\n"
				+ "\n"
				+ "3. Reset the password and other security related features on your MilesforTax profile/account.\n"
				+ "\n"
				+ "4. Notify about profile changes and issues related to the APP when the APP is not responding.\n"
				+ "\n"
				+ "5. In future, send offers or information in MilesforTax and to fulfill requested services such as upgrades\n"
				+ "\n"
				+ "MilesforTax does not publish, spam or sell emails or SMS numbers.\n"
				+ "\n"
				+ "Press accept/continue if you agree and enter your email or sms number to create an MilesforTax account.\n"
				+ "Otherwise press cancel. If no email/sms is provided some of the named features may not function.");
	}

	/**
	 * Custom editor action id accepted by the password field listener alongside the standard IME
	 * actions.
	 */
	private static final int LoginActivityEditorAction = 7993;

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// In debuggable builds a debug toggle is added. Toggling it rebuilds the whole menu and
		// reapplies the debug layout visibility, so the menu and the environment section follow
		// the new debug state.
		if (MilesforTaxApp.getContext().isDebuggable()) {
			MenuContentAppender.addDebugToggle(menu, new Runnable() {
				public void run() {
					menu.clear();
					onCreateOptionsMenu(menu);
					showDebuggableOptions();
				}
			});
		}
		getMenuInflater().inflate(R.menu.activity_login, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int itemId = item.getItemId();
		// Help is consumed here; forgot password and deactivate account start their screens and
		// still fall through to the superclass handler.
		if (itemId == R.id.menu_item_help) {
			startHelpActivity("activity_login.html");
			return true;
		}
		if (itemId == R.id.menu_item_forgot_password) {
			// forgotPassword does not read its View argument, so the menu passes null.
			forgotPassword(null);
		} else if (itemId == R.id.menu_item_deactivate_account) {
			startActivity(SetUpActivity.class);
		}
		return super.onOptionsItemSelected(item);
	}

	public void attemptLogin() {

		// Reset errors.
		emailTextView.setError(null);
		// Errors from the previous attempt are cleared first, so only the current problem is
		// flagged.
		passwordEditText.setError(null);

		// Store values at the time of the login attempt.
		username = emailTextView.getText().toString();
		password = passwordEditText.getText().toString();

		ControlData.loadAuthZ(this);

		// The password format is checked only when a password was typed; an empty password goes
		// straight to the username check, which accepts an email address or an SMS number. For
		// example, username "abc" with an empty password fails on the username, while an invalid
		// non-empty password is reported first and the username goes unchecked.
		boolean cancel = false;
		View focusView = null;

		// Check for a valid password, if the user entered one.
		if (!TextUtils.isEmpty(password)
				&& !UserUtil.isPasswordValid(password)) {
			passwordEditText.setError(getString(R.string.error_invalid_password));
			focusView = passwordEditText;
			cancel = true;
		} else if (!(UserUtil.isEmailValid(username) || UserUtil
				.isValidSmsNumber(username))) {
			// Check for a valid email address.
			emailTextView.setError(getString(R.string.error_invalid_email));
			focusView = emailTextView;
			cancel = true;
		}

		if (cancel) {
			// There was an error; don't attempt login and focus the
			// form field with the error.
			focusView.requestFocus();
		} else {
			// The progress overlay stays visible while the request runs, and each of the five
			// callbacks hides it before reacting.
			showProgress(true);

			LoginService.authenticate(LoginActivity.this, false, username,
					password, new LoginService.LoginCallBack() {
						@Override
						public void loginSucceeded(PropertyData result) {
							showProgress(false);
							LoginActivity.this.loginSucceeded(result);
						}

						@Override
						public void loginFailed(PropertyData result) {
							showProgress(false);
							LoginActivity.this.loginFailed(result);
						}

						@Override
						public void terminateApp(PropertyData result) {
							showProgress(false);
							terminateApplication();
						}

						@Override
						public void onServiceError(int serviceError) {
							// Server error codes and exceptions are offered to the user as error
							// reports rather than treated as a failed login, so
							// checkSDLCAndExecuteGoal does not run for them.
							showProgress(false);
							getContext().askToReportError(
									"Service Error Code " + serviceError,
									new IOException(
											"An server generated an error code - Do you want to report the error"));
						}

						@Override
						public void onException(Exception ex) {
							showProgress(false);
							getContext()
									.askToReportError(
											"An error while communicating to the service",
											ex);
						}
					});

		}
	}

	/**
	 * Resets reminders, stores the credentials and the authorization data from the reply, then
	 * clears subscriptions and re-checks the paid license with callbacks that ignore the outcome.
	 * The reply then goes through version management with the success flag. If writing the
	 * authorization data fails, only a toast is shown and the flow continues.
	 */
	private void loginSucceeded(PropertyData result) {
		MilesforTaxApp.getContext().resetAllReminders();
		ControlData.setEmail(username);
		ControlData.writeUsernameAndPassword(username, password);
		// Remote debugging enabled on the account turns debug mode on, which also makes the toast
		// below show the service host.
		if (ControlData.isRemoteDebuggingEnabled()) {
			ControlData.setDebugEnabled(true);
		}
		if (ControlData.isDebuggable()) {
			makeToast("Signed in\n" + ControlData.getServiceHost());
		} else {
			makeToast("Signed in");
		}
		try {
			ControlData.writeAuthZ(this, result);
		} catch (IOException e) {
			makeToast("Unable to store credentials");
			Syslog.s(e);
		}
		LicenseManager.clearAllSubscriptions(this);
		LicenseManager.checkSubscribedWithPaidLicense(
				MilesforTaxApp.getContext(), new LicenseManager.ValidationCallback() {
					@Override
					public void licenseValid(int subscriptionState) {
					}

					@Override
					public void licenseFailed(String message) {
					}

					@Override
					public void licenseExpired(long expired) {
					}
				});

		checkSDLCAndExecuteGoal(result, true);
	}

	/**
	 * The typed username and password are stored even on failure. The reply still goes through
	 * version management so an update prompt can appear. The server message is shown when
	 * non-empty; otherwise a generic denial is shown.
	 */
	private void loginFailed(PropertyData result) {
		final String message = result.getMessage();
		passwordEditText.setError("This username or password is incorrect");
		passwordEditText.requestFocus();
		ControlData.writeUsernameAndPassword(username, password);
		if (message != null && message.length() > 0) {
			makeToast(message);
		} else {
			makeToast("Set account failed access denied");
		}
		checkSDLCAndExecuteGoal(result, false);
	}

	/**
	 * Shows or hides the progress UI.
	 */
	private void showProgress(boolean show) {
		// The null check lets a layout without the interstitial view skip the progress UI.
		View view = findViewById(R.id.LoginActivity_interstitial);
		if (view != null) {
			view.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Passes the current email text as the "account" extra so the next screen receives it; the
	 * View argument is not read.
	 */
	public void forgotPassword(View view) {
		username = emailTextView.getText().toString();
		Intent intent = new Intent(this, ForgotPasswordActivity.class);
		intent.putExtra("account", username);
		startActivity(intent);
	}

	/**
	 * Works like forgotPassword but opens CreateAccountActivity.
	 */
	public void createAccount(View view) {
		username = emailTextView.getText().toString();
		Intent intent = new Intent(this, CreateAccountActivity.class);
		intent.putExtra("account", username);
		startActivity(intent);
	}

	@Override
	public void onBackPressed() {
		// After leaving, a toast warns when sign-in has not completed; this also runs when
		// checkIfSetUpNeeded or the declined disclosure leaves the screen.
		super.onBackPressed();
		if (!ControlData.isSignedIn()) {
			makeToast("MilesforTax - account not signed in");
		}
	}

	/**
	 * Kills the app and lets Andoid destroy it in time
	 */
	private void terminateApplication() {
		// onBackPressed runs first so the not-signed-in toast can appear. The task then moves to
		// the background, the activity finishes and the process is killed.
		onBackPressed();
		moveTaskToBack(true);
		this.terminateApp = true;
		finish();
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Kills the process whenever the activity is destroyed after terminateApplication set the
		// flag.
		if (this.terminateApp) {
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	public void createEnvironmentChooserDialog(View view) {
		// Non-debuggable builds get no chooser even if its button is reached.
		if (!ControlData.isDebuggable())
			return;
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		builder.setTitle("Select Environment");

		// add the outside layer
		final LinearLayout linearLayoutV = new LinearLayout(this);
		final BorderLinearLayout linearLayout = new BorderLinearLayout(this);
		linearLayoutV.addView(linearLayout);
		AndroidLayoutUtil.setPaddingDips(linearLayoutV, 15);

		linearLayout.setOrientation(LinearLayout.VERTICAL);
		AndroidLayoutUtil.setPaddingDips(linearLayout, 10);
		final MyAppCheckBox loginTestModeCheckBox = MyAppCheckBox.create(this,
				"Login Test Mode");
		linearLayout.addView(loginTestModeCheckBox);
		MyAppTextView subheading = MyAppTextView.create(this, "Environment");
		linearLayout.addView(subheading);
		RadioGroup rg = new RadioGroup(this);
		rg.setOrientation(LinearLayout.VERTICAL);

		EnvironmentHosting currentHostEnvironment = ControlData
				.getHostEnvironment();
		linearLayout.addView(rg);

		final ClearableEditText view2 = new ClearableEditText(this);
		view2.setTextSizeFromDimension(R.dimen.edit_drive_label_medium);
		view2.setSingleLine(true);
		linearLayout.addView(view2);
		view2.setText(ControlData.getServiceHost());

		builder.setView(linearLayoutV);

		// add the environment radio button
		for (final EnvironmentHosting e : EnvironmentHosting.values()) {
			// Adds one radio button per EnvironmentHosting value and checks the current one.
			// setChecked runs before the listener is attached, so marking the current environment
			// neither switches hosts nor closes the dialog.
			RadioButton button = new AppCompatRadioButton(this);
			rg.addView(button);
			button.setChecked(currentHostEnvironment == e);
			button.setText(e.getRadioText());
			button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// Selecting an environment updates the host field and switches ControlData to
					// it. It also persists the name under "prefHostingEnvironment", refreshes the
					// screen button's text and closes the dialog.
					if (isChecked) {
						view2.setText(e.getServer());
						ControlData.setHostEnvironment(
								MilesforTaxApp.getContext(), e);
						makeToast("Environment:\n"
								+ ControlData.getServiceHost());
						Prop.setString(LoginActivity.this,
								"prefHostingEnvironment", e.name());
						setEnvironmentButtonText();
						
						if(panel != null){
							panel.dismiss();
							panel = null;
						}
					}
				}
			});
		}

		// The checkbox shows the current login test mode, and each click writes the new state
		// straight to ControlData.
		loginTestModeCheckBox.setChecked(ControlData.isLoginTestMode());
		loginTestModeCheckBox.setOnClickListener(new View.OnClickListener() {
			// code to get current state of checkbox in here
			@Override
			public void onClick(View v) {
				boolean on = loginTestModeCheckBox.isChecked();
				ControlData.setLoginTestMode(on);
				makeToast("test mode changed to " + on);
			}
		});

		// show the panel
		dismissPanel();
		// dismissPanel runs before the new dialog is created and shown; the dialog is then kept in
		// panel and also handed to setPanel.
		panel = builder.create();
		panel.show();
		setPanel(panel);
	}

	/**
	 * Checks the reply in a fixed priority. A non-empty "alert" text is shown alone and ends
	 * processing. Otherwise a non-empty "newVersion" leads to an update prompt, and if neither is
	 * present the end-of-life fields are checked. Branches that return leave the setup check to
	 * the dismissAndCheckSetup button.
	 */
	private void checkSDLCAndExecuteGoal(PropertyData result,
			boolean loginSucceeded) {
		String alert = result.getString("alert");
		if (!StringUtil.isEmpty(alert)) {
			alert(TITLE, alert, DialogButton.dismiss());
			return;
		}

		String newVersion = result.getString("newVersion");
		if (!StringUtil.isEmpty(newVersion)) {
			// While a drive is being recorded, only an OK notice is shown, with no update button
			// and no setup check.
			if (MileageRecorderTask.isDriving()) {
				alert(TITLE,
						"There is a new version of MilesforTax."
								+ "MilesforTax are currently on a drive. Please go to the Android Application Manager when not in a drive and update MilesforTax",
						new DialogButton("OK") {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// just dismiss the dialog
							}
						});
				return;
			}

			// check for software update. we do not proceed for login failures
			if (!loginSucceeded) {
				alert(TITLE,
						"There is a new version of MilesforTax. Login failed. The current version may not be able to login. Do you want to install the new version",
						updateSoftware, dismissAndCheckSetup);
				return;
			}

			// recommend the new version
			String alertText = result.getMessage();
			// A server message, when present, replaces the default update text.
			if (!StringUtil.isEmpty(alertText)) {
				alert(TITLE, alertText, updateSoftware, dismissAndCheckSetup);
				return;
			}

			alert(TITLE,
					"There is a new version of MilesforTax. Please update MilesforTax.",
					updateSoftware, dismissAndCheckSetup);
			return;
		}

		// End-of-life handling applies when the reply names an end-of-life version at or above the
		// installed one; the default of 0 skips it for any positive version code. For example,
		// endOfLifeVersion 12 with versionCode 10 enters it, while 9 with versionCode 10 goes on
		// to the setup check after a successful login.
		final int currentVersion = ControlData.versionCode;
		int endOfLifeVersion = result.getInt("endOfLifeVersion", 0);
		if (endOfLifeVersion >= currentVersion) {
			long currentTimeMillis = System.currentTimeMillis();

			// testing of less than current condition (now-1)
			final long yesterday = currentTimeMillis - 1;
			// Missing time fields default to one millisecond before now. A reply that names an
			// end-of-life version but no times is therefore treated as past end of life and, when
			// not driving, gets the update-or-terminate prompt.
			long endOfLifeTimeMillis = result.getLong("endOfLifeTimeMillis",
					yesterday);
			long endOfLifeWarningTimeMillis = result.getLong(
					"endOfLifeWarningTimeMillis", yesterday);
			String endOfLifeTime = DateUtil
					.formatDateOnly(endOfLifeTimeMillis);

			// During a drive only an OK notice appears, and processing ends without the setup
			// check.
			if (MileageRecorderTask.isDriving()) {
				alert(TITLE,
						"MilesforTax will expire "
								+ endOfLifeTime
								+ ". Update software when drive is over",
						new DialogButton("OK") {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// just dismiss the dialog
							}
						});
			} else if (currentTimeMillis > endOfLifeTimeMillis
					&& endOfLifeTimeMillis > 0) {
				// A zero or negative time disables its check. Past the end-of-life time, the only
				// choices are update or terminate.
				alert(TITLE,
						"MilesforTax was past End of Life on " + endOfLifeTime
								+ ". You must update to a newer version.",
						updateSoftware, terminate);
				return;
			} else if (currentTimeMillis > endOfLifeWarningTimeMillis
					&& endOfLifeWarningTimeMillis > 0) {
				// After the warning time but before end of life, the user can update, or dismiss
				// and continue to the setup check.
				alert(TITLE,
						"There is a new version of MilesforTax this version will be End of Life after "
								+ endOfLifeTime
								+ ". Please update your software.",
						updateSoftware, dismissAndCheckSetup);
				return;
			} else {
				// Before the warning time only a toast appears, and the setup check does not run.
				makeToast("Software Lifecycle management: Please check for a newer version of MilesforTax");
			}
		} else if (loginSucceeded) {
			// only execute any post login code if the login succeeded
			checkIfSetUpNeeded();
		}
	}

	/**
	 * Setup opens when arePermissionsNeeded reports true or no vehicle profile exists; otherwise
	 * the login screen is simply closed.
	 */
	private void checkIfSetUpNeeded() {
		if (arePermissionsNeeded()
				|| VehicleProfileManager.getVehicleProfiles(this).isEmpty()) {
			startActivity(SetUpActivity.class);
		} else {
			onBackPressed();
		}
	}
}
