package com.fenrofen.utils.OpenUDID;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * A per-install device id: made once at random, then kept in the app's own preferences file.
 */
public class OpenUDID_manager {

    private static final String PREFS_NAME = "openudid_prefs";
    private static final String PREF_KEY = "openudid";

    private static String sOpenUDID;

    /**
     * Nothing hands this class a context, so it reads the preferences of the running application.
     */
    public static synchronized String getOpenUDID() {
        if (sOpenUDID == null) {
            SharedPreferences prefs = currentApplication()
                    .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            sOpenUDID = prefs.getString(PREF_KEY, null);
            if (sOpenUDID == null) {
                sOpenUDID = UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString(PREF_KEY, sOpenUDID).commit();
            }
        }
        return sOpenUDID;
    }

    private static Context currentApplication() {
        try {
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            throw new IllegalStateException("No running application", e);
        }
    }
}
