// Stand-in for Google Play Billing's PurchasesUpdatedListener: the outcome of a purchase flow (purchases may be null). Not the real library.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
