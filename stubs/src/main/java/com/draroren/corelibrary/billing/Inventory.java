/*
 * STAND-IN: replaces the Google Play in-app billing helper class Inventory (copied into apps, served by no registry):
 * the owned purchases and sku details an IabHelper inventory query found.
 */
package com.draroren.corelibrary.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Owned purchases and sku details, by sku.
 */
public class Inventory {

    private final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    Inventory() {
    }

    /** @return true if the user owns the item. */
    public boolean hasPurchase(String sku) {
        return mPurchaseMap.containsKey(sku);
    }

    /** @return the details of every sku the query found. */
    public List<SkuDetails> getAllSkuDetails() {
        return new ArrayList<SkuDetails>(mSkuMap.values());
    }

    void addPurchase(Purchase p) {
        mPurchaseMap.put(p.getSku(), p);
    }

    void addSkuDetails(SkuDetails d) {
        mSkuMap.put(d.getSku(), d);
    }
}
