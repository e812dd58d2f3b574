/*
 * Sends a signed POST to a named server page on a daemon thread, using the application's
 * licence-category HttpHandler, and returns the outcome on the main thread through the given
 * Context's looper. Unlike the activity task, it does no parsing or signature check. Any 200 reply
 * hands the handler itself to onPostExecute, a non-200 code goes to onServiceError, and an
 * exception goes to onException. The defaults of those last two only log.
 */
package com.solvenix.mileagetracker;

import android.content.Context;
import android.os.Handler;

import com.solvenix.datatools.property.PropertyData;
import com.solvenix.log.Syslog;
import com.solvenix.mileagetracker.control.DaemonThread;
import com.solvenix.transport.HttpCategory;
import com.solvenix.transport.HttpHandler;

public abstract class WebServiceCall {
    private final Context context;
    private final HttpHandler http;
    private String jspName;
    private PropertyData props;

    public WebServiceCall(final Context context, final String jspName, final PropertyData props) {
        this.context = context;
        this.jspName = jspName;
        this.props = props;
        checkAndApplySignature(props);
        // The handler is taken from the application context by category instead of being
        // constructed per call.
        http = MilesforTaxApp.getContext().getHttpHandler(HttpCategory.LICENSE);
    }

    private void checkAndApplySignature(final PropertyData props) {
        String signature = props.getString("signature");
        // A null signature entry is signed here on the caller's own PropertyData, so the post
        // still goes out signed.
        if (signature == null) {            //add signature if not present
            Syslog.fix("signature missing - cannot send message");
            props.setSignature();
        }
    }

    public void execute() {
        DaemonThread job = new DaemonThread("web_service_call-" + jspName) {
            public void run() {
                try {
                    http.doPost(jspName, props);
                    if (http.getResultCode() == 200) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // The subclass receives the handler itself and reads the body from
                                // it; nothing here checks for an empty or unsigned reply.
                                onPostExecute(http);
                            }
                        });
                    } else {                                             //http call error
                        runOnUiThread(new Runnable() {
                            public void run() {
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
                    Syslog.e(e);
                }
            }
        };
        job.start();
    }

    protected abstract void onPostExecute(HttpHandler http);

    protected void onServiceError(final int resultCode) {
        // The default only logs the code and page name; no prompt is shown to the user.
        Syslog.e("Service error code " + resultCode + " check server for " + jspName);
    }

    protected void onException(final Exception e) {
        Syslog.e(e);
    }

    private void runOnUiThread(final Runnable r) {
        // Building a Handler on the context's main looper lets this work with any Context, not
        // only an Activity.
        new Handler(context.getMainLooper()).post(r);
    }
}
