/*
 * Runs a setup screen that walks the user through a chain of dialogs. The steps are location,
 * storage and bluetooth permission, an account, a vehicle profile, a mileage-rate table, distance
 * units and an optional import of older drive data. Each step either calls the next one directly
 * or waits for a permission or activity result, and both result handlers restart the chain at
 * runSetUp. Status check boxes are refreshed from local state by displaySetupCheckResults, and
 * separately from a signed server account check followed by a Google Play subscription query. The
 * same activity also handles uninstall (optional backup, account deactivation, system
 * uninstaller), starting a trial, loading sample drives and resetting settings.
 */
package com.solvenix.mileagetracker;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.billingclient.api.Purchase;
import com.solvenix.datatools.property.PropertyData;
import com.solvenix.log.Syslog;
import com.solvenix.mileagetracker.account.LoginActivity;
import com.solvenix.mileagetracker.control.ControlData;
import com.solvenix.mileagetracker.control.NotificationHelper;
import com.solvenix.mileagetracker.control.Prop;
import com.solvenix.mileagetracker.control.SessionKeys;
import com.solvenix.mileagetracker.data.AddressDataManager;
import com.solvenix.mileagetracker.data.DriveDataManager;
import com.solvenix.mileagetracker.data.MileageRateDataManager;
import com.solvenix.mileagetracker.data.OldVersionDataImporter;
import com.solvenix.mileagetracker.data.OverwriteHandlerImpl;
import com.solvenix.mileagetracker.data.VehicleProfileManager;
import com.solvenix.mileagetracker.data.VehicleProfileRecord;
import com.solvenix.mileagetracker.data.ZipInputFileManager;
import com.solvenix.mileagetracker.data.ZipOutputFileManager;
import com.solvenix.mileagetracker.task.GpsAutoStarter;
import com.solvenix.mileagetracker.task.MileageRecorderTask;
import com.solvenix.milesfortax.R;
import com.solvenix.support.AndroidLayoutUtil;
import com.solvenix.support.StatusCheckBox;
import com.solvenix.transport.HttpCategory;
import com.solvenix.transport.HttpHandler;
import com.solvenix.ui.ContentView;
import com.solvenix.ui.ContentViewActivity;
import com.solvenix.ui.DialogButton;
import com.solvenix.ui.UIEIgnored;
import com.solvenix.util.DateUtil;
import com.solvenix.util.FileUtils;
import com.solvenix.util.SeparatorStringBuilder;
import com.solvenix.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * Fields hold state shared between dialog callbacks and background tasks, all run from this one
 * activity instance. The skip flags and the account results last only as long as the instance.
 */
@ContentView(R.layout.activity_setup)
@UIEIgnored
public class SetUpActivity extends ContentViewActivity implements Product, SessionKeys {
	/**
	 * Request code for the phone-state permission asked before a trial; onRequestPermissionsResult
	 * sends it back to startTrialWithPermissionCheck.
	 */
	private static final int REQUEST_TRIAL_START_READ_PHONE_STATE = 1249;
	/**
	 * Request code handled in onActivityResult, which restarts the setup chain when it comes back.
	 */
	private static final int CustomBillingActivity_CLASS_IDC = 1238;
	/**
	 * Shown before READ_PHONE_STATE is requested in startTrialWithPermissionCheck.
	 */
	public static final String DEVICE_ACCESS_MESSAGE = "MilesforTax needs phone state permission to start your trial with your MilesforTax account." +
			"The permission is temporary and can be turned off once your trial starts.\n\nPress continue and grant the requested permissions and" +
			" you trial will begin.\n";
	/**
	 * Enabled only in displayResultsOfUpgrades, for an authenticated, non-upgraded account with a
	 * trial available; onStart disables it again on every start.
	 */
	private Button startTrialButton;
	/**
	 * The request codes below are for activities started by setup steps; onActivityResult reruns
	 * runSetUp for each of them.
	 */
	private static final int VehicleProfileRecord_IDC = 1235;
	private static final int MileageRateInstallActivity_IDC = 1234;
	private static final int LoginActivity_IDC = 1236;
	/**
	 * Intent extra key that createSetUpIntentFromMain sets to true.
	 */
	private static final String FROM_MAIN = "FROM MAIN";
	/**
	 * Shared by the storage and bluetooth permission requests; their result falls to the default
	 * branch of onRequestPermissionsResult and reruns runSetUp.
	 */
	private static final int REQUEST_GENERAL_SETUP_PERMISSIONS = 7864;
	/**
	 * Location permission request code; the result also reruns runSetUp, so an answered request
	 * re-enters checkAndTurnOnLocationServices.
	 */
	private static final int REQUEST_LOCATION_ACCESS_PERMISSIONS = 7866;
	/**
	 * Set when setup had to create a default vehicle or rate table, or when the user runs the
	 * check manually. It makes showSetupComplete show a full dialog instead of a toast, and makes
	 * back return to the main activity with the stack cleared.
	 */
	private boolean showSetupCompleteDialog = false;

	static final String UNINSTALL_TITLE = "Uninstall MilesforTax";
	/**
	 * Storage permission asked during uninstall so a backup can be written; the result continues
	 * at the deactivate question whatever was granted.
	 */
	private static final int REQUEST_TO_UNINSTALL = 7865;

	
	/**
	 * Status rows on the setup layout, bound once in onCreate and updated by the check methods.
	 */
	private StatusCheckBox accountStatusCheckBox;
	private StatusCheckBox vehicleProfile;
	private StatusCheckBox mileageEstimates;
	private StatusCheckBox permissionStorage;
	private StatusCheckBox sdkAllowsGpsAfterRestart;
	private StatusCheckBox complementaryTrialAvail;
	private StatusCheckBox complementaryTrialUsed;
	private StatusCheckBox permissionLocation;
	private StatusCheckBox checkMotionSensorsCheckbox;
	private StatusCheckBox gpsWillRunWhenPowerSave;
	private StatusCheckBox gpsEnabledCheckBox;
	private StatusCheckBox bluetoothControllerAvailableStatusCheckBox;
	private Button upgradeButton;
	/**
	 * Set when the user answers "No Thanks" to a permission step, so the step is passed the next
	 * time the chain restarts in this activity instance.
	 */
	private boolean skipStorage;
	private boolean skipLocation;
	private boolean skipBluetooth;

