package com.fenrofen.utils.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Process-wide wrapper around one SharedPreferences file with an in-memory string cache. Writes
 * update the cache at once and reach the file later on an AsyncTask, so reads go through the cache
 * first.
 */
public final class SharedHelper {

    private static final String DEF_SHARED_PREFERENCES_NAME = "sharedprefs";

    private static SharedHelper _INSTANCE = null;

    private static String _sharedPreferencesName = DEF_SHARED_PREFERENCES_NAME;

    private SharedPreferences       mPrefs;
    /**
     * A WeakHashMap may drop entries whose keys are no longer referenced elsewhere, so every read
     * treats a miss as "check the file". It is synchronized because background saves fill it too.
     */
    private Map<String, String> mPrefsCache;

    private SharedHelper(final Context context) {
        mPrefs = context.getSharedPreferences(_sharedPreferencesName, Context.MODE_PRIVATE);
        mPrefsCache = Collections.synchronizedMap(new WeakHashMap<String, String>());
    }

    public static synchronized void init(final Context context, final String sharedPrefsName) {
        _INSTANCE = null;
        // The name must be set before getInstance runs, because the constructor reads it when
        // opening the preferences file.
        _sharedPreferencesName = sharedPrefsName;
        getInstance(context);
    }

    public static synchronized void init(final Context context) {
        getInstance(context);
    }

    private static synchronized SharedHelper getInstance(final Context context) {
        if (_INSTANCE == null) {
            _INSTANCE = new SharedHelper(context);
            // Must follow the assignment above: reloadSharedValues calls getInstance, which would
            // otherwise build another instance and recurse.
            reloadSharedValues(context);
        }

        return _INSTANCE;
    }

    /**
     * Remove value from sharedPreferences
     * 
     * @param ctx
     * @param key
     */
    public static void remove(final Context ctx, final String key) {
        // The cache and the in-memory preferences are cleared first so reads see the removal
        // before the background commit runs.
        getInstance(ctx).mPrefsCache.remove(key);
        getInstance(ctx).mPrefs.edit().remove(key).apply();
        new AsyncTaskManager(ctx, Action.DELETE).execute(key);
    }

    /**
     * Save key, value in sharedPreferences
     * 
     * @param ctx
     * @param key
     * @param value
     */
    public static void save(final Context ctx, final String key, final String value) {
        // The cache is written first so an immediate getString returns the new value even though
        // the file is committed later.
        getInstance(ctx).mPrefsCache.put(key, value);

        new AsyncTaskManager(ctx, Action.SAVE_VALUE).execute(key, value);
    }

    /**
     * Save object in shared preferences. If the object doesn't implement
     * Serializable the error is logged and nothing is saved
     * 
     * @param ctx
     * @param key
     * @param object
     */
    public static void saveObject(final Context ctx, final String key, final Object object) {
        // Serialization and the cache update both happen in the background task. A getObject call
        // made straight after may still see the previous value.
        new AsyncTaskManager(ctx, Action.SAVE_OBJECT).execute(key, object);
    }

    /**
     * Checks if a key exists
     * 
     * @param ctx
     * @param key
     * @return true if key exists
     */
    public static boolean contains(final Context ctx, final String key) {
        // The cache is checked first because a pending save may not be on disk yet.
        return getInstance(ctx).mPrefsCache.containsKey(key) || getInstance(ctx).mPrefs.contains(key);
    }

    /**
     * Get object stored in shared preferences
     * 
     * @param ctx
     * @param key
     * @return the object saved in shared preferences or null if the object
     *         cannot be unserialized
     */
    public static Object getObject(final Context ctx, final String key) {
        Object obj = null;
        try {
            // A missing key (null string), invalid Base64 or unreadable serialized data all end in
            // the catch below, and the method returns null.
            byte[] rawObject = Base64.decode(getString(ctx, key), Base64.DEFAULT);

            final ByteArrayInputStream bais = new ByteArrayInputStream(rawObject);
            final ObjectInputStream ois = new ObjectInputStream(bais);

            obj = ois.readObject();

            ois.close();
        } catch (Exception e) {
            error("getObjectForKey", e, false);
        }

        return obj;
    }

