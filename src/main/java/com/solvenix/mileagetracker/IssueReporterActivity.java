/*
 * Runs an issue-report screen. A screenshot written to the cache by startReporter is loaded into
 * an annotation editor, text fields describe the problem, and the user can add extra documents.
 * The report is either uploaded as an in-memory zip built in a background task, or handed to an
 * email app through a share intent carrying the zip, the screenshot and the user's attachments. A
 * modification count, set against a snapshot taken by markClean, decides whether leaving asks for
 * confirmation. Temporary email files are removed after the email activity returns or when the
 * activity is destroyed.
 */
package com.solvenix.mileagetracker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.SpannableString;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.core.app.ShareCompat;

import com.solvenix.datatools.bio.BufferedFileInputStream;
import com.solvenix.datatools.bio.BufferedFileOutputStream;
import com.solvenix.datatools.property.PropertyData;
import com.solvenix.log.Syslog;
import com.solvenix.mileagetracker.control.ControlData;
import com.solvenix.mileagetracker.data.ZipOutputFileManager;
import com.solvenix.milesfortax.R;
import com.solvenix.support.AndroidLayoutUtil;
import com.solvenix.support.ClearableEditText;
import com.solvenix.support.FileBrowserFileChooser;
import com.solvenix.support.IssueReporterAttachmentEntryView;
import com.solvenix.support.IssueReporterEditorImageView;
import com.solvenix.support.TextChangeListener;
import com.solvenix.support.UIButton;
import com.solvenix.transport.HttpCategory;
import com.solvenix.transport.HttpHandler;
import com.solvenix.ui.ContentView;
import com.solvenix.ui.ContentViewActivity;
import com.solvenix.ui.DialogButton;
import com.solvenix.ui.ScreenShotCallback;
import com.solvenix.ui.UIEIgnored;
import com.solvenix.util.DateUtil;
import com.solvenix.util.FileUtils;
import com.solvenix.util.StringUtil;
import com.solvenix.util.SystemUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The annotation names the same layout that onCreate also sets explicitly with setContentView.
 */
@ContentView(value = R.layout.activity_issue_support)
@UIEIgnored
public class IssueReporterActivity extends ContentViewActivity {

	/**
	 * Intent extra keys: startReporter writes them and onCreate reads them back.
	 */
	private static final String CONTEXT_URL = "browser_url";

	private static final String EXCEPTION_MESSAGE = "exception_message";
	private static final String INCLUDE_LOGS = "include_logs";
	private static final String SOURCE_CONTEXT = "source_context";

	/**
	 * Separator used both to split the heading into words and to rejoin the subject.
	 */
	public static final String SPACE_STRING = " ";

	/**
	 * JPEG is used for the saved screenshot and for the delivered screenshot, so getExtension
	 * yields "jpg" for both file names.
	 */
	private static final Bitmap.CompressFormat imageFormat = Bitmap.CompressFormat.JPEG;
	private static final int initialScreenShotQuality = 80;
	/**
	 * Quality 50 is used for the zipped screenshot and for the separate email screenshot;
	 * saveScreenShot uses 90 instead.
	 */
	private static final int deliveryScreenShotQuality = 50;
	/**
	 * Cached copies of the four text fields, refreshed on every edit by the text listener;
	 * unexpectedTextString is first seeded from the exception message extra.
	 */
	private String unexpectedTextString;
	private String expectedTextString;
	private String eventWhenIssueHappensString;
	private String stepsToReproduceString;

	/**
	 * Request codes that onActivityResult uses to tell the picker result from the email result.
	 */
	private static final int START_ATTACH_FILE_ACTIVITY = 42;
	private static final int START_EMAIL_ACTIVITY = 1293;

	private ClearableEditText unexpectedResultEditText;
	private ClearableEditText expectedResultEditText;
	private ClearableEditText eventWhenIssueHappensText;
	private ClearableEditText stepsToReproduceText;
	private IssueReporterEditorImageView imageEditor;
	private CheckBox developerCanContactCheckBox;
	private CheckBox includeImageCheckBox;
	private CheckBox includeLogsCheckBox;
	/**
	 * Only has an effect when createEmailWithAttachments runs with useHtml true, because the
	 * inline preview is only added to HTML bodies.
	 */
	private CheckBox includeTinyImage;
	private LinearLayout imageLayout;
	private LinearLayout otherAttachmentsListView;
	private UIButton sendToServerButton;

	private String sourceContext;
	/**
	 * Holds this value until one of the setOccurrence handlers replaces it; sent as "occurrence"
	 * in the manifest and as Frequency in the email.
	 */
	private String occurrence = "not specified";

