/*
 * Drives BillingActivity only through its intent extras and checks the result code and result
 * intent each run leaves behind. The @Before hook clears the recorded purchases, so every test
 * starts with nothing paid. Each activity is built with setup() and then the main looper is
 * drained, so posted setup work has answered before any assertion. One test follows the unpaid buy
 * path. One marks a sku paid and follows it through the buy, the later "already owned" start and
 * the inventory listing. One covers the cancel button and an empty sku.
 */
package com.draroren.corelibrary.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.draroren.corelibrary.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/**
 * BillingActivity started as a caller does (README intent) against the billing stand-in, which answers unpaid
 * unless a test sets a paid sku.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingActivityTest {

    @Before
    public void forgetPurchases() {
        // Runs before each test, so a sku marked paid by paidItemIsOwnedAndListed cannot make
        // another test's buy flow answer paid, whatever the test order.
        IabHelper.clearTestPurchases();
    }

    /** Setup, inventory, the buy prompt; the purchase flow answers unpaid: RESULT_CANCELED. */
    @Test
    public void buyFlowAnswersUnpaid() {
        // The sku is passed mixed-case here, while the paid test marks "premium_book" in lower
        // case and still expects RESULT_OK for "Premium_Book".
        final BillingActivity billing = start("Premium_Book", BillingActivity.ACTION_BUY);
        assertEquals(View.VISIBLE, billing.findViewById(R.id.billing_layout).getVisibility());
        // After setup and draining, the activity stays open on its buy layout, waiting for a
        // click.
        assertFalse(billing.isFinishing());

        billing.findViewById(R.id.billing_buy).performClick();
        // A purchase screen's RESULT_OK with purchase data (request code 401) buys nothing either.
        shadowOf(billing).callOnActivityResult(401, Activity.RESULT_OK, new Intent()
                .putExtra(IabHelper.RESPONSE_INAPP_PURCHASE_DATA, "{\"productId\":\"premium_book\"}"));
        // Drains the looper so the result handling posted by the click and the activity result has
        // run before isFinishing is checked.
        idle();
        assertTrue(billing.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(billing).getResultCode());
    }

    /** Paid only through the stand-in's test hook: RESULT_OK, then owned, then listed by the inventory action. */
    @Test
    public void paidItemIsOwnedAndListed() throws Exception {
        // Set before start, so the buy click in this test is answered as paid.
        IabHelper.setTestPurchase("premium_book");
        final BillingActivity buy = start("Premium_Book", BillingActivity.ACTION_BUY);
        buy.findViewById(R.id.billing_buy).performClick();
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(buy).getResultCode());

        // A second start for the now-owned sku finishes by itself with RESULT_ITEM_INVENTORY_OK,
        // with no click needed.
        final BillingActivity again = start("Premium_Book", BillingActivity.ACTION_BUY);
        assertTrue(again.isFinishing());
        assertEquals(BillingActivity.RESULT_ITEM_INVENTORY_OK, shadowOf(again).getResultCode());

        // The inventory action takes a null sku and answers RESULT_OK with the owned purchases
        // under BUNDLE_INVENTORY.
        final BillingActivity inventory = start(null, BillingActivity.ACTION_INVENTORY);
        assertTrue(inventory.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(inventory).getResultCode());
        final ArrayList<String> skus = shadowOf(inventory).getResultIntent()
                .getStringArrayListExtra(BillingActivity.BUNDLE_INVENTORY);
        assertEquals(1, skus.size());
        // Each listed entry is a JSON string whose productId holds the lower-case sku.
        assertEquals("premium_book", new JSONObject(skus.get(0)).getString("productId"));
    }

    /** The cancel button answers RESULT_BACK_PRESSED; a missing sku answers RESULT_CANCELED. */
    @Test
    public void cancelAndMissingSku() {
        final BillingActivity billing = start("premium_book", BillingActivity.ACTION_BUY);
        billing.findViewById(R.id.billing_buy_cancel).performClick();
        assertTrue(billing.isFinishing());
        assertEquals(BillingActivity.RESULT_BACK_PRESSED, shadowOf(billing).getResultCode());

        // An empty sku finishes already during setup with RESULT_CANCELED.
        final BillingActivity noSku = start("", BillingActivity.ACTION_BUY);
        assertTrue(noSku.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(noSku).getResultCode());
    }

    /**
     * Builds the intent a caller sends: sku (which may be null or empty), app key, confirmation
     * text and action. It drains the looper before returning.
     */
    private static BillingActivity start(final String sku, final int action) {
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), BillingActivity.class);
        intent.putExtra(BillingActivity.INTENT_SKU_ITEM, sku);
        intent.putExtra(BillingActivity.INTENT_APP_KEY, "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA");
        intent.putExtra(BillingActivity.INTENT_CONFIRMATION_MSG, "Comprar o livro premium?");
        intent.putExtra(BillingActivity.INTENT_ACTION, action);
        final BillingActivity billing = Robolectric.buildActivity(BillingActivity.class, intent).setup().get();
        idle();
        return billing;
    }

    /**
     * Runs every task queued on the main looper; without this, work the activity posts stays
     * pending under Robolectric.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