    /**
     * Get string stored in shared preferences
     * @param ctx
     * @param key
     */
    public static String getString(final Context ctx, final String key) {
        final SharedHelper shared = getInstance(ctx);

        String ret = shared.mPrefsCache.get(key);
        // On a cache miss the value is read from disk and put back into the cache.
        if (ret == null && shared.mPrefs.contains(key)) {
            ret = shared.mPrefs.getString(key, null);

            shared.mPrefsCache.put(key, ret);
        }

        return ret;
    }

    public static String getString(final Context ctx, final String key, final String defValue) {
        final SharedHelper shared = getInstance(ctx);

        String ret = shared.mPrefsCache.get(key);
        if (ret == null && shared.mPrefs.contains(key)) {
            ret = shared.mPrefs.getString(key, null);

            shared.mPrefsCache.put(key, ret);
        }

        // The default covers both an absent key and a key stored with a null value.
        if (ret == null) {
            ret = defValue;
        }

        return ret;
    }

    /**
     * Remove all data from shared preferences
     */
    public static void removeAll(final Context ctx) {
        final SharedHelper shared = getInstance(ctx);

        shared.mPrefsCache.clear();
        // Unlike save and remove, this commits on the calling thread.
        SharedPreferences.Editor editor = shared.mPrefs.edit();
        editor.clear();
        editor.commit();
    }

    private static void reloadSharedValues(final Context ctx) {
        final SharedHelper shared = getInstance(ctx);

        shared.mPrefsCache.clear();

        final Map<String, ?> items = shared.mPrefs.getAll();
        for (final Map.Entry<String, ?> entry : items.entrySet()) {
            // Every stored value must be a String. Any other type in this preferences file throws
            // ClassCastException here.
            shared.mPrefsCache.put(entry.getKey(), (String) entry.getValue());
        }
    }

    /**
     * verbose chooses whether the stack trace is logged along with the message.
     */
    static void error(final String msg, final Exception e, final boolean verbose) {
        final String TAG = "SharedHelper";
        if (verbose) {
            Log.e(TAG, msg, e);
        } else {
            Log.e(TAG, msg);
        }
    }

    private enum Action {
        SAVE_VALUE, SAVE_OBJECT, DELETE;
    }

    /**
     * Runs one write off the calling thread. params[0] is always the key, and params[1] is the
     * value or the object to serialize.
     */
    private static class AsyncTaskManager extends android.os.AsyncTask<Object, Integer, Void> {

        private Action       mAction;
        private SharedHelper mShared;

        public AsyncTaskManager(final Context ctx, final Action action) {
            mAction = action;
            mShared = getInstance(ctx);
        }

        @Override
        protected Void doInBackground(final Object... params) {
            switch (mAction) {
                case SAVE_OBJECT:
                    try {
                        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        final ObjectOutputStream oos = new ObjectOutputStream(baos);
                        oos.writeObject(params[1]);
                        oos.close();

                        // The Base64 text replaces the object in params, so the SAVE_VALUE branch
                        // below writes the string form.
                        params[1] = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
                        mShared.mPrefsCache.put((String) params[0], (String) params[1]);
                    } catch (IOException e) {
                        // NotSerializableException is an IOException, so a non-serializable object
                        // is logged and nothing is written.
                        error("Error while saving object on disk", e, false);
                        break;
                    }

                    // serialized object is stored like a plain value
                case SAVE_VALUE:
                    final SharedPreferences.Editor editor = mShared.mPrefs.edit();
                    editor.putString((String) params[0], (String) params[1]);
                    // commit() blocks, but here it runs on the task's background thread.
                    editor.commit();
                    break;

                case DELETE:
                    final SharedPreferences.Editor editor2 = mShared.mPrefs.edit();
                    editor2.remove((String) params[0]);
                    editor2.commit();
                    break;
            }

            return null;
        }
    }
}
