/*
 * Runs the subscription upgrade screen: it needs an account, shows Google Play offers for the
 * built-in product IDs, then asks the server whether to swap in its own product list and add a web
 * upgrade option. Selecting a radio option sets productSku, and Continue either opens the web
 * upgrade page or sends a signed purchaseItemBegin request. Only a response containing "approved"
 * starts the Play purchase flow, or the mock when one is set. On success the purchase enables
 * backup and auto sync, records the license, and posts a signed purchaseItemComplete request.
 * productSku, developerResponse and serialNumber carry state from each step to the next.
 */
package com.solvenix.mileagetracker;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatRadioButton;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.solvenix.billing.util.SecurityTokenManager;
import com.solvenix.datatools.property.PropertyData;
import com.solvenix.log.Syslog;
import com.solvenix.mileagetracker.account.LoginActivity;
import com.solvenix.mileagetracker.control.ControlData;
import com.solvenix.mileagetracker.control.Prop;
import com.solvenix.mileagetracker.data.AutoSyncProcessor;
import com.solvenix.mileagetracker.data.BackupProcessor;
import com.solvenix.mileagetracker.data.LicenseManager;
import com.solvenix.milesfortax.R;
import com.solvenix.support.AndroidLayoutUtil;
import com.solvenix.transport.HttpHandler;
import com.solvenix.ui.ContentView;
import com.solvenix.ui.ContentViewActivity;
import com.solvenix.ui.DialogButton;
import com.solvenix.ui.ForTesting;
import com.solvenix.util.StringUtil;
import com.solvenix.util.UserUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@ContentView(R.layout.activity_subscribe_google)
public class SubscribeViaGooglePlayActivity extends ContentViewActivity {
    /**
     * Play product IDs offered by default, before or without a server-supplied list.
     */
    public static final String SKU_ANNUAL = "mft_annual_50usd_exec";
    public static final String SKU_MONTHLY = "mft_monthly_5usd_exec";
    public static final String SKU_WEB_UPGRADE = "web_upgrade";
    /**
     * Fallback product ID list, used in onCreate and whenever the server sends no product list;
     * Arrays.asList makes it fixed-size.
     */
    public static final List<String> builtInGoogleProductKeyList = Arrays.asList(SKU_MONTHLY, SKU_ANNUAL);
    /**
     * Static, so it is shared by every instance of this activity and outlives it;
     * checkWebUpgradeAvailable clears and refills it, and showAvailableGoogleOffers appends its
     * entries after the Play offers.
     */
    public static final List<WebUpgradeProduct> webUpgradeProductList = new ArrayList<>();
    private Button continueButton;
    private String subscriberEmail = "";
    /**
     * Null until a radio option is checked; it decides between the web upgrade path and the Play
     * path and is the SKU sent to the server.
     */
    private String productSku;
    private RadioGroup subscribeOptionRadioGroup;
    /**
     * Raw body of the purchaseItemBegin reply, kept so purchaseSuccess can merge its properties
     * into the completion request.
     */
    private String developerResponse;
    private TextView subscriberAccountEditText;
    /**
     * Serial number issued by purchaseItemBegin and echoed back in purchaseItemComplete.
     */
    private String serialNumber;
    /**
     * When non-null, launchPurchaseFlow hands the SKU to this object instead of starting Play
     * billing.
     */
    private SubscribeViaGooglePlayMock mockBillingClient;
    /**
     * Created only in launchPurchaseFlow; onDestroy ends its billing connection through
     * closeBillingClient.
     */
    private GoogleUpgradeHelper upgradeHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscribe_google);
        continueButton = findViewById(R.id.subscribe_agree_and_continue);
        TextView repeatOfOKEntry = findViewById(R.id.subscribe_choose_subscriptionText);
        subscriberAccountEditText = findViewById(R.id.subscribeActivity_emailAddress);
        subscribeOptionRadioGroup = findViewById(R.id.subscribe_optionRadioGroup);
        lockScreenOrientation();
        // The anchor points to the terms page under the host's help URL; LinkMovementMethod below
        // makes it tappable, and the click listener also opens the same page through the help
        // activity.
        repeatOfOKEntry.setText(fromHtml("By choosing to continue you agree to the <a href=\"" + ControlData.getHostEnvironment().getHelpUrl() + "/terms_of_upgrade.html\">terms of upgrade</a>, also summarized below."));
        repeatOfOKEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startHelpActivity("terms_of_upgrade.html");
            }
        });
        repeatOfOKEntry.setMovementMethod(LinkMovementMethod.getInstance());
        // Stays disabled until checkToEnableContinue sees both an account and a chosen product.
        continueButton.setEnabled(false);
        subscriberEmail = ControlData.getEmail();
        subscriberAccountEditText.setSingleLine(true);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                agreeAndContinueSubscription(continueButton);
            }
        });
        // Without a stored account the offers are never loaded; the dialog either goes to login or
        // leaves the screen.
        if (StringUtil.isEmpty(subscriberEmail)) {
            alert("MilesforTax Account Required", "A MilesforTax account is required. This is the email or txt number that MilesforTax maps to the backend services and support. Please use the set account button to set your account",
                    new DialogButton("Set Account") {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(LoginActivity.class);
                        }
                    }, new DialogButton("Cancel") {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onBackPressed();
                        }
                    });
        } else {
            subscriberAccountEditText.setText(subscriberEmail);
            lockScreenOrientation();
            // Both loads are asynchronous: built-in offers appear first, and a valid server reply
            // can redraw the group with its own list plus any web upgrade entry.
            showAvailableGoogleOffers(builtInGoogleProductKeyList);
            checkWebUpgradeAvailable();
        }
    }

    private void showAvailableGoogleOffers(List<String> productList) {
        GoogleUpgradeHelper.getProductMap(this, productList, new GoogleUpgradeHelper.SkuResultMapCallback() {

            @Override
            public void onResult(Map<String, SkuDetails> skuDetailsMap) {
                // Clearing first keeps the second redraw from adding duplicate buttons next to the
                // first set.
                subscribeOptionRadioGroup.removeAllViews();
                // An empty map leaves the screen, so web upgrade entries are shown only when at
                // least one Play offer was returned.
                if (skuDetailsMap.isEmpty()) {
                    alert("No available offers", "Unable to get available upgrades from Play Store. Please check network and try again.", new DialogButton("OK") {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onBackPressed();
                        }
                    });
                } else {
                    for(final SkuDetails skuDetails : skuDetailsMap.values()) {
                        String text = skuDetails.getDescription() + "\n" + skuDetails.getPrice();
                        // Each button is tagged with its SKU; the button text is the Play
                        // description and price on two lines.
                        final RadioButton button = createRadioButtonForPriceOffer(text, skuDetails.getSku());
                        subscribeOptionRadioGroup.addView(button);
                        button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                // Only the newly checked button updates productSku; the unchecked
                                // events the RadioGroup fires for the other buttons are ignored.
                                if(isChecked) {
                                    productSku = skuDetails.getSku();
                                    checkToEnableContinue();
                                }
                            }
                        });
                    }
                    for(final WebUpgradeProduct product : webUpgradeProductList) {
                        final RadioButton button = createRadioButtonForPriceOffer(product.getButtonText(), product.getSku());
                        subscribeOptionRadioGroup.addView(button);
                        button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                if(button.isChecked()) {
                                    productSku = product.getSku();
                                    checkToEnableContinue();
                                }
                            }
                        });
                    }
                }
            }

            @Override
            public void failed() {
                alert("No available offers", "Unable to get available upgrades from Play. Please try again later", new DialogButton("OK") {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onBackPressed();
                    }
                });
            }
        });
    }

    private RadioButton createRadioButtonForPriceOffer(String text, String tag) {
        RadioButton button = new AppCompatRadioButton(getContext());
        button.setTag(tag);
        // Adds 5 dips of padding above and below so two-line offers don't crowd each other.
        AndroidLayoutUtil.setPaddingDips(button, 0, 5, 0, 5);
        button.setText(text);
        return button;
    }

    /**
     * Ends the Play connection, if a helper and client exist.
     */
    public void closeBillingClient() {
        if (upgradeHelper != null) {
            if (upgradeHelper.getBillingClient() != null) {
                upgradeHelper.getBillingClient().endConnection();
            }
        }
    }

    private void checkWebUpgradeAvailable() {
        PropertyData request = ControlData.createRequestForTicket();
        // Signs the ticket request so the server can check it.
        request.setSignature();
        new WebServiceCall(this, "getUpgradeAvailableStatus.jsp", request) {
            @Override
            protected void onServiceError(int resultCode) {
                // Service errors and exceptions only show a toast; the built-in offers already
                // drawn stay usable.
                super.onServiceError(resultCode);
                makeToast("Only standard offers are available");
            }

            @Override
            protected void onException(Exception e) {
                super.onException(e);
                makeToast("Only standard offers are available");
            }

            @Override
            protected void onPostExecute(HttpHandler httpHandler) {
                int resultCode = httpHandler.getResultCode();
                try {
                    if (resultCode != 200) {
                        complain("Unable to upgrade " + httpHandler.getServiceHost() + " code=" + resultCode);
                    } else {
                        PropertyData response = httpHandler.toPropertiesData();
                        if (response.isEmpty()) {
                            Syslog.e("upgrades are not available - empty");
                        } else {
                            // An unsigned or tampered reply is ignored, so only the built-in
                            // offers remain.
                            if (!response.verifySignature()) {
                                Syslog.e("upgrades are not available - signature validation issue");
                            } else {
                                // This flag is logged but has no effect on what is shown.
                                if(response.getBoolean("google.regular.remove.display", false)) {
                                    Syslog.w("google.regular.remove.display - ignored");
                                }
                                String productList = response.getString("google.regular.product.sku.list");
                                List<String> combinedOptions = new ArrayList<>();
                                if (StringUtil.isEmpty(productList)) {
                                    combinedOptions.addAll(builtInGoogleProductKeyList);
                                } else {
                                    // server is the authority during selection phase.
                                    List<String> fromServerProductList = Arrays.asList(productList.split(","));
                                    // split drops trailing empty strings, so a value such as ","
                                    // yields an empty list and stops here with an error report.
                                    if (fromServerProductList.isEmpty()) {
                                        Syslog.e("no products returned");
                                        askToReportError("An error occurred. The product list was not found", new IOException("empty product list"));
                                        return;
                                    }
                                    combinedOptions.addAll(fromServerProductList);
                                }
                                // Cleared before the check, so a web option from an earlier reply
                                // never lingers when the server no longer offers one.
                                webUpgradeProductList.clear();
                                if (response.getBoolean("site.upgrade.available", false)) {
                                    webUpgradeProductList.add(new WebUpgradeProduct(response.getString("site.upgrade.text"), SKU_WEB_UPGRADE));
                                }
                                // Redraws the radio group with the chosen product IDs plus any web
                                // upgrade entry.
                                showAvailableGoogleOffers(combinedOptions);
                                String message = response.getMessage();
                                if (!StringUtil.isEmpty(message)) {
                                    // A non-empty server message is shown both as a complaint and
                                    // as a toast.
                                    complain(message);
                                    makeToast(message);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any parse or UI failure is reported and logged; the screen keeps whatever
                    // offers it already shows.
                    ControlData.reportException(e);
                    Syslog.e(e);
                }
            }
        }.execute();
    }

    @ForTesting
    public void setMockBilling(SubscribeViaGooglePlayMock mockBillingClient) {
        this.mockBillingClient = mockBillingClient;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_subscribe_goole_play, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        if (id == R.id.menu_item_help) {
            startHelpActivity("activity_subscribe_google_play.html");
        } else if (id == R.id.menu_item_terms_of_upgrade) {
            startHelpActivity("activity_subscribe_terms_of_purchase.html");
        }
        // Returns true for every item, including ones not handled here.
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the Play billing connection when the activity goes away.
        closeBillingClient();
    }

    /**
     * Runs only from the radio listeners, so typing in the account field alone does not
     * re-evaluate the button.
     */
    private void checkToEnableContinue() {
        String account = subscriberAccountEditText.getText().toString();
        continueButton.setEnabled(!StringUtil.isEmpty(account) && !StringUtil.isEmpty(productSku));
    }

    public void agreeAndContinueSubscription(View v) {
        // The account is read from the field at click time, so the value sent can differ from the
        // stored ControlData email.
        subscriberEmail = subscriberAccountEditText.getText().toString();
        if (subscriberEmail.isEmpty()) {
            complain("Email/SMS account is required");
        } else if (!UserUtil.isEmailValid(subscriberEmail) && !UserUtil.isValidSmsNumber(subscriberEmail)) {
            complain("Email/SMS account provided is not valid:\n" + subscriberEmail);
        } else {
            // The web upgrade option skips the server handshake and Play billing, opening the
            // upgrade web view instead.
            if(StringUtil.equalsIgnoreCase(productSku, SKU_WEB_UPGRADE)) {
                startActivity(CustomWebViewActivity.createUpgradeIntent(SubscribeViaGooglePlayActivity.this, true));
            } else {
                // Disabled to block double taps while the request runs; each callback below
                // re-enables it.
                continueButton.setEnabled(false);
                final long time = System.currentTimeMillis();
                PropertyData request = ControlData.createRequestForTicket();
                // Time, device ID, account and SKU go into the signed request.
                request.setProperty("time", time);
                request.setProperty("emei", ControlData.getEmei());
                request.setProperty("email", subscriberEmail);
                request.setProperty("productSku", productSku);
                request.setSignature();
                new WebServiceCall(SubscribeViaGooglePlayActivity.this, "purchaseItemBegin.jsp", request) {
                    @Override
                    protected void onServiceError(int resultCode) {
                        super.onServiceError(resultCode);
                        continueButton.setEnabled(true);
                        askToReportError("Unable to contact product warehouse services. Please try again later. code=" + resultCode, new IOException("httpCode=" + resultCode));
                    }

                    @Override
                    protected void onException(Exception e) {
                        continueButton.setEnabled(true);
                        askToReportError("Unable to contact warehouse", e);
                        super.onException(e);
                    }

                    @Override
                    protected void onPostExecute(HttpHandler httpHandler) {
                        continueButton.setEnabled(true);
                        if (httpHandler.getResultCode() != 200) {
                            askToReportError("Unable to contact product warehouse services by " + httpHandler.getServiceHost() + ".\n\nPlease try again later. code=" + httpHandler.getResultCode(), new Exception("failed http code " + httpHandler.getResultCode()));
                        } else {
                            // The body is decoded with the platform default charset and kept for
                            // purchaseSuccess.
                            developerResponse = new String(httpHandler.getBytes());
                            try {
                                PropertyData data = new PropertyData(developerResponse);
                                serialNumber = data.getString("serialNumber");
                                // The account is looked up under "username", then "email", then
                                // "account"; the first non-empty value wins.
                                String account = data.getString("username");
                                if (StringUtil.isEmpty(account)) {
                                    account = data.getString("email");
                                }
                                if (StringUtil.isEmpty(account)) {
                                    account = data.getString("account");
                                }
                                if (StringUtil.isEmpty(serialNumber)) {
                                    complain("There developer was unable to issue a license number.\n\nPlease try again later");
                                } else if (StringUtil.isEmpty(account)) {
                                    complain("There developer was unable to issue a license because the account or username is missing.\n\nPlease try again later");
                                } else {
                                    // The whole lowercased body is searched, and "approved" is
                                    // tested first, so a reply containing both words still
                                    // launches the purchase.
                                    if (developerResponse.toLowerCase(Locale.US).contains("approved")) {
                                        launchPurchaseFlow();
                                    } else if(developerResponse.toLowerCase(Locale.US).contains("declined")) {
                                        complain("the purchase options are rejected by developer: " + developerResponse + "\n\nPlease try again later");
                                    } else {
                                        complain("There was an issue with the approval cycle.\n\nPlease try again later");
                                    }
                                }
                            } catch (Exception e) {
                                // Parse failures are only logged; the button is already
                                // re-enabled, so the user can retry.
                                Syslog.e(e);
                            }
                        }
                    }
                }.execute();
            }
        }
    }

    public void launchPurchaseFlow() {
        try {
            if (this.mockBillingClient != null) {
                this.mockBillingClient.launchPurchaseFlow(this, productSku);
            } else {
                Syslog.d("Launching purchase subscription");
                upgradeHelper = new GoogleUpgradeHelper();
                upgradeHelper.launchPurchaseFlow(this, productSku, new GoogleUpgradeHelper.PurchaseFinishedListener() {
                    @Override
                    public void success(Purchase purchase) {
                        purchaseSuccess(purchase);
                        // After a successful purchase the activity stack is cleared and the main
                        // screen is shown.
                        goToMainActivityAndClearActivityStack();
                    }

                    @Override
                    public void failed(String message) {
                        complain("Error purchasing: " + message);
                    }

                    @Override
                    public void canceled() {
                        makeToast("Upgrade/purchase process canceled");
                        Syslog.w("user canceled subscription");
                    }
                });
            }
        }catch(Exception e) {
            Syslog.e(e);
        }
    }

    /**
     * Each setup step has its own try block, so a failure in backup or sync setup still lets the
     * license flags and server registration run.
     */
    protected void purchaseSuccess(Purchase purchase) {
        Syslog.d("upgradeHelper purchase successful..." + ControlData.getEmail() + " purchase=" + purchase.getOrderId());
        try {
            Prop.setBoolean(getContext(), "rollingBackupIncludeGpsData", true);
            BackupProcessor.getInstance().setEnabled(true);
        }catch(Exception e) {
            Syslog.e(e);
        }

        try {
            Prop.setBoolean(getContext(), "dataTools_sync_autoSyncEnabled", true);
            if(!AutoSyncProcessor.getInstance().isRunning()) {
                AutoSyncProcessor.getInstance().start(0L);
            }
        } catch (Exception e) {
            Syslog.e(e);
        }
        LicenseManager.setSubscribedToGoogle(true);
        // The first SKU on the purchase is recorded as the subscribed product.
        LicenseManager.setSubscribedProductSku(purchase.getSkus().get(0));
        try {
            PropertyData request = ControlData.createCommonRequest();
            if(!StringUtil.isEmpty(developerResponse)) {
                try {
                    // The developer reply is merged first, so the fields set after it replace any
                    // keys with the same names.
                    request.putAll(new PropertyData(developerResponse));
                }catch(Exception e) {
                    Syslog.e(e);
                }
            }
            // The same stored email fills all three account keys.
            request.setString("email", ControlData.getEmail());
            request.setString("account", ControlData.getEmail());
            request.setString("username", ControlData.getEmail());
            request.setString("serialNumber", serialNumber);
            request.setString("purchaseToken", purchase.getPurchaseToken());
            request.setString("purchaseOrderId", purchase.getOrderId());
            request.setString("purchaseSku", purchase.getSkus().get(0));
            request.setLong("purchaseTime", purchase.getPurchaseTime());
            request.setSignature();
            new WebServiceCall(this, "purchaseItemComplete.jsp", request) {
                @Override
                protected void onPostExecute(HttpHandler httpHandler) {
                    int resultCode = httpHandler.getResultCode();
                    if(resultCode != 200) {
                        Syslog.e("http failed " + resultCode);
                        // A failed completion call is only reported to the user; this method does
                        // not retry it.
                        complain("Reconcile ledger failed using " + httpHandler.getServiceHost() + " Will register your product later. code=" + resultCode);
                    } else {
                        String message = new String(httpHandler.getBytes());
                        // Unlike the begin step, this check is case-sensitive and does not
                        // lowercase the body.
                        if(message.contains("declined")) {
                            Syslog.e("registration failed " + purchase.getSkus().get(0) + " message=" + message);
                        } else {
                            Syslog.i("completed purchase subscription with developer " + purchase.getSkus().get(0) + " message=" + message);
                            makeToast("completed subscription - thank you");
                        }
                    }
                }
            }.execute();
        } catch (Exception e) {
            ControlData.reportException(e);
            Syslog.e(e);
        }
    }

    @ForTesting("this v237 and earlier. those versions will crash if the server is changed - keeping the logic in case we need to reference")
    protected static boolean verifyDeveloperPayload(String payload) {
        try {
            PropertyData developerResponse = new PropertyData(payload.toCharArray());
            return verifyPurchasePayloadSignature(developerResponse);
        } catch (Exception e) {
            Syslog.e(e);
            return false;
        }
    }

    /**
     * Returns true if any one of three signatures matches: A over the device ID, B over the email,
     * or C over the raw serial number, each together with the time and the normalized serial.
     */
    private static boolean verifyPurchasePayloadSignature(PropertyData developerResponse) {
        try {
            long time = developerResponse.getLong("time", 0L);
            String email = developerResponse.getString("email");
            String emei = ControlData.getEmei();
            String serialNumber = developerResponse.getString("serialNumber");
            String normalizedSerialNumber = serialNumber;
            // All-digit serials lose leading zeros, for example "0042" becomes "42"; a value too
            // large for an int throws and the method returns false.
            if (StringUtil.isAllDigits(serialNumber)) {
                normalizedSerialNumber = String.valueOf(Integer.parseInt(serialNumber));
            }
            String A = developerResponse.getString("A");
            String B = developerResponse.getString("B");
            String C = developerResponse.getString("C");
            if (SecurityTokenManager.verifyDeveloperSignature(time, A, emei, normalizedSerialNumber)) {
                return true;
            } else if (SecurityTokenManager.verifyDeveloperSignature(time, B, email, normalizedSerialNumber)) {
                return true;
            } else if (SecurityTokenManager.verifyDeveloperSignature(time, C, serialNumber, normalizedSerialNumber)) {
                return true;
            }
        } catch (Exception e) {
            Syslog.e(e);
        }
        return false;
    }

    /**
     * Pairs the button text shown for a web upgrade offer with the SKU that productSku takes when
     * it is picked.
     */
    private static class WebUpgradeProduct {
        String buttonText;
        String sku;

        public WebUpgradeProduct(String buttonText, String sku) {
            this.buttonText = buttonText;
            this.sku = sku;
        }

        public String getButtonText() {
            return buttonText;
        }

        public String getSku() {
            return sku;
        }
    }
}
