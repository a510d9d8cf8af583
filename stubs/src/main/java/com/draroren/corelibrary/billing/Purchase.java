/*
 * STAND-IN: replaces the Google Play in-app billing helper class Purchase (copied into apps, served by no registry):
 * an in-app purchase read from the purchase screen's INAPP_PURCHASE_DATA JSON.
 */
package com.draroren.corelibrary.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app purchase.
 */
public class Purchase {

    private final String mOriginalJson;
    private final String mSku;

    public Purchase(String jsonPurchaseInfo) throws JSONException {
        mOriginalJson = jsonPurchaseInfo;
        mSku = new JSONObject(jsonPurchaseInfo).getString("productId");
    }

    public String getSku() {
        return mSku;
    }

    @Override
    public String toString() {
        return "PurchaseInfo:" + mOriginalJson;
    }
}
