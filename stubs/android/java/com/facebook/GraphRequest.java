// Stand-in for the Facebook SDK's GraphRequest: only the "me" request. It answers the signed-in account
// from the settings (system properties deiduit.facebook.id via the token, deiduit.facebook.name) as a
// JSONObject with "id" and "name", on the main thread; an empty object when signed out. Not the real SDK.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken token;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken token, GraphJSONObjectCallback callback) {
        this.token = token;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback) {
        return new GraphRequest(token, callback);
    }

    /** A "fields" entry (comma separated) limits the answer to those fields. */
    public void setParameters(Bundle parameters) {
        this.parameters = parameters == null ? new Bundle() : parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> {
            JSONObject me = answer();
            if (callback != null) callback.onCompleted(me, new GraphResponse());
        });
    }

    private JSONObject answer() {
        JSONObject me = new JSONObject();
        AccessToken cur = AccessToken.getCurrentAccessToken();
        if (token == null || cur == null || !cur.getUserId().equals(token.getUserId())) return me;
        String fields = parameters.getString("fields");
        List<String> wanted = fields == null ? null : Arrays.asList(fields.replace(" ", "").split(","));
        String name = System.getProperty("deiduit.facebook.name");
        try {
            if (wanted == null || wanted.contains("id")) me.put("id", cur.getUserId());
            if (name != null && (wanted == null || wanted.contains("name"))) me.put("name", name);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return me;
    }
}
