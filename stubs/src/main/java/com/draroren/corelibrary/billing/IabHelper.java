/*
 * STAND-IN: replaces the Google Play in-app billing helper class IabHelper (the "TrivialDrive" IAB v3 helper that apps
 * copy into their own package), which no registry serves. There is no Play store here, so this helper answers as a
 * store where nothing has been bought: setup succeeds, the inventory holds no purchase, and the purchase flow answers
 * as if the user cancelled it (a failure IabResult, no Purchase). The public key is not used: nothing is verified
 * with it and no key makes a purchase pass. Only a test may make the purchase flow answer paid, through
 * setTestPurchase; a purchase made so is then owned and listed by later inventory queries. Callbacks are posted to the
 * main looper, as the real helper delivers them.
 */
package com.draroren.corelibrary.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * In-app billing helper: setup, inventory query and purchase flow.
 */
public class IabHelper {

    private static final String TAG = "IabHelper";

    /** Billing response codes. */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_USER_CANCELLED = -1005;

    /** Keys of the purchase screen's result data. */
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";

    /** TEST ONLY: the sku the purchase flow answers paid for, null for none. */
    private static String sTestPurchaseSku = null;

    /** Purchases made through the purchase flow (only possible with setTestPurchase), by sku. */
    private static final Map<String, Purchase> sOwnedPurchases = new LinkedHashMap<String, Purchase>();

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog = false;
    private volatile boolean mDisposed = false;

    /** The running purchase flow: its request code, sku and listener. */
    private int mRequestCode;
    private String mPurchasingSku;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    /** Called when setup is finished. */
    public interface OnIabSetupFinishedListener {
        public void onIabSetupFinished(IabResult result);
    }

    /** Called when a purchase flow is finished; purchase is null on failure. */
    public interface OnIabPurchaseFinishedListener {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    /** Called when an inventory query is finished. */
    public interface QueryInventoryFinishedListener {
        public void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    /**
     * @param ctx the context.
     * @param base64PublicKey the application's public key (not used).
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
    }

    /**
     * TEST ONLY (nothing in the app calls it): makes the purchase flow answer paid for this sku (as passed to
     * launchPurchaseFlow); null makes it answer unpaid again.
     */
    public static synchronized void setTestPurchase(String sku) {
        sTestPurchaseSku = sku;
    }

    /**
     * TEST ONLY: forgets the test sku and every purchase made with it.
     */
    public static synchronized void clearTestPurchases() {
        sTestPurchaseSku = null;
        sOwnedPurchases.clear();
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /**
     * Starts setup; the listener is called back on the main thread with a success result.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        logDebug("Starting in-app billing setup.");
        post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    /**
     * Queries the owned purchases and their sku details; the listener is called back on the main thread.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                Inventory inv = new Inventory();
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                try {
                    synchronized (IabHelper.class) {
                        for (Purchase purchase : sOwnedPurchases.values()) {
                            inv.addPurchase(purchase);
                            JSONObject details = new JSONObject();
                            details.put("productId", purchase.getSku());
                            details.put("type", "inapp");
                            inv.addSkuDetails(new SkuDetails(details.toString()));
                        }
                    }
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
                }
                logDebug("Query inventory: " + result);
                listener.onQueryInventoryFinished(result, inv);
            }
        });
    }

    /**
     * Starts the purchase flow for an item. The answer of the purchase screen is passed to
     * {@link #handleActivityResult(int, int, Intent)} on the main thread: cancelled, unless a test has set this sku
     * with setTestPurchase.
     */
    public void launchPurchaseFlow(Activity act, final String sku, final int requestCode,
            OnIabPurchaseFinishedListener listener) {
        logDebug("Launching purchase flow for " + sku);
        mRequestCode = requestCode;
        mPurchasingSku = sku;
        mPurchaseListener = listener;

        final String testSku;
        synchronized (IabHelper.class) {
            testSku = sTestPurchaseSku;
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (sku != null && sku.equals(testSku)) {
                    Intent data = new Intent();
                    data.putExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
                    data.putExtra(RESPONSE_INAPP_PURCHASE_DATA, purchaseData(sku));
                    handleActivityResult(requestCode, Activity.RESULT_OK, data);
                } else {
                    handleActivityResult(requestCode, Activity.RESULT_CANCELED, null);
                }
            }
        });
    }

    private String purchaseData(String sku) {
        long now = System.currentTimeMillis();
        try {
            JSONObject json = new JSONObject();
            json.put("orderId", "test." + now);
            json.put("packageName", mContext.getPackageName());
            json.put("productId", sku);
            json.put("purchaseTime", now);
            json.put("purchaseState", 0);
            return json.toString();
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Handles the purchase screen's result for the running purchase flow and calls its listener once.
     *
     * @return true if the result belonged to the purchase flow.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;

        String purchaseData = data == null ? null : data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        final String testSku;
        synchronized (IabHelper.class) {
            testSku = sTestPurchaseSku;
        }
        // Only the sku a test set with setTestPurchase is ever bought: any other answer is unpaid.
        if (resultCode != Activity.RESULT_OK || purchaseData == null || testSku == null) {
            logDebug("Purchase of " + mPurchasingSku + " canceled.");
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
            return true;
        }

        Purchase purchase;
        try {
            purchase = new Purchase(purchaseData);
        } catch (JSONException e) {
            Log.e(TAG, "Failed to parse purchase data.", e);
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
            return true;
        }
        if (!testSku.equals(purchase.getSku())) {
            logDebug("Purchase of " + purchase.getSku() + " refused: not the test sku.");
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
            return true;
        }
        synchronized (IabHelper.class) {
            sOwnedPurchases.put(purchase.getSku(), purchase);
        }
        logDebug("Purchase successful: " + purchase);
        listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        return true;
    }

    /**
     * Releases the helper; no callback is delivered after this.
     */
    public void dispose() {
        logDebug("Disposing.");
        mDisposed = true;
        mPurchaseListener = null;
    }

    private void post(final Runnable callback) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mDisposed) {
                    callback.run();
                }
            }
        });
    }

    private void logDebug(String msg) {
        if (mDebugLog) {
            Log.d(TAG, msg);
        }
    }
}
