package com.oa.client.model.helper;

import android.content.Context;
import android.database.Cursor;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.fenrofen.utils.db.Table;
import com.fenrofen.utils.prefs.SharedHelper;
import com.oa.client.model.DBManager;
import com.oa.client.model.table.AppConfig;

/**
 * The app's configuration, read from the APPCONFIG row of the stored app definition: the colours,
 * the navigation style, the app's URL for share texts, and the server's clock.
 */
public final class OAConfig {

    public enum Color {
        BG(AppConfig.COLOR_BG, "#FFFFFF"),
        HEADING(AppConfig.COLOR_HEADING, "#0D47A1"),
        SECONDARY(AppConfig.COLOR_SECONDARY, "#757575"),
        MAIN(AppConfig.COLOR_MAIN, "#E65100"),
        TEXT(AppConfig.COLOR_TEXT, "#212121");

        private final Table.Column column;
        private final String fallback;
        private int value;

        Color(Table.Column column, String fallback) {
            this.column = column;
            this.fallback = fallback;
            value = android.graphics.Color.parseColor(fallback);
        }
    }

    public enum Navigation {
        NAV_LIST, NAV_MADONNA
    }

    private static final String SERVER_OFFSET = "com.oa.client.SERVER_OFFSET";

    private static Navigation sNavigation = Navigation.NAV_LIST;
    private static String sAppUrl = "";
    /**
     * The server's clock when last heard (server_time of the definition), and the device's
     * elapsed-time clock at that moment.
     */
    private static long sServerTime, sReceivedAt = -1;

    private OAConfig() {
    }

    /**
     * Reads the stored APPCONFIG row. Without a server time received in this process, the server
     * clock is the one last received, moved on by the time the device clock has run since.
     */
    public static void load(Context context) {
        Cursor c = DBManager.getInstance(context).getAppConfig();
        if (c.moveToFirst()) {
            for (Color color : Color.values()) {
                String value = Table.getStringWithNull(c, color.column);
                color.value = android.graphics.Color.parseColor(TextUtils.isEmpty(value) ? color.fallback : value);
            }
            String navigation = Table.getStringWithNull(c, AppConfig.NAVIGATION);
            sNavigation = Navigation.NAV_MADONNA.name().equals(navigation) ? Navigation.NAV_MADONNA : Navigation.NAV_LIST;
            String url = Table.getStringWithNull(c, AppConfig.APP_URL);
            sAppUrl = url != null ? url : "";
        }
        c.close();
        if (sReceivedAt < 0) {
            String offset = SharedHelper.getString(context, SERVER_OFFSET, "0");
            sServerTime = System.currentTimeMillis() + Long.parseLong(offset);
            sReceivedAt = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Whether load (or setServerTime) ran in this process.
     */
    public static boolean isLoaded() {
        return sReceivedAt >= 0;
    }

    /**
     * Called with the server_time that came with the app definition.
     */
    public static void setServerTime(Context context, long serverTime) {
        sServerTime = serverTime;
        sReceivedAt = SystemClock.elapsedRealtime();
        SharedHelper.save(context, SERVER_OFFSET, String.valueOf(serverTime - System.currentTimeMillis()));
    }

    public static int getColor(Color color) {
        return color.value;
    }

    public static Navigation getNavigation() {
        return sNavigation;
    }

    public static String getAppUrl() {
        return sAppUrl;
    }

    /**
     * The server's clock in epoch milliseconds: the last server time received plus the time
     * elapsed since.
     */
    public static long getServerDate() {
        return sServerTime + SystemClock.elapsedRealtime() - sReceivedAt;
    }

    /**
     * The text view with that id in the given view, in that colour of the app.
     */
    public static TextView text(View view, int id, Color color) {
        TextView text = (TextView) view.findViewById(id);
        text.setTextColor(getColor(color));
        return text;
    }
}
