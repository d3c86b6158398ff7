/*
 * Receives the billing connection's setup result and, on success, asks the store for the details
 * of the annual ad-free subscription. When the details arrive, a lambda passes them to
 * showLowestAnnualPrice. That method writes the formatted price both into
 * AppState.subscriptionPrice and into the activity's price TextView. The cached AppState value
 * lets SubscriptionActivity skip this lookup the next time it opens. A failure at any step ends
 * silently and leaves the text unchanged.
 */
package com.jalravia.enduro;

import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import unnamed.AppState;
import unnamed.BillingConnection;
import unnamed.BillingResponse;
import unnamed.BillingStateListener;
import unnamed.PricingPhaseInfo;
import unnamed.ProductDetailsResponse;
import unnamed.ProductInfo;
import unnamed.ProductQuery;
import unnamed.ProductQueryBuilder;
import unnamed.ProductSpec;
import unnamed.ProductSpecBuilder;
import unnamed.SubscriptionOffer;

public class BillingSetupCallback implements BillingStateListener
{
    final BillingConnection billingClient;
    final TextView priceTextView;
    final SubscriptionActivity activity;

    public BillingSetupCallback(SubscriptionActivity activity, BillingConnection billingClient, TextView priceTextView)
    {
        this.billingClient = billingClient;
        this.priceTextView = priceTextView;
        this.activity = activity;
    }

    private static final String ANNUAL_ADFREE_ID = "enduro.tracker.annual.adfree";

    /**
     * Walks every offer's pricing phases for the matching product and skips zero-price phases.
     * Each phase with a positive micro price overwrites both the cache and the text, so the last
     * such phase found is the one that remains.
     */
    private void showLowestAnnualPrice(TextView priceTextView, BillingResponse billingResult, ProductDetailsResponse productDetailsResult)
    {
        try {
            List<ProductInfo> productDetailsList = productDetailsResult.productDetailsList;
            if (productDetailsList.isEmpty())
                return;
            for (ProductInfo pd : productDetailsList) {
                // Product IDs are compared without regard to case.
                if (!pd.productId.equalsIgnoreCase(ANNUAL_ADFREE_ID))
                    continue;
                ArrayList<SubscriptionOffer> offers = pd.offers;
                // A null offers list throws here, and the catch ends the scan.
                Objects.requireNonNull(offers);
                for (SubscriptionOffer offer : offers)
                    for (PricingPhaseInfo pricingPhase : offer.pricingPhases.list)
                        if (pricingPhase.priceMicros > 0L) {
                            AppState.getInstance().subscriptionPrice = pricingPhase.formattedPrice;
                            priceTextView.setText(String.format(activity.getString(com.jalravia.enduro.lib.R.string.subscr_price), AppState.getInstance().subscriptionPrice));
                        }
            }
        }
        catch (Exception ex) {
        }
    }

    @Override
    public void onBillingServiceDisconnected()
    {

    }

    @Override
    public void onBillingSetupFinished(BillingResponse billingResult)
    {
        try {
            // 0 = OK
            if (billingResult.responseCode != 0)
                return;
            ProductSpecBuilder productParam = new ProductSpecBuilder();
            productParam.productId = ANNUAL_ADFREE_ID;
            // "subs" asks for a subscription product rather than a one-time one.
            productParam.productType = "subs";
            ProductSpec product = productParam.build();

            ArrayList<ProductSpec> products = new ArrayList<>();
            products.add(product);

            ProductQueryBuilder queryParams = new ProductQueryBuilder();
            queryParams.setProductList(products);
            // setProductList must leave a non-null list; a null throws, and the surrounding catch
            // swallows it.
            if (queryParams.productList == null)
                throw new IllegalArgumentException("Product list must be set to a non empty list.");
            ProductQuery param = new ProductQuery(queryParams);

            // The text update happens inside this callback whenever the query completes, not
            // during setup.
            billingClient.queryProducts(param, (queryResult, productDetailsResult) -> showLowestAnnualPrice(priceTextView, queryResult, productDetailsResult));
        }
        catch (Exception ex) {
        }
    }
}
