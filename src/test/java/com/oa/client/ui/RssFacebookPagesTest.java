/*
 * Robolectric tests that drive the main activity through an RSS page and a Facebook page, with
 * data served by a Backend read from the stubs/data files. Each screen test seeds a PAGE row and
 * one module row through open, builds the activity and taps the first menu entry. It then uses
 * waitFor to idle the main looper until the loaded list reaches an expected count. The last tests
 * call DetailRssFragment.processContent and CommentsFacebookLoader directly, with no screen
 * involved. A new backend is started before each test and closed after it, so every test reads the
 * same files.
 */
package com.oa.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.oa.client.OctopusApplication;
import com.oa.client.R;
import com.oa.client.loader.comments.CommentsFacebookLoader;
import com.oa.client.model.DBManager;
import com.oa.client.ui.detail.DetailFacebookFragment;
import com.oa.client.ui.detail.DetailRssFragment;
import com.oa.client.ui.module.base.OAPullableViewFragment;
import com.oa.stubs.backend.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class RssFacebookPagesTest {

    private Backend mBackend;

    @Before
    public void startBackend() throws Exception {
        mBackend = Backend.start(new File("stubs/data"));
    }

    @After
    public void stopBackend() {
        mBackend.close();
    }

    /** The main screen with one page of the given type (and the tablet theme) and module row, opened from the menu. */
    private static OAMainActivity open(String type, String table, String key, String value) {
        // The rows go into the app's own writable database before the activity is built, so the
        // page is already present when the menu loads on setup. Page key "p1" links the PAGE row
        // to the module row, and tablet_theme is fixed to SIMPLE. key and value fill the one
        // column each module table needs here, such as url for RSS or profile_id for FACEBOOK.
        SQLiteDatabase db = DBManager.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
        ContentValues page = new ContentValues(), module = new ContentValues();
        page.put("page", "p1");
        page.put("name", type);
        page.put("type", type);
        page.put("tablet_theme", "SIMPLE");
        db.insertOrThrow("PAGE", null, page);
        module.put("page", "p1");
        module.put(key, value);
        db.insertOrThrow(table, null, module);
        OAMainActivity a = Robolectric.buildActivity(OAMainActivity.class).setup().get();
        ((ListView) a.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
        return a;
    }

    /**
     * Polls up to 400 times, each round running pending main-looper tasks and then sleeping 25 ms,
     * which gives a condition about 10 seconds of wall time. Background results only reach the
     * views when the looper is idled, which is why each round idles it. The final assert fails the
     * test if the condition never held, instead of returning quietly.
     */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 400 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(done.call());
    }

    private static AdapterView<?> list(OAMainActivity a) {
        // The pull-to-refresh wrapper holds the real list; its refreshable view is the AdapterView
        // whose adapter the loaders fill.
        return (AdapterView<?>) ((PullToRefreshBase<?>) a.findViewById(R.id.pullableView)).getRefreshableView();
    }

    private static int count(AdapterView<?> list) {
        // Until the first load delivers, the adapter may be null; that counts as zero rows, so
        // waitFor keeps polling.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void rssPageListsTheFeedAndATapShowsTheStory() throws Exception {
        OAMainActivity a = open("RSS", "RSS", "url", "https://api.backend.example/files/feed.xml");
        final AdapterView<?> list = list(a);
        // The feed holds three items, and waiting for all of them puts the cursor in the adapter
        // before any row is inflated.
        waitFor(() -> count(list) == 3);
        assertEquals("First story", text(list.getAdapter().getView(0, null, list), R.id.row_title));

        // Tapping the first row opens its story in the detail frame.
        list.performItemClick(null, 0, 0);
        View detail = ((DetailRssFragment) a.getSupportFragmentManager().findFragmentById(R.id.oa_detail_frame)).getView();
        assertEquals("First story", text(detail, R.id.detail_rss_title));
        // Only the suffix is checked, leaving the date text in front of the author's name
        // unasserted.
        assertTrue(text(detail, R.id.detail_rss_date).endsWith("Ann Writer"));
        // The shadow WebView records the last HTML passed to loadDataWithBaseURL, which must carry
        // the item's markup.
        assertTrue(shadowOf((WebView) detail.findViewById(R.id.webcontent)).getLastLoadDataWithBaseURL().data
                .contains("The first <b>story</b>"));
        // The feed's HTML runs no scripts.
        assertFalse(((WebView) detail.findViewById(R.id.webcontent)).getSettings().getJavaScriptEnabled());
        // The "more" button starts an activity for the story's link; Robolectric records the
        // intent instead of launching anything.
        detail.findViewById(R.id.detail_rss_more).performClick();
        assertEquals("https://api.backend.example/files/story1.html", shadowOf(a).getNextStartedActivity().getDataString());

        // Back closes the story, then the page.
        a.onBackPressed();
        assertEquals(View.GONE, a.findViewById(R.id.oa_detail_frame).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.oa_content_frame).getVisibility());
        a.onBackPressed();
        assertEquals(View.VISIBLE, a.findViewById(R.id.oa_menu_frame).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.oa_content_frame).getVisibility());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void anAppMadeForPhonesShowsPhoneRowsOnATablet() throws Exception {
        // The qualifiers describe a 600dp-wide screen, but the forced smartphone mode decides the
        // row layout: phone rows have no row_title_short view.
        OctopusApplication.getTabletCompat().forceDevice(OctopusApplication.TabletCompat.SMARTPHONE);
        final AdapterView<?> list = list(open("RSS", "RSS", "url", "https://api.backend.example/files/feed.xml"));
        waitFor(() -> count(list) == 3);
        assertNull(list.getAdapter().getView(0, null, list).findViewById(R.id.row_title_short));
    }

    @Test
    public void rssContentGetsTheItemImageUnlessItHoldsItAndItsTagsAdjusted() {
        DetailRssFragment f = new DetailRssFragment();
        // The content has a floated paragraph and its own image a.png, while the item image is
        // b.png, which the content does not hold, so b.png is added as the main image.
        String html = f.processContent("<p style='float:left;'>Hi</p><img src='a.png'>", "b.png");
        assertTrue(html.contains("<img src='b.png' class='main_image'/>"));
        assertTrue(html.contains("<p class='adjustable' style="));
        assertTrue(html.contains("<img onload='ImageCallback.onImageLoaded(this.height);' class='adjustable paddineable' src='a.png'>"));
        assertFalse(html.contains("float"));
        // Content that already holds an img with the item image's source gets no main_image. An
        // empty item image adds no image at all.
        assertFalse(f.processContent("<img src='b.png'>", "b.png").contains("class='main_image'"));
        assertFalse(f.processContent("<p>Hi</p>", "").contains("<img"));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void facebookPageShowsProfileAndPostsPullUpAddsAPageAndATapShowsThePostAndComments() throws Exception {
        // profile_id names the Facebook profile whose posts the backend serves.
        OAMainActivity a = open("FACEBOOK", "FACEBOOK", "profile_id", "oaband");
        final AdapterView<?> list = list(a);
        // Opening reads the first page and the one its next_page names.
        waitFor(() -> count(list) == 6);
        // The profile header inside the content frame shows the profile's name.
        assertEquals("OA Band", text(a.findViewById(R.id.oa_content_frame), R.id.header_title));
        // mOnRefreshListener2 is private in the pull-to-refresh library, so it is read by
        // reflection and its pull-up callback is called directly with a null view, as a pull
        // gesture would trigger it.
        java.lang.reflect.Field listener = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
        listener.setAccessible(true);
        ((PullToRefreshBase.OnRefreshListener2<View>) listener.get(a.findViewById(R.id.pullableView))).onPullUpToRefresh(null);
        // The pull-up loads one more page of two posts, taking the count from 6 to 8.
        waitFor(() -> count(list) == 8);
        // The last page was read: a pull-up fetches nothing, so page 1 is not stored again after it.
        ((PullToRefreshBase.OnRefreshListener2<View>) listener.get(a.findViewById(R.id.pullableView))).onPullUpToRefresh(null);
        // mLoading is the fragment's private loading flag. Waiting for it to clear makes sure the
        // second pull-up has finished before the first row is read.
        java.lang.reflect.Field loading = OAPullableViewFragment.class.getDeclaredField("mLoading");
        loading.setAccessible(true);
        Object page = a.getSupportFragmentManager().findFragmentById(R.id.oa_content_frame);
        waitFor(() -> !loading.getBoolean(page));
        // Reads the id column of the cursor row at list position 0.
        assertEquals("oaband_1", ((Cursor) list.getItemAtPosition(0)).getString(((Cursor) list.getItemAtPosition(0)).getColumnIndex("id")));

        list.performItemClick(null, 0, 0);
        View detail = ((DetailFacebookFragment) a.getSupportFragmentManager().findFragmentById(R.id.oa_detail_frame)).getView();
        final ListView comments = (ListView) detail.findViewById(R.id.custom_detail_facebook_list);
        // The post itself is row 0 of the comments list and its comments follow, so four or more
        // rows means the post and its first comments are in.
        waitFor(() -> comments.getAdapter().getCount() >= 4);
        assertEquals("Facebook post number 1", text(comments.getAdapter().getView(0, null, comments), R.id.content));
        assertEquals("Fan 1", text(comments.getAdapter().getView(1, null, comments), R.id.title));
        // Two posts without comments in a row: the second one replaces the first.
        list.performItemClick(null, 1, 1);
        waitFor(() -> "Facebook post number 2".equals(text(comments.getAdapter().getView(0, null, comments), R.id.content)));
        // The check polls on the first row's text rather than the count, because a post without
        // comments gives the same count as the one it replaces.
        list.performItemClick(null, 2, 2);
        waitFor(() -> "Facebook post number 3".equals(text(comments.getAdapter().getView(0, null, comments), R.id.content)));
    }

    @Test
    public void commentsComePageByPageUntilNextPageRunsOut() throws Exception {
        // Collects each next-page token the loader reports through its callback, in order.
        final List<String> pages = new ArrayList<String>();
        Bundle args = new Bundle();
        // The loader takes the post id and the next-page token from args, under the
        // OACursorPagedLoader keys.
        args.putString("OACursorPagedLoader.id", "oaband_1");
        // loadInBackground runs synchronously on the test thread; the first page holds three
        // comments.
        Cursor c = new CommentsFacebookLoader(RuntimeEnvironment.getApplication(), args, pages::add).loadInBackground();
        assertEquals(3, c.getCount());
        // With the first page's token, the next load adds the second page, and the cursor returns
        // the rows of both pages: five in total.
        args.putString("OACursorPagedLoader.next", pages.get(0));
        c = new CommentsFacebookLoader(RuntimeEnvironment.getApplication(), args, pages::add).loadInBackground();
        assertEquals(5, c.getCount());
        // The second page reports an empty token, which marks it as the last.
        assertEquals("", pages.get(1));
        // An empty next page: the last page was read, nothing is asked again.
        args.putString("OACursorPagedLoader.next", "");
        c = new CommentsFacebookLoader(RuntimeEnvironment.getApplication(), args, pages::add).loadInBackground();
        assertEquals(5, c.getCount());
        // Still two tokens: the load given an empty token never called the callback.
        assertEquals(2, pages.size());
    }
}
