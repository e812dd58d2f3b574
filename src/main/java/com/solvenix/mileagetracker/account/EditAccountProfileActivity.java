/*
 * Loads the signed-in customer's profile from a web service into an editable form and sends the
 * edited values back in one signed request. onCreate binds the views and, when a network is
 * available, locks the orientation and calls fetchProfile. Without a network it shows an alert
 * whose OK button leaves the screen. fetchProfile fills the names, pin, six opt-in checkboxes,
 * birthday and referrer, and keeps the raw special-date string and its parsed milliseconds in
 * fields. updateMyInfo checks the names and pin, then sends the current form values together with
 * those two stored date fields, so the date values sent are the ones kept from the fetch.
 */
package com.solvenix.mileagetracker.account;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.solvenix.datatools.property.PropertyData;
import com.solvenix.log.Syslog;
import com.solvenix.mileagetracker.WebServiceActivityTask;
import com.solvenix.mileagetracker.control.ControlData;
import com.solvenix.milesfortax.R;
import com.solvenix.support.ClearableDateEditText;
import com.solvenix.support.ClearableEditText;
import com.solvenix.ui.ContentView;
import com.solvenix.ui.ContentViewActivity;
import com.solvenix.ui.DialogButton;
import com.solvenix.ui.UIElement;
import com.solvenix.util.DateUtil;
import com.solvenix.util.NetworkUtil;
import com.solvenix.util.StringUtil;

@ContentView(R.layout.activity_edit_account_profile)
public class EditAccountProfileActivity extends ContentViewActivity implements AccountProfileKeys {


    @UIElement(R.id.EditAccountProfileUsername)
    TextView username;

    @UIElement(R.id.EditAccountProfileFirstName)
    EditText firstName;

    @UIElement(R.id.EditAccountProfileLastName)
    EditText lastName;

    @UIElement(R.id.EditAccountProfileBirthDay)
    ClearableDateEditText birthDayField;
    /**
     * Set only when a non-empty special date is fetched and parsed; otherwise it keeps its default
     * of 0, and updateMyInfo sends whatever value it holds.
     */
    private long birthDayMillis;

    @UIElement(R.id.EditAccountProfileCustomerSupportPin)
    EditText customerPin;

    @UIElement(R.id.EditAccountProfileReferralId)
    ClearableEditText referrerAccount;

    @UIElement(R.id.EditAccountProfileReferralNames)
    TextView referralNames;

    @UIElement(R.id.EditAccountProfile_password_changes_checkbox)
    CheckBox notifyAccountChangesCheckBox;

    @UIElement(R.id.EditAccountProfile_no_ping_one_week_checkbox)
    CheckBox notifyNoPingCheckBox;

    @UIElement(R.id.EditAccountProfile_no_mileage_one_week_checkbox)
    CheckBox notifyNoMileageCheckBox;

    @UIElement(R.id.EditAccountProfile_send_summary_message_checkbox)
    CheckBox sendWeeklySummaryCheckBox;

    @UIElement(R.id.EditAccountProfile_send_monthly_message_checkbox)
    CheckBox sendMonthlySummaryCheckBox;

    @UIElement(R.id.EditAccountProfile_send_mft_offers_checkbox)
    CheckBox sendMftOfferCheckBox;

    /**
     * Raw date string from the fetch response, sent back unchanged by updateMyInfo; null until
     * fetchProfile assigns it.
     */
    protected String specialDate;

