/*
 * Robolectric tests of the audio, radio, contact and biography pages, each fed by a Backend and by
 * PAGE and module rows written to the app database. setUp makes every shadow MediaPlayer report a
 * fixed length and preparation delay, and binds AudioService in-process, so tapped tracks really
 * play through the activity's audio controller. open seeds the rows, builds the activity and taps
 * the first menu entry, and rows polls the main looper until the page's list has the expected
 * size. Per-row playback state is read through each row view's AudioHolder tag.
 */
package com.oa.client.ui.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.oa.client.R;
import com.oa.client.model.DBManager;
import com.oa.client.model.Holder;
import com.oa.client.model.helper.DataHelper;
import com.oa.client.service.AudioService;
import com.oa.client.ui.OAMainActivity;
import com.oa.stubs.backend.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class AudioRadioContactTest {

    private Backend mBackend;
    /**
     * Set by open or directly by a test; openAgain and text read from it, so it must be set before
     * they run.
     */
    private OAMainActivity mActivity;

    @Before
    public void setUp() throws Exception {
        mBackend = Backend.start(new File("stubs/data"));
        // Every media source reports a length of 180000 ms and a preparation delay of 100 ms, so
        // playback begins only once the looper clock has moved past that delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 100));
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric does not run real service binding. Any bindService call for AudioService
        // gets the binder of a service instance set up here.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                Robolectric.setupService(AudioService.class).onBind(null));
    }

    @After
    public void tearDown() {
        mBackend.close();
    }

    /** Opens a page of the type whose module row has the given columns; returns its screen. */
    private Fragment open(String type, String theme, String table, String... pairs) {
        // Key "p" links the PAGE row to the module row, and theme picks the page's layout variant,
        // such as AUDIO1 or AUDIO2.
        ContentValues page = new ContentValues(), row = new ContentValues();
        page.put("page", "p");
        page.put("name", "P");
        page.put("type", type);
        page.put("theme", theme);
        row.put("page", "p");
        // pairs alternates column name and value; an odd count ends in an index out of range on
        // the last name.
        for (int i = 0; i < pairs.length; i += 2) row.put(pairs[i], pairs[i + 1]);
        DBManager.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase().insertOrThrow("PAGE", null, page);
        DBManager.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase().insertOrThrow(table, null, row);
        mActivity = Robolectric.buildActivity(OAMainActivity.class).setup().get();
        return openAgain();
    }

    private Fragment openAgain() {
        ListView menu = (ListView) mActivity.findViewById(android.R.id.list);
        // Clicks the first menu entry with a freshly inflated row view; it also reopens the page
        // after back.
        menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
        return mActivity.getSupportFragmentManager().findFragmentById(R.id.oa_content_frame);
    }

    private static AdapterView<?> rows(Fragment page, int count) throws InterruptedException {
        AdapterView<?> list = (AdapterView<?>) ((PullToRefreshBase<?>) page.getView().findViewById(R.id.pullableView)).getRefreshableView();
        // Waits until the adapter exists and holds at least count entries, then asserts exactly
        // count, so extra rows also fail.
        for (int i = 0; i < 400 && (list.getAdapter() == null || list.getAdapter().getCount() < count); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertEquals(count, list.getAdapter().getCount());
        return list;
    }

    private static Holder.AudioHolder row(AdapterView<?> list, int position) {
        // Each call inflates a fresh row and reads the AudioHolder stored under TAG_KEY_1, so it
        // sees the state the adapter binds for that position now.
        return (Holder.AudioHolder) list.getAdapter().getView(position, null, list).getTag(R.id.TAG_KEY_1);
    }

    private static void play() {
        // Moves the looper clock on by 200 ms, past the 100 ms preparation delay, so a started
        // track is playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private String text(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }

    @Test
    public void audioTrackPlaysPausesAndStopsWithTheRowAndHeaderFollowing() throws Exception {
        // The album source "itunes:album" with id "id12345" yields three tracks from the backend.
        AdapterView<?> list = rows(open("AUDIO", "AUDIO1", "AUDIO", "source", "itunes:album", "source_id", "id12345"), 3);
        OAMainActivity.AudioController audio = mActivity.getAudioController();
        assertEquals("Track 1 of the album", text(R.id.audio_header_text));
        // 181000 ms is 03:01 in a time zone half an hour off the hour too.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            assertEquals("03:01", row(list, 0).duration.getText().toString());
        } finally {
            TimeZone.setDefault(zone);
        }
        // A cancelled tap on "buy" opens nothing; a tap opens the track's purchase page.
        View buy = mActivity.findViewById(R.id.audio_header_buy);
        // DOWN then CANCEL is a press that never completes, so no click fires. DOWN then UP at the
        // same point makes a click.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_CANCEL})
            buy.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
        assertNull(shadowOf(mActivity).getNextStartedActivity());
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            buy.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
        assertEquals("https://api.backend.example/files/buy.html", shadowOf(mActivity).getNextStartedActivity().getDataString());
        // The header's equalizer animation runs only while a track plays.
        AnimationDrawable eq = (AnimationDrawable) mActivity.findViewById(R.id.audio_header_eq).getBackground();

        row(list, 1).play.performClick();
        play();
        assertTrue(audio.isPlaying() && eq.isRunning());
        assertEquals("Song 2", audio.getCurrentServiceTrack().info.title);
        assertEquals("Track 2 of the album", text(R.id.audio_header_text));
        // Child 1 of a row's flipper shows the playing state, and the other rows stay on child 0.
        assertEquals(1, row(list, 1).flipper.getDisplayedChild());
        assertEquals(0, row(list, 0).flipper.getDisplayedChild());

        // A second tap on the same row pauses the track rather than restarting it.
        row(list, 1).play.performClick();
        assertFalse(audio.isPlaying() || eq.isRunning());
        assertEquals(0, row(list, 1).flipper.getDisplayedChild());
        // While paused, the row's eq view stays visible; tapping it stops the track and clears the
        // current track.
        assertEquals(View.VISIBLE, row(list, 1).eq.getVisibility());

        row(list, 1).eq.performClick();
        assertNull(audio.getCurrentServiceTrack());
        assertEquals(View.GONE, row(list, 1).eq.getVisibility());
    }

    @Test
    public void aReopenedPageKeepsTheTrackThePlayingServiceHoldsSelected() throws Exception {
        AdapterView<?> list = rows(open("AUDIO", "AUDIO1", "AUDIO", "source", "itunes:album", "source_id", "id12345"), 3);
        // Starts the third track. Back then closes the page while the bound service keeps playing.
        row(list, 2).play.performClick();
        play();
        mActivity.onBackPressed();
        // The reopened fragment takes its current track from the service, so its header and row
        // show the third track without a new tap.
        ModuleAudioFragment page = (ModuleAudioFragment) openAgain();
        list = rows(page, 3);
        assertEquals("Song 3", page.getCurrentTrack().info.title);
        assertEquals("Track 3 of the album", text(R.id.audio_header_text));
        assertEquals(1, row(list, 2).flipper.getDisplayedChild());
    }

    @Test
    public void audio2RowOpensTheTrackDetail() throws Exception {
        // The AUDIO2 theme opens a track detail on row tap. The source_id here has no "id" prefix.
        AdapterView<?> list = rows(open("AUDIO", "AUDIO2", "AUDIO", "source", "itunes:album", "source_id", "12345"), 3);
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals("Song 2", text(R.id.detail_audio_title));
        assertEquals("Track 2 · ITUNES", text(R.id.detail_audio_position));
    }

    @Test
    public void sourceIsServiceAndTypeElseSoundcloudArtist() {
        mActivity = Robolectric.buildActivity(OAMainActivity.class).setup().get();
        // Each case gives a source string and the expected service and type names.
        // "itunes:podcast" splits on the colon, while the one-part and three-part sources both
        // give SOUNDCLOUD ARTIST, and "radio:album" gives no audio source.
        String[][] cases = {{"itunes:podcast", "ITUNES", "PODCAST"}, {"soundcloud", "SOUNDCLOUD", "ARTIST"},
                {"a:b:c", "SOUNDCLOUD", "ARTIST"}, {"radio:album", null, null}};
        for (String[] c : cases) {
            ModuleAudioFragment page = new ModuleAudioFragment();
            Bundle args = new Bundle();
            args.putString("source", c[0]);
            args.putString("source_id", "id7");
            args.putString("theme", "AUDIO2");
            page.setArguments(args);
            // commitNow attaches the fragment synchronously, so mAudioSource has been read from
            // the arguments before it is checked.
            mActivity.getSupportFragmentManager().beginTransaction().replace(R.id.oa_content_frame, page).commitNow();
            assertEquals(c[1], page.mAudioSource == null ? null : page.mAudioSource.name());
            assertEquals(c[2], page.mAudioSource == null ? null : page.mAudioSource.type.name());
            // In every case, source_id "id7" comes back as "7".
            assertEquals("7", page.obtainSourceFromBundle(args));
        }
    }

    @Test
    public void radioPageIsListedOnceListsTheTracksOfItsRadiosAndPlaysTheTappedOne() throws Exception {
        // An extra RADIO row for the same page gives it two playlists, a .pls and a .m3u, whose
        // tracks are listed together: five rows.
        ContentValues radio = new ContentValues();
        radio.put("page", "p");
        radio.put("url", "https://api.backend.example/files/radio.pls");
        DBManager.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase().insertOrThrow("RADIO", null, radio);
        AdapterView<?> list = rows(open("RADIO", "", "RADIO", "url", "https://api.backend.example/files/radio.m3u"), 5);
        // Two RADIO rows still make one menu entry.
        assertEquals(1, ((ListView) mActivity.findViewById(android.R.id.list)).getAdapter().getCount());
        // Tapping the fifth row plays its stream; tapping it again stops playback.
        list.performItemClick(list.getAdapter().getView(4, null, list), 4, 4);
        play();
        OAMainActivity.AudioController audio = mActivity.getAudioController();
        assertTrue(audio.isPlaying());
        assertEquals("https://api.backend.example/files/stream2.mp3", audio.getCurrentServiceTrack().url_key);
        list.performItemClick(list.getAdapter().getView(4, null, list), 4, 4);
        assertFalse(audio.isPlaying());
    }

    @Test
    public void contactRowsRunTheirActions() {
        // twitter is an empty string, so the contact shows no Twitter action.
        Fragment page = open("CONTACTS", "", "CONTACT", "name", "OA Shop", "mobile", "+34 1", "mail", "shop@example.com",
                "facebook", "oaband", "twitter", "", "address", "1 Main Street", "city", "Madrid");
        assertEquals("OA Shop", text(R.id.contact_name));
        ListView rows = (ListView) mActivity.findViewById(R.id.contact_rows);
        // Four rows, in the order the expected array below follows: map, phone, mail and Facebook.
        assertEquals(4, rows.getAdapter().getCount());
        // Without the telephony feature, the phone row starts nothing.
        rows.performItemClick(null, 1, 1);
        assertNull(shadowOf(mActivity).getNextStartedActivity());
        shadowOf(mActivity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        // The map query joins address and city with plus signs. The mail row's intent has no data
        // string, hence null.
        String[] expected = {"https://maps.google.es/maps?q=1+Main+Street+Madrid+", "tel:+34 1", null, "http://facebook.com/oaband"};
        for (int i = 0; i < 4; i++) {
            rows.performItemClick(null, i, i);
            Intent intent = shadowOf(mActivity).getNextStartedActivity();
            // Each getNextStartedActivity call consumes the intent it returns, so each tap is
            // checked against its own intent.
            assertEquals(expected[i], intent.getDataString());
        }
        Bundle contact = page.getArguments();
        // With an empty twitter value nothing starts; once a handle is set, the action opens that
        // profile's URL.
        DataHelper.performContactAction(ModuleContactFragment.Row.TWITTER, contact, mActivity);
        assertNull(shadowOf(mActivity).getNextStartedActivity());
        contact.putString("twitter", "oanews");
        DataHelper.performContactAction(ModuleContactFragment.Row.TWITTER, contact, mActivity);
        assertEquals("http://twitter.com/oanews", shadowOf(mActivity).getNextStartedActivity().getDataString());
    }

    @Test
    public void biographyPageIsListedOnceAndListsItsFields() {
        // This row plus the one open writes give the page two fields, still under one menu entry.
        ContentValues field = new ContentValues();
        field.put("page", "p");
        field.put("title", "Members");
        field.put("value", "Ann and Bob");
        DBManager.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase().insertOrThrow("BIOGRAPHY_FIELDS", null, field);
        // The biography page's root view is the field list itself.
        ListView fields = (ListView) open("BIOGRAPHY", "", "BIOGRAPHY_FIELDS", "title", "Founded", "value", "2014").getView();
        assertEquals(1, ((ListView) mActivity.findViewById(android.R.id.list)).getAdapter().getCount());
        assertEquals(2, fields.getAdapter().getCount());
        // The field written by open appears at position 1.
        View row = fields.getAdapter().getView(1, null, fields);
        assertEquals("Founded", ((TextView) row.findViewById(R.id.row_contact_label)).getText().toString());
        assertEquals("2014", ((TextView) row.findViewById(R.id.row_contact_value)).getText().toString());
    }
}
