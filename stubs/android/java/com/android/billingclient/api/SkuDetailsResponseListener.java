// Stand-in for Google Play Billing's SkuDetailsResponseListener (the list may be null on failure). Not the real library.
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
