/*
 * Drives the Play Store billing plug-in through its static entry points, as the game would, and
 * reads each answer back as the JSON sent to the IAP listener. Where a test needs a billing
 * service, one is bound first with a small catalog of products. purchase opens the activity the
 * call started, waits for its purchase-screen request and feeds it a paid or cancelled result.
 * Answers are read in order through a read cursor, so each assertion reads the message after the
 * one before it.
 */
package net.tallalin.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.android.vending.billing.PlayStoreBillingStandIn;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GoogleIAPActivityTest {
    private static final String LISTENER = "~GooglePlayStoreIAPListener";

    /**
     * Index of the next unread listener message; answer moves it on by one, so a test that skips
     * an answer reads the wrong one after that.
     */
    private int _read = 0;

    // the next message to the game, as JSON
    private JSONObject answer() throws Exception {
        // The billing work answers asynchronously, so this runs the main looper until a message
        // past the cursor exists; if none comes within five seconds, the get below throws.
        UnityHost.await(() -> UnityHost.sent(LISTENER).size() > _read);
        // Each entry reads "OnMessage: {...}", and cutting off that method prefix leaves the JSON
        // body.
        return new JSONObject(UnityHost.sent(LISTENER).get(_read++).substring("OnMessage: ".length()));
    }

    // the game asks to buy "a"; the started activity opens the purchase screen, where the user pays or backs out
    private Activity purchase(PlayStoreBillingStandIn store, boolean pays) throws Exception {
        GoogleIAPActivity.requestPurchase("a", "payload-1");
        Activity activity = UnityHost.open();
        // The buy screen is launched through an IntentSender only once the billing call has gone
        // through, so the request code can be read only after this wait.
        UnityHost.await(() -> shadowOf(activity).getLastIntentSenderRequest() != null);
        int requestCode = shadowOf(activity).getLastIntentSenderRequest().requestCode;
        // The result must carry the activity's own request code to reach its purchase handling;
        // store.pay() supplies the paid result data, while a back-out sends RESULT_CANCELED with
        // no data.
        shadowOf(activity).callOnActivityResult(requestCode, pays ? Activity.RESULT_OK : Activity.RESULT_CANCELED, pays ? store.pay() : null);
        return activity;
    }

    @Test
    public void querySkuDetailsListsCatalogProductsAndInvalidIds() throws Exception {
        UnityHost.start();
        GoogleIAPActivity.querySkuDetails("a;b");
        // With no billing service bound, the query fails and only the error message is checked.
        assertEquals("C003+3: IabResult: Billing service unavailable on device.", answer().getString("errorMessage"));

        UnityHost.installBilling("a=$0.99", "b=$1.99");
        // Only a and b are in the catalog, so c comes back as an invalid id while a and b keep
        // their catalog prices.
        GoogleIAPActivity.querySkuDetails("a;b;c");
        JSONObject json = answer();
        assertEquals("", json.getString("errorMessage"));
        assertEquals("[{\"productId\":\"a\",\"price\":\"$0.99\"},{\"productId\":\"b\",\"price\":\"$1.99\"}]", json.getJSONArray("skuDetails").toString());
        assertEquals("[\"c\"]", json.getJSONArray("invalidProductIds").toString());
    }

    @Test
    public void requestPurchaseAnswersThePaidPurchaseOrTheBackOut() throws Exception {
        PlayStoreBillingStandIn store = UnityHost.installBilling("a=$0.99");
        UnityHost.start();
        Activity activity = purchase(store, true);
        JSONObject json = answer();
        JSONObject paid = json.getJSONObject("purchase");
        assertEquals("", json.getString("errorMessage"));
        assertEquals("a payload-1", paid.getString("productId") + " " + paid.getString("payload"));
        // The reported orderId must equal the one inside the receipt string the store returned.
        assertEquals(new JSONObject(paid.getString("receipt")).getString("orderId"), paid.getString("orderId"));
        // The paid purchase finishes the activity; the back-out is checked for the same below.
        assertTrue(paid.getString("signature").length() > 0 && activity.isFinishing());

        activity = purchase(store, false);
        // Backing out is reported as an error carrying the cancel code and message, not as an
        // empty purchase.
        assertEquals("C060+-1005: IabResult: User canceled.", answer().getString("errorMessage"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void queryInventoryListsOwnedPurchasesAndConsumeForgetsThem() throws Exception {
        PlayStoreBillingStandIn store = UnityHost.installBilling("a=$0.99");
        UnityHost.start();
        GoogleIAPActivity.queryInventory();
        assertEquals(0, answer().getJSONArray("purchases").length());
        // Consuming a product that is not owned fails with an error naming the sku.
        GoogleIAPActivity.consumePurchase("a");
        assertEquals("C025: a", answer().getString("errorMessage"));

        purchase(store, true);
        JSONObject paid = answer().getJSONObject("purchase");
        GoogleIAPActivity.queryInventory();
        // After paying, the owned list holds exactly the purchase JSON that the purchase answer
        // carried.
        assertEquals("[" + paid + "]", answer().getJSONArray("purchases").toString());

        GoogleIAPActivity.consumePurchase("a");
        // A successful consume answers only an empty errorMessage, and the next inventory no
        // longer lists the product.
        assertEquals("{\"errorMessage\":\"\"}", answer().toString());
        GoogleIAPActivity.queryInventory();
        assertEquals(0, answer().getJSONArray("purchases").length());
    }
}
