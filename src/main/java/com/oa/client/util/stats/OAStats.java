package com.oa.client.util.stats;

import android.content.Context;
import android.util.Log;

import com.fenrofen.utils.OpenUDID.OpenUDID_manager;
import com.fenrofen.utils.hardware.Device;
import com.fenrofen.utils.prefs.SharedHelper;
import com.fenrofen.utils.stream.Net;

import java.util.ArrayList;

/**
 * Class that manages tracking for the stats module.
 *
 * The class queues all pages tracked while the connection is not
 * available, and sends them the next time a page is tracked with a
 * connection available (or when the stats are initialised with one).
 */
public class OAStats {

    // _______________________________________________ Fields _____________________________________________________

    private static OAStats _INSTANCE;
    private boolean mEnabled;
    private Context mContext;
    private ArrayList<String> mQueue;

    private static final String QUEUE_KEY = "com.oa.client.QUEUE_KEY";
    private static final String API_STATS_URI = "https://stats.appstats.example/api?method=module_use&udid=%s&page=%s";


    // _______________________________________________ Init Methods _______________________________________________

    public static OAStats with(final Context context) {
        // Only the first context is kept; contexts passed on later calls are ignored.
        if (_INSTANCE == null ) {
            synchronized (OAStats.class) {
                _INSTANCE = new OAStats(context);
            }
        }
        return _INSTANCE;
    }

    private OAStats(final Context context) {
        mContext = context;
    }

    public void init(final boolean enabled) {
        mEnabled = enabled;

        // Load the queue if there's any
        mQueue = (ArrayList<String>)SharedHelper.getObject(mContext, QUEUE_KEY);

        // The restored queue is only flushed when enabled and online; otherwise it stays stored.
        if (mQueue == null) mQueue = new ArrayList<String>();
        else if (Device.hasNetworkConnection(mContext)) checkQueue();
    }


    // ______________________________________________ Public Methods ______________________________________________

    private void checkQueue() {
        if (mEnabled) {
            for (final String pageId : mQueue) {
                trackMessage(pageId);
            }
            // The queue is dropped once the requests are started. trackMessage passes no callback,
            // so the outcome of each request is not checked here.
            mQueue.clear();
            SharedHelper.remove(mContext, QUEUE_KEY);
        }
    }

    /**
     * Before init() runs, mEnabled is false, so calls do nothing.
     */
    public synchronized void trackPage(final String pageId) {
        if (mEnabled) {
            if (Device.hasNetworkConnection(mContext)) {
                // Pending pages go out before the new one, so requests start in tracking order.
                checkQueue(); // Just in case
                trackMessage(pageId);
            }
            else queueMessage(pageId);
        }
    }


    // _______________________________________________ Helpers ____________________________________________________

    private void trackMessage(final String pageId) {
        Log.d("OAStats", String.format("Tracking page pageID=%s", pageId));
        final String UDID = OpenUDID_manager.getOpenUDID();
        final String url = String.format(API_STATS_URI, UDID, pageId);
        new Net.AsyncGetRequest(null).execute(url);
    }

    private void queueMessage(final String pageId) {
        Log.d("OAStats", String.format("Queuing page pageID=%s", pageId));
        mQueue.add(pageId);
        // The whole queue is rewritten on every add, so it survives a process restart.
        SharedHelper.saveObject(mContext, QUEUE_KEY, mQueue);
    }
}
