/*
 * Wraps the Play Billing library for subscription products: checking for active subscriptions,
 * fetching subscription offers, and running a purchase. Each public method builds its own
 * BillingClient, connects, and checks that the device supports subscriptions before it queries.
 * The two static query methods share one listener that only logs. launchPurchaseFlow keeps its
 * client in an instance field, so the purchase listener can acknowledge purchases and close that
 * same client; that listener fires after the billing screen closes. Offer lists pass through
 * geSkuDetailsMap, which orders them by price.
 */
package com.solvenix.mileagetracker;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.solvenix.log.Syslog;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GoogleUpgradeHelper {
    /**
     * Shared by checkIfSubscribed and getProductMap, which only query and never start a billing
     * flow, so updates reaching it are only logged.
     */
    private static final PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            Syslog.e("purchase updated called");
        }
    };

    /**
     * After setup, reports through one callback method whether the user holds a completed
     * subscription purchase. Subscription support is checked before the setup result, so an
     * unsupported device gets subscriptionsNotSupported even when setup succeeded. queryPurchases
     * answers synchronously inside the setup callback. Only purchases in the PURCHASED state are
     * kept, keyed by order id in query order; pending ones are dropped, so a list holding only
     * pending purchases ends in failed. A duplicate order id keeps the later purchase.
     */
    public static void checkIfSubscribed(Context context, SubscriptionCallback callback) {
        final BillingClient billingClient = BillingClient.newBuilder(context)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                boolean subsSupported = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode() == BillingClient.BillingResponseCode.OK;
                if (!subsSupported) {
                    callback.subscriptionsNotSupported();
                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Map<String, Purchase> purchaseMap = new LinkedHashMap<>();
                    List<Purchase> list = billingClient.queryPurchases(BillingClient.SkuType.SUBS).getPurchasesList();
                    if (list == null || list.isEmpty()) {
                        callback.failed();
                    } else {
                        for (Purchase purchase : list) {
                            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                purchaseMap.put(purchase.getOrderId(), purchase);
                            }
                        }
                        if (purchaseMap.isEmpty()) {
                            callback.failed();
                        } else {
                            callback.success(purchaseMap);
                        }
                    }
                } else {
                    callback.failed();
                }
                // Reached after every branch, so the short-lived client is closed whatever was
                // reported.
                billingClient.endConnection();
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * Looks up the given subscription ids and hands back their offers keyed by SKU, cheapest
     * first. Three gates run in order: subscription support, isReady, then the setup response
     * code; each failing gate calls failed and closes the client. The result is delivered on the
     * main thread, as an empty map when the library returns no list.
     */
    public static void getProductMap(final Context context, final List<String> productKeyList, final SkuResultMapCallback callback) {
        final BillingClient billingClient = BillingClient.newBuilder(context)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                boolean subsSupported = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode() == BillingClient.BillingResponseCode.OK;
                if (!subsSupported) {
                    callback.failed();
                    billingClient.endConnection();
                } else if (!billingClient.isReady()) {
                    callback.failed();
                    billingClient.endConnection();
                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    billingClient.querySkuDetailsAsync(getSkuDetailsParams(productKeyList), new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult, final List<SkuDetails> skuDetailsList) {
                            // billing 4.0.0 answers on its own thread; the offers are shown on the main thread
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onResult(geSkuDetailsMap(skuDetailsList));
                                }
                            });
                            // The connection is closed right after posting, before the Runnable
                            // runs; the Runnable reads only the captured details list, not the
                            // client.
                            billingClient.endConnection();
                        }
                    });
                } else {
                    billingClient.endConnection();
                    callback.failed();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * Builds a SUBS-type details query for the given ids; both static lookups and the purchase
     * flow use it.
     */
    private static SkuDetailsParams getSkuDetailsParams(List<String> productSybsciptionIds) {
        final SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(productSybsciptionIds).setType(BillingClient.SkuType.SUBS);
        return params.build();
    }

    /**
     * Holds the client built by the most recent launchPurchaseFlow call; the purchase listener and
     * the setup callbacks reach it through this field rather than a local, and getBillingClient
     * exposes it.
     */
    private BillingClient billingClient;

    /**
     * Starts the billing screen for one subscription id from the given activity. Setup runs the
     * same three gates as getProductMap, reporting a reason string through failed. After a
     * successful launch, the outcome arrives later in the purchase listener built here.
     */
    public void launchPurchaseFlow(final Activity activity, final String productSubscriptionId, final PurchaseFinishedListener callback) {
        billingClient = BillingClient.newBuilder(activity)
                .setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
                        // A null or empty list is reported as canceled, whatever the billing
                        // response code.
                        if (list == null || list.isEmpty()) {
                            callback.canceled();
                        } else {
                            Purchase purchased = null;
                            for (Purchase purchase : list) {
                                // Pending purchases are skipped: they are neither acknowledged nor
                                // reported.
                                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                                    continue;
                                }
                                // Only the first completed purchase is reported, but every
                                // completed one in the list is acknowledged below.
                                if (purchased == null) {
                                    purchased = purchase;
                                }
                                AcknowledgePurchaseParams acknowledgePurchaseParams =
                                        AcknowledgePurchaseParams.newBuilder()
                                                .setPurchaseToken(purchase.getPurchaseToken())
                                                .build();
                                AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener =
                                        new AcknowledgePurchaseResponseListener() {
                                            @Override
                                            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                            }
                                        };
                                // Each completed purchase is acknowledged by its purchase token;
                                // the response listener takes no action on the answer.
                                billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
                            }
                            // Reached when the list held no completed purchase; e.g. a single
                            // PENDING purchase gives failed("purchase is pending").
                            if (purchased == null) {
                                callback.failed("purchase is pending");
                            } else {
                                callback.success(purchased);
                            }
                        }
                        // Closes the client after every purchase update, so one launch serves one
                        // purchase result.
                        billingClient.endConnection();
                    }
                })
                .enablePendingPurchases()
                .build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                boolean subsSupported = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode() == BillingClient.BillingResponseCode.OK;
                if (!subsSupported) {
                    callback.failed("subscription not supported");
                    billingClient.endConnection();
                } else if (!billingClient.isReady()) {
                    callback.failed("client was not ready");
                    billingClient.endConnection();
                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    billingClient.querySkuDetailsAsync(getSkuDetailsParams(Collections.singletonList(productSubscriptionId)), new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                            // geSkuDetailsMap is used here only to find the entry whose SKU equals
                            // the requested id; its price ordering does not matter.
                            final SkuDetails skuDetails = geSkuDetailsMap(skuDetailsList).get(productSubscriptionId);
                            if (skuDetails != null) {
                                final BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                        .setSkuDetails(skuDetails)
                                        .build();

                                final BillingResult purchaseFlowResult = billingClient.launchBillingFlow(activity, billingFlowParams);
                                final int purchaseResponseCode = purchaseFlowResult.getResponseCode();
                                if (purchaseResponseCode == BillingClient.BillingResponseCode.OK) {
                                    // the activity is launched
                                    // purchase info is delivered to the PurchasesUpdatedListener
                                } else {
                                    // A failed launch logs the response code and closes the client
                                    // here.
                                    Syslog.e("client indicated response code " + purchaseResponseCode);
                                    billingClient.endConnection();
                                }
                            }
                        }
                    });
                } else {
                    billingClient.endConnection();
                    callback.failed("client was not ready");
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * Returns the client from the latest launchPurchaseFlow on this instance, or null if none has
     * been started.
     */
    public BillingClient getBillingClient() {
        return billingClient;
    }

    /**
     * Sorts the given list in place by price in micros, ascending, then copies it into a
     * LinkedHashMap keyed by SKU so iteration follows that price order. For example, prices of
     * 2990000 and 990000 micros come out with the 990000 entry first. A null list yields an empty
     * map, and a repeated SKU keeps the later entry at the earlier position.
     */
    private static Map<String, SkuDetails> geSkuDetailsMap(List<SkuDetails> list) {
        Map<String, SkuDetails> result = new LinkedHashMap<>();
        if (list != null) {
            Collections.sort(list, new Comparator<SkuDetails>() {
                @Override
                public int compare(SkuDetails o1, SkuDetails o2) {
                    return longCompare(o1.getPriceAmountMicros(), o2.getPriceAmountMicros());
                }
            });
            for (SkuDetails skuDetails : list) {
                result.put(skuDetails.getSku(), skuDetails);
            }
        }
        return result;
    }

    /**
     * Three-way compare by explicit tests rather than subtraction, so extreme values cannot
     * overflow; e.g. Long.MIN_VALUE against 1 gives -1, whereas their difference would wrap to a
     * positive number.
     */
    private static int longCompare(long o1, long o2) {
        if (o1 < o2) {
            return -1;
        }
        if (o1 > o2) {
            return 1;
        }
        return 0;
    }

    /**
     * Outcome of checkIfSubscribed; success receives completed purchases keyed by order id.
     */
    public interface SubscriptionCallback {
        void subscriptionsNotSupported();

        void failed();

        void success(Map<String, Purchase> productMap);
    }

    /**
     * Outcome of getProductMap; onResult is called on the main thread with offers keyed by SKU in
     * ascending price order.
     */
    public interface SkuResultMapCallback {
        void onResult(Map<String, SkuDetails> productMap);

        void failed();
    }
    /**
     * Outcome of launchPurchaseFlow; failed carries a short readable reason such as a pending
     * purchase or unsupported subscriptions.
     */
    public interface PurchaseFinishedListener {
        void success(Purchase purchase);

        void canceled();

        void failed(String reason);
    }
}
