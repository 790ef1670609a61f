/*
 * Checks that OAStats keeps pages it tracked while offline and sends them later. Connectivity is
 * switched through Robolectric's ConnectivityManager shadow. Each test then polls the Backend
 * started from stubs/data for its "module_use" records to see which pages arrived. restart clears
 * the static singletons of OAStats and SharedHelper, so the next with() builds new objects from
 * stored state, which simulates a new process.
 */
package com.oa.client.util.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.fenrofen.utils.prefs.SharedHelper;
import com.oa.stubs.backend.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OAStatsTest {

    private final Context mApp = RuntimeEnvironment.getApplication();
    private Backend mBackend;

    @Before
    public void start() throws Exception {
        // Clearing the singletons first keeps a queue left by an earlier test in the same JVM out
        // of this one.
        restart();
        mBackend = Backend.start(new File("stubs/data"));
    }

    @After
    public void stop() {
        mBackend.close();
    }

    /** A new process: the singletons are made again from the stored preferences. */
    private static void restart() throws Exception {
        // Setting a static field to null makes the next with() call create a new instance.
        for (Field f : new Field[]{OAStats.class.getDeclaredField("_INSTANCE"), SharedHelper.class.getDeclaredField("_INSTANCE")}) {
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    private void online(boolean connected) {
        // The active network becomes Wi-Fi, subtype 0, available, and either connected or
        // disconnected, depending on the flag.
        shadowOf(mApp.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    /** The pages the stats host has recorded, after letting pending work run for a while. */
    private List<String> sentPages(int expected) throws Exception {
        List<String> pages = new ArrayList<String>();
        // Each round runs pending main-looper work, then sleeps so background sends can reach the
        // server, then rebuilds the list from all records so far. It stops after 100 rounds (about
        // 2 s of sleep) or once at least the expected count has arrived.
        for (int i = 0; i < 100 && pages.size() < expected; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            pages.clear();
            // A record reads like "udid=...&page=3". The greedy pattern removes everything up to
            // the last "page=", which leaves "3".
            for (String record : mBackend.records("module_use")) pages.add(record.replaceAll(".*page=", ""));
        }
        // Sorting makes the assertions independent of the order in which the queued sends arrive.
        Collections.sort(pages);
        return pages;
    }

    @Test
    public void pagesTrackedOfflineAreSentWithTheNextPageOnline() throws Exception {
        online(false);
        OAStats stats = OAStats.with(mApp);
        stats.init(true);
        stats.trackPage("1");
        stats.trackPage("2");
        // With nothing arriving, this waits all 100 rounds, which gives any send made while
        // offline time to show up.
        assertTrue(sentPages(1).isEmpty());
        online(true);
        stats.trackPage("3");
        // The two offline pages are expected to go out together with page 3.
        assertEquals(Arrays.asList("1", "2", "3"), sentPages(3));
    }

    @Test
    public void queueOutlivesTheProcessAndIsSentAtInit() throws Exception {
        online(false);
        OAStats.with(mApp).init(true);
        OAStats.with(mApp).trackPage("7");
        // The result is ignored. The call only lets pending work settle before the restart.
        sentPages(1);
        restart();
        online(true);
        OAStats.with(mApp).init(true);
        // After the restart only init runs, so page 7 can arrive only if the queue was stored.
        assertEquals(Arrays.asList("7"), sentPages(1));
    }
}
