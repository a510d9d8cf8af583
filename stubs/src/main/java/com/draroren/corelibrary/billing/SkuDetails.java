/*
 * STAND-IN: replaces the Google Play in-app billing helper class SkuDetails (copied into apps, served by no registry):
 * the details of one in-app item, kept as the JSON they came in.
 */
package com.draroren.corelibrary.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Details of an in-app item.
 */
public class SkuDetails {

    private final String mJson;
    private final String mSku;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        mJson = jsonSkuDetails;
        mSku = new JSONObject(jsonSkuDetails).getString("productId");
    }

    public String getSku() {
        return mSku;
    }

    public String getJson() {
        return mJson;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + mJson;
    }
}
