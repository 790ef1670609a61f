// Stands in for Google Cloud Messaging's registration: it makes and keeps one registration id per install.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private static final String PREFS = "gcm_registration";
    private final SharedPreferences mPrefs;

    private GoogleCloudMessaging(Context context) {
        mPrefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    /**
     * The registration id of this install for the given senders: made on the first call, the same
     * on later ones.
     */
    public synchronized String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) throw new IOException("No sender id");
        String key = "id:" + TextUtils.join(",", senderIds);
        String id = mPrefs.getString(key, null);
        if (id == null) {
            id = "reg-" + UUID.randomUUID().toString().replace("-", "");
            mPrefs.edit().putString(key, id).commit();
        }
        return id;
    }
}
