/*
 * Lets the user enter a referral code and send invitation emails. On creation it restores the
 * saved referral media and code from the referral file into the radio group and the code field.
 * Saving sends the code and media to checkReferral.jsp; on acceptance it writes them to the
 * referral file and goes to the main activity, otherwise it shows the reason. Inviting builds an
 * HTML email from the recipient, subject and message fields and hands it to an email client; the
 * server path may first replace the subject and message. Typing in the code field switches the
 * category to Other, and choosing any other category clears the code.
 */
package com.solvenix.mileagetracker;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.util.Base64;
import android.view.View;

import androidx.core.app.ShareCompat;

import com.solvenix.datatools.property.PropertyData;
import com.solvenix.log.Syslog;
import com.solvenix.mileagetracker.control.ControlData;
import com.solvenix.mileagetracker.data.ReferralCategory;
import com.solvenix.milesfortax.R;
import com.solvenix.support.ClearableEditText;
import com.solvenix.support.GenericEnumRadioGroup;
import com.solvenix.support.ReferralCategoryRadioGroup;
import com.solvenix.support.TextChangeListener;
import com.solvenix.ui.ContentView;
import com.solvenix.ui.ContentViewActivity;
import com.solvenix.ui.FutureImplementation;
import com.solvenix.ui.UIEIgnored;
import com.solvenix.util.StringUtil;

import java.io.File;
import java.io.IOException;

@ContentView(R.layout.activity_referral)
@UIEIgnored
public class ReferralActivity extends ContentViewActivity {

    /**
     * Request code passed with the email client launch through startActivityForResult.
     */
    private static final int START_EMAIL_ACTIVITY = 1293;
    private ClearableEditText recipientEmailAddress;
    private ReferralCategoryRadioGroup referralCategory;
    private ClearableEditText referralCodeEditText;

    /**
     * Last code taken from the field or the file; the save callback also reads it when writing the
     * referral file.
     */
    private String referralCodeString;
    /**
     * Category name sent to the server and saved; it becomes "None" when no category is selected
     * at save time.
     */
    private String referralMedia;

    /**
     * watches text changes and sets the category to other
     */
    private final TextChangeListener watcher = new TextChangeListener() {
        @Override
        public void afterTextChanged(Editable s) {
            // This fires on any edit of the code field, so it is attached only after onCreate has
            // restored the saved code.
            referralCategory.setSelectedRadioButton(ReferralCategory.Other);
        }
    };

    /**
     * referrer account and media, URL-safe Base64 encoded into the email link
     */
    private final String referral = "a=" + ControlData.getEmail() + "&m=email";
    /**
     * These initializers run at construction, before onCreate, so ControlData must already supply
     * the account email and host. NO_WRAP keeps the encoded value on one line, and URL_SAFE
     * replaces '+' and '/' so the value can sit in the query string.
     */
    private final String encoded = Base64.encodeToString(referral.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);

    /**
     * The server value is used directly as a prefix, so it must end with a separator for the page
     * name to form a valid link.
     */
    private final String emailLink = ControlData.getHostEnvironment().getServer()
            + "internalEmailCampaign.jsp?referrer=" + encoded;

    /**
     * placeholder recipient; replaced by the entered address when the email is
     * requested from the server
     */
    private String recipientAccount = "to_your_invite_here@email_provider";

    /**
     * default subject, may be replaced by the server response
     */
    private String recipientSubject = "MilesforTax Invite";

