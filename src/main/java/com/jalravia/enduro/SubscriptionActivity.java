/*
 * Subscription offer screen that reports the user's choice to its caller only through the activity
 * result: RESULT_CANCELED by default and on dismiss, RESULT_OK for subscribe, and 1 for the
 * rewarded-premium option. The price text starts from AppState's default price. When AppState has
 * no cached price, the screen queries Google Play Billing for the annual ad-free subscription and
 * replaces the text with the store's formatted price, caching it in AppState for later openings.
 * The rewarded button is hidden when rewarded ads are off or no rewarded ad object exists. The
 * device-ID copy link is hidden unless AppState.requestPermissionStorage is set.
 */
package com.jalravia.enduro;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.jalravia.enduro.lib.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class SubscriptionActivity extends AppCompatActivity {

    /**
     * Play product ID used for the price query and compared case-insensitively against the
     * returned details.
     */
    private final static String ANNUAL_ADFREE_ID = "enduro.tracker.annual.adfree";

    /**
     * Click handler: copies the ID returned by Utils.getCurrentDeviceID to the clipboard as plain
     * text and shows it in a short toast.
     */
    public void copyPSID(View view) {
        String PSID = Utils.getCurrentDeviceID(this,false);
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("text", PSID);
        clipboard.setPrimaryClip(clip);
        String msg = "PSID (" + PSID + ") Copied";
        Toast.makeText(getApplicationContext(), msg,
                Toast.LENGTH_SHORT).show();
    }


    public void dismiss(View view) {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription);

        // Set first, so leaving by Back or any other path reports cancel unless a button replaces
        // it.
        setResult(Activity.RESULT_CANCELED);

        // The rewarded button is hidden if the feature is off or if both rewarded ad objects are
        // null.
        if (!AppState.getInstance().showRewardedAd ||
                (AppState.getInstance().mRewardedAd == null &&
                        AppState.getInstance().mRewardedTappx == null)) {
            Button btn = (Button) findViewById(R.id.buttonRewardedAdd);
            if (btn != null) {
                btn.setVisibility(View.GONE);
            }
        }
        androidx.activity.EdgeToEdge.enable(this);
        // The default price is shown at once; a cached or queried price replaces it.
        String subscriptionPrice = AppState.getInstance().defaultSubscriptionPrice;
        final TextView descrText22 = (TextView) findViewById(R.id.descr22);
        descrText22.setText(String.format(getString(R.string.subscr_price), subscriptionPrice));

        TextView psidText = (TextView) findViewById(R.id.copyPSIDTV);
        psidText.setPaintFlags(psidText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        if (!AppState.getInstance().requestPermissionStorage)
            psidText.setVisibility(View.GONE);
        // An empty cached price triggers a billing query; a non-empty one skips billing and is
        // shown directly in the else branch.
        if (AppState.getInstance().subscriptionPrice.isEmpty()) {
            try {
                // The purchase listener ignores every update, so the client only reads product
                // details; enablePendingPurchases is required by the billing library to build the
                // client.
                final BillingClient BC = BillingClient.newBuilder(getApplicationContext()).
                        setListener((billingResult, list) -> {
                        }).
                        enablePendingPurchases(PendingPurchasesParams.newBuilder().
                                enableOneTimeProducts().build()).
                        build();
                // Everything below runs in billing callbacks after onCreate has returned.
                BC.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        try {
                            // Any setup result other than OK leaves the default price text.
                            if (billingResult.getResponseCode() ==
                                    BillingClient.BillingResponseCode.OK) {
                                QueryProductDetailsParams.Product queryProductDetails =
                                        QueryProductDetailsParams.Product.newBuilder().
                                                setProductId(ANNUAL_ADFREE_ID).setProductType(BillingClient.ProductType.SUBS).build();
                                List<QueryProductDetailsParams.Product> products = new ArrayList<>();
                                products.add(queryProductDetails);

                                QueryProductDetailsParams queryProductDetailsParams =
                                        QueryProductDetailsParams.newBuilder().setProductList(products).build();

                                // Show the localized price of the first paid pricing phase
                                BC.queryProductDetailsAsync(queryProductDetailsParams,
                                        (billingResult1, productDetailsList) -> {
                                            try {
                                                List<ProductDetails> details =
                                                        productDetailsList.getProductDetailsList();
                                                // An empty detail list keeps the default text; a
                                                // null offer list makes requireNonNull throw, and
                                                // that exception is swallowed with the rest.
                                                if (!details.isEmpty()) {
                                                    for (ProductDetails
                                                            productDetail :
                                                            details) {
                                                        if (productDetail.getProductId().equalsIgnoreCase(ANNUAL_ADFREE_ID)) {
                                                            for (ProductDetails.SubscriptionOfferDetails offer :
                                                                    Objects.requireNonNull(
                                                                            productDetail.getSubscriptionOfferDetails())) {
                                                                // Example: an offer with a free trial phase at 0
                                                                // micros followed by a yearly phase at 9990000
                                                                // micros shows only the yearly phase's formatted
                                                                // price.
                                                                for (ProductDetails.PricingPhase pr: offer.getPricingPhases().getPricingPhaseList()) {
                                                                    // Only phases with a positive micro price are used, and
                                                                    // each overwrites subscriptionPrice, so the last
                                                                    // such phase across all offers is shown.
                                                                    if (pr.getPriceAmountMicros() > 0) {
                                                                        AppState.getInstance().subscriptionPrice = pr.getFormattedPrice();
                                                                        descrText22.setText(String.format(getString(R.string.subscr_price), AppState.getInstance().subscriptionPrice));
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            } catch (Exception ex) {

                                            }
                                        });
                            }
                        } catch (Exception ex) {

                        }
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                    }
                });
            } catch (Exception ex) {

            }
        } else
            descrText22.setText(String.format(getString(R.string.subscr_price), AppState.getInstance().subscriptionPrice));
    }

    /**
     * No purchase starts here; the caller only receives RESULT_OK.
     */
    public void subscribe(View view) {
        setResult(Activity.RESULT_OK);
        finish();
    }

    public void subscribeRewardedPremium(View view) {
        // 1 equals RESULT_FIRST_USER, which tells the caller this is the rewarded choice rather
        // than plain OK.
        setResult(1);
        finish();
    }
}
