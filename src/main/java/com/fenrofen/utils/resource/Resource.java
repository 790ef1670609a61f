/*
 * Turns a content Uri into a ResourceFile holding the first row's "_data" path and "mime_type",
 * and turns path strings, with or without "file:", into Uri or File objects.
 */
package com.fenrofen.utils.resource;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.fenrofen.utils.db.Table;

import java.io.File;

public class Resource {

    public static ResourceFile resolveUri(final Context context, final Uri uri) {

        ResourceFile file = null;

        // query media db
        final String[] projection = {
                "_data", "mime_type"
        };
        final Cursor c = context.getContentResolver().query(uri, projection, null, null, null);
        // The cursor is closed on both branches; a null cursor or an empty result leaves the
        // return value null.
        if (c != null && c.moveToFirst()) {
            final String path = Table.getStringWithNull(c, "_data");
            final String mimeType = Table.getStringWithNull(c, "mime_type");

            c.close();

            file = new ResourceFile(path, mimeType);
        } else if (c != null) {
            c.close();
        }

        return file;
    }

    public static Uri uriFromPath(final String path) {
        return (path.contains("file:")) ? Uri.parse(path) : Uri.fromFile(new File(path));
    }

    public static File fileFromPath(String path)
    {
        return (path.contains("file:")) ? new File(Uri.parse(path).getPath()) : new File(path);
    }
}
