package com.oa.client;

import com.fenrofen.utils.prefs.SharedHelper;
import com.oa.client.model.DBManager;
import com.oa.client.model.helper.OAConfig;
import com.oa.client.util.stats.OAStats;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;

/**
 * Robolectric picks this class for every test (the manifest's application with "Test" in front).
 * A real process runs OctopusApplication.onCreate once; Robolectric runs it for each test in one
 * JVM, so the singletons of the previous test are cleared first, then the real onCreate runs.
 */
public class TestOctopusApplication extends OctopusApplication {

    @Override
    public void onCreate() {
        try {
            // The app's singletons too: each test has a new application and a new database.
            for (Field singleton : new Field[]{Picasso.class.getDeclaredField("singleton"),
                    DBManager.class.getDeclaredField("INSTANCE"), OAStats.class.getDeclaredField("_INSTANCE"),
                    SharedHelper.class.getDeclaredField("_INSTANCE")}) {
                singleton.setAccessible(true);
                singleton.set(null, null);
            }
            // And OAConfig holds no server time yet, as in a new process.
            Field received = OAConfig.class.getDeclaredField("sReceivedAt");
            received.setAccessible(true);
            received.setLong(null, -1);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
