/*
 * In-app purchases through Google Play Billing's client. The products are those of
 * RBAppConstants' three lists: consumables (kIABCItemsIDs), non-consumables (kIABNCItemsIDs) and
 * subscriptions (kIAPSubs). Every outcome goes out as a local broadcast that RedBitFWProxy's
 * receivers turn into the native side's callbacks: "productPurchased", "cancelledTransaction",
 * "failedTransaction", "willResumeTransaction" and "subscriptionInfo". A delivered purchase stays
 * unfinished until the game calls finishTransaction, which consumes a consumable and acknowledges
 * the rest; the store re-delivers unfinished purchases through checkTransactions.
 */
package it.galsatia.redbitsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClient.ProductType;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class RBIAPManager
{
    private static final String TAG = "RBIAPManager";

    private static RBIAPManager mInstance = null;
    private Context context;
    private BillingClient billingClient;

    /**
     * Requests made before the store's connection answered; they run once it has.
     */
    private final ArrayList<Runnable> waitingForSetup = new ArrayList<>();
    private boolean setupFinished = false;

    /**
     * The product of the latest purchase flow: the store's answer to a cancelled or failed flow
     * does not name it.
     */
    private String flowProductId;

    /**
     * Purchases delivered to the game and not yet finished, by transaction id.
     */
    private final HashMap<String, Purchase> deliveredPurchases = new HashMap<>();

    public interface OnProductsRetrievedListener
    {
        void onProductsRetrieved(boolean status, JSONArray products);
    }

    /**
     * Only the first context is kept: the activity on which purchase flows are launched.
     */
    public static RBIAPManager getInstance(Context context)
    {
        if(mInstance == null)
        {
            synchronized(RBIAPManager.class) {
                if (mInstance == null)
                    mInstance = new RBIAPManager(context);
            }
        }
        return mInstance;
    }

    private RBIAPManager(Context context)
    {
        this.context = context;
        billingClient = BillingClient.newBuilder(context).setListener(purchasesUpdatedListener).enablePendingPurchases().build();
        billingClient.startConnection(stateListener);
    }

    private final BillingClientStateListener stateListener = new BillingClientStateListener() {
        @Override
        public void onBillingSetupFinished(BillingResult billingResult) {
            Log.d(TAG, "billing setup finished: " + billingResult.getResponseCode());
            setupFinished = true;
            for (Runnable request : waitingForSetup)
                request.run();
            waitingForSetup.clear();
        }

        @Override
        public void onBillingServiceDisconnected() {
            Log.d(TAG, "billing service disconnected, reconnecting");
            billingClient.startConnection(this);
        }
    };

    private final PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            Log.d(TAG, "purchases updated: " + billingResult.getResponseCode());
            if (billingResult.getResponseCode() == BillingResponseCode.OK && purchases != null) {
                for (Purchase purchase : purchases)
                    deliver(purchase);
            }
            else if (billingResult.getResponseCode() == BillingResponseCode.USER_CANCELED)
                broadcastTransaction("cancelledTransaction", flowProductId);
            else
                broadcastTransaction("failedTransaction", flowProductId);
        }
    };

    /**
     * True once the store's connection is set up, until it is lost.
     */
    public boolean isHelperReady()
    {
        return billingClient.isReady();
    }

    public void retrieveProducts(final OnProductsRetrievedListener listener)
    {
        final ArrayList<String> inAppIds = new ArrayList<>(Arrays.asList(RBAppConstants.kIABCItemsIDs));
        inAppIds.addAll(Arrays.asList(RBAppConstants.kIABNCItemsIDs));
        // The store describes one product type a query.
        queryProductDetails(ProductType.INAPP, inAppIds, (inAppResult, inAppDetails) ->
                queryProductDetails(ProductType.SUBS, RBAppConstants.kIAPSubs, (subsResult, subsDetails) -> {
                    if (inAppResult.getResponseCode() != BillingResponseCode.OK || subsResult.getResponseCode() != BillingResponseCode.OK) {
                        listener.onProductsRetrieved(false, null);
                        return;
                    }
                    ArrayList<ProductDetails> all = new ArrayList<>(inAppDetails);
                    all.addAll(subsDetails);
                    JSONArray products = new JSONArray();
                    try {
                        for (ProductDetails details : all) {
                            JSONObject product = new JSONObject();
                            product.put("productId", details.getProductId());
                            product.put("title", details.getTitle());
                            product.put("description", details.getDescription());
                            if (ProductType.SUBS.equals(details.getProductType()))
                                product.put("price", details.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice());
                            else
                                product.put("price", details.getOneTimePurchaseOfferDetails().getFormattedPrice());
                            products.put(product);
                        }
                    } catch (JSONException e) {
                        Log.d(TAG, "retrieveProducts: " + e.getMessage());
                    }
                    listener.onProductsRetrieved(true, products);
                }));
    }

    /**
     * Launches the store's purchase flow on the activity; its outcome arrives through
     * purchasesUpdatedListener. The uuid goes to the store as the obfuscated account id and comes
     * back with the purchase, as its custom_data.
     */
    public void buyProductWithUUID(final String productId, final String uuid)
    {
        final String type = RBAppConstants.kIAPSubs.contains(productId) ? ProductType.SUBS : ProductType.INAPP;
        queryProductDetails(type, Collections.singletonList(productId), (billingResult, detailsList) -> {
            if (billingResult.getResponseCode() != BillingResponseCode.OK || detailsList.isEmpty()) {
                broadcastTransaction("failedTransaction", productId);
                return;
            }
            ProductDetails details = detailsList.get(0);
            BillingFlowParams.ProductDetailsParams.Builder item = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details);
            if (type.equals(ProductType.SUBS))
                item.setOfferToken(details.getSubscriptionOfferDetails().get(0).getOfferToken());
            BillingFlowParams.Builder flow = BillingFlowParams.newBuilder().setProductDetailsParamsList(Collections.singletonList(item.build()));
            // The game's custom_data may have no UUID: the account id is then left unset.
            if (!uuid.isEmpty())
                flow.setObfuscatedAccountId(uuid);
            flowProductId = productId;
            if (billingClient.launchBillingFlow((Activity) context, flow.build()).getResponseCode() != BillingResponseCode.OK)
                broadcastTransaction("failedTransaction", productId);
        });
    }

    /**
     * Re-delivers every purchase the user owns.
     */
    public void restoreProducts()
    {
        deliverOwnedPurchases(true);
    }

    /**
     * Re-delivers the owned purchases that the game has not finished.
     */
    public void checkTransactions()
    {
        deliverOwnedPurchases(false);
    }

    /**
     * A consumed product is owned no more, and the store keeps the others acknowledged once
     * finished, so an unacknowledged purchase is an unfinished one.
     */
    private void deliverOwnedPurchases(final boolean finishedToo)
    {
        for (String type : new String[] {ProductType.INAPP, ProductType.SUBS})
            queryOwnedPurchases(type, (billingResult, purchases) -> {
                for (Purchase purchase : purchases)
                    if (finishedToo || !purchase.isAcknowledged())
                        deliver(purchase);
            });
    }

    /**
     * Consumes a consumable, so that it can be bought again, and acknowledges any other purchase;
     * the store refunds a purchase left unacknowledged.
     */
    public void finishTransaction(String transactionId)
    {
        Purchase purchase = deliveredPurchases.remove(transactionId);
        if (purchase == null) {
            Log.d(TAG, "finishTransaction: no unfinished purchase " + transactionId);
            return;
        }
        final String token = purchase.getPurchaseToken();
        if (Arrays.asList(RBAppConstants.kIABCItemsIDs).contains(purchase.getProducts().get(0)))
            billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(token).build(),
                    (billingResult, purchaseToken) -> Log.d(TAG, "consume " + purchaseToken + ": " + billingResult.getResponseCode()));
        else if (!purchase.isAcknowledged())
            billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(token).build(),
                    billingResult -> Log.d(TAG, "acknowledge " + token + ": " + billingResult.getResponseCode()));
    }

    /**
     * Answers "subscriptionInfo" from the user's owned subscriptions. The store lists only the
     * subscriptions in force, so one is valid when it is listed with that token and paid; when the
     * store cannot answer, it is reported not valid.
     */
    public void getSubscriptionInfo(final String productId, final String purchaseToken)
    {
        queryOwnedPurchases(ProductType.SUBS, (billingResult, purchases) -> {
            Purchase owned = null;
            for (Purchase purchase : purchases)
                if (purchase.getProducts().contains(productId) && purchase.getPurchaseToken().equals(purchaseToken))
                    owned = purchase;
            try {
                Intent intent = new Intent("subscriptionInfo");
                intent.putExtra("subscription_info", subscriptionInfo(productId, purchaseToken, owned).toString());
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            } catch (JSONException e) {
                Log.d(TAG, "getSubscriptionInfo: " + e.getMessage());
            }
        });
    }

    /**
     * The billing client answers purchase flows through its PurchasesUpdatedListener, never
     * through activity results, so no activity result is the store's: every one goes on to the
     * activity.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent intent)
    {
        return false;
    }

    /**
     * Sends a paid purchase to the game as "productPurchased" and keeps it until it is finished;
     * a purchase still waiting for its payment is announced as "willResumeTransaction" (the store
     * delivers it again once paid).
     */
    private void deliver(Purchase purchase)
    {
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("willResumeTransaction"));
            return;
        }
        String productId = purchase.getProducts().get(0);
        deliveredPurchases.put(purchase.getOrderId(), purchase);
        Intent intent = new Intent("productPurchased");
        intent.putExtra("product_id", productId);
        intent.putExtra("transaction_id", purchase.getOrderId());
        intent.putExtra("timestamp", String.valueOf(purchase.getPurchaseTime() / 1000));
        // Play's purchase does not tell a test purchase from a paid one.
        intent.putExtra("sandbox", false);
        intent.putExtra("purchaseToken", purchase.getPurchaseToken());
        try {
            if (RBAppConstants.kIAPSubs.contains(productId))
                intent.putExtra("subscription_info", subscriptionInfo(productId, purchase.getPurchaseToken(), purchase).toString());
            JSONObject customData = new JSONObject();
            AccountIdentifiers account = purchase.getAccountIdentifiers();
            if (account != null)
                customData.put("UUID", account.getObfuscatedAccountId());
            intent.putExtra("custom_data", customData.toString());
        } catch (JSONException e) {
            Log.d(TAG, "deliver: " + e.getMessage());
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * owned is the user's purchase of that subscription and token, or null.
     */
    private JSONObject subscriptionInfo(String productId, String purchaseToken, Purchase owned) throws JSONException
    {
        JSONObject info = new JSONObject();
        info.put("productId", productId);
        info.put("purchaseToken", purchaseToken);
        info.put("valid", owned != null && owned.getPurchaseState() == Purchase.PurchaseState.PURCHASED);
        info.put("autoRenewing", owned != null && owned.isAutoRenewing());
        return info;
    }

    /**
     * "cancelledTransaction" or "failedTransaction" for the product.
     */
    private void broadcastTransaction(String action, String productId)
    {
        Intent intent = new Intent(action);
        intent.putExtra("product_id", productId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private void queryProductDetails(final String type, final List<String> productIds, final ProductDetailsResponseListener listener)
    {
        whenSetUp(() -> {
            ArrayList<QueryProductDetailsParams.Product> products = new ArrayList<>();
            for (String productId : productIds)
                products.add(QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType(type).build());
            billingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(products).build(), listener);
        });
    }

    private void queryOwnedPurchases(final String type, final PurchasesResponseListener listener)
    {
        whenSetUp(() -> billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(type).build(), listener));
    }

    /**
     * Runs a store request now, or once the store's connection has answered.
     */
    private void whenSetUp(Runnable request)
    {
        if (setupFinished)
            request.run();
        else
            waitingForSetup.add(request);
    }
}
