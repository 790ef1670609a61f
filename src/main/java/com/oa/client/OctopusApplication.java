/*
 * Application class that stores itself in a static field on creation and sets up shared services:
 * device-family compatibility from resources, the debuggable flag, an OkHttp client with a disk
 * cache handed to Net, and a Picasso singleton. The static accessors read that stored instance;
 * the flag getters return false and getTabletCompat returns null before onCreate has run, while
 * the resource, cache-directory and device-id helpers use the instance without checking it.
 * Debuggable builds also turn on StrictMode logging.
 */
package com.oa.client;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.os.Build;
import android.os.StrictMode;
import android.provider.Settings;
import android.text.TextUtils;

import com.fenrofen.utils.stream.Net;
import com.oa.client.R;
import com.oa.client.util.api.OARequestInterceptor;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

public class OctopusApplication extends Application {

    public static File EXTERNAL_IMAGE_CACHE_DIR;

    private static OctopusApplication mApp;

    private boolean mRtm;
    private boolean mDebug;
    private TabletCompat mTabletCompat;

    public boolean mForceHideAds;

    @SuppressLint("NewApi")
    @Override
    public void onCreate() {
        // Stored before super.onCreate so the static accessors already see this instance during
        // the rest of setup.
        mApp = this;
        super.onCreate();

        Resources resources = getResources();
        mTabletCompat = new TabletCompat(resources.getBoolean(R.bool.isTablet),
                resources.getInteger(R.integer.device_family));
        try {
            // Any failure reading the flags is treated as a non-debuggable build.
            mDebug = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception ignored) {
            mDebug = false;
        }
        // After mDebug, which chooses how much the HTTP client logs.
        initNetClient();

        // RTM is on only when the build is debuggable and the rtm resource is true; both operands
        // are booleans, so & gives the same result as &&.
        mRtm = mDebug & resources.getBoolean(R.bool.rtm);



        Picasso.Builder builder = new Picasso.Builder(getApplicationContext());
        // Image loads run on a fixed pool of 10 threads; registering the builder as the global
        // instance makes later Picasso lookups in the app use it.
        builder.executor(Executors.newFixedThreadPool(10));
        Picasso.setSingletonInstance(builder.build());

        // Only debuggable builds on API 9 or later get StrictMode, and violations are only logged.
        if (mDebug && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                    .detectAll()
                    .penaltyLog()
                    .build());
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                    .detectAll()
                    .penaltyLog()
                    .build());
        }
    }

    private void initNetClient() {
        File cacheDir = getCacheDir();
        File cache = new File(cacheDir, "octopus_cache");
        if (!cache.exists()) {
            //noinspection ResultOfMethodCallIgnored
            cache.mkdirs();
        }
        // 32 * 1024 * 1024 = 33,554,432 bytes of HTTP cache under the app's cache directory.
        Cache cacheFile = new Cache(cache, 32 * 1024 * 1024); //32MB
        // Both timeouts are 30 * 1000 ms = 30 s. The logging interceptor runs first, so it logs
        // the request before OARequestInterceptor alters it. Only debuggable builds log full
        // request and response bodies; release builds log nothing.
        OkHttpClient client = new OkHttpClient.Builder()
                .readTimeout(30 * 1000, TimeUnit.MILLISECONDS)
                .connectTimeout(30 * 1000, TimeUnit.MILLISECONDS)
                .addInterceptor(new HttpLoggingInterceptor()
                        .setLevel(mDebug ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE))
                .addInterceptor(new OARequestInterceptor())
                .cache(cacheFile)
                .build();
        Net.setClient(client);
    }

    public static Context getStaticContext() {
        return mApp;
    }

    public static boolean isRtm() {
        //noinspection SimplifiableIfStatement
        if (mApp == null) return false;
        return mApp.mRtm;
    }

    public static void forceDisableRtm() {
        if (mApp != null) mApp.mRtm = false;
    }

    public static boolean canShowAdverts() {
        // True unless both RTM and force-hide are set: RTM on with force-hide off gives true, both
        // on gives false, and no instance gives false.
        return mApp != null && (!mApp.mRtm || !mApp.mForceHideAds);
    }

    public static void setForceHideAds(boolean force) {
        if (mApp != null) mApp.mForceHideAds = force;
    }

    public static boolean isDebug() {
        return mApp != null && mApp.mDebug;
    }

    public static TabletCompat getTabletCompat() {
        if (mApp != null) {
            return mApp.mTabletCompat;
        }
        return null;
    }

    public static String[] getResourceStringArray(int resource) {
        return mApp.getResources().getStringArray(resource);
    }

    public static String getResourceString(int id) {
        return mApp.getString(id);
    }

    public static String getResourceString(int id, String... format) {
        return mApp.getString(id, format);
    }

    @TargetApi(Build.VERSION_CODES.FROYO)
    public static File getExternalCacheImageDir() {
        // Built on the first call as an "image" folder under the external cache directory, created
        // if missing; later calls return the same stored File.
        if (EXTERNAL_IMAGE_CACHE_DIR == null) {
            synchronized (OctopusApplication.class) {
                EXTERNAL_IMAGE_CACHE_DIR = new File(mApp.getExternalCacheDir(), "image");
                if (!EXTERNAL_IMAGE_CACHE_DIR.exists()) {
                    EXTERNAL_IMAGE_CACHE_DIR.mkdirs();
                }
            }
        }
        return EXTERNAL_IMAGE_CACHE_DIR;
    }

    /**
     * Before API 8 the result is an empty string. Otherwise ANDROID_ID is used when it has at
     * least 2 characters; if not, the hash of Build.SERIAL (API 9 and up, non-empty) or else of
     * the package name is returned as a decimal string, which may be negative.
     */
    public static String getDeviceId_2() {
        String id = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            id = Settings.Secure.getString(mApp.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (TextUtils.isEmpty(id) || id.length() < 2) {
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) && (!TextUtils.isEmpty(android.os.Build.SERIAL))) {
                    id = String.valueOf(android.os.Build.SERIAL.hashCode());
                } else {
                    id = String.valueOf(mApp.getPackageName().hashCode());
                }
            }
        }
        return id;
    }

    /**
     * Combines the isTablet resource with an availability code in which BOTH (3) satisfies both
     * the SMARTPHONE (1) and TABLET (2) checks. isCompatible is true for any tablet whatever the
     * code; a phone is compatible only with code 1 or 3. Example: a tablet with code 1 is
     * compatible but not tablet-compatible.
     */
    public static class TabletCompat {
        public static final int SMARTPHONE = 1;
        public static final int TABLET = 2;
        public static final int BOTH = 3;

        private boolean tablet;
        private int availability;

        public TabletCompat(boolean tablet, int fromResources) {
            this.tablet = tablet;
            availability = fromResources;
        }

        /**
         * Replaces the device_family value read from resources.
         */
        public void forceDevice(int code) {
            availability = code;
        }

        private boolean isTabletAvailable() {
            return availability == TABLET || availability == BOTH;
        }

        private boolean isSmartphoneAvailable() {
            return availability == SMARTPHONE || availability == BOTH;
        }

        private boolean isSmartphoneCompatible() {
            return !tablet && isSmartphoneAvailable();
        }

        public boolean isTabletCompatible() {
            return tablet && isTabletAvailable();
        }

        public boolean isCompatible() {
            return tablet || isSmartphoneCompatible();
        }
    }
}
