/*
 * Tests two adapters. A small Comments subclass of OABaseCommentsAdapter shows "main" on its main
 * row and each comment's text on the rows after it, and counts its next-page callbacks. The test
 * checks the row order, the single next-page request when the last comment is shown, the loading
 * row added at that point, and when that request is allowed again. The second test gives
 * DetailPicturePagerAdapter a two-row MatrixCursor and checks that each page's row comes back as a
 * Bundle keyed by column name.
 */
package com.oa.client.widget.adapter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.MatrixCursor;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.oa.client.model.OATab;
import com.oa.client.model.helper.DataHelper;
import com.oa.client.model.table.module.PictureTables.PictureData;
import com.oa.client.widget.adapter.base.OABaseCommentsAdapter;
import com.oa.client.widget.adapter.detail.DetailPicturePagerAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CommentsAndPicturesAdapterTest {

    /**
     * Built once per test instance. It is shared by the adapters and the ListView that serves as a
     * parent.
     */
    private final FragmentActivity activity =
            Robolectric.buildActivity(FragmentActivity.class).setup().get();
    private int nextPages;

    @Test
    public void commentsFollowTheMainRowAndTheLastOneAsksOnceForTheNextPage() {
        Comments adapter = new Comments();
        ListView list = new ListView(activity);
        adapter.changeData(Arrays.asList("a", "b"), new DataHelper.RowData());
        // Two comments plus the main row at position 0 make 3.
        assertEquals(3, adapter.getCount());
        assertEquals("main", text(adapter.getView(0, null, list)));
        // Position 2 is the last comment. Building its view is what should trigger the request,
        // and the idle below runs anything that was posted.
        assertEquals("b", text(adapter.getView(2, null, list)));
        shadowOf(Looper.getMainLooper()).idle();

        // Reaching the last comment asked for the next page and added the loading row.
        assertEquals(1, nextPages);
        // The main row, two comments and the loading row make 4. The loading row at index 3
        // reports view type 2.
        assertEquals(4, adapter.getCount());
        assertEquals(2, adapter.getItemViewType(3));
        // The same comments shown again after an empty page ask no more.
        adapter.setRefreshing(false);
        adapter.getView(2, null, list);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, nextPages);

        // The same main content with a third comment: the items count becomes 3 and the loading
        // row is gone, so the count is 4. Position 3 is now the last comment, "c", and it asks
        // again.
        adapter.changeData(Arrays.asList("a", "b", "c"), adapter.getMainContent());
        assertEquals(3, adapter.getItemsCount());
        assertEquals(4, adapter.getCount());
        adapter.getView(3, null, list);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, nextPages);
        // Another post with as many comments asks for its own next page.
        adapter.changeData(Arrays.asList("x", "y", "z"), new DataHelper.RowData());
        adapter.getView(3, null, list);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, nextPages);
    }

    @Test
    public void picturePagerGivesThePageRowAsBundle() {
        // The column names come from the PictureData fields, so getItemData can look values up by
        // the same names.
        MatrixCursor cursor = new MatrixCursor(
                new String[] {PictureData.TITLE.fieldName, PictureData.IMAGE.fieldName});
        cursor.addRow(new Object[] {"first", "http://img.example/1.jpg"});
        cursor.addRow(new Object[] {"second", "http://img.example/2.jpg"});
        // The cursor's two rows become the pager's two pages. The last argument is passed as null.
        DetailPicturePagerAdapter adapter =
                new DetailPicturePagerAdapter(activity, cursor, OATab.PHOTOS, null);

        assertEquals(2, adapter.getCount());
        // Index 1 gives the second row's title, and index 0 the first row's image URL.
        assertEquals("second", adapter.getItemData(1).getString(PictureData.TITLE.fieldName));
        assertEquals("http://img.example/1.jpg",
                adapter.getItemData(0).getString(PictureData.IMAGE.fieldName));
    }

    private static String text(View view) {
        // The cast throws ClassCastException if an adapter row is not a TextView.
        return ((TextView) view).getText().toString();
    }

    /**
     * This is an inner, non-static class so its callback can update the test's nextPages and use
     * the test's activity.
     */
    private class Comments extends OABaseCommentsAdapter<String> {
        Comments() {
            // The adapter starts with an empty RowData as its main content. The callback only
            // counts calls, so the test can read how often a next page was requested.
            super(activity, new DataHelper.RowData(), new LoadNextData() {
                @Override
                public void onLoadNextData() {
                    nextPages++;
                }
            });
        }

        @Override
        public View newMainView(Context context, ViewGroup parent) {
            return new TextView(context);
        }

        @Override
        public void bindMainView(View view, Context context, DataHelper.RowData content) {
            ((TextView) view).setText("main");
        }

        @Override
        public View newCommentView(Context context, ViewGroup parent, int position) {
            return new TextView(context);
        }

        @Override
        public void bindCommentView(View view, Context context, String item, int position) {
            ((TextView) view).setText(item);
        }
    }
}
