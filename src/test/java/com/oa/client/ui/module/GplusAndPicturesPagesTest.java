/*
 * Drives the main activity under Robolectric and checks the GOOGLE_PLUS page and the PHOTOS page
 * end to end. Data comes from a Backend started on the stubs/data folder. Each test stores a PAGE
 * row and its module row through insert, opens that page from the menu, and polls the main looper
 * until adapter counts match. pullUp reaches the pull-to-refresh view's private listener and the
 * fragment's private mLoading flag by reflection, so it depends on those field names. The tests
 * then check the detail frame, the share chooser and the rows read back from cursors.
 */
package com.oa.client.ui.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.oa.client.R;
import com.oa.client.loader.comments.CommentsGplusLoader;
import com.oa.client.model.DBManager;
import com.oa.client.ui.OAMainActivity;
import com.oa.client.ui.detail.DetailGplusFragment;
import com.oa.client.ui.detail.DetailPictureFragment;
import com.oa.client.ui.module.base.OAPullableViewFragment;
import com.oa.client.widget.adapter.detail.DetailPicturePagerAdapter;
import com.oa.stubs.backend.Backend;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class GplusAndPicturesPagesTest {

    /**
     * Only the tests that need served data start it, so it can stay null, as in the tablet test.
     */
    private Backend mBackend;
    private OAMainActivity mMain;

    @After
    public void stopBackend() {
        // Closing after every test frees the backend before the next test starts its own.
        if (mBackend != null) mBackend.close();
    }

    /**
     * Pairs alternate column and value, so ("page", "p1") stores page=p1; an odd count reads past
     * the array and throws. insertOrThrow turns a rejected row into a test failure instead of a -1
     * result.
     */
    private void insert(String table, String... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) values.put(pairs[i], pairs[i + 1]);
        DBManager.getInstance(org.robolectric.RuntimeEnvironment.getApplication())
                .getWritableDatabase().insertOrThrow(table, null, values);
    }

    /** Opens the only page of the menu, of this type, and returns its pullable view. */
    private PullToRefreshBase<?> openPage(String type, String table, String... module) {
        // PHOTOS pages get theme IMAGE2 and every other type gets an empty theme.
        insert("PAGE", "page", "p1", "name", "Page", "type", type, "theme", "PHOTOS".equals(type) ? "IMAGE2" : "");
        insert(table, module);
        // The activity is built only after both rows are stored, so its menu lists the page when
        // it is set up.
        mMain = Robolectric.buildActivity(OAMainActivity.class).setup().get();
        ListView menu = (ListView) mMain.findViewById(android.R.id.list);
        // Position 0 is the only stored page, so this click opens it into the content frame.
        menu.performItemClick(null, 0, 0);
        return (PullToRefreshBase<?>) shown(R.id.oa_content_frame).getView().findViewById(R.id.pullableView);
    }

    /**
     * Returns the fragment currently filling the given frame, or null when the frame is empty.
     */
    private Fragment shown(int frame) {
        return mMain.getSupportFragmentManager().findFragmentById(frame);
    }

    /**
     * Polls up to 400 times, running pending main-looper tasks and then sleeping 25 ms, about 10
     * seconds in all. The final assertTrue fails the test if the condition never held.
     */
    private static void waitUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 400 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(done.call());
    }

    private static void waitForItems(final AdapterView<?> list, final int count) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // A ListView's adapter count includes its header and footer views, so they are
                // subtracted: a count of 5 with 2 such views means 3 items. Other AdapterViews,
                // such as the photo grid, subtract nothing.
                int headers = list instanceof ListView
                        ? ((ListView) list).getHeaderViewsCount() + ((ListView) list).getFooterViewsCount() : 0;
                return list.getAdapter() != null && list.getAdapter().getCount() - headers == count;
            }
        });
    }

    /** Pulls the page's list up and waits until its loads are done. */
    @SuppressWarnings("unchecked")
    private void pullUp(PullToRefreshBase<?> view) throws Exception {
        // Calling the page's registered listener directly starts the next-page load without
        // simulating a touch gesture.
        Field listener = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
        listener.setAccessible(true);
        ((PullToRefreshBase.OnRefreshListener2<View>) listener.get(view)).onPullUpToRefresh(null);
        // The flag is read on whatever fragment fills the content frame, and the wait ends once it
        // reports no load in progress.
        final Field loading = OAPullableViewFragment.class.getDeclaredField("mLoading");
        loading.setAccessible(true);
        final Fragment page = shown(R.id.oa_content_frame);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return !loading.getBoolean(page);
            }
        });
    }

    /**
     * Clicking share starts a chooser; the real share intent is wrapped in its EXTRA_INTENT, and
     * that intent's EXTRA_TEXT is returned.
     */
    private String sharedText() {
        mMain.findViewById(R.id.oa_share_button).performClick();
        Intent chooser = shadowOf(mMain).getNextStartedActivity();
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void gplusShowsProfileAndPostsPagesOnPullUpAndOpensThePostWithItsComments() throws Exception {
        mBackend = Backend.start(new File("stubs/data"));
        // The GPLUS row links google_id oaplus to page p1.
        PullToRefreshBase<?> pullable = openPage("GOOGLE_PLUS", "GPLUS", "google_id", "oaplus", "page", "p1");
        final ListView list = (ListView) pullable.getRefreshableView();
        waitForItems(list, 3);
        // The header title is polled rather than asserted once, so the test waits until the
        // profile text has been bound.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return "OA Plus".equals(text(list, R.id.gplus_header_title));
            }
        });
        pullUp(pullable);
        // The pull-up adds one post to the first page's three.
        waitForItems(list, 4);

        // Headers come first in the list positions, so header count + 1 is the second post.
        list.performItemClick(null, list.getHeaderViewsCount() + 1, 0);
        final ListView detail = (ListView) ((DetailGplusFragment) shown(R.id.oa_detail_frame))
                .getView().findViewById(R.id.custom_detail_gplus_list);
        // Row 0 of the detail list is the post itself and its comments follow.
        assertEquals("Google+ post 2", text(detail.getAdapter().getView(0, null, detail), R.id.gplus_content));
        assertTrue(sharedText().contains("https://api.backend.example/files/gp2.html"));

        // The first post has two comments on the stand-in.
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        // Three rows: the post plus its two comments, so row 2 is the second comment.
        waitForItems(detail, 3);
        assertEquals("Google+ post 1", text(detail.getAdapter().getView(0, null, detail), R.id.gplus_content));
        assertEquals("Reply 2", text(detail.getAdapter().getView(2, null, detail), R.id.content));
        // Another post's comments start from their first page.
        list.performItemClick(null, list.getHeaderViewsCount() + 2, 0);
        // Two rows: the post plus its single comment.
        waitForItems(detail, 2);
        assertEquals("Reply on 3", text(detail.getAdapter().getView(1, null, detail), R.id.content));
        // The post's comments came without a next page: asking for more fetches nothing.
        List<String> pages = new ArrayList<String>();
        // The loader is given the id gp1 and an empty next token; pages collects whatever the
        // loader passes to its callback.
        Bundle args = new Bundle();
        args.putString("OACursorPagedLoader.id", "gp1");
        args.putString("OACursorPagedLoader.next", "");
        new CommentsGplusLoader(mMain, args, pages::add).loadInBackground();
        assertTrue(pages.isEmpty());
    }

    @Test
    public void picturesPageOnPullUpAndThePagerStartsAtTheTappedOneSharesThePageShownAndGoesBackOnTap() throws Exception {
        mBackend = Backend.start(new File("stubs/data"));
        // The IMAGE row links id 1001, album 0 and source flickr to page p1.
        PullToRefreshBase<?> pullable = openPage("PHOTOS", "IMAGE", "id", "1001", "album", "0", "source", "flickr", "page", "p1");
        AdapterView<?> grid = (AdapterView<?>) pullable.getRefreshableView();
        waitForItems(grid, 3);
        pullUp(pullable);
        // The pull-up adds one picture to the first page's three.
        waitForItems(grid, 4);
        // The last page was read: a pull-up fetches nothing, so page 1 is not stored again after it.
        pullUp(pullable);
        // The grid's item is a Cursor moved to that row; row 0 is still Photo 1 after the extra
        // pull-up.
        Cursor first = (Cursor) grid.getItemAtPosition(0);
        assertEquals("Photo 1", first.getString(first.getColumnIndex("title")));

        // Position 1 is Photo 2, so the pager has to open at item 1.
        grid.performItemClick(null, 1, 1);
        final ViewPager pager = (ViewPager) shown(R.id.oa_detail_frame).getView().findViewById(R.id.photoGallery);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return pager.getAdapter() != null;
            }
        });
        assertEquals(1, pager.getCurrentItem());
        assertTrue(sharedText().startsWith("Photo 2 https://api.backend.example/files/blue.png"));
        // Item 3 is Photo 4, and the share text changes to follow the shown item.
        pager.setCurrentItem(3);
        assertTrue(sharedText().startsWith("Photo 4 "));

        // Idling lets the pager create the fragment for the new item before the fragment list is
        // scanned.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment page : mMain.getSupportFragmentManager().getFragments()) {
            // Only the picture fragment titled Photo 4 is clicked, and that tap has to hide the
            // detail frame.
            if (page instanceof DetailPicturePagerAdapter.PictureFragment
                    && "Photo 4".equals(page.getArguments().getString("title"))) page.getView().performClick();
        }
        assertEquals(View.GONE, mMain.findViewById(R.id.oa_detail_frame).getVisibility());
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void aFailingSourceLeavesTheStoredPicturesShownOnATablet() throws Exception {
        // The stored picture's source 1001 matches the IMAGE row's id. No backend is started in
        // this test, so the online fetch for that source fails.
        insert("PICTURE_DATA", "_id", "s1", "title", "Stored", "image", "x", "source", "1001");
        AdapterView<?> grid = (AdapterView<?>) openPage("PHOTOS", "IMAGE", "id", "1001", "album", "0",
                "source", "flickr", "page", "p1").getRefreshableView();
        waitForItems(grid, 1);
        // The sleep and idle give the failed fetch time to finish. The count must still be 1
        // afterwards, meaning the failure left the stored row shown.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, grid.getCount());
    }
}
