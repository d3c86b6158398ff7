// Stand-in for Google Play Billing Purchase (not served): one owned purchase; the app never receives one.
package com.android.billingclient.api;

import java.util.List;

/**
 * PurchaseState here defines only PURCHASED = 1, whereas the library's also has UNSPECIFIED_STATE
 * = 0 and PENDING = 2.
 */
public class Purchase {

    final List<String> products;
    final String productType;
    final int purchaseState;
    final String purchaseToken;
    boolean acknowledged;

    Purchase(List<String> products, String productType, int purchaseState, String purchaseToken) {
        this.products = products;
        this.productType = productType;
        this.purchaseState = purchaseState;
        this.purchaseToken = purchaseToken;
    }

    public List<String> getProducts() {
        return products;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public @interface PurchaseState {
        int PURCHASED = 1;
    }
}
