/*
 * Robolectric tests for the in-app purchase calls that the native side makes through proxy(), each
 * checked by the messages sent back to it. A test starts the game with launch(), calls proxy()
 * methods with JSON arguments, and then waits until ndk() holds the expected message. The first
 * three tests use the default billing setup, where the expected answers are a cancellation, a
 * refusal or a "Helper not ready" error. The last test installs PaidStore, whose static owned and
 * finished collections record what the billing client was asked to buy, consume and acknowledge.
 */
package it.galsatia.redbitsdk;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

import com.android.billingclient.api.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static it.galsatia.redbitsdk.GameHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

@RunWith(RobolectricTestRunner.class)
public class IAPTest {
    /**
     * Parses the relaxed JSON the tests write, with unquoted keys and single-quoted strings, which
     * org.json's JSONObject accepts.
     */
    private static JSONObject json(String text) throws Exception {
        return new JSONObject(text);
    }

    /**
     * ndk() is a list of strings, so contains is an exact match on a whole message, not a
     * substring search; the caller must spell out the full message, callback name included.
     */
    private static boolean sent(String message) throws InterruptedException {
        return waitFor(() -> ndk().contains(message));
    }

    /**
     * The callback is fixed to "bought", so results arrive as "bought {...}". For example,
     * buy("remove_ads", "{\"UUID\":\"u1\"}") sends
     * {callback:bought,product_id:remove_ads,custom_data:'{"UUID":"u1"}'}. customData sits inside
     * single quotes, so it must not contain one.
     */
    private static void buy(String product, String customData) throws Exception {
        proxy().buyProduct(json("{callback:bought,product_id:" + product + ",custom_data:'" + customData + "'}"));
    }

    /**
     * Expects the purchase to be accepted with status true but then cancelled instead of
     * delivered. The product list must carry all four products, with golden_cookie_monthly fully
     * described, and the subscription check must report it invalid. No productPurchasedCallback
     * may appear at all.
     */
    @Test
    public void unpaidStoreCancelsPurchasesAndListsProducts() throws Exception {
        launch();
        proxy().IAPReady(json("{}"));
        buy("remove_ads", "{\"UUID\":\"u1\"}");
        assertTrue(sent("bought {\"status\":true}"));
        assertTrue(sent("cancelledTransactionCallback {\"status\":false,\"product_id\":\"remove_ads\"}"));
        proxy().retrieveProducts(json("{callback:products}"));
        // Matches on prefix and contains, so the order of products and the details of the other
        // three are not pinned down.
        assertTrue(waitFor(() -> ndk().stream().anyMatch(m -> m.startsWith("products {\"status\":true")
                && m.contains("{\"productId\":\"golden_cookie_monthly\",\"title\":\"Golden Cookie Monthly\",\"description\":\"The Golden Cookie Monthly product of this game.\",\"price\":\"$0.99\"}")
                && m.contains("cookies_pack_small") && m.contains("cookies_pack_large") && m.contains("remove_ads"))));
        // These three calls are made back to back before any wait, so their answers are checked
        // one by one rather than in order.
        proxy().restoreProducts(json("{callback:restored}"));
        proxy().finishTransaction(json("{transaction_id:'GPA.1'}"));
        proxy().checkSubscriptionValidity(json("{productId:golden_cookie_monthly,purchaseToken:t1}"));
        assertTrue(sent("restored {\"status\":true}"));
        assertTrue(sent("subscriptionInfoCallback {\"productId\":\"golden_cookie_monthly\",\"purchaseToken\":\"t1\",\"valid\":false,\"autoRenewing\":false}"));
        assertFalse(ndk().stream().anyMatch(m -> m.startsWith("productPurchasedCallback")));
    }

