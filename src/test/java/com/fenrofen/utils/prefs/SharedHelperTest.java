/*
 * Checks SharedHelper. A saved value is readable from memory at once, while the write to the
 * preferences file runs later on AsyncTask's serial executor. flush waits on that queue before a
 * test reads the file or calls init again, which reloads from the file. The tests also cover
 * removal seen before the background delete runs, object round trips, and null for objects that
 * cannot be read back.
 */
package com.fenrofen.utils.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SharedHelperTest {

    private Context ctx;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        // Each test starts with the same preferences name; calling init again later rereads what
        // reached the file.
        SharedHelper.init(ctx, "test_prefs");
    }

    /** Waits for the writes queued on the serial executor so far. */
    private static void flush() throws Exception {
        // An empty task: the serial executor runs tasks one at a time in order, so once this one
        // finishes, every write queued before it has finished too.
        FutureTask<Void> done = new FutureTask<Void>(new Runnable() {
            @Override
            public void run() {
            }
        }, null);
        AsyncTask.SERIAL_EXECUTOR.execute(done);
        done.get();
    }

    @Test
    public void savedValueIsReadAtOnceAndReachesTheFile() throws Exception {
        SharedHelper.save(ctx, "k", "v");
        assertEquals("v", SharedHelper.getString(ctx, "k"));
        flush();
        assertEquals("v", ctx.getSharedPreferences("test_prefs", Context.MODE_PRIVATE).getString("k", null));

        SharedHelper.init(ctx, "test_prefs");
        assertEquals("v", SharedHelper.getString(ctx, "k", "def"));
        assertTrue(SharedHelper.contains(ctx, "k"));
    }

    @Test
    public void removeAndDefaults() throws Exception {
        SharedHelper.save(ctx, "k", "v");
        flush();
        // The removal is seen at once, while the background delete still waits behind a write.
        final CountDownLatch gate = new CountDownLatch(1);
        // This task holds the executor until the gate opens, so the delete queued by remove cannot
        // run yet.
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    gate.await();
                } catch (InterruptedException ignored) {
                }
            }
        });
        SharedHelper.remove(ctx, "k");
        // Read while the delete is still queued, which shows the in-memory view has already
        // dropped the key.
        String seen = SharedHelper.getString(ctx, "k");
        // Opened before the assertion so that a failure cannot leave the executor blocked for
        // later tests.
        gate.countDown();
        assertNull(seen);
        flush();
        assertNull(SharedHelper.getString(ctx, "k"));
        SharedHelper.init(ctx, "test_prefs");
        assertFalse(SharedHelper.contains(ctx, "k"));
        assertEquals("def", SharedHelper.getString(ctx, "k", "def"));

        SharedHelper.save(ctx, "a", "1");
        flush();
        // No flush is needed before the read: removeAll is seen at once.
        SharedHelper.removeAll(ctx);
        assertNull(SharedHelper.getString(ctx, "a"));
    }

    @Test
    public void objectsRoundTripAndUnreadableOnesGiveNull() throws Exception {
        ArrayList<String> queue = new ArrayList<String>(Arrays.asList("p1", "p2"));
        SharedHelper.saveObject(ctx, "queue", queue);
        flush();
        SharedHelper.init(ctx, "test_prefs");
        assertEquals(queue, SharedHelper.getObject(ctx, "queue"));

        // A plain Object is not Serializable, so nothing readable is stored and getObject gives
        // null.
        SharedHelper.saveObject(ctx, "bad", new Object());
        flush();
        assertNull(SharedHelper.getObject(ctx, "bad"));
        assertNull(SharedHelper.getObject(ctx, "absent"));
    }
}
