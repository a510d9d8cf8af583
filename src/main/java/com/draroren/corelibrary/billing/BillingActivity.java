package com.draroren.corelibrary.billing;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draroren.corelibrary.R;
import com.draroren.corelibrary.util.DialogUtil;
import com.draroren.corelibrary.util.VLog;

import java.util.ArrayList;

/**
 * Hosts the in-app purchase flow and reports the outcome only through result codes. The callbacks
 * run in order: setup, then inventory query, then an optional purchase flow.
 */
public class BillingActivity extends Activity implements
        IabHelper.OnIabSetupFinishedListener,
        IabHelper.QueryInventoryFinishedListener,
        IabHelper.OnIabPurchaseFinishedListener, View.OnClickListener {

    private static final String TAG = "BillingActivity";

    // Dialogs ID
    private static final int DIALOG_LOADING = 1;

    // Request code to launch in-app purchase flow.
    private static final int REQUEST_BILLING = 401;

    // Activity result code
    public static final int RESULT_INIT = 91;
    /**
     * Custom result codes. They must stay distinct from Activity.RESULT_OK (-1) and
     * RESULT_CANCELED (0), which this activity also returns.
     */
    public static final int RESULT_BACK_PRESSED = 92;
    public static final int RESULT_ITEM_INVENTORY_OK = 95;

    // Activity action
    public static final int ACTION_BUY = 101;
    public static final int ACTION_INVENTORY = 102;
    // Action with no dialog
    public static final int ACTION_BUY_NO_DIALOG = 102;

    // Bundle keys
    public static final String BUNDLE_INVENTORY = "bundleInventory";

    // Intent keys
    public static final String INTENT_SKU_ITEM = "skuItem";
    public static final String INTENT_APP_KEY = "appKey";
    public static final String INTENT_CONFIRMATION_MSG = "confirmationMsg";
    public static final String INTENT_ENABLE_DEBUG = "enableDebug";
    public static final String INTENT_ACTION = "action";

    private TextView message;
    private LinearLayout layout;
    private Button btnBuy;
    private Button btnBuyCancel;

    // The item for in-app purchase
    private String skuItem;
    // The public key used to verify purchase signatures
    private String applicationKey;
    // Confirmation message
    private String confirmationMsg;
    // The action
    private int action;
    // Enable or disable debug
    private boolean enableDebug;

    // The helper object
    private IabHelper iabHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_billing);

        // Initialize the return code so that, if the activity exits for an
        // unexpected reason, the calling activity still gets a result and
        // won't be blocked waiting for one.
        setResult(RESULT_INIT);

        btnBuy = (Button) findViewById(R.id.billing_buy);
        btnBuyCancel = (Button) findViewById(R.id.billing_buy_cancel);
        layout = (LinearLayout) findViewById(R.id.billing_layout);
        message = (TextView) findViewById(R.id.billing_intro_text);

        btnBuy.setOnClickListener(this);
        btnBuyCancel.setOnClickListener(this);

        // Initially hide the content view and show a loading dialog until we
        // can query
        // in-app product details.
        layout.setVisibility(View.GONE);

        // Getting intent keys
        skuItem = getIntent().getStringExtra(INTENT_SKU_ITEM);
        applicationKey = getIntent().getStringExtra(INTENT_APP_KEY);
        confirmationMsg = getIntent().getStringExtra(INTENT_CONFIRMATION_MSG);
        // A missing action extra behaves as ACTION_BUY.
        action = getIntent().getIntExtra(INTENT_ACTION, ACTION_BUY);
        // Debug logging is on unless the caller passes false.
        enableDebug = getIntent().getBooleanExtra(INTENT_ENABLE_DEBUG, true);

        message.setText(confirmationMsg);

        // For ACTION_BUY_NO_DIALOG the loading dialog is not shown, and skuItem is neither
        // validated nor lowercased.
        if (action != ACTION_BUY_NO_DIALOG) {
            showDialog(DIALOG_LOADING);

            if (skuItem == null || skuItem.equals("")) {
                Log.e(TAG, "Sku item IS NULL or IS EMPTY.");
                setResult(RESULT_CANCELED);
                // finish() does not end onCreate, so the helper below is still created and setup
                // still starts.
                finish();
            } else {
                // The product should always be lowercase
                skuItem = skuItem.toLowerCase();
                VLog.d(TAG, "sku item id test:" + skuItem);
            }
        }

        // Create the helper, passing it our context and the public key to
        // verify signatures with
        VLog.d(TAG, "Creating IAB helper.");
        iabHelper = new IabHelper(this, applicationKey);

        // enable debug logging (for a production application, you should set
        // this to false).
        iabHelper.enableDebugLogging(enableDebug);

        // start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        VLog.d(TAG, "Starting in-app billing setup.");
        iabHelper.startSetup(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        VLog.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

        // Pass on the activity result to the helper for handling
        if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            VLog.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }

    @Override
    protected void onDestroy() {
        VLog.d(TAG, "Destroying in-app billing helper.");
        if (iabHelper != null) {
            iabHelper.dispose();
        }
        // Cleared after dispose so the helper is released at most once.
        iabHelper = null;
        super.onDestroy();
    }

    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        Resources res = getResources();

        String title = null;
        String message = null;
        String positiveBtnStr = null;
        String negativeBtnStr = null;
        DialogInterface.OnClickListener positive = null;
        DialogInterface.OnClickListener negative = null;
        boolean isProgressDialog = false;

        switch (id) {
        // Related Loading Dialogs
        case DIALOG_LOADING:
            message = res.getString(R.string.loading);
            isProgressDialog = true;
            break;
        }

        if (isProgressDialog) {
            return DialogUtil.showProgressDialog(this, title, message);
        } else {
            return DialogUtil.showAlertDialog(this, title, message, positiveBtnStr,
                    negativeBtnStr, positive, negative);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.billing_buy) {
            // launch the purchase UI flow. We will get called back at
            // onIabPurchaseFinished
            // when the purchase completes successfully
            VLog.d(TAG, "Purchase button clicked; launching purchase flow for upgrade.");
            // The result comes back through onActivityResult with REQUEST_BILLING and ends in
            // onIabPurchaseFinished.
            iabHelper.launchPurchaseFlow(this, skuItem, REQUEST_BILLING, this);
        } else if (v.getId() == R.id.billing_buy_cancel) {
            onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        // Must come before super.onBackPressed(), which finishes the activity, so the caller sees
        // RESULT_BACK_PRESSED instead of RESULT_INIT. The cancel button also ends here.
        setResult(RESULT_BACK_PRESSED);
        super.onBackPressed();
    }

    // ----------------------------------------------------------------------
    // -- IabHelper.OnIabSetupFinishedListener.onIabSetupFinished (CALLBACK)
    public void onIabSetupFinished(IabResult result) {
        VLog.d(TAG, "Setup in-app billing finished.");

        // On setup failure no inventory query is made and the caller gets RESULT_CANCELED.
        if (result.isFailure()) {
            // Oh noes, there was a problem.
            Log.e(TAG, "Problem setting up in-app billing: " + result);
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        // IAB is fully set up. Now, let's get an inventory of stuff we own.
        VLog.d(TAG, "Setup in-app billing successful. Querying inventory.");
        // Continues in onQueryInventoryFinished.
        iabHelper.queryInventoryAsync(this);
    }

    // ----------------------------------------------------------------------
    // -- IabHelper.QueryInventoryFinishedListener.onQueryInventoryFinished
    // (CALLBACK)
    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
        Log.d(TAG, "Query inventory finished.");

        // Is it a failure?
        if (result.isFailure()) {
            Log.e(TAG, "Failed to query inventory: " + result);
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        VLog.d(TAG, "Query inventory was successful.");

        // The BUNDLE_INVENTORY extra holds one JSON string per SKU. It is added only when there
        // are SKU details, so callers must handle its absence.
        if (action == ACTION_INVENTORY) {
            Intent bundle = new Intent();
            // if we have some sku details.
            if (!inventory.getAllSkuDetails().isEmpty()) {
                ArrayList<String> skuDetailsListJson = new ArrayList<String>();
                for (SkuDetails details : inventory.getAllSkuDetails()) {
                    skuDetailsListJson.add(details.getJson());
                }
                bundle.putStringArrayListExtra(BUNDLE_INVENTORY, skuDetailsListJson);
            }
            setResult(RESULT_OK, bundle);
            finish();
        }
        // if we already have the item
        else if (inventory.hasPurchase(skuItem)) {
            VLog.d(TAG, "" + skuItem + " already purchased.");
            setResult(RESULT_ITEM_INVENTORY_OK);
            finish();
        }
        // inventory ok and no buy.
        else {
            // If action is ACTION_BUY show layout information
            if (action == ACTION_BUY) {
                layout.setVisibility(View.VISIBLE);
            } else if (action == ACTION_BUY_NO_DIALOG) {
                VLog.d(TAG,
                        "Purchase button clicked; launching purchase flow for upgrade.");
                iabHelper.launchPurchaseFlow(this, skuItem, REQUEST_BILLING, this);
            }
            // The loading dialog is dismissed only here, because the other branches above finish
            // the activity.
            dismissDialog(DIALOG_LOADING);
        }
    }

    // ----------------------------------------------------------------------
    // -- IabHelper.OnIabPurchaseFinishedListener.onIabPurchaseFinished
    // (CALLBACK)
    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
        VLog.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

        if (result.isFailure()) {
            // Handle error
            Log.e(TAG, "Error purchasing: " + result);
            setResult(RESULT_CANCELED);
            finish();
            return;
        } else {
            VLog.d(TAG, "Purchase successful.");

            // A successful purchase of a different SKU sets no result and leaves the activity
            // open.
            if (purchase.getSku().equals(skuItem)) {
                // bought the requested item
                VLog.d(TAG, "Purchase " + skuItem + " successfully.");

                setResult(RESULT_OK);
                finish();
            }
        }
    }
}