    /**
     * Each refusal is expected twice over: as the message of the newest alert dialog and as a
     * "bought" answer with status false.
     */
    @Test
    public void buyProductRefusesUnlistedProductsAndOffline() throws Exception {
        Activity activity = launch();
        buy("gold_bars", "{}");
        assertEquals("Product not available", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertTrue(sent("bought {\"status\":false,\"error\":\"Product not available\"}"));
        // Clearing the shadow connectivity manager's active network is how the test makes the
        // device look offline; remove_ads is listed, so only the missing network can cause the
        // second refusal.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        buy("remove_ads", "{}");
        assertEquals("Internet connection not available", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertTrue(sent("bought {\"status\":false,\"error\":\"Internet connection not available\"}"));
    }

    /**
     * In the EEA, services wait for consent, so the first purchase call starts the store.
     */
    @Test
    @Config(qualifiers = "de-rDE")
    public void storeAnswersOnlyOnceConnected() throws Exception {
        launch();
        buy("remove_ads", "{}");
        proxy().retrieveProducts(json("{callback:products}"));
        // The purchase fails at once with "Helper not ready", yet the product query still ends
        // with a full list, so only the product request waits for the store.
        assertTrue(sent("bought {\"status\":false,\"error\":\"Helper not ready\"}"));
        assertTrue(waitFor(() -> ndk().stream().anyMatch(m -> m.startsWith("products {\"status\":true,\"products\":[{"))));
    }

    /**
     * A paid store, for this test alone: a purchase flow buys, and the store keeps what is owned.
     */
    @Implements(BillingClient.class)
    public static class PaidStore {
        /**
         * Purchases keyed by purchase token, in insertion order. Being static, the map is shared
         * by every BillingClient that this shadow covers.
         */
        static final Map<String, JSONObject> owned = new LinkedHashMap<>();
        /**
         * Consume and acknowledge calls in the order they were made, recorded as "consume <token>"
         * or "acknowledge <token>".
         */
        static final List<String> finished = new ArrayList<>();
        /**
         * Response code 0 is the billing library's OK.
         */
        static final BillingResult OK = BillingResult.newBuilder().setResponseCode(0).build();
        /**
         * The client being shadowed, read by reflection for its purchases-updated listener.
         */
        @RealObject BillingClient client;

        @Implementation
        protected BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) throws Exception {
            // Reads the first product of the flow parameters from private fields by reflection. It
            // stores the product as owned and unacknowledged and reports it at once to the
            // client's listener. Token and orderId both come from owned.size() before the put, so
            // the first purchase gets token-0 and GPA.0 and the second gets token-1 and GPA.1.
            List<?> items = getField(params, "productDetailsParamsList");
            String product = ((ProductDetails) getField(items.get(0), "productDetails")).getProductId();
            String token = "token-" + owned.size();
            owned.put(token, new JSONObject().put("orderId", "GPA." + owned.size()).put("productId", product)
                    .put("purchaseToken", token).put("purchaseTime", 1700000000000L).put("acknowledged", false)
                    .put("autoRenewing", true).put("obfuscatedAccountId", getField(params, "obfuscatedAccountId")));
            ((PurchasesUpdatedListener) getField(client, "listener")).onPurchasesUpdated(OK,
                    Collections.singletonList(new Purchase(owned.get(token).toString(), "")));
            return OK;
        }

        @Implementation
        protected void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) throws Exception {
            List<Purchase> purchases = new ArrayList<>();
            // A product counts as a subscription when RBAppConstants.kIAPSubs contains its id, and
            // == between the two booleans keeps it only when that agrees with a "subs" query. A
            // listed product is therefore returned only for "subs" queries, and any other product
            // only for the rest.
            for (JSONObject purchase : owned.values())
                if (RBAppConstants.kIAPSubs.contains(purchase.getString("productId")) == "subs".equals(getField(params, "productType")))
                    purchases.add(new Purchase(purchase.toString(), ""));
            listener.onQueryPurchasesResponse(OK, purchases);
        }

        @Implementation
        protected void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
            // Records the call, then drops the purchase so that later queries no longer return it.
            finished.add("consume " + getField(params, "purchaseToken"));
            owned.remove((String) getField(params, "purchaseToken"));
            listener.onConsumeResponse(OK, getField(params, "purchaseToken"));
        }

        @Implementation
        protected void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) throws Exception {
            // Marks the purchase acknowledged but keeps it owned, so queries still return it. The
            // token must still be in owned, or get returns null and put throws.
            finished.add("acknowledge " + getField(params, "purchaseToken"));
            owned.get((String) getField(params, "purchaseToken")).put("acknowledged", true);
            listener.onAcknowledgePurchaseResponse(OK);
        }
    }

    /**
     * Buys a subscription and a consumable, and expects each to be delivered once. Finishing them
     * must acknowledge the subscription and consume the pack, in that order.
     */
    @Test
    @Config(shadows = PaidStore.class)
    public void paidPurchasesAreDeliveredThenFinished() throws Exception {
        launch();
        buy("golden_cookie_monthly", "{\"UUID\":\"player-7\"}");
        buy("cookies_pack_small", "{}");
        // The expected timestamp 1700000000 is PaidStore's purchaseTime of 1700000000000 ms, given
        // in seconds. transaction_id is PaidStore's orderId, and the custom data comes back as a
        // JSON object.
        assertTrue(sent("productPurchasedCallback {\"product_id\":\"golden_cookie_monthly\",\"transaction_id\":\"GPA.0\",\"timestamp\":\"1700000000\",\"sandbox\":false,"
                + "\"subscription_info\":{\"productId\":\"golden_cookie_monthly\",\"purchaseToken\":\"token-0\",\"valid\":true,\"autoRenewing\":true},\"custom_data\":{\"UUID\":\"player-7\"}}"));
        assertTrue(sent("productPurchasedCallback {\"product_id\":\"cookies_pack_small\",\"transaction_id\":\"GPA.1\",\"timestamp\":\"1700000000\",\"sandbox\":false,\"custom_data\":{}}"));
        proxy().finishTransaction(json("{transaction_id:'GPA.0'}"));
        proxy().finishTransaction(json("{transaction_id:'GPA.1'}"));
        assertEquals(List.of("acknowledge token-0", "consume token-1"), PaidStore.finished);
        // Finished, so not checked again; the subscription is still owned, so restored.
        proxy().IAPReady(json("{}"));
        proxy().restoreProducts(json("{callback:restored}"));
        assertTrue(sent("restored {\"status\":true}"));
        // Waits for at least three deliveries, then idles so that any late extra ones land too,
        // before requiring exactly three. That is two for the purchases and one more for the
        // subscription that is still owned. GPA.1 was consumed, so it may appear in one message
        // only.
        assertTrue(waitFor(() -> ndk().stream().filter(m -> m.startsWith("productPurchasedCallback")).count() >= 3));
        idle();
        assertEquals(3, ndk().stream().filter(m -> m.startsWith("productPurchasedCallback")).count());
        assertEquals(1, ndk().stream().filter(m -> m.contains("\"GPA.1\"")).count());
    }
}
