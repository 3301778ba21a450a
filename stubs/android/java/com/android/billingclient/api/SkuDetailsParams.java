// Stand-in for Google Play Billing's SkuDetailsParams: which SKUs of which type to describe. Not the real library.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class SkuDetailsParams {
    private final List<String> skus;
    private final String skuType;

    private SkuDetailsParams(List<String> skus, String skuType) {
        this.skus = skus;
        this.skuType = skuType;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    List<String> getSkusList() {
        return skus;
    }

    String getSkuType() {
        return skuType;
    }

    public static final class Builder {
        private List<String> skus;
        private String skuType;

        private Builder() {}

        public Builder setSkusList(List<String> skus) {
            this.skus = skus == null ? null : new ArrayList<>(skus);
            return this;
        }

        public Builder setType(String skuType) {
            this.skuType = skuType;
            return this;
        }

        /**
         * A missing type or SKU list stays null in this stub, unlike Play Billing, whose build()
         * throws IllegalArgumentException.
         */
        public SkuDetailsParams build() {
            return new SkuDetailsParams(skus, skuType);
        }
    }
}