    /**
     * default invitation message shown in the email client, may be replaced by
     * the server response
     */
    private String recipientMessage = "<html><head></head><body>" + "<a href=\""
            + emailLink + "\"><b>MilesforTax</b></a> is a cool APP to track and record your business, charity or other mileage for taxes or other reporting." + "<br><br>"
            + "Tracking your mileage puts money back into your business return or tax deductible activity when you use a personal vehicle. Your return can be several thousand dollars every year. Recording your mileage is one chore you'll be glad to offload and now you can have it done hands-free and automatically!" + "<br><br>"
            + "Follow this link <b><a href=\"" + emailLink + "\">"
            + emailLink + "</a> to download and install MilesforTax</b> and benefit from the getting your time back on that chore and some money back on your return. Downloading and installing MilesforTax is free." + "<br><br>"
            + "You can help your friends, associates or partners save time recording their mileage by using <b><a href=\"" + emailLink + "\">MilesforTax</a></b>."
            + "<br><br>"
            + "Your mileage is stored on your smart phone and you'll have your mileage ready for you or your accountant when its time to file your taxes or document your travel."
            + "<br></body></html>";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_referral);

        // The lookups come after setContentView because findViewById searches the layout it
        // inflated.
        referralCodeEditText = ((ClearableEditText) findViewById(R.id.referralGeneratorCode));
        recipientEmailAddress = ((ClearableEditText) findViewById(R.id.recipientEmailAddress));
        referralCategory = (ReferralCategoryRadioGroup) findViewById(R.id.referralGeneratorCategory);
        lockScreenOrientation();
        // load existing values
        File file = ControlData.getReferralFile(this);
        // Only an existing file is read; otherwise the fields keep their layout defaults.
        if (file.exists()) {
            try {
                PropertyData data = new PropertyData(file);
                referralMedia = data.getString("referralMedia");
                // An absent or unknown media name selects Other, since getCategoryFromString falls
                // back to it.
                referralCategory.setSelectedRadioButton(getCategoryFromString(referralMedia));
                referralCodeString = data.getString("referralCode");
                // A missing code leaves the field as laid out.
                if (referralCodeString != null)
                    referralCodeEditText.setText(referralCodeString);
            } catch (IOException e) {
                // A read failure is logged, and the screen stays usable with whatever was restored
                // before it.
                Syslog.e(e);
            }

        }

        // Attached only after restoring, so setting the saved code does not force the category to
        // Other.
        referralCodeEditText.addTextChangedListener(watcher);
        referralCategory.setChangeListener(new GenericEnumRadioGroup.ChangeListener<ReferralCategory>() {
            @Override
            public void selectionChanged(ReferralCategory referralCategory) {
                if (referralCategory != ReferralCategory.Other) {
                    // The watcher is detached around the clearing, because emptying the field
                    // would otherwise switch the category straight back to Other.
                    referralCodeEditText.removeTextChangedListener(watcher);
                    referralCodeEditText.setText("");
                    referralCodeEditText.addTextChangedListener(watcher);
                }
            }
        });

    }

    /**
     * @param None_given the category name
     * @return ReferralCategory based on Given String or ReferralCategory.Other if none match
     */
    private ReferralCategory getCategoryFromString(String None_given) {
        // Matching ignores case against the constant names. A null name matches none, since
        // equalsIgnoreCase returns false for null, so it yields Other.
        for (ReferralCategory r : ReferralCategory.values()) {
            if (r.name().equalsIgnoreCase(None_given)) {
                return r;
            }
        }
        return ReferralCategory.Other;
    }

    /**
     * This button validates the referral code against the server. If the code
     * is accepted it is saved and the main activity is shown, otherwise the
     * reason is reported.
     * 
     * @param view
     */
    public void saveReferralData(View view) {
        // Trimmed so that surrounding spaces reach neither the server nor the saved file.
        referralCodeString = referralCodeEditText.getText().trim();
        ReferralCategory referralCategoryValue = referralCategory.getSelectedValue();

        PropertyData requestData = ControlData.createRequestForTicket();
        referralMedia = "None";
        if (referralCategoryValue != null) {
            referralMedia = referralCategoryValue.name();
        }
        // The same trimmed code is sent under both the referralEmail and referralCode keys.
        requestData.setProperty("referralEmail", referralCodeString);
        requestData.setProperty("referralMedia", referralMedia);
        requestData.setProperty("referralCode", referralCodeString);
        requestData.setSignature();

        new WebServiceActivityTask(ReferralActivity.this, "checkReferral.jsp", requestData) {

            @Override
            protected void onPostExecute(PropertyData responseData) {
                // A response without the accepted flag counts as rejected, because the default is
                // false.
                if (responseData.getBoolean("accepted", false)) {
                    ReferralActivity.this.makeToast("referral accepted");
                    // A fresh PropertyData is written instead of the request, so the file that
                    // onCreate reads back holds only the referral keys.
                    PropertyData requestData = new PropertyData();
                    requestData.setProperty("referralEmail", referralCodeString);
                    requestData.setProperty("referralAcct", referralCodeString);
                    requestData.setProperty("referralMedia", referralMedia);
                    requestData.setProperty("referralCode", referralCodeString);
                    requestData.writeToFileNoException(ControlData.getReferralFile(ReferralActivity.this.getContext()));
                    ReferralActivity.this.goToMainActivityAndClearActivityStack();
                } else {
                    // A server message is shown when it is present; a null or empty one falls back
                    // to the generic text.
                    String reason = responseData.getMessage();
                    if ((reason != null) && !reason.isEmpty())
                        ReferralActivity.this.complain(reason);
                    else
                        ReferralActivity.this.complain("referral code error or invalid");
                }
            }
        }.execute();
    }

    /**
     * Asks the server for the subject and content of the referral email that
     * will be presented to the user. The response may contain emailSubject and
     * emailMessage, which replace the defaults. The recipient address is taken
     * from the ui and saved to {@link #recipientAccount}.
     * 
     * @param view not used
     */
    @FutureImplementation
    public void createReferralEmailOnServer(View view) {
        // The entered address replaces the placeholder recipient, so the composed email goes to
        // it.
        recipientAccount = recipientEmailAddress.getText().trim();

        PropertyData requestData = ControlData.createRequestForTicket();
        requestData.setProperty("invitedEmail", recipientAccount);
        requestData.setSignature();

        new WebServiceActivityTask(ReferralActivity.this, "createReferralEmail.jsp", requestData) {

            @Override
            protected void onPostExecute(PropertyData responseData) {
                // Each value replaces its default only when it is non-empty, so a partial response
                // keeps the remaining defaults.
                String temp = responseData.getString("emailSubject");
                if (!StringUtil.isEmpty(temp))
                    recipientSubject = temp;

                temp = responseData.getString("emailMessage");
                if (!StringUtil.isEmpty(temp))
                    recipientMessage = temp;

                // Composing waits for the response, so the email uses any subject and message the
                // server supplied.
                composeEmailAndStartClient();
            }

        }.execute();

    }

    private void composeEmailAndStartClient() {

        // The HTML message goes through fromHtml before it is set as the text, and the action is
        // set to ACTION_SEND after the intent is built.
        Intent intent = ShareCompat.IntentBuilder.from(ReferralActivity.this)
                .setType("text/html").setEmailTo(new String[]{recipientAccount})
                .setSubject(recipientSubject).setText(fromHtml(recipientMessage))
                .setChooserTitle("Send MilesforTax Invite").getIntent()
                .setAction(Intent.ACTION_SEND)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        + Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // A failed start, such as when no app handles the intent, is logged instead of ending the
        // activity.
        try {
            startActivityForResult(intent, START_EMAIL_ACTIVITY);
        } catch (Exception e) {
            Syslog.e(e);
        }
    }

    /**
     * Activity number 1 in the referral flow, launch the emailer app and fill
     * in the defaults
     * 
     * @param view
     */
    public void createReferralEmail(View view) {
        // Delegates to the on-device path, so the current field values are used without contacting
        // the server.
        createReferralEmailOnDevice(view);
    }

    /**
     * Activity number 1 in the referral flow, launch the emailer app and fill
     * in the defaults
     * 
     * @param view
     */
    public void createReferralEmailOnDevice(View view) {
        // This path uses the fields as they stand, including the placeholder recipient unless the
        // server path replaced it earlier.
        Syslog.i("email Link is " + emailLink);
        composeEmailAndStartClient();

    }
}
