// Stand-in for Google Play Billing's BillingClient. It answers UNPAID: the store holds no purchase,
// every asked SKU has details, and a purchase flow ends cancelled by the user (USER_CANCELED, no
// purchases). Answers of the *Async calls and of startConnection are posted on the main looper.
// The only way to see anything else is the test seam BillingClient.store, which only test code
// replaces. Not the real library.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {}
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private SkuType() {}
    }

    /** What the store answers. Test seam: tests may set {@link #store}; the stand-in has only {@link #UNPAID}. */
    public interface Store {
        /** The purchases held for this SKU type (never null). */
        List<Purchase> queryPurchases(String skuType);

        /** Runs a purchase flow; the outcome goes to {@code listener} (may be null). Returns the launch result. */
        BillingResult launch(Activity activity, SkuDetails skuDetails, PurchasesUpdatedListener listener);

        BillingResult consume(String purchaseToken);

        BillingResult acknowledge(String purchaseToken);
    }

    /** The stand-in's store: holds nothing, and every purchase flow is cancelled. */
    public static final Store UNPAID = new Store() {
        @Override
        public List<Purchase> queryPurchases(String skuType) {
            return new ArrayList<>();
        }

        @Override
        public BillingResult launch(Activity activity, SkuDetails skuDetails, PurchasesUpdatedListener listener) {
            if (listener != null) {
                post(() -> listener.onPurchasesUpdated(
                        new BillingResult(BillingResponseCode.USER_CANCELED, "No purchase can be made here"), null));
            }
            return new BillingResult(BillingResponseCode.OK, "");
        }

        @Override
        public BillingResult consume(String purchaseToken) {
            return new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "No purchase is held");
        }

        @Override
        public BillingResult acknowledge(String purchaseToken) {
            return new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "No purchase is held");
        }
    };

    /** Test seam: the store every BillingClient asks. */
    public static volatile Store store = UNPAID;

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {}

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private final PurchasesUpdatedListener listener;
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) return new Purchase.PurchasesResult(disconnected(), null);
        return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK, ""), store.queryPurchases(skuType));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener detailsListener) {
        post(() -> {
            if (!ready) {
                detailsListener.onSkuDetailsResponse(disconnected(), null);
                return;
            }
            List<SkuDetails> details = new ArrayList<>();
            List<String> skus = params.getSkusList() == null ? Collections.emptyList() : params.getSkusList();
            for (String sku : skus) details.add(new SkuDetails(sku, params.getSkuType(), ""));
            detailsListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), details);
        });
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) return disconnected();
        return store.launch(activity, params.getSkuDetails(), listener);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        String token = params.getPurchaseToken();
        post(() -> consumeListener.onConsumeResponse(ready ? store.consume(token) : disconnected(), token));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener ackListener) {
        String token = params.getPurchaseToken();
        post(() -> ackListener.onAcknowledgePurchaseResponse(ready ? store.acknowledge(token) : disconnected()));
    }

    private static BillingResult disconnected() {
        return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected");
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