	/**
	 * modCount counts text edits and frequency changes; modCountForCreatedEmail is the sum of
	 * modCount and the editor's own count at the last markClean call.
	 */
	private int modCount;
	private int modCountForCreatedEmail;
	/**
	 * Set by userFilledAppropriateField and read by composeEmailAndStartActivity to build the
	 * subject.
	 */
	private String headingStatement;
	private String browseUrl;
	/**
	 * Two random letters followed by four random digits, fixed for this activity instance; it tags
	 * the manifest, the email body and the subject.
	 */
	private final String uuid = StringUtil.randomLetterString(2) + StringUtil.randomDigitString(4);
	/**
	 * Directory holding the files for the most recently built email; deleted after the email
	 * returns or in onDestroy.
	 */
	private File tempDirectory;
	/**
	 * URIs the user picked; they are added to email attachments only, not to the uploaded zip.
	 */
	ArrayList<Uri> externalAttachments = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_issue_support);
		imageEditor = ((IssueReporterEditorImageView) findViewById(R.id.activity_issue_screen_capture));
		unexpectedResultEditText = (ClearableEditText) findViewById(R.id.activity_issue_unexpected_result);
		expectedResultEditText = ((ClearableEditText) findViewById(R.id.activity_issue_expected_result));
		eventWhenIssueHappensText = ((ClearableEditText) findViewById(R.id.activity_issue_when_issue_happens));
		developerCanContactCheckBox = ((CheckBox) findViewById(R.id.activity_developer_can_contact));
		includeImageCheckBox = ((CheckBox) findViewById(R.id.activity_developer_includeImage));
		imageLayout = ((LinearLayout) findViewById(R.id.activity_developer_imageArea));
		includeLogsCheckBox = ((CheckBox) findViewById(R.id.activity_developer_include_logs));
		includeTinyImage = ((CheckBox) findViewById(R.id.activity_developer_include_inline_image));
		stepsToReproduceText = ((ClearableEditText) findViewById(R.id.activity_issue_steps_to_reproduce));

		// Fully qualified class name of the launching activity, shortened later by getShortName
		// for the email.
		sourceContext = getIntent().getStringExtra(SOURCE_CONTEXT);
		// Logs default to the caller's choice but are always pre-checked in debuggable builds.
		includeLogsCheckBox.setChecked(getIntent().getBooleanExtra(INCLUDE_LOGS, false));
		if (ControlData.isDebuggable()) {
			includeLogsCheckBox.setChecked(true);
		}
		unexpectedTextString = getIntent().getStringExtra(EXCEPTION_MESSAGE);
		otherAttachmentsListView = (LinearLayout) findViewById(R.id.issue_report_other_attachment_list_view);
		sendToServerButton = (UIButton) findViewById(R.id.issue_report_send_to_server_button);
		// Sending to the server needs an account because the upload sends the stored email and
		// password.
		sendToServerButton.setEnabled(ControlData.isAccountSet());

		try {
			// Reads the whole cache file in one read sized by available(); the image is shown only
			// when that read returns every byte.
			BufferedFileInputStream inputStream = new BufferedFileInputStream(getIssueReportFile(this));
			try {
				int length = inputStream.available();
				byte[] bytes = new byte[length];
				int bytesRead = inputStream.read(bytes);
				// An empty file shows a toast and leaves the editor without an image.
				if (bytesRead == 0) {
					makeToast("Image screenshot file is empty");
				} else if (length == bytesRead) {
					Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
					// The decoded bitmap is copied as mutable so the editor can draw on it.
					Bitmap bmp = bitmap.copy(bitmap.getConfig(), true);
					imageEditor.setImageBitmap(bmp);
				}
			} finally {
				inputStream.close();
			}
		} catch (IOException e) {
			alert("Error",
					"IO Error while trying to load image for issue report. You may be able to send a report without a screen shot",
					new DialogButton("OK") {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// NOP NOP
						}
					});
			Syslog.e(e);
		}
		includeImageCheckBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Toggles the screenshot area with the checkbox; setChecked below does not fire
				// this click listener, so the initial visibility comes from the layout.
				imageLayout.setVisibility(includeImageCheckBox.isChecked() ? View.VISIBLE : View.GONE);
			}
		});
		includeImageCheckBox.setChecked(true);

		browseUrl = getIntent().getStringExtra(CONTEXT_URL);

		((RadioButton) findViewById(R.id.activity_issue_default_drawing_radio)).performClick();
		((RadioButton) findViewById(R.id.activity_issue_default_frequency_radio)).performClick();

		// Every change to any of the four fields bumps modCount and refreshes all cached strings,
		// not just the edited one.
		TextChangeListener textChangeListener = new TextChangeListener() {
			@Override
			public void afterTextChanged(Editable s) {
				modCount++;
				unexpectedTextString = unexpectedResultEditText.getText();
				expectedTextString = expectedResultEditText.getText();
				eventWhenIssueHappensString = eventWhenIssueHappensText.getText();
				stepsToReproduceString = stepsToReproduceText.getText();
				sendToServerButton.setEnabled(ControlData.isAccountSet());
			}
		};

		// On an emulator with no message, a sample text fills the unexpected field.
		if (StringUtil.isEmpty(unexpectedTextString) && ControlData.isEmulator()) {
			unexpectedTextString = "Sample Emulator Message";
			unexpectedResultEditText.setText(unexpectedTextString);
			unexpectedResultEditText.setSelected(true);
		} else {
			unexpectedResultEditText.setText(unexpectedTextString);
		}

		expectedResultEditText.setText(expectedTextString);
		eventWhenIssueHappensText.setText(eventWhenIssueHappensString);
		stepsToReproduceText.setText(stepsToReproduceString);

		// Listeners are attached only after the initial setText calls, so the pre-filled values do
		// not count as modifications.
		unexpectedResultEditText.addTextChangedListener(textChangeListener);
		expectedResultEditText.addTextChangedListener(textChangeListener);
		eventWhenIssueHappensText.addTextChangedListener(textChangeListener);
		stepsToReproduceText.addTextChangedListener(textChangeListener);
		// The snapshot taken here makes an untouched report leave without a confirmation prompt.
		markClean();
		lockScreenOrientation();
	}

	/**
	 * Single cache file shared by startReporter, which overwrites it, and onCreate, which reads
	 * it.
	 */
	private static File getIssueReportFile(Context context) {
		return new File(context.getCacheDir(), "issueReport.jpg");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_issue_support, menu);
		// The send item is enabled only when an account is set, matching the send button.
		MenuContentAppender.setMenuEnabled(menu, ControlData.isAccountSet(), R.id.menu_issue_report_send);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.menu_item_help) {
			startHelpActivity("activity_issue_reporter.html");
			return true;
		}

		if (id == R.id.menu_file_attach_to_email) {
			openFileBrowserForAttachments();
			return true;
		}
		if (id == R.id.menu_issue_report_with_screen_shot) {
			startIssueReportWithScreenShot();
			return true;
		}
		if (id == R.id.menu_issue_report_send) {
			// The View argument is null because the handlers do not use it.
			sendIssueReportToServer(null);
			return true;
		}
		if (id == R.id.menu_issue_report_email) {
			createEmail(null);
			return true;
		}
		if (id == R.id.menu_issue_report_save_screen_shot) {
			saveScreenShot();
			return true;
		}
		if (id == R.id.menu_issue_report_remove_attachments) {
			// Clearing the list and rebuilding the view removes every user attachment at once.
			externalAttachments.clear();
			updateAttachView();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Rebuilds the whole list from externalAttachments on each call; every row shows the
	 * provider's display name, or the URI's last path segment when the query gives no row, and its
	 * delete action removes that URI and rebuilds again.
	 */
	private void updateAttachView() {
		otherAttachmentsListView.removeAllViews();
		for (Uri uri : externalAttachments) {
			final IssueReporterAttachmentEntryView view = new IssueReporterAttachmentEntryView(this);

			ContentResolver resolver = getContentResolver();
			// A null projection asks the provider for all columns, including the display name.
			Cursor metadataCursor = resolver.query(uri, null, null, null, null, null);

			LinearLayout.LayoutParams dimension = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);

			// Each row gets a 2 dp top margin, converted to pixels for the current screen.
			dimension.setMargins(0, AndroidLayoutUtil.toDips(getContext(), 2), 0, 0);

			otherAttachmentsListView.addView(view, dimension);
			view.setTextColor(Color.BLACK);
			try {
				if (metadataCursor != null && metadataCursor.moveToFirst()) {
					int displayNameIndex = metadataCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
					String displayName = metadataCursor.getString(displayNameIndex);
					view.setText(uri, displayName);
				} else {
					view.setText(uri, uri.getLastPathSegment());
				}
			} finally {
				if (metadataCursor != null) {
					metadataCursor.close();
				}
			}
			view.setDeleteDelegate(new IssueReporterAttachmentEntryView.RemoveAttachmentDelegate() {
				@Override
				public void removeAttachment(Uri uri) {
					// Removes the first equal URI, so a file attached twice keeps its other entry.
					externalAttachments.remove(uri);
					updateAttachView();
				}
			});
		}
	}

	/**
	 * Compresses the bitmap to PNG bytes, then delegates to the byte-array overload.
	 */
	public static void startReporter(ContentViewActivity context, Bitmap screenShot, boolean includeLogs, String message)
			throws IOException {
		startReporter(context, getBytesFromBitMap(screenShot), includeLogs, message);
	}

	/**
	 * Writes the screenshot to the cache file before starting the activity, so onCreate finds it
	 * on launch.
	 */
	public static void startReporter(ContentViewActivity context, byte[] screenShot, boolean includeLogs, String message)
			throws IOException {
		BufferedFileOutputStream outputStream = new BufferedFileOutputStream(getIssueReportFile(context));
		try {
			outputStream.write(screenShot);
		} finally {
			outputStream.close();
		}
		Intent intent = new Intent(context, IssueReporterActivity.class);
		intent.putExtra(EXCEPTION_MESSAGE, message);
		intent.putExtra(INCLUDE_LOGS, includeLogs);
		intent.putExtra(SOURCE_CONTEXT, context.getClass().getName());
		// The caller's browser URL is passed on and added to the manifest and, if non-empty, to
		// the email body.
		intent.putExtra(CONTEXT_URL, context.getBrowserUrl());
		context.startActivity(intent);
	}

	@Override
	protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
		if (requestCode == START_EMAIL_ACTIVITY) {
			// Deletion waits 60 seconds; the tick interval of 1000 ms does nothing.
			// reportDirectory captures the current directory so a later email cannot change which
			// one is removed.
			if (tempDirectory != null && tempDirectory.exists()) {
				final File reportDirectory = tempDirectory;
				new CountDownTimer(60000, 1000) {
					@Override
					public void onTick(long millisUntilFinished) {
					}

					@Override
					public void onFinish() {
						FileUtils.deleteRecursive(reportDirectory);
					}
				}.start();
				// Returning here skips the super call; when no temp directory exists, the email
				// result falls through to the else branch and reaches super.
				return;
			}
		}
		if (requestCode == START_ATTACH_FILE_ACTIVITY) {
			// Only a successful pick with a non-null URI is added; picking the same file again
			// adds a duplicate entry.
			if (resultCode == RESULT_OK) {
				if (data != null) {
					Uri uri = data.getData();
					if (uri != null) {
						externalAttachments.add(uri);
						makeToast("attached: " + uri.getLastPathSegment());
						updateAttachView();
					}
				}
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	public void openFileBrowserForAttachments() {
		// From KitKat on, the system document picker is used with any MIME type; older devices use
		// the in-app chooser rooted at external storage and the app's files directory.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("*/*");
			startActivityForResult(intent, START_ATTACH_FILE_ACTIVITY);
		} else {
			final FileBrowserFileChooser chooser = new FileBrowserFileChooser(this);
			chooser.configureSelectExistingInputFile();
			chooser.setFileRoots(ControlData.getExternalStorage(), getFilesDir());
			chooser.setCurrent(getFilesDir());
			chooser.show("Select Attachment", new DialogButton("Select") {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					List<File> files = chooser.getSelectedFiles();
					Syslog.d("file selected " + files.size());
					for (File file : files) {
						// Each selected file is turned into a URI; files for which none is
						// produced are skipped.
						Uri uri = FileUtils.uriFromFile(getContext(), file);
						if (uri != null) {
							externalAttachments.add(uri);
							makeToast("attached: " + uri.getLastPathSegment());
							updateAttachView();
						}
					}
				}
			});
		}
	}

	/**
	 * Toolbar handlers like this one are public and take a View so the layout can bind them; each
	 * passes its own numeric code to setCreateItem.
	 */
	public void setMove(View v) {
		imageEditor.setCreateItem(11);
	}

	public void undoEdit(View v) {
		imageEditor.undoEdit();
	}

	public void setRight(View v) {
		imageEditor.setCreateItem(7);
	}

	public void setWrong(View v) {
		imageEditor.setCreateItem(8);
	}

	public void setEllipse(View v) {
		imageEditor.setCreateItem(5);
	}

	public void setRectangle(View v) {
		imageEditor.setCreateItem(1);
	}

	public void setLine(View v) {
		imageEditor.setCreateItem(2);
	}

	public void setPolyLine(View v) {
		imageEditor.setCreateItem(3);
	}

	public void setEraser(View v) {
		imageEditor.setCreateItem(6);
	}

	public void setFilledRectangle(View v) {
		imageEditor.setCreateItem(9);
	}

	/**
	 * Delegates clearing of all drawn items to the editor.
	 */
	public void clearAll(View v) {
		imageEditor.clearAll();
	}

	public void setAnnotation(View v) {
		imageEditor.setCreateItem(4);
	}

	public void setArrow(View v) {
		imageEditor.setCreateItem(10);
	}

	@Override
	public void onBackPressed() {
		// A report counts as modified when the current sum differs from the snapshot: with a
		// snapshot of 3, two text edits give 5, so the prompt appears.
		boolean modified = modCountForCreatedEmail != (modCount + imageEditor.getModCount()) ? true : false;
		if (modified) {
			alert(
					"Issue Report Not Sent",
					"The report has not been sent and has modifications.\n\nDo you want to discard the report that you are building?",
					new DialogButton("Discard") {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// returnToHome calls the superclass directly, so this override's check
							// is not repeated.
							returnToHome();
						}
					}, new DialogButton("Dismiss") {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// NOP NOP
						}
					});
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Renders the edited image at quality 90 into a screenshots folder under the external path,
	 * named by a timestamp id; success also resets the modification snapshot.
	 */
	public void saveScreenShot() {
		// Control dots are cleared before every getEditedImage call in this class.
		imageEditor.clearControlDots();
		try {
			byte[] bytes = imageEditor.getEditedImage(90, imageFormat);
			String id = FileUtils.createFileIdNoUtc(System.currentTimeMillis());
			File parent = new File(ControlData.getExternalPath(this), "/screenshots/" + id + "."
					+ getExtension(imageFormat));
			File parentDir = parent.getParentFile();
			// A path with no parent is treated as already existing.
			boolean exists = parentDir == null ? true : parentDir.exists();
			if (!exists) {
				boolean mkdirResult = parentDir.mkdirs();
				if (!mkdirResult) {
					Syslog.e("could not create parent file " + parentDir);
					return;
				}
			}
			BufferedFileOutputStream outputStream = new BufferedFileOutputStream(parent);
			outputStream.write(bytes);
			outputStream.close();
			makeToast("created screen shot\n" + parent.toString());
			markClean();
		} catch (Exception e) {
			// Any failure, including the write, is offered to the user as an error report.
			askToReportError("Unable to save edited screen shot for issue report", e);
		}
	}

	/**
	 * Validates that a result field is filled, then asks for confirmation before uploading.
	 */
	public void sendIssueReportToServer(View v) {
		if (!userFilledAppropriateField()) {
			return;
		}

		alert("Send Feedback Report", "Send the report to MilesforTax support", new DialogButton("OK") {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				sendIssueReportToServer();
			}
		}, DialogButton.CANCEL);
	}

	/**
	 * Builds the bundle and uploads it off the UI thread; a server message, if any, replaces the
	 * default text in the result dialog.
	 */
	public void sendIssueReportToServer() {
		imageEditor.clearControlDots();
		new BackgroundTask(this) {
			String message;

			@Override
			public void doInBackground() throws Exception {
				long now = System.currentTimeMillis();
				// Passes true for the ticket request, whereas the email path passes false.
				ByteArrayOutputStream byteArrayOutputStream = createProblemReportBundle(this, true);
				String filename = "issue_report_" + FileUtils.createFileIdNoUtc(now) + ".zip";
				HttpHandler handler = new HttpHandler(HttpCategory.LOG_DATA);
				handler.uploadDataFile("uploadIssueReport.jsp", filename, byteArrayOutputStream.toByteArray(),
						"username", ControlData.getEmail(), "password", ControlData.getPassword());
				try {
					// The reply is parsed only when it looks like a JSON object; parse failures
					// are logged and the default "issue report sent" text is shown.
					String jsonString = new String(handler.getBytes()).trim();
					if (jsonString.startsWith("{") && jsonString.contains("}")) {
						PropertyData propertyData = handler.toPropertiesData();
						message = propertyData.getMessage();
					}
				} catch (Exception e) {
					Syslog.e(e);
				}
			}

			@Override
			public void onException(Exception e) {
				taskComplete("Issue Report", "Failed to send the report " + e, new DialogButton("OK") {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// NOP NOP
					}
				});
			}

			@Override
			public void onPostExecute() {
				// Debuggable builds add an Amend button that keeps the report open; otherwise OK
				// is the only choice and leaves the screen.
				if (ControlData.isDebuggable()) {
					taskComplete("Issue Report", StringUtil.isEmpty(message) ? "issue report sent" : message,
							new DialogButton("OK") {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									returnToHome();
								}
							}, new DialogButton("Amend") {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// NOP NOP
								}
							});
				}

				else {
					taskComplete("Issue Report", StringUtil.isEmpty(message) ? "issue report sent" : message,
							new DialogButton("OK") {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									returnToHome();
								}
							});
				}
			}
		}.start("Send Issue Report", "Please wait or cancel");
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Builds a zip in memory: manifest.json always, the screenshot when its checkbox is set, and a
	 * thread dump plus the files directory's logs folder when logs are included. The
	 * backgroundTask is null on the email path.
	 */
	private ByteArrayOutputStream createProblemReportBundle(final BackgroundTask backgroundTask, boolean includeDebugger)
			throws IOException {
		// The image is rendered even when the screenshot checkbox is off; it is then simply not
		// added.
		byte[] imageBytes = imageEditor.getEditedImage(deliveryScreenShotQuality, imageFormat);
		String expectedText = expectedResultEditText.getText();
		String unexpectedText = unexpectedResultEditText.getText();
		String eventText = eventWhenIssueHappensText.getText();
		String stepsText = stepsToReproduceText.getText();
		boolean includeLogs = includeLogsCheckBox.isChecked();
		boolean contactUser = developerCanContactCheckBox.isChecked();

		PropertyData propertyData = ControlData.createRequestForTicket(includeDebugger);
		propertyData.setProperty("uuid", uuid);
		propertyData.setProperty("expectedResult", expectedText);
		propertyData.setProperty("unexpectedResult", unexpectedText);
		propertyData.setProperty("whenItOccurs", eventText);
		propertyData.setProperty("includeLogs", includeLogs);
		propertyData.setProperty("contactUser", contactUser);
		propertyData.setProperty("context", sourceContext);
		if (ControlData.isDebuggable()) {
			propertyData.setProperty("debug", true);
		}
		if (ControlData.isEmulator()) {
			propertyData.setProperty("emulator", true);
		}
		propertyData.setProperty("browserUrl", browseUrl);
		propertyData.setProperty("occurrence", occurrence);
		propertyData.setProperty("stepsToReproduce", stepsText);

		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		ZipOutputFileManager zipOutputFileManager = new ZipOutputFileManager(byteArrayOutputStream);
		zipOutputFileManager.addZipContents("manifest.json", propertyData.toJSON(true).getBytes());
		if (includeImageCheckBox.isChecked()) {
			zipOutputFileManager.addZipContents("screen_shot." + getExtension(imageFormat), imageBytes);
		}
		if (includeLogs) {
			zipOutputFileManager.addZipContents("thread_dumps.txt", SystemUtil.dumpThreadsAsString().getBytes());
			zipOutputFileManager.zipRecursively(new File(getFilesDir(), "logs"), "logs", backgroundTask,
					new ZipOutputFileManager.ProgressListener() {
						@Override
						public void progress(int count, File f) {
							// NOP NOP
						}
					});
		}

		// The manager is closed before the buffer is returned; callers read the result with
		// toByteArray.
		zipOutputFileManager.close();
		byteArrayOutputStream.close();
		return byteArrayOutputStream;
	}

	private String getExtension(Bitmap.CompressFormat format) {
		// JPEG maps to "jpg"; any other format maps to "png".
		return format == Bitmap.CompressFormat.JPEG ? "jpg" : "png";
	}

	private void returnToHome() {
		// Skips this class's back-press check by calling the superclass directly.
		super.onBackPressed();
	}

	public void createEmail(View v) {
		if (!userFilledAppropriateField()) {
			return;
		}
		// The email files are written only after write access to storage is granted.
		requestWriteAccessToStorage(new Runnable() {
			@Override
			public void run() {
				createEmailWithAttachments(false);
			}
		});
	}

	/**
	 * Expected text takes priority for the heading; if it is empty, the unexpected text is used.
	 * With both empty, the user is told and false is returned.
	 */
	private boolean userFilledAppropriateField() {
		if (!StringUtil.isEmpty(expectedResultEditText.getText())) {
			headingStatement = expectedResultEditText.getText();
			return true;
		}
		if (!StringUtil.isEmpty(unexpectedResultEditText.getText())) {
			headingStatement = unexpectedResultEditText.getText();
			return true;
		}
		complain("Need to enter a comment for either 'Unexpected' or 'Expected' results");
		return false;
	}

	/**
	 * Builds the body, creates a timestamped temp directory, writes problem_report.zip and
	 * optionally the screenshot there, then adds the user's attachments and starts the email.
	 */
	public void createEmailWithAttachments(boolean useHtml) {
		try {
			String expectedText = expectedResultEditText.getText();
			String unexpectedText = unexpectedResultEditText.getText();
			String eventText = eventWhenIssueHappensText.getText();
			final boolean includeLogs = includeLogsCheckBox.isChecked();
			final boolean contactUser = developerCanContactCheckBox.isChecked();
			String stepsText = stepsToReproduceText.getText();

			HtmlBuilder builder = new HtmlBuilder(useHtml);

			builder.appendText("Hello MilesforTax Support, \n");
			builder.appendText("Problem Report:\nid:" + uuid + " " + unexpectedText + "\n\n");
			builder.appendText("********************************\n");
			builder.appendText("An issue is being reported:\n");
			builder.appendText("**Unexpected Results=[" + unexpectedText + "]\n");
			builder.appendText("**Expected Results=[" + expectedText + "]\n");
			builder.appendText("**Steps to Reproduce=[" + stepsText + "]\n");
			builder.appendText("**VersionName=[" + ControlData.getVersionName() + "]\n");
			builder.appendText("**VersionCode=[" + ControlData.getVersionCode() + "]\n");
			builder.appendText("**Context=[" + getShortName(sourceContext) + "]\n");
			builder.appendText("**Frequency=[" + occurrence + "]\n");
			builder.appendText("**Occurrence Near=[" + eventText + "]\n");
			builder.appendText("**Include Logs=[" + String.valueOf(includeLogs) + "]\n");
			builder.appendText("**Contact User=[" + String.valueOf(contactUser) + "]\n");
			builder.appendText("**OsVersion=[" + android.os.Build.VERSION.RELEASE + "]\n");
			if (!StringUtil.isEmpty(browseUrl)) {
				// Uses append instead of appendText, so in HTML mode this newline is not turned
				// into a line break.
				builder.append("**WebViewUrl=[" + browseUrl + "]\n");
			}

			imageEditor.clearControlDots();
			if (useHtml && includeTinyImage.isChecked()) {
				appendTinyInlineImage(builder);
			}

			builder.append("\n**End\nThis is an APP generated email.\n\n");
			if (useHtml) {
				builder.append("</body></html>");
			}

			long now = System.currentTimeMillis();

			// The directory name carries a yyyyMMdd_HHmmss timestamp; the helper may adjust it
			// into a sequence.
			tempDirectory = FileUtils.createTempDirectorySequenceIfNeeded(getContext(),
					"tmp.problem_report" + DateUtil.format("yyyyMMdd_HHmmss", now));
			if (!tempDirectory.exists()) {
				if (!tempDirectory.mkdirs()) {
					complain("Cannot make temporary directory for the report " + tempDirectory);
					return;
				}
			}

			ArrayList<Uri> attachments = new ArrayList<Uri>();
			// The email zip is built with a null task and false for the ticket request, unlike the
			// upload.
			addAttachment(attachments, createProblemReportBundle(null, false).toByteArray(), new File(tempDirectory,
					"problem_report.zip"));
			if (includeImageCheckBox.isChecked()) {
				addAttachment(attachments, imageEditor.getEditedImage(deliveryScreenShotQuality, imageFormat), new File(
						tempDirectory, "screen_shot." + getExtension(imageFormat)));
			}

			attachments.addAll(externalAttachments);
			composeEmailAndStartActivity(builder, attachments, useHtml);
		} catch (Exception e) {
			complain("Unable to create the email for the report " + e);
			Syslog.e(e);
		}
	}

	/**
	 * Renders a 220 by 350 PNG at quality 100 and embeds it as a base64 data URI, noting its byte
	 * length in the body.
	 */
	private void appendTinyInlineImage(HtmlBuilder builder) throws IOException {
		int height = 350;
		int width = 220;
		byte[] tinyPngImage = imageEditor.getEditedImage(width, height, 100, Bitmap.CompressFormat.PNG);
		Syslog.d("tiny image include size=" + tinyPngImage.length);
		builder.append("**Preview Screen shot provided w=" + width + " h=" + height + " length="
				+ tinyPngImage.length + " bytes\n");
		builder.append("<div><img src=\"data:image/png;base64,"
				+ StringUtil.base64Image(Color.WHITE, tinyPngImage) + "\"></div>");
	}

	/**
	 * Returns the text after the last dot: "com.a.b.Main" gives "Main"; a name without a dot, or
	 * null, is returned unchanged.
	 */
	private String getShortName(String sourceContext) {
		if (sourceContext != null) {
			int index = sourceContext.lastIndexOf('.');
			if (index < 0) {
				return sourceContext;
			}
			return sourceContext.substring(index + 1);
		}
		return sourceContext;
	}

	/**
	 * Writes the bytes to the file, closing it even on failure, then adds the file's URI to the
	 * list.
	 */
	private void addAttachment(final ArrayList<Uri> attachments, final byte[] bytes, File attachmentFile)
			throws IOException {
		BufferedFileOutputStream outputStream = new BufferedFileOutputStream(attachmentFile);
		try {
			outputStream.write(bytes);
		} finally {
			outputStream.close();
		}
		attachments.add(FileUtils.uriFromFile(this, attachmentFile));
	}

	private void composeEmailAndStartActivity(HtmlBuilder descriptionBuilder, ArrayList<Uri> attachments, boolean useHtml) {

		final ShareCompat.IntentBuilder intentBuilder;
		SpannableString description = new SpannableString(descriptionBuilder.toString());
		// The heading is filtered to digits, letters and spaces and its first 10 words form the
		// subject; "App crashes on save" gives the uuid followed by those four words.
		String filteredText = StringUtil.filterDigitLetterOrSpace(headingStatement, true);
		String[] words = filteredText.split(SPACE_STRING);
		int limit = Math.min(words.length, 10);
		String subject = "MilesforTax Feedback: " + uuid + SPACE_STRING + StringUtil.concatWords(words, limit, SPACE_STRING);
		intentBuilder = ShareCompat.IntentBuilder.from(this)
				.setType(useHtml ? "text/html;html/text;html" : "text/plain")
				.setEmailTo(new String[]{"support@feedback.example"}).setSubject(subject)
				.setText(description)
				.setChooserTitle("MilesforTax report");

		// Every attachment URI is added as a stream on the share intent.
		if (!attachments.isEmpty()) {
			for (Uri uri : attachments) {
				intentBuilder.addStream(uri);
			}
		}
		// The action is SEND_MULTIPLE only with more than one attachment. The read-grant flag
		// lets the receiving app open the content URIs from uriFromFile and from the document
		// picker.
		Intent emailIntent = intentBuilder.getIntent()
				.setAction(attachments.size() > 1 ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND)
				.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try {
			// The snapshot is reset only once the email activity has started, so a failed launch
			// keeps the unsent-changes prompt.
			startActivityForResult(emailIntent, START_EMAIL_ACTIVITY);
			markClean();
		} catch (Exception e) {
			complain("cannot start email Activity");
			Syslog.e(e);
			return;
		}
	}

	private void markClean() {
		// Records the current combined count as the baseline that onBackPressed compares with.
		modCountForCreatedEmail = (modCount + imageEditor.getModCount());
	}

	/**
	 * Collects the email body as plain text or as HTML; the HTML form opens with html, head and
	 * body tags in the constructor.
	 */
	private static class HtmlBuilder {
		private final StringBuilder sb = new StringBuilder();
		boolean convertHtml;

		HtmlBuilder(boolean convertHtml) {
			this.convertHtml = convertHtml;
			if (convertHtml) {
				sb.append("<html><head></head><body>");
			}
		}

		/**
		 * Null text is ignored; in HTML mode each newline becomes a br tag followed by the
		 * newline.
		 */
		private void appendText(String text) {
			if (text != null) {
				for (char ch : text.toCharArray()) {
					if (ch == '\n') {
						if (convertHtml) {
							sb.append("<br>\n");
						} else {
							sb.append(ch);
						}
					} else {
						sb.append(ch);
					}
				}
			}
		}

		/**
		 * Appends text verbatim, without newline conversion.
		 */
		private void append(String text) {
			sb.append(text);
		}

		@Override
		public String toString() {
			// In HTML mode a closing body tag is added each time the text is produced.
			return convertHtml ? sb.toString() + "</body>" : sb.toString();
		}
	}

	/**
	 * Each frequency handler sets the occurrence text and bumps modCount so the change counts as a
	 * modification.
	 */
	public void setOccurrenceAlways(View v) {
		occurrence = "Always";
		modCount++;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes the temp email directory right away, even if a delayed deletion is still
		// pending.
		if (tempDirectory != null && tempDirectory.exists()) {
			FileUtils.deleteRecursive(tempDirectory);
		}
	}

	public void setOccurrenceRandomly(View v) {
		occurrence = "Randomly";
		modCount++;
	}

	public void setOccurrenceAfterEvent(View v) {
		occurrence = "AfterEvent";
		modCount++;
	}

	public void setOccurrenceNotSure(View v) {
		occurrence = "Not sure";
		modCount++;
	}

	/**
	 * Asks the activity for a screenshot and starts the reporter with it; out-of-memory errors are
	 * only logged, other failures show a modal dialog.
	 */
	public static void startIssueReportWithScreenShot(final ContentViewActivity context, Dialog dialog,
			final boolean includeLogs, final String message) {
		context.takeScreenShot(new ScreenShotCallback() {
			@Override
			public void screenShotReady(Bitmap bitmap) {
				try {
					IssueReporterActivity.startReporter(context, bitmap, includeLogs, message);
				} catch (OutOfMemoryError memoryError) {
					Syslog.e(memoryError);
				} catch (Exception e) {
					Syslog.e(e);
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle("IO Error").setMessage("Unable to start issue reporter - cannot create image file")
							.setCancelable(false);

					builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int id) {
							// NOP NOP
						}
					});

					AlertDialog alertDialog = builder.create();
					alertDialog.show();
				}
			}
		});
	}

	/**
	 * Compresses to PNG into a memory buffer and returns its bytes.
	 */
	private static byte[] getBytesFromBitMap(Bitmap bitmap) throws IOException {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, initialScreenShotQuality, stream);
		stream.flush();
		stream.close();
		return stream.toByteArray();
	}

	/**
	 * Copies the root view's drawing cache. If a dialog is showing, it dims the copy with
	 * semi-transparent black and draws the dialog on top, offset by the difference in screen
	 * positions: a root at (0,24) and a dialog at (40,300) give (40,276). Failures are logged and
	 * the callback is not called.
	 */
	public static void takeScreenshotX(Activity context, Dialog dialog, ScreenShotCallback callback) {
		try {
			View view = context.getWindow().getDecorView().getRootView();
			view.setDrawingCacheEnabled(true);
			Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
			view.setDrawingCacheEnabled(false);

			int[] position = new int[2];
			view.getLocationOnScreen(position);
			Canvas canvas = new Canvas(bitmap);

			if (dialog != null && dialog.isShowing()) {
				Window window = dialog.getWindow();
				if (window != null) {
					View dialogView = window.getDecorView();
					dialogView.setDrawingCacheEnabled(true);
					Bitmap screenBitmap = Bitmap.createBitmap(dialogView.getDrawingCache());
					dialogView.setDrawingCacheEnabled(false);

					int[] location = new int[2];
					dialogView.getLocationOnScreen(location);

					Paint lightPaint = new Paint();
					lightPaint.setColor(0xaa000000);
					lightPaint.setStyle(Paint.Style.FILL_AND_STROKE);
					canvas.drawRect(0, 0, bitmap.getWidth(), bitmap.getHeight(), lightPaint);
					canvas.drawBitmap(screenBitmap, location[0] - position[0], location[1] - position[1],
							new Paint());
				}
			}
			playShutterSound(context);
			callback.screenShotReady(bitmap);
		} catch (Exception e) {
			Syslog.e(e);
		}
	}

	/**
	 * Plays a system click sound file; a zero notification volume is only logged and playback
	 * still starts, and the player is released when playback completes.
	 */
	private static void playShutterSound(Context context) {
		try {
			AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			if (audioManager != null) {
				int volume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
				MediaPlayer mp = MediaPlayer.create(context,
						Uri.parse("file:///system/media/audio/ui/camera_click.ogg"));
				if (mp == null) {
					Syslog.d("there is no shoot sound on this device");
				} else {
					if (volume == 0) {
						Syslog.d("volume is off - can't play any sound");
					}
					mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer player) {
							player.release();
						}
					});
					mp.start();
				}
			}
		} catch (Exception e) {
			Syslog.e(e);
		}
	}
}
