/*
 * Checks that a background load still returns the stored rows when fetching fails. An anonymous
 * subclass throws an IOException from fetchData and returns a fixed cursor from queryData.
 * loadInBackground must return that very cursor, not null and not the exception.
 */
package com.oa.client.loader.base;

import android.database.Cursor;
import android.database.MatrixCursor;

import com.fenrofen.utils.db.SQLiteTransaction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class OACursorPagedLoaderTest {

    @Test
    public void aFailedFetchStillReturnsTheStoredRows() {
        final Cursor stored = new MatrixCursor(new String[]{"_id"});
        OACursorPagedLoader offline = new OACursorPagedLoader(OACursorPagedLoader.class, RuntimeEnvironment.getApplication(), null) {
            @Override
            public void fetchData(SQLiteTransaction queryGroup) throws Exception {
                throw new java.io.IOException("offline");
            }

            @Override
            public Cursor queryData() {
                return stored;
            }
        };
        // assertSame, not equality: the cursor from queryData must be passed through unchanged.
        assertSame(stored, offline.loadInBackground());
    }
}
