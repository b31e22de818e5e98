// Stand-in for the in-app billing helper over Google Play billing (a service that can't be had
// here). Setup succeeds; an inventory query lists every asked item with no purchase; a purchase
// flow ends unpaid (the buyer cancels). Only a test's own markPurchased call makes an item bought.
// Listeners are called later on the main thread, as the service answers asynchronously.
package cc.calraria.asensetek.SpectrumGenius.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.List;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

    // Items bought; filled only by markPurchased, which no part of the app calls.
    private static HashSet<String> sPurchasedSkus = new HashSet<String>();

    private Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mDisposed = false;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /**
     * The key would verify the service's purchase signatures; nothing here is signed.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
    }

    /**
     * For tests only: the buyer has paid for sku. Later inventories list it as bought and a
     * purchase flow for it succeeds.
     */
    public static void markPurchased(String sku) {
        sPurchasedSkus.add(sku);
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        post(new Runnable() {
            public void run() {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(boolean querySkuDetails, final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        final boolean withDetails = querySkuDetails;

        post(new Runnable() {
            public void run() {
                Inventory inv = new Inventory();
                if (moreSkus != null) {
                    for (String sku : moreSkus) {
                        // No store listing is reachable, so the item's id stands for its title.
                        if (withDetails) inv.addSkuDetails(sku, new SkuDetails(sku, "-", ""));
                        if (sPurchasedSkus.contains(sku)) inv.addPurchase(new Purchase(sku));
                    }
                }
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inv);
            }
        });
    }

    public void launchPurchaseFlow(Activity act, final String sku, int requestCode,
                                   final OnIabPurchaseFinishedListener listener, final String extraData) {
        post(new Runnable() {
            public void run() {
                if (sPurchasedSkus.contains(sku)) {
                    listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"),
                            new Purchase(sku));
                } else {
                    listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED,
                            "User canceled; " + sku + " is not bought."), null);
                }
            }
        });
    }

    /**
     * No purchase screen is ever started, so no activity result belongs to the helper.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Always false in this stub; the real IabHelper returns true for its purchase flow's
        // request code and reports the purchase from there.
        return false;
    }

    public void dispose() {
        // Later calls only have their answers dropped here; the real IabHelper throws
        // IllegalStateException for calls after dispose.
        mDisposed = true;
    }

    // Answers come later on the main thread and are dropped once the helper is disposed.
    private void post(final Runnable answer) {
        mHandler.post(new Runnable() {
            public void run() {
                if (!mDisposed) answer.run();
            }
        });
    }
}
