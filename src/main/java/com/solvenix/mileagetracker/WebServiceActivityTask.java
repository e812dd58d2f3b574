/*
 * Runs one signed form POST to a named server page on a background daemon thread and hands the
 * outcome back on the activity's UI thread. The constructor stores the activity, page name and
 * properties, and adds a signature when the properties carry none. execute then posts them through
 * this task's HttpHandler. A 200 reply that parses to a non-empty, signature-verified property set
 * goes to the subclass's onPostExecute. An empty or unverified reply, a non-200 code or a thrown
 * exception each end in an error prompt on the activity, and subclasses may override the two error
 * hooks.
 */
package com.solvenix.mileagetracker;

import com.solvenix.datatools.property.PropertyData;
import com.solvenix.log.Syslog;
import com.solvenix.mileagetracker.control.DaemonThread;
import com.solvenix.transport.HttpHandler;
import com.solvenix.ui.ContentViewActivity;

import java.io.IOException;

public abstract class WebServiceActivityTask {
    protected final static String PROBLEM_TRY_AGAIN_LATER_ERROR = "There was a problem with the service please try again later: ";
    private static final String SIGNATURE_ERROR = "There was a problem with signature - please verify you are using the latest version";

    private static final String NO_RESPONSE_ERROR = "There was no response from the service";
    /**
     * One handler per task, written by the worker thread and read again on the UI thread when a
     * non-200 code is reported.
     */
    protected final HttpHandler http = new HttpHandler();
    protected String jspName;
    private ContentViewActivity activity;
    private PropertyData props;

    public WebServiceActivityTask(final ContentViewActivity activity, final String jspName, final PropertyData props) {
        setUp(activity, jspName, props);
    }

    private void setUp(final ContentViewActivity activity, final String jspName, final PropertyData props) {
        this.activity = activity;
        this.jspName = jspName;
        this.props = props;

        // A null signature entry means the caller did not sign. setSignature is applied to the
        // caller's own PropertyData object, so the caller sees the added entry as well.
        String signature = props.getString("signature");
        if (signature == null) {            //add signature if not present
            Syslog.fix("signature missing - adding signature to " + jspName);
            props.setSignature();
        }
    }

    /**
     * Returns at once. All network work happens on the named daemon thread, and each outcome is
     * posted to the UI thread because every callback touches the activity.
     */
    public void execute() {
        DaemonThread job = new DaemonThread("web_service_call-" + jspName) {
            public void run() {
                try {
                    http.doPost(jspName, props);
                    if (http.getResultCode() == 200) {
                        final PropertyData resp = http.toPropertiesData();
                        // A null or empty parse is treated as no response before any signature
                        // check is made.
                        if ((resp != null) && !resp.isEmpty()) {
                            // A reply that fails verification never reaches onPostExecute, so
                            // subclasses only receive verified data.
                            if (!resp.verifySignature()) {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        activity.askToReportError(SIGNATURE_ERROR, new IOException(SIGNATURE_ERROR));
                                    }
                                });
                            } else {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        onPostExecute(resp);
                                    }
                                });
                            }
                        } else {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    activity.askToReportError(NO_RESPONSE_ERROR, new IOException(NO_RESPONSE_ERROR));
                                }
                            });
                        }

                    } else {                                             //http call error
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // The code is read again from the handler when the posted runnable
                                // runs; it is not captured at the moment of failure.
                                onServiceError(http.getResultCode());
                            }
                        });
                    }
                } catch (final Exception e) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            onException(e);
                        }
                    });
                    // Logging runs on the worker thread right after the UI report is queued,
                    // independent of when the prompt appears.
                    Syslog.e(e);
                }
            }
        };
        job.start();
    }

    private void runOnUiThread(final Runnable r) {
        activity.runOnUiThread(r);
    }

    /**
     * The default shows a report prompt with the numeric code, for example a 500 reply gives
     * "Service Error Code 500". Subclasses override it to add their own handling and then call
     * this.
     */
    protected void onServiceError(final int resultCode) {
        activity.askToReportError("Service Error Code " + resultCode, new IOException("An server generated an error code - Do you want to report the error"));
    }

    protected void onException(final Exception e) {
        activity.askToReportError("An error while communicating to the service", e);
    }

    protected abstract void onPostExecute(PropertyData resp);


}
