/*
 * Bridges JavaScript in a web page to the hosting ContentViewActivity and its WebController. The
 * WebView calls each @JavascriptInterface method on a background thread, so work that touches
 * views is posted with runOnUiThread. Many methods finish by calling javaScriptExecuted and
 * notifyAll while holding the monitor lock, which wakes any thread waiting on that WebController
 * for the script to complete. Beyond navigation and menu commands, the bridge fills placeholders
 * in e-mail templates, opens the system share chooser, and downloads mileage rate tables after the
 * user confirms in a dialog.
 */
package com.solvenix.mileagetracker;

import android.content.DialogInterface;
import android.content.Intent;
import android.text.Html;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import androidx.core.app.ShareCompat;

import com.solvenix.billing.util.AccessCodeEncryption;
import com.solvenix.datatools.property.PropertyData;
import com.solvenix.log.Syslog;
import com.solvenix.mileagetracker.account.EditAccountProfileActivity;
import com.solvenix.mileagetracker.control.ControlData;
import com.solvenix.mileagetracker.data.LicenseManager;
import com.solvenix.mileagetracker.data.MileageRateData;
import com.solvenix.mileagetracker.data.MileageRateDataManager;
import com.solvenix.transport.HttpCategory;
import com.solvenix.transport.HttpHandler;
import com.solvenix.ui.ContentViewActivity;
import com.solvenix.ui.DialogButton;
import com.solvenix.util.SeparatorStringBuilder;
import com.solvenix.util.StringUtil;

import java.io.IOException;
import java.util.List;

public class JavaScriptAndroidImpl {
    /**
     * Callbacks into the screen that hosts the WebView; the same object also serves as the lock
     * and wait/notify monitor for this bridge.
     */
    public interface WebController {
        void onBackPressed();

        void reload();

        void closeWindow();

        void getRemoteMenu(String controllerUrl);

        void extractRemoteMenu(PropertyData source);

        void javaScriptExecuted();

        void print();

        void setPageSource(String source);

        void clearHistory();
    }
    private final ContentViewActivity contentViewActivity;
    private final WebController monitor;

    JavaScriptAndroidImpl(ContentViewActivity contentViewActivity, WebController monitor) {
        this.contentViewActivity = contentViewActivity;
        this.monitor = monitor;
    }

    /**
     * notifyAll throws IllegalMonitorStateException unless the caller holds the monitor's lock,
     * which is why every notify in this class sits inside synchronized(monitor).
     */
    @JavascriptInterface
    public void showToast(String toast) {
        contentViewActivity.makeToast(toast);
        synchronized(monitor) {
            monitor.javaScriptExecuted();
            monitor.notifyAll();
        }
    }

