/*
 * Runs OASplashActivity against a local backend that serves definition files from a folder, then
 * checks what reaches the database, OAConfig and the next screen. Each test first clears the
 * DBManager singleton. splash builds the activity and idles the main looper until the activity
 * finishes, hides its progress or times out, and returns the started intent. The tests cover a
 * normal start through to opening a page from the menu, a request whose signature no longer fits,
 * a start without the backend after a stored definition, and replacing the definition only when
 * its metadata changes.
 */
package com.oa.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.fenrofen.utils.stream.Net;
import com.oa.client.R;
import com.oa.client.model.DBManager;
import com.oa.client.model.helper.OAConfig;
import com.oa.client.ui.menu.OAMenuFBStyleFragment;
import com.oa.client.util.api.OARequestInterceptor;
import com.oa.stubs.backend.Backend;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import okhttp3.OkHttpClient;

@RunWith(RobolectricTestRunner.class)
public class OASplashActivityTest {

    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();
    /**
     * A test that closes the backend itself sets this to null, so stopBackend does not close it
     * twice.
     */
    private Backend mBackend;
    /**
     * The last splash that splash() built, kept so a test can read its views after it stops.
     */
    private OASplashActivity mSplash;

    @Before
    public void freshDatabase() throws Exception {
        // The static singleton would otherwise survive from the previous test in the same JVM, and
        // getInstance would hand it back.
        java.lang.reflect.Field instance = DBManager.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void stopBackend() {
        if (mBackend != null) mBackend.close();
    }

    /** Runs the splash until it opens the next screen (returned) or shows its message (null). */
    private Intent splash() throws Exception {
        mSplash = Robolectric.buildActivity(OASplashActivity.class).setup().get();
        // Polls up to 400 × 25 ms, ten seconds. Each round idles the main looper so callbacks
        // posted by background work actually run.
        for (int i = 0; i < 400 && !mSplash.isFinishing()
                && mSplash.findViewById(R.id.splash_progress).getVisibility() == View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // getNextStartedActivity takes the intent off Robolectric's queue; it is null when the
        // splash stayed open.
        return shadowOf(mSplash).getNextStartedActivity();
    }

    private static JSONObject shippedDefinition() throws Exception {
        // Reads the same app.json that the backend serves by default, so assertions compare
        // against the shipped values rather than literals.
        return new JSONObject(new String(Files.readAllBytes(new File("stubs/data/app.json").toPath()), StandardCharsets.UTF_8));
    }

    private static String firstPageName() {
        Cursor c = DBManager.getInstance(RuntimeEnvironment.getApplication()).getTabs();
        // Null when no page is stored, which the tests use to tell whether a definition was saved.
        String name = c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow("name")) : null;
        c.close();
        return name;
    }

    @Test
    public void startStoresDefinitionListsPagesAndOpensOne() throws Exception {
        mBackend = Backend.start(new File("stubs/data"));
        // This is not a debuggable build, so the HTTP log holds no response body.
        final StringBuilder log = new StringBuilder();
        // Collects OkHttp's log messages; it is attached only while the splash runs.
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                log.append(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        Logger.getLogger(OkHttpClient.class.getName()).addHandler(handler);
        Intent next = splash();
        Logger.getLogger(OkHttpClient.class.getName()).removeHandler(handler);
        // No part of the definition, whose top-level key APPCONFIG would appear in a logged body,
        // may reach the log.
        assertFalse(log.toString().contains("APPCONFIG"));
        assertEquals(OAMainActivity.class.getName(), next.getComponent().getClassName());
        JSONObject definition = shippedDefinition();
        JSONObject config = definition.getJSONArray("APPCONFIG").getJSONObject(0);
        // Colour and app url must equal the served APPCONFIG row.
        assertEquals(android.graphics.Color.parseColor(config.getString("color_main")), OAConfig.getColor(OAConfig.Color.MAIN));
        assertEquals(config.getString("app_url"), OAConfig.getAppUrl());
        long server = OAConfig.getServerDate();
        // The server date must lie within 60000 ms of the local clock.
        assertTrue(Math.abs(server - System.currentTimeMillis()) < 60000);

        // The main activity starts from the splash's own intent, as it would in the app.
        OAMainActivity main = Robolectric.buildActivity(OAMainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        android.widget.ListView menu = (android.widget.ListView) main.findViewById(android.R.id.list);
        JSONArray pages = definition.getJSONArray("PAGE");
        java.util.Set<String> names = new java.util.HashSet<String>(), listed = new java.util.HashSet<String>();
        for (int i = 0; i < pages.length(); i++) names.add(pages.getJSONObject(i).getString("name"));
        // Menu entries and page names are compared as sets, so neither order nor duplicates are
        // tested.
        for (int i = 0; i < menu.getCount(); i++) listed.add(((OAMenuFBStyleFragment.MenuItem) menu.getItemAtPosition(i)).name);
        assertEquals(names, listed);

        View row = menu.getChildAt(0);
        TextView first = (TextView) row.findViewById(R.id.oa_menu_title);
        // Clicking the first row must put that row's title into the top bar and show the content
        // frame.
        menu.performItemClick(row, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(first.getText().toString(), ((TextView) main.findViewById(R.id.oa_topbar_title)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.oa_content_frame).getVisibility());
    }

    @Test
    public void wronglySignedDefinitionRequestIsRefused() throws Exception {
        mBackend = Backend.start(new File("stubs/data"));
        // The request leaves signed, then its Date header is changed, so the signature no longer fits.
        Net.setClient(new OkHttpClient.Builder().addInterceptor(new OARequestInterceptor())
                .addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                        .header("Date", "Thu, 01 Jan 2015 00:00:00 +0000").build()))
                .build());
        // No next screen: the splash shows splash_no_definition, and no page is stored.
        assertNull(splash());
        assertEquals(mSplash.getString(R.string.splash_no_definition),
                ((TextView) mSplash.findViewById(R.id.splash_message)).getText().toString());
        assertNull(firstPageName());
    }

    @Test
    public void withoutNetworkTheStoredDefinitionOpens() throws Exception {
        mBackend = Backend.start(new File("stubs/data"));
        // The first run stores the definition. Once the backend is closed, the second run cannot
        // fetch and must open the main screen from the stored copy.
        splash();
        mBackend.close();
        mBackend = null;
        Intent next = splash();
        assertEquals(OAMainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void definitionIsReplacedOnlyWhenItsMetadataChanged() throws Exception {
        // A temporary folder lets the test rewrite app.json between runs; config.json is copied
        // unchanged.
        File data = mTmp.newFolder();
        Files.copy(new File("stubs/data/config.json").toPath(), new File(data, "config.json").toPath());
        JSONObject definition = shippedDefinition();
        String name = definition.getJSONArray("PAGE").getJSONObject(0).getString("name");
        File app = new File(data, "app.json");
        Files.write(app.toPath(), definition.toString().getBytes(StandardCharsets.UTF_8));
        mBackend = Backend.start(data);
        splash();
        assertEquals(name, firstPageName());

        // Renaming a page leaves the APPCONFIG metadata unchanged, so the stored name survives the
        // second run.
        definition.getJSONArray("PAGE").getJSONObject(0).put("name", "Renamed");
        Files.write(app.toPath(), definition.toString().getBytes(StandardCharsets.UTF_8));
        splash();
        assertEquals(name, firstPageName());

        // Changing date_updated changes the metadata, so the third run replaces the stored
        // definition and the rename appears.
        definition.getJSONArray("APPCONFIG").getJSONObject(0).put("date_updated", "1");
        Files.write(app.toPath(), definition.toString().getBytes(StandardCharsets.UTF_8));
        splash();
        assertEquals("Renamed", firstPageName());
    }
}
