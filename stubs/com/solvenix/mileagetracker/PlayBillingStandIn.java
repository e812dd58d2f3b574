/*
 * The real billing client binds to the service that install registers and calls these methods
 * through the binder, so install must run before the client connects; each answer is a Bundle
 * whose RESPONSE_CODE gives the outcome.
 */
package com.solvenix.mileagetracker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.google.android.gms.internal.play_billing.zzd;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Play Store's billing service, bound by the real billing 4.0.0 client under
 * Robolectric: every billing version is supported, the given subscription offers are listed with
 * their Play prices and there are no purchases (unpaid). The client talks to it through the
 * library's service interface (zzd in billing 4.0.0); calls it does not serve answer "billing
 * unavailable".
 */
final class PlayBillingStandIn extends Binder implements zzd {
    private final List<String> offers = new ArrayList<>();

    /** Installs the Play Store's billing service with the offers (SkuDetails JSON). */
    static void install(Application app, String... offers) {
        ComponentName play = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(play);
        shadowOf(app.getPackageManager()).addIntentFilterForService(play,
                new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
        PlayBillingStandIn service = new PlayBillingStandIn();
        service.offers.addAll(List.of(offers));
        shadowOf(app).setComponentNameAndServiceForBindService(play, service);
    }

    private PlayBillingStandIn() {
        attachInterface(this, "com.android.vending.billing.IInAppBillingService");
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    /** isBillingSupported: every version and type. */
    @Override
    public int zzb(int apiVersion, String packageName, String type) {
        return 0;
    }

    /** getSkuDetails with extra parameters. */
    @Override
    public Bundle zzl(int apiVersion, String packageName, String type, Bundle skus, Bundle extra) {
        return zzk(apiVersion, packageName, type, skus);
    }

    /** getSkuDetails: the offers asked for. */
    @Override
    public Bundle zzk(int apiVersion, String packageName, String type, Bundle skus) {
        ArrayList<String> asked = skus.getStringArrayList("ITEM_ID_LIST");
        ArrayList<String> details = new ArrayList<>();
        for (String offer : offers) {
            try {
                if (asked.contains(new JSONObject(offer).getString("productId"))) {
                    details.add(offer);
                }
            } catch (Exception e) {
                throw new IllegalArgumentException(offer, e);
            }
        }
        // The code is always 0 (OK) and asked products with no offer are simply left out: with
        // offers for b and d and ITEM_ID_LIST [b, c], DETAILS_LIST holds only b's JSON.
        Bundle answer = answer(0);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    /** getPurchases: none. */
    @Override
    public Bundle zzi(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle answer = answer(0);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>());
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>());
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>());
        return answer;
    }

    /** getPurchases with extra parameters: none. */
    @Override
    public Bundle zzj(int apiVersion, String packageName, String type, String continuationToken, Bundle extra) {
        return zzi(apiVersion, packageName, type, continuationToken);
    }

    @Override
    public int zza(int apiVersion, String packageName, String token) {
        return 3;
    }

    @Override
    public int zzc(int apiVersion, String packageName, String type, Bundle extra) {
        return 0;
    }

    @Override
    public Bundle zzd(int apiVersion, String packageName, String type, Bundle extra) {
        return answer(3);
    }

    @Override
    public Bundle zze(int apiVersion, String packageName, String type, Bundle extra) {
        return answer(3);
    }

    @Override
    public Bundle zzf(int apiVersion, String packageName, String sku, String type, String payload) {
        return answer(3);
    }

    @Override
    public Bundle zzg(int apiVersion, String packageName, String sku, String type, String payload, Bundle extra) {
        return answer(3);
    }

    @Override
    public Bundle zzh(int apiVersion, String packageName, String type, String token, Bundle extra) {
        return answer(3);
    }

    @Override
    public Bundle zzm(int apiVersion, String packageName, String type, String token, Bundle extra) {
        return answer(3);
    }

    private static Bundle answer(int responseCode) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", responseCode);
        return answer;
    }
}
