// Stand-in for the Facebook SDK's FacebookSdk: there is nothing to set up, so initialising does nothing. Not the real SDK.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private FacebookSdk() {}

    public static void sdkInitialize(Context context) {}
}