    /**
     * Shown in place of referrer names when the fetched profile has no referrer account.
     */
    private static final String N_A = "N/A";



    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_account_profile);

        // ---------------------------------------------- //
        // get fields
        // ---------------------------------------------- //
        username = (TextView) findViewById(R.id.EditAccountProfileUsername);
        firstName = (EditText) findViewById(R.id.EditAccountProfileFirstName);
        lastName = (EditText) findViewById(R.id.EditAccountProfileLastName);
        birthDayField = (ClearableDateEditText) findViewById(R.id.EditAccountProfileBirthDay);
        customerPin = (EditText) findViewById(R.id.EditAccountProfileCustomerSupportPin);
        referrerAccount = (ClearableEditText) findViewById(R.id.EditAccountProfileReferralId);

        referralNames = (TextView) findViewById(R.id.EditAccountProfileReferralNames);

        notifyAccountChangesCheckBox = (CheckBox) findViewById(R.id.EditAccountProfile_password_changes_checkbox);
        notifyNoPingCheckBox = (CheckBox) findViewById(R.id.EditAccountProfile_no_ping_one_week_checkbox);
        notifyNoMileageCheckBox = (CheckBox) findViewById(R.id.EditAccountProfile_no_mileage_one_week_checkbox);
        sendWeeklySummaryCheckBox = (CheckBox) findViewById(R.id.EditAccountProfile_send_summary_message_checkbox);
        sendMonthlySummaryCheckBox = (CheckBox) findViewById(R.id.EditAccountProfile_send_monthly_message_checkbox);
        sendMftOfferCheckBox = (CheckBox) findViewById(R.id.EditAccountProfile_send_mft_offers_checkbox);


        // ---------------------------------------------- //
        // fetch info from site
        // ---------------------------------------------- //
        if(NetworkUtil.hasNetwork(this)){
            // lock screen
            lockScreenOrientation();

            // fetch
            fetchProfile();

        } else {

            // With no network nothing is fetched and the form stays empty; OK leaves through the
            // activity's back handling.
            alert("No Network", "This activity requires a network",
                    new DialogButton("OK") {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            EditAccountProfileActivity.this.onBackPressed();
                        }

                    }
            );
        }

    }


    /**
     *
     * @param message
     */
    private void complainAndGotoMain(String message){

        // The OK handler takes no action, so showing the message leaves the user on this screen
        // with the form as it was.
        complain(message, new DialogButton("OK") {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
    }


    /**
     * fetch profile info from account portal
     */
    private void fetchProfile() {
        // The username label is filled from locally held control data before the request is sent,
        // so it shows even if the fetch fails.
        username.setText(ControlData.getEmail());

        // This request carries only what the ticket helper adds, plus a signature.
        PropertyData rq = ControlData.createRequestForTicket();
        rq.setSignature();

        new WebServiceActivityTask(this, "getCustomerInfo.jsp", rq) {

            @Override
            protected void onPostExecute(PropertyData data) {

                final String message = data.getMessage();

                // A null or empty message marks success; any message text is treated as an error
                // and shown in a dialog instead of filling the form.
                if(message == null || message.isEmpty()){
                    firstName.setText(data.getString("firstName"));
                    lastName.setText(data.getString("lastName"));
                    customerPin.setText(data.getString("customerPin"));

                    // Each opt-in checkbox defaults to unchecked when its flag is missing from the
                    // response; updateMyInfo sends back the same six keys.
                    notifyAccountChangesCheckBox.setChecked(data.getBoolean("optInAlertOnChanges", false));
                    notifyNoPingCheckBox.setChecked(data.getBoolean("optInAlertNoPing", false));
                    notifyNoMileageCheckBox.setChecked(data.getBoolean("optInAlertNoMileage", false));
                    sendWeeklySummaryCheckBox.setChecked(data.getBoolean("optInReportWeekly", false));
                    sendMonthlySummaryCheckBox.setChecked(data.getBoolean("optInReportMonthly", false));
                    sendMftOfferCheckBox.setChecked(data.getBoolean("optInSendMftOffer", false));

                    // ---------------------------------------------- //
                    // Birthday
                    // ---------------------------------------------- //
                    try {
                        // An empty date clears the field by setting 0. A parse failure also clears
                        // the field and is logged, so a bad date never stops the referrer section
                        // below from loading.
                        specialDate = data.getString("specialDate");//decode utc date string
                        if(!StringUtil.isEmpty(specialDate)){
                            birthDayMillis = DateUtil.parseUtcDateString(specialDate, 0L);
                            birthDayField.setValue(birthDayMillis);

                        }else {
                            birthDayField.setValue(0L);//for clearing field
                        }
                    } catch (Exception e) {
                        birthDayField.setValue(0L); //for clearing field
                        Syslog.e(e);
                    }

                    // ---------------------------------------------- //
                    // Referrer
                    // ---------------------------------------------- //
                    final String referrer = data.getString("referrerAccount");
                    referrerAccount.setText( referrer );
                    // With a null or empty referrer the names label shows N/A; otherwise the
                    // referrer's first and last names are joined by one space.
                    if(referrer == null || referrer.isEmpty()){
                        referralNames.setText(N_A);
                    } else {
                        final String referralFirstAndLastName = data.getString("referrerFirstName")
                                + " "
                                + data.getString("referrerLastName")
                                ;
                        referralNames.setText(referralFirstAndLastName);
                    }

                }
                else{
                    complainAndGotoMain(message);
                }

            }

        }.execute();
    }


    public void validateReferrer(View view){
    }


    /**
     * Validate the form and send the updated profile
     *
     * @param view
     */
    public void updateMyInfo(View view){

        PropertyData rq = ControlData.createRequestForTicket();
        // timeMillis records the moment the save was pressed; the request is built before
        // validation and simply dropped if a check fails.
        rq.setProperty("timeMillis", System.currentTimeMillis());

        // The names are read as typed, without trimming, so only an empty field fails their length
        // checks; the pin is trimmed before its 4-to-8 character check.
        final String firstNameString = firstName.getText().toString();
        final String lastNameString = lastName.getText().toString();
        final String customerPinString = customerPin.getText().toString().trim();

        // Only the first failing rule is flagged. A name failure sets just a field error, while a
        // pin failure also shows a dialog.
        if(firstNameString.length() < 1){
            firstName.setError("first name is required");

        } else if(lastNameString.length() < 1){
            lastName.setError("last name is required");

        } else if(customerPinString.length() < 4
                || customerPinString.length() > 8){
            customerPin.setError("requires at least 4 digits - no more than 8");
            complain("Customer support pin code must be 4 to 8 characters");

        } else{

            // Besides the edited fields, the request carries the version code, the birthday millis
            // and special date kept from the fetch, the referrer field text and all six checkbox
            // states; setSignature is called only after every property is in place.
            rq.setProperty("versionCode", ControlData.getVersionCode());
            rq.setProperty("firstName", firstNameString);
            rq.setProperty("lastName", lastNameString);
            rq.setProperty("customerPin", customerPinString);
            rq.setProperty("birthDayMillis", birthDayMillis);
            rq.setProperty("referrerAccount", referrerAccount.getText());
            rq.setProperty("specialDate", specialDate);

            // ---------------------------------------------- //
            // set checkbox values
            // ---------------------------------------------- //
            rq.setProperty("optInAlertOnChanges", notifyAccountChangesCheckBox.isChecked());
            rq.setProperty("optInAlertNoPing", notifyNoPingCheckBox.isChecked());
            rq.setProperty("optInAlertNoMileage", notifyNoMileageCheckBox.isChecked());
            rq.setProperty("optInReportWeekly", sendWeeklySummaryCheckBox.isChecked());
            rq.setProperty("optInReportMonthly", sendMonthlySummaryCheckBox.isChecked());
            rq.setProperty("optInSendMftOffer", sendMftOfferCheckBox.isChecked());

            rq.setSignature();

            new WebServiceActivityTask(this, "updateCustomerInfo.jsp", rq) {

                @Override
                protected void onPostExecute(PropertyData data) {

                    final String status = data.getString("status");
                    // Either "success" or "complete", compared ignoring case, counts as saved. A
                    // message from the service is then shown in an alert whose OK leaves the
                    // screen, while no message only shows a toast and stays on the screen.
                    if("success".equalsIgnoreCase(status)
                            || "complete".equalsIgnoreCase(status)){
                        // alert
                        String message = data.getMessage();
                        if(message != null && !message.isEmpty()){
                            EditAccountProfileActivity.this.alert("Customer Profile Updated", message,
                                    new DialogButton("OK") {
                                        @Override
                                        public void onClick(DialogInterface dialog, int about) {
                                            EditAccountProfileActivity.this.onBackPressed();
                                        }
                                    }
                            );
                        } else {
                            EditAccountProfileActivity.this.makeToast("Customer Profile Updated");
                        }

                    } else {

                        // alert
                        String message = data.getMessage();
                        if(message == null || message.isEmpty()){
                            // A failure with no message gets a generic text. Either way the same
                            // dialog is used, and its OK takes no further action.
                            complainAndGotoMain("There was a problem with the service please try again later: ");
                        } else {
                            complainAndGotoMain(message);
                        }
                    }

                }

            }.execute();
        }

    }
}
