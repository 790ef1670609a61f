/*
 * Drives the app end to end under Robolectric and records each screen it reaches as an image and a
 * text dump. The test brings up the backend and registers the audio service for binding. It runs
 * the splash screen until that screen starts the next activity. Then, for each page name, it
 * builds a fresh main activity, taps the page's menu row, waits for a list of items, taps the
 * first item and saves each step. waitFor advances the main looper while polling a condition, and
 * findRow, findItems and findText walk the decor view tree. Every save numbers its files through
 * mShot, so captures keep the order they were taken in.
 */
package com.oa.client.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.oa.client.model.DBManager;
import com.oa.client.model.table.Page;
import com.oa.client.service.AudioService;
import com.oa.client.ui.OAMainActivity;
import com.oa.client.ui.OASplashActivity;
import com.oa.stubs.backend.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The start (README, "Start"): runs the app under Robolectric against the backend stand-in and
 * writes a PNG and the visible texts of each screen under target/screens/. It asserts nothing.
 * Settings: -Doa.backend.data=folder (default stubs/data), -Doa.pages=Name1,Name2 (default: every
 * page of the definition).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartLauncher {

    /**
     * The path is relative to the working directory of the test run; start() creates it before
     * anything is saved.
     */
    private final File mOut = new File("target/screens");
    /**
     * Shared by every save call and incremented before use, so the first capture is 01-splash, the
     * next 02-main, and so on; the two-digit prefix keeps files sorted in capture order.
     */
    private int mShot;

    @Test
    public void start() throws Exception {
        mOut.mkdirs();
        // The backend is closed in the finally block below, so its server stops even when a step
        // throws.
        Backend backend = Backend.start();
        // Robolectric creates no service for a bind and decodes no audio: the app's playback
        // service is made here for the main screen to bind, and any stream is a 3-minute track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 500));
        // Any bindService for this component name now receives the binder that this set-up service
        // instance returned from onBind(null).
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class),
                Robolectric.setupService(AudioService.class).onBind(null));
        try {
            final Activity splash = Robolectric.buildActivity(OASplashActivity.class).setup().get();
            final Intent[] next = new Intent[1];
            // The lambda stores the intent in a one-element array because a lambda cannot assign a
            // local. If the splash starts nothing within 30 seconds, next[0] stays null, and the
            // run ends after the splash capture.
            waitFor(30000, () -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
            save(splash, "splash");
            if (next[0] == null) return;

            boolean first = true;
            for (String name : pages()) {
                // Each page gets a new main activity started with the splash's intent, so every
                // page begins from the same menu state; the activity is torn down at the end of
                // the iteration.
                ActivityController<OAMainActivity> main = Robolectric.buildActivity(OAMainActivity.class, next[0]).setup();
                // A condition that is always false makes waitFor run the looper for the whole
                // period, here about two seconds, to let loading settle.
                waitFor(2000, () -> false);
                if (first) save(main.get(), "main");
                first = false;
                View decor = main.get().getWindow().getDecorView();
                final TextView row = findRow(decor, name);
                if (row != null) {
                    tap(row);
                    final AdapterView<?>[] items = new AdapterView<?>[1];
                    // Passing the tapped row excludes the menu's own list, so the wait ends only
                    // when a different list with rows is shown. After 20 seconds without one,
                    // items[0] stays null and only the page itself is saved.
                    waitFor(20000, () -> (items[0] = findItems(decor, row)) != null);
                    save(main.get(), name);
                    if (items[0] != null) {
                        // firstItem skips disabled rows such as headers, so the tap lands on a
                        // real item where one is shown.
                        tap(firstItem(items[0]));
                        waitFor(3000, () -> false);
                        save(main.get(), name + "-item");
                    }
                } else {
                    System.out.println("Start: no page named " + name + " in the menu");
                }
                // The activity goes through pause, stop and destroy, like a normal close, before
                // the next iteration builds another one.
                main.pause().stop().destroy();
            }
        } finally {
            backend.close();
        }
    }

    /**
     * Names come from -Doa.pages, split on commas with the spaces around them dropped, e.g. " A ,
     * B" gives [A, B]. Otherwise they are the name column of every tab row in the database, in
     * cursor order.
     */
    private List<String> pages() {
        String given = System.getProperty("oa.pages", "");
        if (!given.trim().isEmpty()) return Arrays.asList(given.trim().split("\\s*,\\s*"));
        List<String> names = new ArrayList<String>();
        Cursor c = DBManager.getInstance(RuntimeEnvironment.getApplication()).getTabs();
        while (c.moveToNext()) names.add(c.getString(c.getColumnIndexOrThrow(Page.NAME.fieldName)));
        c.close();
        return names;
    }

    /** Runs the main looper (moving its clock on) until the condition holds or the time is up. */
    private static void waitFor(long millis, BooleanSupplier done) throws InterruptedException {
        // The deadline is wall-clock time. Each pass moves the looper clock on 50 ms and also
        // sleeps 50 ms of real time so background threads can progress. Because this is a do-while
        // loop, the condition is checked at least once even when millis is zero.
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.getAsBoolean()) return;
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
    }

    /** The page's row in the menu, scrolling the menu to each of its rows in turn. */
    private static TextView findRow(View decor, String name) throws InterruptedException {
        // The visible screen is checked first. Only if the row is absent is the first shown list
        // (found with no exclusion, so normally the menu) scrolled position by position,
        // re-searching after each scroll.
        TextView row = findText(decor, name);
        AdapterView<?> menu = findItems(decor, null);
        for (int i = 0; row == null && menu != null && i < menu.getCount(); i++) {
            menu.setSelection(i);
            waitFor(200, () -> false);
            row = findText(decor, name);
        }
        return row;
    }

    /** A row of a list is tapped through its list, any other view through its clickable parent. */
    private static void tap(View view) {
        // Walks up from the view. The first AdapterView parent takes precedence over any clickable
        // ancestor, so a list row fires the list's item listener.
        for (View v = view; v != null; ) {
            ViewParent parent = v.getParent();
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                // The position and id come from the list itself, so the item listener receives the
                // same values a real tap would give it.
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return;
            }
            if (v.isClickable()) {
                v.performClick();
                return;
            }
            // The walk stops when the parent is not a View, such as the view root; in that case
            // nothing is clicked.
            v = parent instanceof View ? (View) parent : null;
        }
    }

    /** The first shown row that is an item, not a list header such as a profile or a loading row. */
    private static View firstItem(AdapterView<?> list) {
        // Child i shows adapter position getFirstVisiblePosition() + i; e.g. with first visible
        // position 3, child 0 is position 3. When the adapter is not a ListAdapter, the first
        // child is taken. When no shown row is enabled, child 0 is the fallback.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (!(list.getAdapter() instanceof ListAdapter)
                    || ((ListAdapter) list.getAdapter()).isEnabled(list.getFirstVisiblePosition() + i)) return list.getChildAt(i);
        }
        return list.getChildAt(0);
    }

    private static TextView findText(View view, String text) {
        // Matches the whole text exactly, and only on shown views. The search is depth-first in
        // child order, so the first match in that order wins.
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A shown list with rows, other than the menu that holds the page's row. */
    private static AdapterView<?> findItems(View view, View menuRow) {
        // Requiring at least one child means a list that is still empty while loading is not
        // returned. A null menuRow disables the exclusion.
        if (view instanceof AdapterView && view.isShown() && ((AdapterView<?>) view).getChildCount() > 0
                && (menuRow == null || !isAncestor(view, menuRow))) {
            return (AdapterView<?>) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                AdapterView<?> found = findItems(((ViewGroup) view).getChildAt(i), menuRow);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static boolean isAncestor(View ancestor, View view) {
        // Climbs from the view's parent upward and reports whether the given view is found among
        // its ancestors.
        for (ViewParent p = view.getParent(); p != null; p = p.getParent()) {
            if (p == ancestor) return true;
        }
        return false;
    }

    private static void texts(View view, PrintWriter out) {
        // A hidden view skips its whole subtree, so the dump holds only what is on screen.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    private void save(Activity activity, String name) throws Exception {
        // Every character other than letters, digits, underscore and hyphen becomes an underscore;
        // e.g. the third save of "My Page" writes 03-My_Page.png and 03-My_Page.txt.
        String file = String.format("%02d-%s", ++mShot, name.replaceAll("[^A-Za-z0-9_-]", "_"));
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's current laid-out size, and the whole view tree is
        // drawn into it.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        FileOutputStream png = new FileOutputStream(new File(mOut, file + ".png"));
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        png.close();
        // The text file shares the PNG's base name and is written as UTF-8, one line per non-empty
        // shown TextView in tree order.
        PrintWriter out = new PrintWriter(new File(mOut, file + ".txt"), "UTF-8");
        texts(decor, out);
        out.close();
        System.out.println("Start: wrote " + new File(mOut, file + ".png"));
    }
}
