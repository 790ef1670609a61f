/*
 * Checks Resource's path helpers. resolveUri queries a content provider and builds a ResourceFile
 * from the path and MIME type columns, or gives null when no row comes back. fileFromPath and
 * uriFromPath accept both file: URIs and plain paths.
 */
package com.fenrofen.utils.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourceTest {

    /** Answers one media row for "content://media.test/1" and none for any other path. */
    public static class MediaProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String sel, String[] args, String sort) {
            // The cursor takes the caller's projection as its columns. The single row fills them
            // in order, so the projection is expected to hold two columns, path first and MIME
            // type second. Any other path leaves the cursor empty.
            MatrixCursor c = new MatrixCursor(projection);
            if (uri.getPath().equals("/1")) c.addRow(new Object[]{"/sdcard/pic.jpg", "image/jpeg"});
            return c;
        }
        /**
         * The remaining operations are not used by these tests and return no result.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String sel, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String sel, String[] args) { return 0; }
    }

    @Test
    public void resolveUriReadsPathAndMimeTypeOrGivesNull() {
        Robolectric.buildContentProvider(MediaProvider.class).create("media.test");
        Application app = RuntimeEnvironment.getApplication();
        ResourceFile file = Resource.resolveUri(app, Uri.parse("content://media.test/1"));
        assertEquals("/sdcard/pic.jpg", file.getFullPath());
        assertEquals("image/jpeg", file.getMimeType());
        // The path /2 yields an empty cursor, so no ResourceFile is built.
        assertNull(Resource.resolveUri(app, Uri.parse("content://media.test/2")));
    }

    @Test
    public void pathsWithAndWithoutFileScheme() {
        // The file: URI is percent-decoded, so %20 becomes a space in the path.
        assertEquals("/tmp/a b.png", Resource.fileFromPath("file:///tmp/a%20b.png").getPath());
        assertEquals(new File("/tmp/a.png"), Resource.fileFromPath("/tmp/a.png"));
        assertEquals("file:///tmp/a.png", Resource.uriFromPath("file:///tmp/a.png").toString());
        assertEquals("file:///tmp/a.png", Resource.uriFromPath("/tmp/a.png").toString());
    }
}
