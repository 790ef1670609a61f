package com.fenrofen.utils;

import android.database.Cursor;
import android.os.Bundle;

public final class Misc {

    /**
     * Copies the cursor's current row into a Bundle of strings keyed by column name (blobs as
     * byte arrays). The row index goes in as the string "position", read back by DataHelper.
     */
    public static Bundle getBundleFromCursor(Cursor cursor) {
        Bundle bundle = new Bundle();
        bundle.putString("position", String.valueOf(cursor.getPosition()));
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            if (cursor.getType(i) == Cursor.FIELD_TYPE_BLOB) {
                bundle.putByteArray(cursor.getColumnName(i), cursor.getBlob(i));
            } else {
                bundle.putString(cursor.getColumnName(i), cursor.getString(i));
            }
        }
        return bundle;
    }
}
