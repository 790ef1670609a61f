package com.oa.client.loader.base;

import android.database.Cursor;
import android.database.MatrixCursor;

import com.fenrofen.utils.db.SQLiteTransaction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class OACursorPagedLoaderTest {

    static class PageLoader extends OACursorPagedLoader {
        final Cursor stored = new MatrixCursor(new String[]{"_id"});
        final String next;

        PageLoader(String next, NextPageListener listener) {
            super(PageLoader.class, RuntimeEnvironment.getApplication(), listener);
            this.next = next;
        }

        @Override
        public void fetchData(SQLiteTransaction queryGroup) throws Exception {
            if (next == null) throw new java.io.IOException("offline");
            updateNextPage(next);
        }

        @Override
        public Cursor queryData() {
            return stored;
        }
    }

    @Test
    public void fetchedPageHandsItsTokenOnAndAFailedFetchStillReturnsStoredRows() {
        final String[] token = {"unset"};
        OACursorPagedLoader.NextPageListener listener = new OACursorPagedLoader.NextPageListener() {
            @Override
            public void setNextPage(String nextPage) {
                token[0] = nextPage;
            }
        };
        PageLoader online = new PageLoader("page-2", listener);
        assertSame(online.stored, online.loadInBackground());
        assertEquals("page-2", token[0]);

        PageLoader offline = new PageLoader(null, listener);
        assertSame(offline.stored, offline.loadInBackground());
        assertEquals("page-2", token[0]);
    }
}
