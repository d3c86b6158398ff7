// Stand-in for Google Play Billing BillingClient (not served): answers unpaid (no purchases, no products; a purchase flow ends cancelled).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public abstract class BillingClient {

    // Purchases the store reports as owned. Always empty in the app; only a test may fill it.
    static final List<Purchase> ownedPurchases = new ArrayList<>();

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public abstract void startConnection(BillingClientStateListener listener);

    public abstract void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener);

    public abstract void queryProductDetailsAsync(QueryProductDetailsParams params,
            ProductDetailsResponseListener listener);

    public abstract BillingResult launchBillingFlow(Activity activity, BillingFlowParams params);

    public abstract void acknowledgePurchase(AcknowledgePurchaseParams params,
            AcknowledgePurchaseResponseListener listener);

    public @interface BillingResponseCode {
        int USER_CANCELED = 1;
        int OK = 0;
    }

    public @interface ProductType {
        String SUBS = "subs";
    }

    public static final class Builder {

        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new LocalBillingClient(listener);
        }
    }

    private static final class LocalBillingClient extends BillingClient {

        private final PurchasesUpdatedListener purchasesUpdatedListener;
        private final Handler main = new Handler(Looper.getMainLooper());

        LocalBillingClient(PurchasesUpdatedListener listener) {
            purchasesUpdatedListener = listener;
        }

        @Override
        public void startConnection(BillingClientStateListener listener) {
            // Reports OK on the main looper without connecting anywhere, unlike the real client,
            // which binds to the Play service and can fail.
            main.post(() -> listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
        }

        @Override
        public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
            List<Purchase> purchases = new ArrayList<>();
            synchronized (ownedPurchases) {
                for (Purchase p : ownedPurchases) {
                    if (params.productType.equals(p.productType)) purchases.add(p);
                }
            }
            main.post(() -> listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), purchases));
        }

        @Override
        public void queryProductDetailsAsync(QueryProductDetailsParams params,
                ProductDetailsResponseListener listener) {
            // Always yields an empty list, unlike the real client, which returns details of the
            // requested products.
            main.post(() -> listener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK),
                    new QueryProductDetailsResult(new ArrayList<>())));
        }

        /**
         * Shows no purchase screen, unlike the real client, which opens the Play purchase flow and
         * reports the user's real outcome.
         */
        @Override
        public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
            // The flow starts, and the user leaves it without buying.
            main.post(() -> purchasesUpdatedListener.onPurchasesUpdated(
                    new BillingResult(BillingResponseCode.USER_CANCELED), null));
            return new BillingResult(BillingResponseCode.OK);
        }

        @Override
        public void acknowledgePurchase(AcknowledgePurchaseParams params,
                AcknowledgePurchaseResponseListener listener) {
            synchronized (ownedPurchases) {
                for (Purchase p : ownedPurchases) {
                    if (p.purchaseToken.equals(params.purchaseToken)) p.acknowledged = true;
                }
            }
            main.post(() -> listener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK)));
        }
    }
}
