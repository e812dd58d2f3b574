/*
 * Signs the user in and asks the server whether a fresh sign-in is needed. Each flow sends a
 * signed request built by ControlData to an account endpoint on a background thread. Both flows
 * handle the reply the same way: a non-200 status goes to onServiceError, and an unverifiable
 * signature or a non-empty opsMode ends handling early. Any exception raised while handling the
 * reply is reported, logged and passed to the caller's onException. Results reach the caller only
 * through the callback objects, and the signed-in flag in ControlData is updated along the way.
 */
package com.solvenix.mileagetracker.account;

import android.content.Context;

import com.solvenix.datatools.property.PropertyData;
import com.solvenix.log.Syslog;
import com.solvenix.mileagetracker.BackgroundThread;
import com.solvenix.mileagetracker.MilesforTaxApp;
import com.solvenix.mileagetracker.control.ControlData;
import com.solvenix.transport.HttpCategory;
import com.solvenix.transport.HttpHandler;
import com.solvenix.util.StringUtil;

public class LoginService {

    /**
     * Endpoint path appended to the account service host for sign-in, as the log line in
     * authenticate shows.
     */
    public static final String AUTH_N_JSP = "authN.jsp";
    public static final String ACCOUNT_VALIDATION_REQUIRED="accountValidationRequired.jsp";

    public interface  LoginCallBack{

        public void loginSucceeded(PropertyData pd);

        public void loginFailed(PropertyData data);

        public void onServiceError(int status);

        void onException(Exception e);

        public void terminateApp(PropertyData server_response);
    }

    /**
     * Convenience overload that signs in with the email and password currently held by
     * ControlData.
     */
    public static  void authenticate(final Context context,boolean isPing, final LoginCallBack callBack) {
        authenticate(context, isPing, ControlData.getEmail(), ControlData.getPassword(), callBack);
    }

    public static void authenticate(final Context context,final boolean isPing, final String email, final String password, final LoginCallBack callBack) {

        final PropertyData req = ControlData.createAuthNRequest(email, password);
        // A ping adds cached=true to the request; this happens before setSignature is called.
        if(isPing){
            req.setProperty("cached",true);
        }
        req.setSignature();

        new BackgroundThread(context) {

            // Created with the thread object, so doInBackground and onPostExecute share one
            // handler: the post runs in the background, and the result code and body are read from
            // it afterwards.
            final HttpHandler http = new HttpHandler(HttpCategory.ACCOUNT);

            @Override
            public void doInBackground() throws Exception {
                Syslog.i("attempted login to: "+http.getServiceHost() + AUTH_N_JSP);
                http.doPost(AUTH_N_JSP, req);
            }

            @Override
            public void onException(final Exception e) {
                callBack.onException(e);
            }

            @Override
            public void onPostExecute() {
                int status = http.getResultCode();

                
                try {
                    if (status == 200) {
                        // Runs for every 200 reply, before the signature or the login outcome has
                        // been checked.
                        MilesforTaxApp.getContext().resetReminders();
                        PropertyData server_response = http.toPropertiesData();

                        // A reply whose signature does not verify is treated as a failed login and
                        // clears the signed-in flag.
                        if(!server_response.verifySignature()) {
                            ControlData.setSignedIn(false);
                            Syslog.e("invalid signature in authZ from "+AUTH_N_JSP);
                            callBack.loginFailed(server_response);
                        } else if(!StringUtil.isEmpty(server_response.getString("opsMode"))) {
                            ControlData.setSignedIn(false);
                            Syslog.e("server is requesting to disable app ");
                            callBack.terminateApp(server_response);
                        } else {

                            // writeAuthZ and then loadAuthZ both run before loginSucceeded, so the
                            // caller is told of success only after the authorization data has been
                            // stored and loaded.
                            if(checkLoginSucceeded(server_response)) {
                                ControlData.setSignedIn(true);

                                ControlData.writeAuthZ(context,server_response);
                                ControlData.loadAuthZ(context);
                                callBack.loginSucceeded(server_response);
                            } else {
                                ControlData.setSignedIn(false);
                                callBack.loginFailed(server_response);
                            }
                        }
                    } else {
                        // A non-200 status leaves the signed-in flag unchanged.
                        callBack.onServiceError(status);
                    }
                }
                catch(Exception e) {
                    ControlData.reportException(e);
                    Syslog.e(e);
                    callBack.onException(e);
                }
            }

        }.start();
    }






    /**
     * Posts a signed ticket request and reports through loginRequired whether the user must sign
     * in again.
     */
    public static void checkLoginRequired(final Context context,final LoginRequiredCallBack callBack) {
        final PropertyData req = ControlData.createRequestForTicket();
        req.setSignature();
        new BackgroundThread(context) {

            final HttpHandler http = new HttpHandler(HttpCategory.ACCOUNT);
            // Built when the thread object is created and reused in both the before-post and
            // result log lines.
            final String url = http.getServiceHost() + ACCOUNT_VALIDATION_REQUIRED;

            @Override
            public void doInBackground() throws Exception {
                Syslog.i("checking if login required to: "+url);
                http.doPost(ACCOUNT_VALIDATION_REQUIRED, req);
            }

            @Override
            public void onException(final Exception e) {
                callBack.onException(e);
            }

            @Override
            public void onPostExecute() {
                int status = http.getResultCode();
                
                try {
                    if (status == 200) {

                        PropertyData server_response = http.toPropertiesData();

                        // Unlike authenticate, a bad signature here leaves the signed-in flag
                        // alone and is reported as loginRequired(true).
                        if(!server_response.verifySignature()) {
                            Syslog.e("invalid signature from "+ACCOUNT_VALIDATION_REQUIRED);
                            callBack.loginRequired(true);
                        } else if(!StringUtil.isEmpty(server_response.getString("opsMode"))) {
                            ControlData.setSignedIn(false);
                            Syslog.e("server is requesting to disable app ");

                            callBack.terminateApp(server_response);
                        } else {
                            // A reply without login.required counts as not required.
                            boolean isRequired = server_response.getBoolean("login.required",false);


                            Syslog.i("Call to server "+url+" says: required="+isRequired);
                            callBack.loginRequired(isRequired);

                        }
                    } else {
                        callBack.onServiceError(status);
                    }
                }
                catch(Exception e) {
                    ControlData.reportException(e);
                    Syslog.e(e);
                    callBack.onException(e);
                }
            }

        }.start();
    }

    /**
     * True when any one of four flags is true: session.authenticated, session.signedIn, signedIn
     * or authorized, with missing keys read as false. For example, a reply holding only
     * authorized=true is a success, and one with all four keys absent is a failure.
     */
    public static boolean checkLoginSucceeded(PropertyData server_response) {
        return server_response.getBoolean("session.authenticated",false) || server_response.getBoolean("session.signedIn",false)
                || server_response.getBoolean("signedIn",false) || server_response.getBoolean("authorized",false);
    }

    /**
     * An abstract class rather than an interface, so onException can have a default that only
     * logs; subclasses must implement the other three methods.
     */
    public static abstract class LoginRequiredCallBack {

        public abstract void loginRequired(boolean required);


        public abstract void onServiceError(int status);


        public void onException(Exception e) {
            Syslog.e(e);
        }

        public abstract void terminateApp(PropertyData server_response);
    }
}
