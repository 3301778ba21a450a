// Stand-in for the PushApps SDK's PushManager: no push service is reached. It keeps the settings it is
// given, names this device (ANDROID_ID, or a generated id kept in the app's preferences when there is
// none) and derives a stable registration id from the app token and the device id. Not the real SDK.
package com.groboot.pushapps;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public final class PushManager {
    private static final String PREFS = "pushapps_stand_in";
    private static PushManager instance;

    private final Context context;
    private String appToken;
    private int deviceIdType;
    private boolean stackNotifications;
    private int notificationIcon;

    private PushManager(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized PushManager getInstance(Context context) {
        if (instance == null) instance = new PushManager(context);
        return instance;
    }

    /** Registers this app (app token) with the stand-in push service; the project number is not used. */
    public static void init(Context context, String googleProjectNumber, String appToken) {
        getInstance(context).appToken = appToken == null ? "" : appToken;
    }

    public void setDeviceIDType(int type) {
        deviceIdType = type;
    }

    public void setShouldStackNotifications(boolean stack) {
        stackNotifications = stack;
    }

    public void setNotificationIcon(int drawableRes) {
        notificationIcon = drawableRes;
    }

    public String getDeviceId() {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id != null && !id.isEmpty()) return id;
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        id = prefs.getString("device_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("device_id", id).apply();
        }
        return id;
    }

    /** This device's registration id, from the app token and the device id; "" before init. */
    public String getDeviceRegistrationId() {
        if (appToken == null) return "";
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest((appToken + ":" + getDeviceId()).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
