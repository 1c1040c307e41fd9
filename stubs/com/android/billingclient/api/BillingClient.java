/*
 * Stand-in for Google Play Billing Library's client: the Play Store's billing service is not here.
 * It answers unpaid, as a billing stand-in must: it connects, describes each asked product from
 * its id, answers every purchase flow as cancelled by the user and holds no purchases. Like the
 * real client, it answers on the main thread, and before its connection is set up it answers
 * SERVICE_DISCONNECTED.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    /**
     * Only four of the library's response codes exist in this stub; the real annotation also
     * defines others, such as ERROR and ITEM_ALREADY_OWNED.
     */
    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Does nothing here, while the real builder turns on support for pending purchases.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private static final String TAG = "BillingClient";
    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored in this stub.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * Always succeeds and never calls onBillingServiceDisconnected, unlike the real client, which
     * can fail to connect or lose the service.
     */
    public void startConnection(final BillingClientStateListener stateListener) {
        main.post(new Runnable() {
            @Override
            public void run() {
                ready = true;
                stateListener.onBillingSetupFinished(result(BillingResponseCode.OK));
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener detailsListener) {
        final BillingResult result = result(BillingResponseCode.OK);
        final List<ProductDetails> details = new ArrayList<>();
        if (ready)
            for (QueryProductDetailsParams.Product product : params.productList)
                details.add(new ProductDetails(product.productId, product.productType));
        main.post(new Runnable() {
            @Override
            public void run() {
                detailsListener.onProductDetailsResponse(result, details);
            }
        });
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (ready) {
            Log.i(TAG, "purchase flow for " + params.productDetailsParamsList.get(0).productDetails.getProductId() + ": cancelled by the user");
            main.post(new Runnable() {
                @Override
                public void run() {
                    listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
                }
            });
        }
        return result(BillingResponseCode.OK);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener purchasesListener) {
        final BillingResult result = result(BillingResponseCode.OK);
        main.post(new Runnable() {
            @Override
            public void run() {
                purchasesListener.onQueryPurchasesResponse(result, new ArrayList<Purchase>());
            }
        });
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener consumeListener) {
        final BillingResult result = result(BillingResponseCode.ITEM_NOT_OWNED);
        main.post(new Runnable() {
            @Override
            public void run() {
                consumeListener.onConsumeResponse(result, params.purchaseToken);
            }
        });
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener ackListener) {
        final BillingResult result = result(BillingResponseCode.ITEM_NOT_OWNED);
        main.post(new Runnable() {
            @Override
            public void run() {
                ackListener.onAcknowledgePurchaseResponse(result);
            }
        });
    }

    /**
     * The answer to a request: the given code once connected, SERVICE_DISCONNECTED before.
     */
    private BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(ready ? code : BillingResponseCode.SERVICE_DISCONNECTED).build();
    }
}
