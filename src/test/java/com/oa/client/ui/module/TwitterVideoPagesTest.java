/*
 * Writes JSON feed files into a temporary folder and serves them, with the shipped config.json,
 * through Backend. It then drives the TWITTER, MYFAVORITETOPIC and VIDEOS pages of the main
 * activity. open stores the PAGE and module rows, opens the first menu entry and waits for three
 * rows in the page's twowaygridview. pull fires the pull-to-refresh listener by reflection and
 * waits on the fragment's private mLoading flag. Tests read visible text through texts, the TWEET
 * table and started intents. The last test calls ModuleVideoFragment.initVideoSource directly and
 * reads its private fields.
 */
package com.oa.client.ui.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.oa.client.R;
import com.oa.client.model.DBManager;
import com.oa.client.ui.OAMainActivity;
import com.oa.client.ui.detail.DetailVideoFragment;
import com.oa.client.ui.module.base.OAPullableViewFragment;
import com.oa.stubs.backend.Backend;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class TwitterVideoPagesTest {

    /**
     * A fresh root for every test, so files written by one test are never served to another.
     */
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();
    private Backend mBackend;
    private OAMainActivity mMain;

    @After
    public void stop() {
        if (mBackend != null) mBackend.close();
    }

    /**
     * Every single quote becomes a double quote, so JSON can be written inside Java strings, but
     * values must not contain a single quote.
     */
    private void file(String path, String json) throws Exception {
        File f = new File(mTmp.getRoot(), path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), json.replace('\'', '"').getBytes("UTF-8"));
    }

    /**
     * Builds item t<i> whose content carries a mention, a hashtag and a link, with retweet_count i
     * and date 1700000000 - i, so a higher i is older. For example, tweet(2, "") has date
     * 1699999998. extra is spliced in before the closing brace and must start with a comma.
     */
    private static String tweet(int i, String extra) {
        return "{'id':'t" + i + "','content':'Tweet " + i + " @ann #oa http://a.example','date':'" + (1700000000 - i)
                + "','retweet_count':'" + i + "','favorite_count':'0'" + extra + "}";
    }

    /** Serves the files written, stores the page and its module row, opens the page from the menu. */
    private AdapterView<?> open(String type, String table, String... row) throws Exception {
        // config.json is copied so the served root holds the app configuration next to the written
        // feed files.
        Files.copy(new File("stubs/data/config.json").toPath(), new File(mTmp.getRoot(), "config.json").toPath());
        mBackend = Backend.start(mTmp.getRoot());
        SQLiteDatabase db = DBManager.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
        ContentValues v = new ContentValues();
        v.put("page", "p");
        v.put("name", "Page");
        v.put("type", type);
        // Only VIDEOS pages get a theme, IMAGE1.
        if (type.equals("VIDEOS")) v.put("theme", "IMAGE1");
        db.insertOrThrow("PAGE", null, v);
        // The same ContentValues is reused for the module row, so it is cleared and page is put
        // back before the row's pairs.
        v.clear();
        v.put("page", "p");
        for (int i = 0; i < row.length; i += 2) v.put(row[i], row[i + 1]);
        db.insertOrThrow(table, null, v);
        mMain = Robolectric.buildActivity(OAMainActivity.class).setup().get();
        ListView menu = (ListView) mMain.findViewById(android.R.id.list);
        // The row view built by the adapter is passed as the clicked view.
        menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
        final AdapterView<?> list = (AdapterView<?>) mMain.findViewById(R.id.pullableView)
                .findViewById(R.id.twowaygridview);
        // open only waits for at least three rows and does not assert; tests that need an exact
        // count assert it themselves.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getCount() >= 3;
            }
        });
        return list;
    }

    /**
     * Up to 200 rounds, each advancing the main looper clock by 50 ms and sleeping 20 ms. Unlike
     * the other helpers it does not fail when the condition stays false, and leaves that to the
     * caller's assertions.
     */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    private static String texts(View v) {
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        StringBuilder s = new StringBuilder();
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) s.append(texts(((android.view.ViewGroup) v).getChildAt(i)));
        }
        return s.toString();
    }

    /** Pulls the page's list up (next page) or down (refresh) and waits until its loads are done. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private void pull(boolean up) throws Exception {
        PullToRefreshBase pullable = (PullToRefreshBase) mMain.findViewById(R.id.pullableView);
        java.lang.reflect.Field listener = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
        listener.setAccessible(true);
        PullToRefreshBase.OnRefreshListener2 pull = (PullToRefreshBase.OnRefreshListener2) listener.get(pullable);
        // Up asks the page for its next page and down for a refresh; the pullable view itself is
        // passed as the argument.
        if (up) pull.onPullUpToRefresh(pullable);
        else pull.onPullDownToRefresh(pullable);
        final java.lang.reflect.Field loading = OAPullableViewFragment.class.getDeclaredField("mLoading");
        loading.setAccessible(true);
        // The fragment in the content frame is the one whose mLoading flag is polled.
        final Object page = mMain.getSupportFragmentManager().findFragmentById(R.id.oa_content_frame);
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return !loading.getBoolean(page);
            }
        });
    }

    private void tap(AdapterView<?> list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        // Idling runs the fragment transactions and started activities the click posted before the
        // test inspects them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    @Test
    public void timelineShowsProfileTweetsNextPageAndTweetDetail() throws Exception {
        // Four tweets while the first page shows three, so the fourth arrives only with the next
        // page.
        file("twitter/oanews.json", "{'id':'oanews','name':'OA News','screen_name':'oanews','statuses_count':'4',"
                + "'friends_count':'1','followers_count':'2','items':[" + tweet(1, "") + "," + tweet(2, "") + ","
                + tweet(3, "") + "," + tweet(4, "") + "]}");
        final AdapterView<?> list = open("TWITTER", "TWITTER", "id", "oanews");
        // The header shows the name, handle and counts taken from the profile fields of the file.
        assertTrue(texts(mMain.findViewById(R.id.pullableView).getRootView()).contains("OA News|@oanews|4 tweets|1 following|2 followers|"));
        assertEquals(3, list.getCount());
        // Pulling down fetches the first page again, not the next one.
        pull(false);
        assertEquals(3, list.getCount());

        pull(true);
        assertEquals(4, list.getCount());

        // Tapping the first tweet fills the detail frame.
        tap(list, 0);
        View detail = mMain.findViewById(R.id.oa_detail_frame);
        assertTrue(texts(detail).startsWith("OA News @oanews|OA News|@oanews|Tweet 1 @ann #oa http://a.example|"));
        // The range 0 to 99 covers the whole tweet text. The three links are expected from the
        // mention, the hashtag and the URL in the content.
        URLSpan[] links = ((Spanned) ((TextView) detail.findViewById(R.id.detail_twitter_text)).getText()).getSpans(0, 99, URLSpan.class);
        assertEquals(3, links.length);
        mMain.findViewById(R.id.oa_share_button).performClick();
        Intent share = shadowOf(mMain).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared link is built from the screen name and the tweet id.
        assertEquals("http://twitter.com/oanews/status/t1", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void topicShowsRetweetsByTheRetweetedUserAndJoinsPictures() throws Exception {
        // Every item in this topic carries the same user object.
        String user = ",'user':{'id':'u1','name':'Ann','screen_name':'ann'}";
        // Tweet 1 has a retweeted_user and three photo names with an empty one in the middle.
        // Tweet 2 has a single empty name, and tweet 3 has no photo_image key.
        file("my-favorite-topic/oa.json", "{'items':[" + tweet(1, user + ",'retweeted_user':{'id':'u2','name':'Bob','screen_name':'bob'},"
                + "'photo_image':['a.png','','b.png']") + "," + tweet(2, user + ",'photo_image':['']") + "," + tweet(3, user) + "]}");
        AdapterView<?> list = open("MYFAVORITETOPIC", "FAVTOPIC", "id", "oa");
        // The retweeted item's row names the retweeting user first, then the retweeted user's name
        // and handle.
        assertTrue(texts(list.getChildAt(0)).startsWith("Retweeted by Ann|Bob|@bob|"));
        assertTrue(texts(list.getChildAt(1)).startsWith("Ann|@ann|"));

        // ORDER BY id reads t1, t2, t3, so pictures[i] belongs to tweet i + 1.
        Cursor c = DBManager.getInstance(mMain).getReadableDatabase().rawQuery("SELECT picture FROM TWEET ORDER BY id", null);
        String[] pictures = new String[3];
        for (int i = 0; c.moveToNext(); i++) pictures[i] = c.getString(0);
        c.close();
        // Empty names are dropped and the rest joined with "##". A list of only an empty name
        // stores "", and a missing key stores NULL.
        assertEquals("a.png##b.png", pictures[0]);
        assertEquals("", pictures[1]);
        assertNull(pictures[2]);
        // The two stored pictures become two child views of the row's multiview.
        assertEquals(2, ((android.view.ViewGroup) list.getChildAt(0).findViewById(R.id.row_multiview)).getChildCount());
    }

    private static String videos() {
        // Five items, of which only v1 has a url and a date, and v4 and v5 have no title.
        return "{'items':[{'id':'v1','title':'Video 1','url':'https://vimeo.example/1','date':'1700000000'},"
                + "{'id':'v2','title':'Video 2'},{'id':'v3','title':'Video 3'},{'id':'v4'},{'id':'v5'}]}";
    }

    @Test
    public void videoPagesRefreshFromTheFirstPageStopAfterTheLastAndATapOnPhonePlaysInYouTube() throws Exception {
        file("youtube/oachannel.json", videos());
        AdapterView<?> grid = open("VIDEOS", "VIDEO", "id", "oachannel", "source", "youtube:user");
        pull(false);
        assertEquals(3, grid.getCount());
        pull(true);
        // Two pull-ups reach all five items in the file.
        pull(true);
        assertEquals(5, grid.getCount());
        assertEquals("Video 1", ((TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.row_title)).getText().toString());
        tap(grid, 0);
        // On a phone, a tap starts a view intent whose URL is built from the item id v1.
        assertEquals("https://www.youtube.com/watch?v=v1", shadowOf(mMain).getNextStartedActivity().getDataString());
        mMain.findViewById(R.id.oa_share_button).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(mMain).getNextStartedActivity().getAction());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void videoTapOnTabletOpensItsDetailWhichPlaysTheVimeoLink() throws Exception {
        // The vimeo:album source reads this file path under the module id oav.
        file("vimeo/oav/album.json", videos());
        AdapterView<?> grid = open("VIDEOS", "VIDEO", "id", "oav", "source", "vimeo:album");
        tap(grid, 0);
        DetailVideoFragment detail = (DetailVideoFragment) mMain.getSupportFragmentManager().findFragmentById(R.id.oa_detail_frame);
        assertEquals("Video 1", ((TextView) detail.getView().findViewById(R.id.detail_video_title)).getText().toString());
        // Tapping the image starts an intent with the item's own url field.
        detail.getView().findViewById(R.id.detail_video_img).performClick();
        assertEquals("https://vimeo.example/1", shadowOf(mMain).getNextStartedActivity().getDataString());
    }

    @Test
    public void videoSourceParsingFallsBackToYouTubeUserAndRefusesUnknownNames() throws Exception {
        // The fragment is never attached; initVideoSource only reads the bundle it is given.
        ModuleVideoFragment f = new ModuleVideoFragment();
        // Each case holds the source string and the expected provider and type. A bare provider,
        // or a string with more than one colon, falls back to YOUTUBE and USER.
        String[][] cases = {{"vimeo:album", "VIMEO", "ALBUM"}, {"youtube", "YOUTUBE", "USER"}, {"a:b:c", "YOUTUBE", "USER"}};
        for (String[] c : cases) {
            Bundle b = new Bundle();
            b.putString("source", c[0]);
            f.initVideoSource(b);
            // The fields are compared through their string forms joined by a colon, so they match
            // by name.
            assertEquals(c[1] + ":" + c[2], field(f, "mVideoSource") + ":" + field(f, "mSourceType"));
        }
        Bundle b = new Bundle();
        // A well-formed source with an unknown provider has to throw IllegalArgumentException.
        b.putString("source", "dailymotion:user");
        try {
            f.initVideoSource(b);
            throw new AssertionError("unknown provider accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    /**
     * Reads the named private field of ModuleVideoFragment by reflection.
     */
    private static Object field(Object o, String name) throws Exception {
        java.lang.reflect.Field f = ModuleVideoFragment.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
