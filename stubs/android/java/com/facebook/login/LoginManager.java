// Stand-in for the Facebook SDK's LoginManager: signs in the account named by the system property
// deiduit.facebook.id (no id set: the sign-in is cancelled), keeps its AccessToken until logOut(), and
// tells the registered callbacks on the main thread. Not the real SDK.
package com.facebook.login;

import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();

    /**
     * One callback per CallbackManager (registering again with the same manager replaces it); a callback
     * is kept only as long as its CallbackManager is reachable.
     */
    private final Map<CallbackManager, FacebookCallback<LoginResult>> callbacks = new WeakHashMap<>();

    private LoginManager() {}

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    public synchronized void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbacks.put(callbackManager, callback);
    }

    /**
     * Signs in from the settings, as LoginButton does when clicked. {@code first} (may be null) is told
     * before the registered callbacks.
     */
    public void logIn(FacebookCallback<LoginResult> first) {
        new Handler(Looper.getMainLooper()).post(() -> {
            List<FacebookCallback<LoginResult>> targets = new ArrayList<>();
            if (first != null) targets.add(first);
            synchronized (this) {
                targets.addAll(callbacks.values());
            }
            String id = System.getProperty("deiduit.facebook.id");
            if (id == null || id.isEmpty()) {
                for (FacebookCallback<LoginResult> cb : targets) cb.onCancel();
                return;
            }
            AccessToken token = new AccessToken(id);
            AccessToken.setCurrentAccessToken(token);
            LoginResult result = new LoginResult(token);
            for (FacebookCallback<LoginResult> cb : targets) cb.onSuccess(result);
        });
    }
}
