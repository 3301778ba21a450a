// Stand-in for the Facebook SDK's CallbackManager: sign-in never goes through another activity here,
// so there is no activity result to route. Not the real SDK.
package com.facebook;

import android.content.Intent;

public final class CallbackManager {
    private CallbackManager() {}

    /** Nothing to handle: always false. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public static final class Factory {
        private Factory() {}

        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