    @JavascriptInterface
    public void clearHistory() {
        makeToast("Clear History");
        // WebController work that touches views must run on the UI thread, so it is posted; the
        // waiter is woken only once the posted Runnable has run, not when this method returns.
        contentViewActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized(monitor) {
                    monitor.clearHistory();
                    monitor.javaScriptExecuted();
                    monitor.notifyAll();
                }
            }
        });
    }

    @JavascriptInterface
    public void onBackPressed() {
        makeToast("go back from JavaScript");
        contentViewActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Waiters are notified before closeWindow, but they cannot resume until this block
                // releases the lock, after closeWindow has run.
                synchronized(monitor) {
                    monitor.onBackPressed();
                    monitor.notifyAll();
                    monitor.closeWindow();
                }
            }
        });
    }

    @JavascriptInterface
    public void closeWindow() {
        makeToast("close window from JavaScript");
        contentViewActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized(monitor) {
                    monitor.javaScriptExecuted();
                    monitor.notifyAll();
                    monitor.closeWindow();
                }
            }
        });
    }

    @JavascriptInterface
    public void processHTML(final String source) {
        makeToast("processHTML from JavaScript");
        // Both updates happen under the lock, so a thread woken by notifyAll sees the page source
        // already set when it reacquires the lock.
        synchronized(monitor) {
            monitor.javaScriptExecuted();
            monitor.setPageSource(source);
            monitor.notifyAll();
        }
    }

    /**
     * Same effect as processHTML; both names are exposed to the page.
     */
    @JavascriptInterface
    public void getPageSource(final String source) {
        makeToast("getPageSource from JavaScript");
        synchronized(monitor) {
            monitor.javaScriptExecuted();
            monitor.setPageSource(source);
            monitor.notifyAll();
        }
    }

    @JavascriptInterface
    public void loadApplicationMenuFromUrl(final String controllerUrl) {
        makeToast("loadApplicationMenuFromUrl from JavaScript");
        contentViewActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized(monitor) {
                    monitor.getRemoteMenu(controllerUrl);
                    monitor.javaScriptExecuted();
                    monitor.notifyAll();
                }
            }
        });
    }

    @JavascriptInterface
    public void setApplicationMenuFromJson(final String json) {
        makeToast("setApplicationMenuFromJson from JavaScript");
        contentViewActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized(monitor) {
                    // A JSON parse or menu error is logged instead of thrown, so the waiting
                    // thread is still notified.
                    try {
                        monitor.extractRemoteMenu(new PropertyData(json));
                    } catch (Exception e) {
                        Syslog.e(e);
                    }
                    monitor.javaScriptExecuted();
                    monitor.notifyAll();
                }
            }
        });
    }

    /**
     * Alias for installMileageRateTable with a custom dialog title and text.
     */
    @JavascriptInterface
    public void installMileageTable(final String taxTableFileName, final String title, final String alertText) {
        installMileageRateTable(taxTableFileName, title, alertText);
    }

    @JavascriptInterface
    public void installMileageRateTable(final String taxTableFileName, final String title, final String alertText) {
        makeToast("loadTaxTable from JavaScript [" + taxTableFileName + "]");
        contentViewActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized(monitor) {
                    // This only shows the confirmation dialog, so the waiter is woken once the
                    // dialog is up, before the user chooses and before any download. The inner
                    // synchronized re-enters a lock already held, which Java allows.
                    fetchAndInstallMileageTable(taxTableFileName, title, alertText);
                    synchronized(monitor) {
                        monitor.javaScriptExecuted();
                        monitor.notifyAll();
                    }
                }
            }
        });
    }

    /**
     * Single-argument alias that forwards to installMileageTable, which uses the default
     * confirmation title and text.
     */
    @JavascriptInterface
    public void installMileageRateTable(final String taxTableFileName) {
        installMileageTable(taxTableFileName);
    }
    
    @JavascriptInterface
    public void installMileageTable(final String taxTableFileName) {
        makeToast("loadTaxTable from JavaScript [" + taxTableFileName + "]");
        contentViewActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized(monitor) {
                    fetchAndInstallMileageTable(taxTableFileName);
                    synchronized(monitor) {
                        monitor.javaScriptExecuted();
                        monitor.notifyAll();
                    }
                }
            }
        });
    }

    /**
     * Shows a one-button alert on the UI thread; it does not touch the monitor, so no waiting
     * thread is woken.
     */
    @JavascriptInterface
    public void alert(final String title, final String message) {
        contentViewActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                contentViewActivity.alert(title, message, new DialogButton("OK") {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
            }
        });
    }

    @JavascriptInterface
    public void subscribe() {
        contentViewActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                contentViewActivity.startActivity(SubscribeViaGooglePlayActivity.class);
            }
        });
    }
    
    /**
     * The waiting thread is released before the license fetch starts; the fetch result is shown
     * only as a toast and is not returned to the page.
     */
    @JavascriptInterface
    public void checkLicense() {
        makeToast("check license");
        makeToast("checkLicense from JavaScript");
        synchronized(monitor) {
            monitor.javaScriptExecuted();
            monitor.notifyAll();
        }
        LicenseManager.fetchRemoteLicenseFile(MilesforTaxApp.getContext(), false, new LicenseManager.ValidationCallback() {
            @Override
            public void licenseValid(int daysRemaining) {
                contentViewActivity.makeToast("license is active");
            }
            @Override
            public void licenseExpired(long fromServerMillis) {
                contentViewActivity.makeToast("license expired");
            }

            @Override
            public void licenseFailed(String reason) {
                contentViewActivity.makeToast("license failed");
            }
        });
    }

    /**
     * When either name is empty the user is warned first: Continue sends the e-mail anyway with
     * the fallback signature words, and Update Profile opens the profile editor without sending.
     */
    @JavascriptInterface
    public void openEmailClient(final String chooserTitle, final String subject, final String message) {
        if(StringUtil.isEmpty(ControlData.getFirstName()) || StringUtil.isEmpty(ControlData.getLastName())) {
            contentViewActivity.alert("Please set First and Last Name", "An email template is about to generate an email without your first and last name. If you continue please change the signature (MilesforTax Customer or Valued Customer) in the email to your preferred signature or first and last name", new DialogButton("Continue") {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startEmailClient(chooserTitle, subject, message);
                }
            }, new DialogButton("Update Profile") {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    contentViewActivity.startActivity(EditAccountProfileActivity.class);
                }
            }, DialogButton.CANCEL);
        } else {
            startEmailClient(chooserTitle, subject, message);
        }
    }

    /**
     * Builds an HTML share intent with no recipients and with the placeholders filled in.
     * setAction and setFlags run after getIntent, so they override the builder's action and
     * replace any flags it set. A failing startActivity, such as when no app can handle the
     * intent, is logged.
     */
    private void startEmailClient(String chooserTitle, String subject, String message) {
        Intent emailIntent = ShareCompat.IntentBuilder.from(contentViewActivity)
                .setType("text/html")
                .setEmailTo(new String[0])
                .setSubject(replaceHandleBars(subject))
                .setText(Html.fromHtml(replaceHandleBars(message)))
                .setChooserTitle(chooserTitle)
                .getIntent()
                .setAction(Intent.ACTION_SEND)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            contentViewActivity.startActivity(emailIntent);
        } catch (Exception e) {
            Syslog.e(e);
        }
    }

    /**
     * Replaces the {{...}} placeholders in an e-mail template with profile and version values,
     * each falling back to a fixed word when empty; e.g. {{lastName}} with no stored last name
     * becomes Customer. The id string a=<email>&m=email is Base64 encoded URL-safe without line
     * breaks, the same form InstallReferrerIntentReceiver decodes and splits on & and =. A null
     * template returns null.
     */
    private String replaceHandleBars(String in) {
        String result = in;
        if(result == null) {
            return null;
        }
        String miles4taxId = "a=" + ControlData.getEmail() + "&m=email";
        String encodedMilesforTaxId = Base64.encodeToString(miles4taxId.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
        result = result
                .replace("{{firstName}}", getVar(ControlData.getFirstName(), "MilesforTax"))
                .replace("{{lastName}}", getVar(ControlData.getLastName(), "Customer"))
                .replace("{{versionCode}}", getVar(String.valueOf(ControlData.getVersionCode()), "versionCode"))
                .replace("{{versionName}}", getVar(ControlData.getVersionName(), "versionName"))
                .replace("{{encoded_milesforTaxId}}", getVar(encodedMilesforTaxId, "milesforTaxId"))
        ;
        // Encryption runs only when the template contains the tag. On failure encrypted stays
        // empty, so the tag becomes broken_encryption; newlines are removed so the value stays on
        // one line in the text.
        if(result.contains(ENCRYPTED_TAG)) {
            String encrypted = "";
            try {
                encrypted = AccessCodeEncryption.encryptText(miles4taxId).replace("\n", "");
            } catch (Exception e) {
                Syslog.e("cannot encrypt milesforTaxId " + e);
            }
            result = result.replace(ENCRYPTED_TAG, getVar(encrypted, "broken_encryption"));
        }
        return result;
    }

    /**
     * Typed as CharSequence so it can feed both String.contains and String.replace.
     */
    private static final CharSequence ENCRYPTED_TAG = "{{encrypted_milesforTaxId}}";

    /**
     * Returns ifEmpty when StringUtil.isEmpty reports var empty, otherwise var unchanged.
     */
    private String getVar(String var, String ifEmpty) {
        return StringUtil.isEmpty(var) ? ifEmpty : var;
    }

    @JavascriptInterface
    public void print() {
        contentViewActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Posted to the UI thread without touching the monitor.
                monitor.print();
            }
        });
    }

    /**
     * Trace toasts show only in debuggable builds; user-facing messages call
     * contentViewActivity.makeToast directly.
     */
    private void makeToast(String message) {
        if(ControlData.isDebuggable()) {
            contentViewActivity.makeToast(message);
        }
    }

    /**
     * Default confirmation title, plus text that names the table file.
     */
    private void fetchAndInstallMileageTable(final String taxTableFileName) {
        fetchAndInstallMileageTable(taxTableFileName, "Install Mileage Reference Table", "The install will overwrite the existing tables. Please confirm install mileage table " + taxTableFileName);
    }

    /**
     * Asks for confirmation; only the Install button starts the download and install, and Cancel
     * closes the dialog without action.
     */
    private void fetchAndInstallMileageTable(final String taxTableFileName, String title, String alertText) {
        contentViewActivity.alertCancellable(title, alertText, new DialogButton("Install") {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                installTaxTable(taxTableFileName);
            }
        }, new DialogButton("Cancel") {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
    }

    /**
     * Posts a signed request naming the table file to getMileageTable.jsp from a BackgroundTask.
     * The request is built and signed on the calling thread before the task starts.
     */
    private void installTaxTable(final String taxTableFileName) {
        final PropertyData req = ControlData.createRequestForTicket();
        req.setProperty("fileUrl", taxTableFileName);
        req.setSignature();
        new BackgroundTask(contentViewActivity) {
            HttpHandler http;
            // Starts as the file name and is replaced by the saved table title or titles, shown
            // when the task completes.
            String title;

            @Override
            public void doInBackground() throws Exception {
                title = taxTableFileName;
                http = new HttpHandler(HttpCategory.MILEAGE_DATA);
                http.doPost("getMileageTable.jsp", req);
                PropertyData pd = http.toPropertiesData();
                List<PropertyData> list = pd.getPropertyDataList("tax_table");
                // An empty response is an error. Without a tax_table list, the response itself is
                // one table; an empty list is an error; otherwise every table in the list is
                // saved.
                if (pd.isEmpty()) {
                    throw new IOException("data tables not found - report error");
                }
                if (list == null) {
                    MileageRateData data = new MileageRateData();
                    data.readFrom(pd);
                    // The file id read from the response is recorded as the server file id before
                    // saving.
                    data.setServerFileId(data.getFileId());
                    title = data.getTitle();
                    MileageRateDataManager.save(getContext(), data);
                } else if (list.isEmpty()) {
                    throw new IOException("data tables are empty - report error");
                } else {
                    // Titles are joined for the completion dialog; e.g. tables titled A and B give
                    // "A, B".
                    SeparatorStringBuilder separator = new SeparatorStringBuilder(", ");
                    for (PropertyData taxPd : list) {
                        MileageRateData data = new MileageRateData();
                        data.readFrom(taxPd);
                        data.setServerFileId(data.getFileId());
                        separator.append(data.getTitle());
                        MileageRateDataManager.save(getContext(), data);
                    }
                    title = separator.toString();
                }
            }

            @Override
            public void onException(Exception e) {
                contentViewActivity.askToReportError("Unable to install mileage deduction table:\n\n", e);
            }

            @Override
            public void onPostExecute() {
                taskComplete("Install complete", "Mileage install for\n" + title + "\nComplete.", new DialogButton("OK") {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
            }
        }.start("Install mileage rate Table", "Install mileage rate tables...");
    }
}
