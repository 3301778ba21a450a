// Stand-in for Google Mobile Ads' AdRequest: carries nothing, since the stand-in ads always load. Not the real SDK.
package com.google.android.gms.ads;

import android.location.Location;

public final class AdRequest {
    private AdRequest() {}

    public static final class Builder {
        public Builder setLocation(Location location) {
            return this;
        }

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
