/*
 * Helpers that normalise server timestamps and append query parameters to URL strings.
 */
package com.oa.client.util.api;

import android.net.Uri;
import android.text.TextUtils;

public class ServerUtils {

    public static String dateFromServer(String date) {
        // Pads second-based timestamps to milliseconds
        return date != null && date.length() < 11 ? date + "000" : date;
    }

    public static String addPage(String url, String page) {
        if (!TextUtils.isEmpty(page))
            url = addQuery(url, "page", page);
        return url;
    }

    public static String addQuery(String url, String queryParam, String value) {
        Uri uri = Uri.parse(url);
        String query = uri.getQuery();
        // The separator is "&" if the URL already has a query, otherwise "?"; the value is
        // inserted as given.
        return String.format("%s%s%s=%s", url, query != null ? "&" : "?", queryParam, value);
    }
}