	/**
	 * Third button on every chain dialog; it ends the chain at that step and only refreshes the
	 * status rows.
	 */
	private final DialogButton cancelSetup = new DialogButton("Cancel Setup") {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			displaySetupCheckResults();
		}
	};
	/**
	 * Taken from the server account check; it only changes the wording of the deactivate question
	 * during uninstall.
	 */
	private boolean autoBillingEnabled = false;
	/**
	 * Chosen in the uninstall dialogs, then read by the background task in uninstall_process.
	 */
	private boolean makeBackup;
	private boolean deactivateAccount;

	/**
	 * File-name prefix for manual backup zips, followed by a millisecond file id.
	 */
	static final String PREFIX_BACKUP = "backup_";
	private StatusCheckBox upgradeStatusCheckBox;
	/**
	 * Results of checkAccountForAccessTrialAndUpgrade and checkGooglePlay; all are reset to false
	 * at the start of each check and combined in displayResultsOfUpgrades.
	 */
	private boolean subscribedToGoogle;
	private boolean upgradesActive;
	private boolean trialAvailable;
	private boolean trialUsed;
	private boolean authenticated;
	private TextView textViewForQualifyForTrial;
	/**
	 * Defaults to 30 and is replaced by the server's "trial.period" when the account check
	 * authenticates; the trial dialog text uses it.
	 */
	private int trialPeriodDays = 30;

	/**
	 * Binds the status rows, hides the trial-related rows until the account check decides whether
	 * to show them, then starts the setup chain.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setup);

		accountStatusCheckBox = findViewById(R.id.activity_set_up_UserAccountCheckBox);
		vehicleProfile = findViewById(R.id.activity_set_up_VehicleProfile);
		mileageEstimates = findViewById(R.id.activity_set_up_MileageEstimateTables);
		permissionStorage = findViewById(R.id.activity_set_up_ApplicationPermissionStorageCheckBox);
		permissionLocation = findViewById(R.id.activity_set_up_ApplicationLocationPermissionCheckBox);
		checkMotionSensorsCheckbox = findViewById(R.id.activity_set_up_ApplicationBatteryOptimizerSensorsCheckBox);
		gpsEnabledCheckBox = findViewById(R.id.activity_set_up_ApplicationLocationServices);
		gpsWillRunWhenPowerSave = findViewById(R.id.activity_set_up_ApplicationBlockedByPowerSaver);
		sdkAllowsGpsAfterRestart = findViewById(R.id.activity_set_up_sdk_allows_gps_in_background);
		complementaryTrialAvail = findViewById(R.id.activity_set_up_TrialPeriodAvail);
		complementaryTrialUsed = findViewById(R.id.activity_set_up_TrialPeriodUsed);
		bluetoothControllerAvailableStatusCheckBox = findViewById(R.id.activity_set_up_Application_Bluetooth_Controller_Available);
		upgradeStatusCheckBox = findViewById(R.id.activity_set_up_Billing);
		startTrialButton = (Button) findViewById(R.id.activity_set_up_StartTrialButton);
		upgradeButton = findViewById(R.id.activity_set_up_UpgradeButton);
		textViewForQualifyForTrial = findViewById(R.id.activity_set_up_qualifyForTrialText);
		textViewForQualifyForTrial.setVisibility(View.GONE);

		complementaryTrialAvail.setVisibility(View.GONE);
		complementaryTrialUsed.setVisibility(View.GONE);

		// The chain starts only after hideKeyBoard runs the callback, so the first dialog appears
		// once the keyboard is dismissed.
		hideKeyBoard(new Runnable() {
			@Override
			public void run() {
				runSetUp();
			}
		});
	}

	/** {@inheritDoc} */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.activity_setup, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * The import menu item is enabled only when listing the import directory returns at least one
	 * file.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		File importLocation = getImportLocation();
		File[] listFileOrEmpty = FileUtils.listFileOrEmpty(importLocation);
		MenuContentAppender.setMenuEnabled(menu, listFileOrEmpty.length > 0, R.id.menu_item_import_old_data);
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Builds the intent that opens setup from the main activity, with the FROM_MAIN extra set to
	 * true.
	 */
	public static Intent createSetUpIntentFromMain(MainActivity mainActivity) {
		Intent intent = new Intent(mainActivity, SetUpActivity.class);
		intent.putExtra(FROM_MAIN, true);
		return intent;
	}

	/**
	 * Once a setup run has made defaults or was requested by hand, back returns to a fresh main
	 * activity instead of the previous screen.
	 */
	@Override
	public void onBackPressed() {
		if (showSetupCompleteDialog) {
			goToMainActivityAndClearActivityStack();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Each recognised menu id starts its action and consumes the event; any other id returns false
	 * so the framework can handle it.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int menuId = item.getItemId();
		if (menuId == R.id.menu_item_help) {
			startHelpActivity("activity_setup.html");
			return true;
		} else if (menuId == R.id.menu_item_reset_settings) {
			runResetSettings(null);
			return true;
		} else if (menuId == R.id.menu_item_import_old_data) {
			confirmImportOldVersionData();
			return true;
		} else if (menuId == R.id.menu_item_show_privacy) {
			startHelpActivity("privacyPolicy.html");
			return true;
		} else if (menuId == R.id.menu_item_subscribe) {
            startActivity(SubscribeViaGooglePlayActivity.class);
			return true;
		} else if (menuId == R.id.menu_item_run_check_again) {
			runSetupCheck(null);
			return true;
		} else if (menuId == R.id.menu_item_uninstall) {
			uninstall();
			return true;
		} else {
			return false;
		}

	}

	/**
	 * The dialog text warns about overwriting when an earlier import was recorded as complete.
	 * After a manual import nothing further runs, because the follow-up Runnable is empty.
	 */
	private void confirmImportOldVersionData() {
		final boolean dataHasBeenImported = Prop.getBoolean(this, Prop.version2017ImportCompleted);
		alert("Import Data",
				dataHasBeenImported ? "Data was previously imported. If you import again, old data modified since the last import is overwritten\n\nDo Import data from earlier MilesforTax again?" : "Import data from earlier MilesforTax. This may take a while",
				new DialogButton("Continue") {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						importOldVersionTask(getImportLocation(), new Runnable() {
							@Override
							public void run() {

							}
						});
					}
				}, new DialogButton("Cancel") {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						makeToast("Canceled");
					}
				});
	}

	private boolean hasWriteStoragePermission() {
		return ContextCompat.checkSelfPermission(SetUpActivity.this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * First step of uninstall. Its flow is confirm, then the backup question, then the deactivate
	 * question, then uninstall_process.
	 */
	private void uninstall() {
		alert(UNINSTALL_TITLE, "You are about to uninstall MilesforTax. All application and any mileage data in MilesforTax will be erased permanently. Are you sure?",
				new DialogButton("Uninstall") {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						uninstall_askToMakeBackup();
					}
				}, DialogButton.cancel());
	}

	/**
	 * "Yes Backup" sets makeBackup before the permission check, so when permission has to be
	 * requested the flag is still true when the result handler resumes at
	 * uninstall_askToDeactivateAccount.
	 */
	private void uninstall_askToMakeBackup() {
		alert("Make Backup", "Do you want to make a backup before you uninstall MilesforTax",
				new DialogButton("Yes Backup") {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						makeBackup = true;

						if (!hasWriteStoragePermission()) {
							alert("Write Permission needed", "Need permission to write backup to storage, after you grant you " +
											"can try to uninstall again.",
									new DialogButton("OK") {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											ActivityCompat.requestPermissions(SetUpActivity.this.getContext(),
													new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, REQUEST_TO_UNINSTALL);
										}
									}, DialogButton.cancel());
						} else {
							uninstall_askToDeactivateAccount();
						}
					}
				},
				new DialogButton("No") {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						makeBackup = false;
						uninstall_askToDeactivateAccount();
					}
				});

	}

	/**
	 * The deactivate question is asked only when the account row is checked. Otherwise
	 * deactivateAccount keeps the value it already had, which is false unless an earlier uninstall
	 * attempt set it.
	 */
	private void uninstall_askToDeactivateAccount() {
		if (accountStatusCheckBox.isChecked()) {
			alert("Deactivate MilesforTax Account",
					autoBillingEnabled ? "Do you want to deactivate your account and disabled any future auto billing" :
							"Do you want to deactivate your account",
					new DialogButton("Deactivate") {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							deactivateAccount = true;
							uninstall_process();
						}
					}, new DialogButton("No") {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							deactivateAccount = false;
							uninstall_process();
						}
					});
		} else {
			uninstall_process();
		}

	}

	/**
	 * Backup runs before deactivation, so a failed backup throws before the server is contacted.
	 * The three flags record how far the task got and let onException pick the right message.
	 */
	private void uninstall_process() {
		new BackgroundTask(this) {
			private boolean backupCompleted;
			private boolean deactivateCompleted;
			private boolean needToDeactivateUpgrades;
			HttpHandler http;

			@Override
			public void doInBackground() throws Exception {
				if (makeBackup) {
					makeLocalBackup();
				}
				if (deactivateAccount) {
					deactivateAccount();
				}
			}

			// Writes backup_<id>.zip under the external backup/manual path. A manifest entry is
			// written first, then the app's files directory is added recursively, with progress
			// text for each file.
			private void makeLocalBackup() throws IOException {
				long now = System.currentTimeMillis();
				File backupLocation = new File(ControlData.getExternalPath(getContext()) + "/backup/manual");
				File filesDir = getContext().getFilesDir();
				String idWithPrefix = PREFIX_BACKUP + FileUtils.createFileIdMs(now);
				File zipFile = new File(backupLocation, idWithPrefix + ".zip");

				ZipOutputFileManager zipOutputFileManager = new ZipOutputFileManager(zipFile);
				boolean zipped = false;
				try {
					zipOutputFileManager.addZipContents("manifest.json", ControlData.createManifestForBackup("backup").toJSON(true).getBytes());
					zipOutputFileManager.zipRecursively(filesDir, filesDir.getName(), this, new ZipOutputFileManager.ProgressListener() {
						@Override
						public void progress(int offset, File currentFile) {
							String message = "working on " + currentFile.getName();
							updateProgressText(message);
						}
					});
					zipped = true;
				} finally {
					zipOutputFileManager.close();
					if (!zipped && !zipFile.delete()) {
						Syslog.e("cannot delete bad backup file " + zipFile);
					}
				}
				makeToast("Backup Completed");
				backupCompleted = true;
			}

			// Posts a signed ticket to the account service. A non-200 reply throws, and the
			// reply's signature is validated before any field is read.
			private void deactivateAccount() throws Exception {
				http = new HttpHandler(HttpCategory.ACCOUNT);
				PropertyData ticket = ControlData.createRequestForTicket();
				ticket.setSignature();
				http.doPost("deactivateAccount.jsp", ticket);
				if (http.getResultCode() != 200) {
					throw new Exception("got http code " + http.getResultCode() + " on verify account");
				}

				PropertyData parameters = http.toPropertiesDataValidateSignature();
				// When the server does not confirm deactivation, the upgrade flag is recorded
				// and an exception is thrown so the user is told.
				if (parameters.getBoolean("account.deactivated", false)) {
					deactivateCompleted = true;
					makeToast("Account Deactivated");
				} else {
					needToDeactivateUpgrades = parameters.getBoolean("account.upgradeActive", false);
					throw new Exception("account not deactivated by server");
				}
			}

			// A backup that was requested but not finished takes priority. Otherwise the message
			// depends on whether upgrades were known to be active, either from the account check
			// or from the server's reply.
			@Override
			public void onException(Exception e) {
				if (makeBackup && !backupCompleted) {
					complain("The backup failed. You can run the backup manually from Data Tools " +
							"and or you can choose 'NO' to backup when you run the uninstall again.");
				} else if (!upgradesActive && !needToDeactivateUpgrades) {
					complain("Deactivating your account on the server failed. If your account was active it will be deactivated after" +
							" 3-months of inactivity.\n\nPlease uninstall MilesforTax manually on all devices that use this account");
				} else {
					complain("Deactivating your account on the server failed. There are some unexpired upgrades on the account which will" +
							" prevent the account from be" +
							"ing immediately" +
							"deactivated. Your account will be deactivated after the upgrades expire and you have uninstalled MilesforTax.\n\nPlease " +
							"check that auto-billing is disabled on those upgrades and cancel them now.\n\nPlease uninstall MilesforTax manually on" +
							" all devices that use this account");
				}
			}

			// Logs which steps finished, then asks the system to uninstall this package through
			// ACTION_UNINSTALL_PACKAGE.
			@Override
			public void onPostExecute() {
				try {
					Syslog.w("Results: backupCompleted="+backupCompleted+" deactivateCompleted= " + deactivateCompleted + " needToDeactivateUpgrades=" + needToDeactivateUpgrades);
					String packageName = getPackageName();
					Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE);
					intent.setData(Uri.parse("package:" + packageName));
					getContext().startActivity(intent);
				} catch (Exception e) {
					Syslog.e(e);
				}
			}
		}.start();
	}



	/**
	 * Every start disables the trial button and hides the trial rows, starts the asynchronous
	 * account check, and refreshes the local checks immediately.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		startTrialButton.setEnabled(false);
		complementaryTrialAvail.setVisibility(View.GONE);
		complementaryTrialUsed.setVisibility(View.GONE);

		checkAccountForAccessTrialAndUpgrade();
		displaySetupCheckResults();
	}



	/**
	 * Reads only local state (profiles, rate files, permissions, the GPS provider, autostarter
	 * status and bluetooth), so it is cheap to call after every dialog.
	 */
	private void displaySetupCheckResults() {
		List<VehicleProfileRecord> vehicles = VehicleProfileManager.getVehicleProfiles(this);
		vehicleProfile.setChecked(!vehicles.isEmpty());

		mileageEstimates.setChecked(!MileageRateDataManager.readFiles(this).isEmpty());

		permissionLocation.setChecked(ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);

		int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		permissionStorage.setChecked(permission == PackageManager.PERMISSION_GRANTED);

		LocationManager locMgr = (LocationManager) getContext().getSystemService(LOCATION_SERVICE);
		// A missing LocationManager is shown as GPS disabled.
		gpsEnabledCheckBox.setChecked(locMgr != null && locMgr.isProviderEnabled(LocationManager.GPS_PROVIDER));

		gpsWillRunWhenPowerSave.setChecked(!GpsAutoStarter.getInstance().isFailedToGetGpsSignal());

		checkGpsAutoStarterMotionSensors();
		showResultsOfBootTest();
		checkBluetoothStatus();

	}

	/**
	 * Reads the static results of the boot-time background location test. The branches run in
	 * priority order and the first matching reason is shown. The row is checked only when the test
	 * ran, was conclusive, completed and location kept coming at the end; a finished test without
	 * that shows a caution with the SDK level and version code. Any exception shows the row as
	 * unknown.
	 */
	public void showResultsOfBootTest() {
		try {
			if (!BootCompletedIntentReceiver.rebootExecuted) {
				sdkAllowsGpsAfterRestart.setMaxSentences(2);
				sdkAllowsGpsAfterRestart.setStateUnknown("Test if device/OS allows MilesforTax to read location in background." +
								" Test incomplete. Optional. Check issues related to gps autostarter and drive recorder. " +
								"Test runs only after device restart. To run test restart device wait 3 minutes, " +
								"return to this screen.");
			} else if (BootCompletedIntentReceiver.gpsLocationServiceMissing) {
				sdkAllowsGpsAfterRestart.setStateUnknown("Test if device/OS allows MilesforTax to read location in background." +
						" Test canceled: No location service." +
						" Optional. Check issues related to gps autostarter and drive recorder." +
						" Test runs only after device restart. To run test restart device wait 3 minutes, return to this screen.");

			} else if (BootCompletedIntentReceiver.gpsPermissionDenied) {
				sdkAllowsGpsAfterRestart.setStateUnknown("Test if device/OS allows MilesforTax to read location in background." +
						" Test canceled: Location service permission not granted at boot." +
						" Optional. Check issues related to gps autostarter and drive recorder." +
						" Test runs only after device restart. To run test restart device wait 3 minutes, return to this screen.");

			} else if (BootCompletedIntentReceiver.gpsLocationServiceDisabled) {
				sdkAllowsGpsAfterRestart.setStateUnknown("Test if device/OS allows MilesforTax to read location in background." +
						" Test canceled: Location was off at boot." +
						" Optional. Check issues related to gps autostarter and drive recorder." +
						" Test runs only after device restart. To run test restart device wait 3 minutes, return to this screen.");

			} else if (!BootCompletedIntentReceiver.gpsTestConclusive) {
				sdkAllowsGpsAfterRestart.setStateUnknown("Test if device/OS allows MilesforTax to read location in background." +
						"Test aborted: Milesfortax opened sooner than 3 min(s) after device restart." +
						" Optional. Check issues related to gps autostarter and drive recorder. Test runs only " +
						"after device restart. To run test restart device wait 3 minutes, " +
						"return to this screen.");
			} else if (!BootCompletedIntentReceiver.gpsTestCompleted) {
				sdkAllowsGpsAfterRestart.setStateUnknown("Test if device/OS allows MilesforTax to read location in background." +
						" Test Incomplete. Optional. Check issues related to gps autostarter and drive recorder. Test runs only after device restart. To run test restart device wait 3 minutes, return to this screen.");

			} else if (BootCompletedIntentReceiver.gpsContinuedAtEndOfTest) {
				sdkAllowsGpsAfterRestart.setChecked(true, "Test if device/OS allows MilesforTax to read location in background." +
						" Tested at restart.");
			} else {
				sdkAllowsGpsAfterRestart.setStateCaution("device/OS/setting does not allow MilesforTax to read Gps in background" +
						" - build=" + Build.VERSION.SDK_INT + " versionCode=" + ControlData.getVersionCode());

			}
		} catch (Exception e) {
			sdkAllowsGpsAfterRestart.setStateUnknown();
		}
	}

	/**
	 * Three states: no adapter is unchecked, adapter enabled is checked, adapter present but off
	 * is unknown.
	 */
	private void checkBluetoothStatus() {
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// No adapter on devices without bluetooth, e.g. emulators.
		if (bluetoothAdapter == null) {
			bluetoothControllerAvailableStatusCheckBox.setChecked(false);
		} else if (bluetoothAdapter.isEnabled()) {
			bluetoothControllerAvailableStatusCheckBox.setChecked(true);
		} else {
			bluetoothControllerAvailableStatusCheckBox.setStateUnknown();
		}
	}

	/**
	 * Sensors are checked only while the autostarter runs. An orientation sensor error unchecks
	 * the row and also posts a notification with id 7.
	 */
	private void checkGpsAutoStarterMotionSensors() {
		GpsAutoStarter gpsAutoStarter = GpsAutoStarter.getInstance();
		if (!gpsAutoStarter.isRunning()) {
			checkMotionSensorsCheckbox.setStateUnknown("Gps Autostarter power management sensors.\nNot checked autostarter is off");
		} else if (gpsAutoStarter.getOrientationSensor().hasErrors()) {
			checkMotionSensorsCheckbox.setChecked(false);
			NotificationHelper.showNotification(this, 7, "Autostarter", "Unable to validate orientation sensors used for battery power savings/Gps autostarter power saver");
		} else {
			checkMotionSensorsCheckbox.setChecked(!gpsAutoStarter.getOrientationSensor().hasErrors());
		}
	}

	/**
	 * Only stored credentials plus a set account lead to the signed checkAccount.jsp request;
	 * without them the rows are marked and Google Play is not queried. Success and failure both go
	 * on to checkGooglePlay, which draws the final upgrade and trial state.
	 */
	public void checkAccountForAccessTrialAndUpgrade() {
		subscribedToGoogle = false;
		upgradesActive = false;
		trialAvailable = false;
		trialUsed = false;
		authenticated = false;

		boolean usernameAndPasswordRead = ControlData.readUsernameAndPassword(this);
		if (usernameAndPasswordRead && ControlData.isAccountSet()) {
			new BackgroundTask(this) {
				private static final String JSP_SERVICE = "checkAccount.jsp";

				HttpHandler http;
				private PropertyData resp;

				@Override
				public void doInBackground() throws Exception {
					http = new HttpHandler(HttpCategory.ACCOUNT);

					PropertyData ticket = ControlData.createRequestForTicket();
					ticket.setSignature();
					http.doPost(JSP_SERVICE, ticket);
					if (http.getResultCode() != 200) {
						throw new Exception("got http code " + http.getResultCode() + " on verify account");
					}
					resp = http.toPropertiesDataValidateSignature();
					Syslog.d(resp.toJSON(true));
				}

				@Override
				public void onException(Exception e) {
					Syslog.e(e);
					accountStatusCheckBox.setStateUnknown();
					complementaryTrialAvail.setStateUnknown();
					upgradeStatusCheckBox.setStateUnknown();
					checkGooglePlay();
				}

				@Override
				public void onPostExecute() {
					// The trial and upgrade fields are read only for an authenticated session, so
					// an unauthenticated reply leaves them at the false values set at the start of
					// the check.
					authenticated = resp.getBoolean("session.authenticated", false);
					if (authenticated) {
						// A failure to persist the session results is only logged; the status rows
						// are still updated from the reply.
						try {
							ControlData.setSignedIn(true);
							Syslog.w("Writing results of checkAccount to session.properties");
							ControlData.writeAuthZ(getContext(), resp);
						} catch (Exception e) {
							Syslog.e(e);
						}

						accountStatusCheckBox.setChecked(true);
						autoBillingEnabled = resp.getBoolean("account.autoBillingEnabled", false);
						upgradesActive = resp.getBoolean("account.upgradeActive", false);
						// getInt falls back to the current value, so a reply without
						// "trial.period" keeps the 30-day default.
						trialPeriodDays = resp.getInt("trial.period", trialPeriodDays);
						trialAvailable = resp.getBoolean("trial.available", false);
						trialUsed = resp.getBoolean("trial.active", false);
					}
					checkGooglePlay();
				}
			}.start();
		} else {
			accountStatusCheckBox.setChecked(false);
			complementaryTrialAvail.setStateUnknown();
			upgradeStatusCheckBox.setStateUnknown();
		}
	}

	/**
	 * Every callback outcome redraws the upgrade rows; only success counts as a Google Play
	 * subscription, while failure and no-support both mean not subscribed.
	 */
	private void checkGooglePlay() {
		GoogleUpgradeHelper.checkIfSubscribed(SetUpActivity.this, new GoogleUpgradeHelper.SubscriptionCallback() {
			@Override
			public void success(Map<String, Purchase> purchaseHistoryMap) {
				subscribedToGoogle = true;
				displayResultsOfUpgrades();
			}

			@Override
			public void failed() {
				subscribedToGoogle = false;
				displayResultsOfUpgrades();
			}

			@Override
			public void subscriptionsNotSupported() {
				subscribedToGoogle = false;
				displayResultsOfUpgrades();
			}
		});
	}

	/**
	 * The account counts as upgraded when either the server or Google Play says so. Debuggable
	 * builds always show the raw trial flags. For example, authenticated with upgradesActive
	 * false, no subscription and trialAvailable true shows both trial rows and enables the start
	 * button. An upgraded account hides the trial rows, and an unauthenticated one hides them and
	 * marks them unknown.
	 */
	private void displayResultsOfUpgrades() {
		startTrialButton.setEnabled(false);
		boolean isUpgraded = upgradesActive || subscribedToGoogle;
		upgradeStatusCheckBox.setChecked(isUpgraded);
		textViewForQualifyForTrial.setVisibility(View.GONE);
		if (ControlData.isDebuggable()) {
			complementaryTrialUsed.setVisibility(View.VISIBLE);
			complementaryTrialAvail.setVisibility(View.VISIBLE);
			complementaryTrialAvail.setChecked(trialAvailable);
			complementaryTrialUsed.setChecked(trialUsed);
		} else if (authenticated) {
			accountStatusCheckBox.setChecked(true);
			if (isUpgraded) {
				complementaryTrialUsed.setVisibility(View.GONE);
				complementaryTrialAvail.setVisibility(View.GONE);
			} else {
				complementaryTrialUsed.setVisibility(View.VISIBLE);
				complementaryTrialAvail.setVisibility(View.VISIBLE);
				if (trialAvailable) {
					complementaryTrialAvail.setChecked(true);
					complementaryTrialUsed.setChecked(trialUsed);
					startTrialButton.setEnabled(true);
				} else {
					complementaryTrialAvail.setChecked(false);
					complementaryTrialUsed.setChecked(trialUsed);
				}
			}
		} else {
			accountStatusCheckBox.setChecked(false);
			textViewForQualifyForTrial.setVisibility(View.GONE);
			complementaryTrialUsed.setVisibility(View.GONE);
			complementaryTrialAvail.setVisibility(View.GONE);

			complementaryTrialAvail.setStateUnknown();
			complementaryTrialUsed.setStateUnknown();
		}
		if (isUpgraded) {
			upgradeButton.setText("View Upgrade");
		} else {
			upgradeButton.setText("   Upgrade   ");
		}
	}

	/**
	 * Refreshes the bluetooth row whenever the system reports a bluetooth state change.
	 */
	@Override
	public void systemBluetoothStateChanged() {
		checkBluetoothStatus();
		super.systemBluetoothStateChanged();
	}

	/**
	 * Single entry to the chain. Result handlers call it again, and steps already satisfied or
	 * skipped pass straight through to the first open one.
	 */
	private void runSetUp() {
		checkAndTurnOnLocationServices();
	}

	/**
	 * When fine location is missing and not skipped, the user is asked. Otherwise the row is
	 * updated and the chain moves on to storage. On Android M and up, a true rationale for
	 * background location leaves the row unchecked with instructions to allow location all the
	 * time.
	 */
	private void checkAndTurnOnLocationServices() {
		if (!skipLocation && ContextCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_FINE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED) {
			SeparatorStringBuilder messageBuilder = new SeparatorStringBuilder("\n\n");

			messageBuilder.append("Disclosure: " +
					"This app collects location data to enable auto-starter, measuring distances, and address lookup even when the app is closed or not in use." +
					" The features: auto-starter, measuring distances, and address lookup will fail if location services are not enabled. Running MilesforTax in background enables auto-starter, measuring distances, and address lookup without you opening and running the app in the foreground and allows your drive to record while to use not use your device or use it for other activity during a drive.");
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				messageBuilder.append("If you want auto-features to work in the background after granting permission please " +
						"navigate to MilesforTax app info and select location permission and \"Allow all the time\"");
			}
			alert("Access Location Services",
					messageBuilder.toString(),
					new DialogButton("Turn On") {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Background and fine location are requested together, except on
							// Android 11 and up where only fine location is requested. The result
							// restarts the chain through onRequestPermissionsResult.
							ActivityCompat.requestPermissions(SetUpActivity.this,
									Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
											? new String[] { Manifest.permission.ACCESS_FINE_LOCATION }
											: new String[] {
											Manifest.permission.ACCESS_BACKGROUND_LOCATION,
											Manifest.permission.ACCESS_FINE_LOCATION
									},
									REQUEST_LOCATION_ACCESS_PERMISSIONS);
						}
					}, new DialogButton("No Thanks") {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							skipLocation = true;
							checkAndGrantAccessToStorage();
						}
					}, cancelSetup);
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				boolean rationale = shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
				if (rationale) {
					permissionLocation.setChecked(false);
					permissionLocation.setText("MilesforTax Permission to access Location Service\nPlease navigate to Android" +
							" app info for MilesforTax and select 'Allow all the time'.");
				} else {
					permissionLocation.setChecked(true);
				}
			} else {
				permissionLocation.setChecked(true);
			}
			checkAndGrantAccessToStorage();
		}
	}

	/**
	 * Storage step: granted or skipped marks the row and moves on to bluetooth; otherwise the user
	 * is asked, and a granted request comes back through runSetUp.
	 */
	private synchronized void checkAndGrantAccessToStorage() {
		if (skipStorage || hasWriteStoragePermission()) {
			permissionStorage.setChecked(true);
			checkAndGrantAccessToBluetooth();
		} else {
			permissionStorage.setChecked(false);

			alert("Storage Access Needed:", "MilesforTax needs permission to write to your sd card to store reports, export data, backups to /sdcard/mileage so other apps can access the data.\n\nYou can turn this permission on or off in the application manager.\n\n",
					new DialogButton("Continue") {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ActivityCompat.requestPermissions(SetUpActivity.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									REQUEST_GENERAL_SETUP_PERMISSIONS);

						}
					}, new DialogButton("No Thanks") {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							skipStorage = true;
							checkAndGrantAccessToBluetooth();
						}
					}, cancelSetup);
		}
	}

	/**
	 * Bluetooth step: granted or skipped moves on to the account question; a request restarts the
	 * chain through onRequestPermissionsResult.
	 */
	private synchronized void checkAndGrantAccessToBluetooth() {
		if (skipBluetooth || ContextCompat.checkSelfPermission(SetUpActivity.this,
				Manifest.permission.BLUETOOTH)
				== PackageManager.PERMISSION_GRANTED) {
			askToSetAccountInitially();
		} else {
			alert("Access to Bluetooth",
					"MilesforTax needs access to bluetooth controller for the bluetooth autostarter or ODB-II autostarter and mileage reader.",
					new DialogButton("Turn On") {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ActivityCompat.requestPermissions(SetUpActivity.this,
									new String[] { Manifest.permission.BLUETOOTH },
									REQUEST_GENERAL_SETUP_PERMISSIONS);
						}
					}, new DialogButton("No Thanks") {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							skipBluetooth = true;
							askToSetAccountInitially();
						}
					}, cancelSetup);
		}
	}

	/**
	 * With an account already set the chain goes straight to the vehicle step. "Set Account" opens
	 * login, whose result restarts the chain from location, so the earlier steps pass through
	 * again.
	 */
	private void askToSetAccountInitially() {
		if (ControlData.isAccountSet()) {
			setUp_initializeVehicle();
		} else {
			alert("Please set your account", "Please set up or create a MilesforTax account. " +
							"Accounts are needed for automated starting, backups and sync.\n\nIf you have already have one you can use it." +
							" Press set account and follow the instructions",

					new DialogButton("Set Account") {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							startActivityForResult(LoginActivity.class, LoginActivity_IDC);
						}
					}, new DialogButton("No Thanks") {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							setUp_initializeVehicle();
						}
					}, cancelSetup);
		}
	}

	/**
	 * With no vehicle profile, a default profile is created before the dialog, so even "Cancel
	 * Setup" leaves one profile in place. "Edit" hands that profile to the editor and resumes
	 * through onActivityResult.
	 */
	public void setUp_initializeVehicle() {
		List<VehicleProfileRecord> vehicles = VehicleProfileManager.getVehicleProfiles(SetUpActivity.this.getContext());
		if (vehicles.isEmpty()) {
			showSetupCompleteDialog = true;
			final VehicleProfileRecord vpr = VehicleProfileManager.createDefaultProfile(getContext());
			alert("Vehicle Profile Required",
					"MilesforTax uses vehicle profiles to track mileage. At least one profile is required. " +
							"Set up created a default.\n\nDo you want to edit the profile to update the" +
							" category and the odometer\n\nPress edit to change or continue to use the default? ",
					new DialogButton("No Thanks") {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							setUp_initializeMileageRates();
						}
					}, new DialogButton("Edit") {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							VehicleProfileEditorActivity.setVehicle(vpr);
							displaySetupCheckResults();
							startActivityForResult(VehicleProfileEditorActivity.class, VehicleProfileRecord_IDC);
						}
					}, cancelSetup);
		} else {
			setUp_initializeMileageRates();
		}
	}

	/**
	 * Opens a single-choice list with index 1 preselected. Option 0 opens the installer activity
	 * and resumes through onActivityResult. Option 1 initialises with "US", and every other option
	 * initialises with the same empty code. "Skip" moves on without a table.
	 */
	public void setUp_initializeMileageRates() {
		if (MileageRateDataManager.readFiles(getContext()).isEmpty()) {
			showSetupCompleteDialog = true;
			alertSingleChoice("Mileage Estimate Table (required)", MileageRateListViewActivity.mileageRateTitles,
					1, new DialogButton("OK") {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							int option = getSelectedOption();
							if (option == 0) {
								startActivityForResult(MileageRateInstallActivity.class, MileageRateInstallActivity_IDC);
							} else if (option == 1) {
								MileageRateDataManager.initialize(getContext(), "US");
								askToSetLocale();
							} else if (option == 2) {
								MileageRateDataManager.initialize(getContext(), "");
								askToSetLocale();

							} else {
								MileageRateDataManager.initialize(getContext(), "");
								askToSetLocale();
							}
							displaySetupCheckResults();
						}
					}, new DialogButton("Skip") {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							askToSetLocale();
						}
					}, cancelSetup);
		} else {
			askToSetLocale();
		}
	}

	/**
	 * Asks for units only until "prefIsDistanceLocalSet" is stored; each button saves the unit
	 * choice and that flag together, so the question is not repeated.
	 */
	public void askToSetLocale() {
		if (!Prop.getBoolean(this, "prefIsDistanceLocalSet")) {

			alert("Mileage Units", "Set mileage units for display and reports Miles (Mi) or Kilometers (Km)." +
							"\n\nThe default is miles.You can change this value from the displays or temporarily for reports.",
					new DialogButton("Miles") {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Prop.setBoolean(getContext(), "prefUseImperialUnits", true);
							Prop.setBoolean(getContext(), "prefIsDistanceLocalSet", true);
							askToImportOldVersion();
						}
					}, new DialogButton("Kilometers") {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Prop.setBoolean(getContext(), "prefUseImperialUnits", false);
							Prop.setBoolean(getContext(), "prefIsDistanceLocalSet", true);
							askToImportOldVersion();
						}
					});
		} else {
			askToImportOldVersion();
		}
	}

	/**
	 * The status rows are refreshed before dispatch. The four setup request codes restart the
	 * chain; any other code goes to the superclass and then reruns onStart to recheck the account.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		displaySetupCheckResults();

		if (requestCode == VehicleProfileRecord_IDC) {
			runSetUp();
		} else if (requestCode == CustomBillingActivity_CLASS_IDC) {
			runSetUp();
		} else if (requestCode == LoginActivity_IDC) {
			runSetUp();
		} else if (requestCode == MileageRateInstallActivity_IDC) {
			runSetUp();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
			onStart();
		}
	}

	/**
	 * Starts the given activity class with a request code, so its return arrives in
	 * onActivityResult.
	 */
	private void startActivityForResult(Class<? extends ContentViewActivity> clazz, int requestCode) {
		Intent intent = new Intent(this, clazz);
		startActivityForResult(intent, requestCode);
	}

	/**
	 * Any negative grant result, such as PERMISSION_DENIED, marks the request as not fully
	 * granted; an empty result array counts as all granted. The toast reflects the outcome, but
	 * routing depends only on the request code.
	 */
	@Override public void onRequestPermissionsResult(
                                                     int requestCode,
                                                     String[] permissions,
                                                     int[] grantResults) {
		boolean allGranted = true;
		for (int grantResult : grantResults) {
			if (grantResult < 0) {
				allGranted = false;
				break;
			}
		}
		
		if (allGranted) {
			makeToast("Permissions all granted");
		} else {
			makeToast("Not all permissions were granted.\nThe application will not work please grant permissions.");
		}
		if (requestCode == REQUEST_TO_UNINSTALL) {
			uninstall_askToDeactivateAccount();
		} else if (requestCode == REQUEST_TRIAL_START_READ_PHONE_STATE) {
			startTrialWithPermissionCheck(null);
		} else {
			runSetUp();
		}
	}

	/**
	 * Offers the import only when the import directory exists and either no drive data directory
	 * exists yet or the import is not marked complete. "No Thanks" marks it complete, so the offer
	 * is not repeated.
	 */
	private void askToImportOldVersion() {

		boolean existsImport = getImportLocation().exists();
		if (existsImport &&
				(!DriveDataManager.getDriveDataDir(this).exists() || !Prop.getBoolean(this, Prop.version2017ImportCompleted))) {

			alertCancellable("Import Drives",
					"Drives from an older version of MilesforTax were detected. Do you want to import drives from that version?" +
							"\n\nYou can run this option manually later from the menu",
					new DialogButton("Import") {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							importOldVersionTask(getImportLocation(), new Runnable() {
								@Override
								public void run() {
									askToSetAccount();
								}
							});
						}
					}, new DialogButton("No Thanks") {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Prop.setBoolean(getContext(), Prop.version2017ImportCompleted, true);
							askToSetAccount();
						}
					}, cancelSetup);

		} else {
			askToSetAccount();
		}
	}

	/**
	 * Directory for older-version data: mileage/data under the external storage root.
	 */
	private File getImportLocation() {
		return new File(Environment.getExternalStorageDirectory(), "mileage/data");
	}

	/**
	 * Builds a progress view for the background task. The importer reports progress on a worker
	 * thread, so the listener posts text and a percentage of offset over count to the UI thread.
	 * The follow-up Runnable runs only when the task finished without being canceled and the user
	 * presses OK.
	 */
	private void importOldVersionTask(File inputLocation, final Runnable toRunIfCompleted) {
	
		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setOrientation(LinearLayout.VERTICAL);

		final ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
		progressBar.setScaleY(3f);
		final TextView textView = createProgressText();
		linearLayout.addView(textView);
		linearLayout.addView(progressBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AndroidLayoutUtil.toDips(this, 40), 1f));
		AndroidLayoutUtil.setPaddingDips(linearLayout, 10);
		
		OldVersionDataImporter.ProgressListener progress = new OldVersionDataImporter.ProgressListener() {
			@Override public void reportToRunOnUiThread(final int offset, final int count, final String message) {
				getContext().runOnUiThread(new Runnable() {
					@Override public void run() {
						textView.setText(message);
						progressBar.setProgress(StringUtil.asPercentage(offset, count));
					}
				});
			}
		};
		final OverwriteHandlerImpl overwriteHandler = new OverwriteHandlerImpl(this);

		new BackgroundTask(this) {
			
			OldVersionDataImporter importer;
			
			@Override public void doInBackground() throws IOException {
				importer = new OldVersionDataImporter(getContext());
				// The stored import limit preference is passed to the importer to restrict the
				// import by time.
				String importDataLimit = Prop.getString(getContext(), Prop.prefImportDataLimit);
				importer.setTimeLimitedImport(importDataLimit);
				importer.setProcessAddress(true);
				importer.setProcessGps(true);
				importer.setProgressListener(progress);
				importer.setFileOverwriteHandler(overwriteHandler);
				importer.importData(inputLocation, this);
			}
			
			@Override public void onException(Exception e) {
				askToReportError("Error while importing data", e);
			}
			
			@Override public void onPostExecute() {
				 if (isRunnable()) {
					 taskComplete("Import data",
							 "The data import was completed",
							 new DialogButton("OK") {
						 @Override public void onClick(DialogInterface dialog, int which) {
							 if (toRunIfCompleted != null) {
								 toRunIfCompleted.run();
							 }
						 }
					 });
				 } else {
					 taskComplete("Import data",
							 "The data import was canceled",
							 new DialogButton("OK") {
								 @Override public void onClick(DialogInterface dialog, int which) {
									
								 }
							 });
				 }
			}
		}.start("Import data", linearLayout);
	}

	/**
	 * Last chain step. With an account set, setup completes; otherwise "Set Account" opens login,
	 * whose result restarts the chain, and "Cancel" just refreshes the rows.
	 */
	private void askToSetAccount() {
		if (ControlData.isAccountSet()) {
			showSetupComplete();
		} else {
			alert("Please set your account",
					"Setup process almost complete.\n" +
							"Please set up or create a MilesforTax account/profile. " +
							"Accounts are required for several features to work - automated starting, backups and sync." +
							"\n\nAccounts are free.\n\nIf you have already have a MilesforTax account you can use it.",

					new DialogButton("Set Account") {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							displaySetupCheckResults();
							startActivityForResult(LoginActivity.class, LoginActivity_IDC);
						}
					}, new DialogButton("Cancel") {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							displaySetupCheckResults();
						}
					});
		}
	}

	/**
	 * A full completion dialog with help links appears only when showSetupCompleteDialog was set;
	 * otherwise a toast is shown.
	 */
	private void showSetupComplete() {
		if (showSetupCompleteDialog) {
			alert("Setup Complete",
					"All done - Setup process completed\n\nFor more about getting started you can press Help or press the back button after you press OK.",
					new DialogButton("OK") {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							displaySetupCheckResults();
						}
					}, new DialogButton("Read Me") {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							startHelpActivity("gettingStarted.html");
						}
					},
					new DialogButton("View Welcome") {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							startHelpActivity("activate_account_success.html");
						}
					});
		} else {
			makeToast("All done");
		}
	}

	/**
	 * Button and menu handler that forces the completion dialog at the end and restarts the chain.
	 */
	public void runSetupCheck(View v) {
		showSetupCompleteDialog = true;
		runSetUp();
	}

	/**
	 * Refuses while a drive is being recorded. Otherwise, after confirmation, resets stored
	 * settings through Prop.resetAll and refreshes the rows.
	 */
	public void runResetSettings(View v) {
		if (MileageRecorderTask.isDriving()) {
			alert("Reset Settings", "Cannot reset the setting while drive is in progress. First stop the drive",
					new DialogButton("OK") {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});
		} else {
			alert("Reset Settings", "Resets settings that are single choice or booleans to initial settings." +
							" Does not erase data.",
					new DialogButton("Continue") {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Prop.resetAll(getContext());
							alert("Setting reset", "settings have been reset",
									new DialogButton("OK") {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											displaySetupCheckResults();
										}
									});
						}
					}, new DialogButton("Cancel") {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});
		}
	}

	/**
	 * The trial requires READ_PHONE_STATE. After a request the result handler calls this method
	 * again, so a denial shows the explanation again and a grant goes on to startTrial.
	 */
	public void startTrialWithPermissionCheck(View v) {
		final String[] permission = { Manifest.permission.READ_PHONE_STATE };
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
				!= PackageManager.PERMISSION_GRANTED) {
			alert("Permissions Needed",
					DEVICE_ACCESS_MESSAGE,

					new DialogButton("Continue") {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ActivityCompat.requestPermissions(getContext(),
									permission, REQUEST_TRIAL_START_READ_PHONE_STATE);

						}
					}, DialogButton.cancel());


		} else {
			startTrial(null);
		}


	}

	/**
	 * Outcome of the static startTrial request; success comes after the user dismisses the
	 * confirmation dialog.
	 */
	public interface StartTrialCallBack {
		void success();

		void failed(String message);
	}

	/**
	 * The device identifiers are captured before the confirmation dialog. A successful start
	 * reruns the account check so the trial rows and button are redrawn, and a failure is left to
	 * the static method's dialogs.
	 */
	public void startTrial(View v) {
		ControlData.captureDeviceIdAndEmei(this);
		alert("Start " + trialPeriodDays + "-day Trial", "Start the "
				+ trialPeriodDays
				+ "-day trial of all features.\n\nDuring trial all features" +
				" enabled but data may be limited." +
				" Check you device frequently to make sure it is working to your satisfaction." +
				"\n\nYou may subscribe or upgrade in the menu to keep all the features at any time." +
				"\n\nStart your "
				+ trialPeriodDays + "-day trial now?",

				new DialogButton("Start\nTrial") {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startTrial(getContext(), new StartTrialCallBack() {
							@Override
							public void success() {
								checkAccountForAccessTrialAndUpgrade();
							}

							@Override
							public void failed(String errorMessage) {

							}
						});
					}
				}, new DialogButton("Cancel") {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
	}

	/**
	 * Google Play subscribers get a choice between the subscribe screen and their Google Play
	 * subscription; everyone else goes straight to the subscribe screen.
	 */
	public void upgrade(View v) {
		DialogButton viewButton = new DialogButton("View") {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				startActivity(SubscribeViaGooglePlayActivity.class);
			}
		};
		DialogButton googlePlayButton = new DialogButton("Google Play") {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				showMySubscriptionInGooglePlay();
			}
		};
		if (subscribedToGoogle) {
			alertCancellable("View Upgrade",
					"Your device is linked with an account with usable upgrades MilesforTax.\n\n" +
					"To see the status of that account press Google Play",
					viewButton, googlePlayButton, DialogButton.cancel());
		} else {
			startActivity(SubscribeViaGooglePlayActivity.class);
		}
	}


	/**
	 * Sends a signed trial request, then stores and reloads the session data from the reply. The
	 * trial counts as started only if the reloaded state reports a developer trial; otherwise the
	 * server message is shown, or a fallback with the raw expiry milliseconds. Any exception is
	 * offered as an error report and logged.
	 */
	public static void startTrial(final ContentViewActivity context, final StartTrialCallBack callback) {
		PropertyData reqData = ControlData.createRequestForTicket();
		reqData.setSignature();
		new WebServiceActivityTask(context, "startTrialPeriod.jsp", reqData) {
			@Override
			protected void onPostExecute(PropertyData resp) {
				try {
					ControlData.writeAuthZ(context, resp);
					ControlData.loadAuthZ(context);
					
					long trialExpireDate = ControlData.getTrialExpireDate();
					// Only the success message uses this formatted date; the failure messages show
					// trialExpireDate as a raw number.
					String dateTime = DateUtil.formatLocalTime("MMM d, yyyy", trialExpireDate);
					if (ControlData.isOnTrialFromDeveloper()) {
						String message = resp.getMessage();
						if (!StringUtil.isEmpty(message)) {
							context.makeToast(message);
						}
						context.alert("Trial Started", "Your trial is now started and will end on\n" + dateTime +
										"\n\nBe sure to check MilesforTax when you drive to sure it is working to your satisfaction.",
								new DialogButton("OK") {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										callback.success();
									}
								});
					} else {
						String message = resp.getMessage();
						if (StringUtil.isEmpty(message)) {
							message = "Unable to start trial. Expiration date:\n" + trialExpireDate;
						}
						String message1 = message;
						context.alert("Error", message, new DialogButton("OK") {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								callback.failed(message1);
							}
						});
						context.complain("Unable to start trial. Expiration date:\n" + trialExpireDate);
					}

				} catch (Exception e) {
					context.askToReportError("start trial failed", e);
					Syslog.e(e);
				}
			}
		}.execute();
	}

	/**
	 * Warns when drives already exist, since the samples are added to them rather than replacing
	 * them.
	 */
	public void loadSampleData(View v) {
		if (DriveDataManager.hasAnyDrives(this)) {
			alert("Drive Data Present",
					"You already have drives MilesforTax. Consider using the drive" +
							" data already present to checkout MilesforTax instead of the sample data.\n\n" +
							"Do you want to continue to load the sample data",
					new DialogButton("Continue") {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							loadSampleData();
						}
					}, DialogButton.cancel());
		} else {
			askToLoadTestSample();

		}
	}

	private void askToLoadTestSample() {
		alert("Load Data Samples",
				"Load samples adds the same 4 " +
						"additional sample built in drives and addresses to your existing drives and locations to " +
						"allow you to checkout MilesforTaxThe drives will are real drives in that time " +
						"frame. You can load the drives, checkout the feature of MilesforTax and delete the " +
						"data after the checkout.\n\n" +
						"Are you sure you want to load sample data? ",
				new DialogButton("Yes") {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						loadSampleData();
					}
				}, DialogButton.cancel());
	}

	/**
	 * Restores the bundled sample zip into the parent of the files directory. The handler skips
	 * the zip's manifest.json and never overwrites an existing .dat file, leaving other entries to
	 * the default handling. The drive and address indexes are rebuilt afterwards so the new
	 * records appear in lists.
	 */
	public void loadSampleData() {
		final OverwriteHandlerImpl overwriteHandler = new OverwriteHandlerImpl(this) {
			@Override
			public boolean installEntry(String entryName, File file) {
				if (StringUtil.isEquals(entryName, "manifest.json")) {
					return false;
				}
				return super.installEntry(entryName, file);
			}

			@Override
			public boolean overWriteFile(File file) {
				if (file.getName().toLowerCase().endsWith(".dat")) {
					return false;
				}
				return super.overWriteFile(file);
			}
		};
		new BackgroundTask(this) {
			InputStream in;

			@Override
			public void doInBackground() throws Exception {
				try {
					in = getContext().getResources().openRawResource(R.raw.sample_drive_data);
					ZipInputFileManager zipInputFileManager = new ZipInputFileManager();
					zipInputFileManager.setDebug(true);
					zipInputFileManager.restoreFromZipFile(in,
							getFilesDir().getParentFile(),
							overwriteHandler, this);
					DriveDataManager.createIndex(getContext());
					AddressDataManager.createIndex(getContext());
				} catch (IOException e) {
					Syslog.e(e);
					throw e;
				} finally {
					// The stream is closed in finally, so it is also closed when the restore
					// throws after the resource was opened.
					if (in != null) {
						in.close();
					}
				}
			}

			@Override
			public void onException(Exception e) {
				askToReportError("an error occurred while loading sample data ", e);
			}

			@Override
			public void onPostExecute() {
				taskComplete("Sample Successfully Loaded",
						"Sample data is loaded for 4 drives. You can use the" +
								" sample data to try out drive list and reports. The drives are in your drive list." +
								"\n\nSample drives remain in your drive list until you delete them.",
						new DialogButton("OK") {
							@Override
							public void onClick(DialogInterface dialog, int which) {

							}
						}, new DialogButton("Show Drives") {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								startActivity(DriveListViewActivity.class);
							}
						});
			}
		}.start("Load Sample data", "loading sample data");
	}
}
