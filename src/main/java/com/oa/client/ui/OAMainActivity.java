/*
 * The main screen keeps three frames, for the menu, the open page's module screen and the detail
 * screen, and switches their visibility as pages and details open and close. openPage reads a menu
 * entry's row through getPageArguments and puts the tab's module fragment in the content frame.
 * showDetail fills the detail frame, and onBackPressed unwinds the detail, then the page, then the
 * activity. Fragments reach the top bar through showShareButton, addTopbarButton and
 * setRefreshing, and reach playback through the AudioController, which stays bound to AudioService
 * from onCreate to onDestroy. mDetailInBackStack, set by each showDetail, decides whether one Back
 * press stops after closing the detail.
 */
package com.oa.client.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fenrofen.utils.Misc;
import com.oa.client.R;
import com.oa.client.model.DBManager;
import com.oa.client.model.OATab;
import com.oa.client.model.Track;
import com.oa.client.model.helper.OAConfig;
import com.oa.client.model.table.Page;
import com.oa.client.service.AudioService;
import com.oa.client.ui.detail.DetailAudioFragment;
import com.oa.client.ui.detail.DetailEventFragment;
import com.oa.client.ui.detail.DetailFacebookFragment;
import com.oa.client.ui.detail.DetailGplusFragment;
import com.oa.client.ui.detail.DetailPictureFragment;
import com.oa.client.ui.detail.DetailRssFragment;
import com.oa.client.ui.detail.DetailTwitterFragment;
import com.oa.client.ui.detail.DetailVideoFragment;
import com.oa.client.ui.detail.Reloadable;
import com.oa.client.ui.detail.Shareable;
import com.oa.client.ui.menu.OAMenuFBStyleFragment;
import com.oa.client.ui.module.ModuleAudioFragment;
import com.oa.client.ui.module.ModuleBiographyFragment;
import com.oa.client.ui.module.ModuleContactFragment;
import com.oa.client.ui.module.ModuleFacebookFragment;
import com.oa.client.ui.module.ModuleGplusFragment;
import com.oa.client.ui.module.ModulePicturesFragment;
import com.oa.client.ui.module.ModuleRadioFragment;
import com.oa.client.ui.module.ModuleRssFragment;
import com.oa.client.ui.module.ModuleTwitterFragment;
import com.oa.client.ui.module.ModuleVideoFragment;
import com.oa.client.ui.module.coupons.CouponsFragment;
import com.oa.client.ui.module.events.ModuleEventsFragment;
import com.oa.client.util.gcm.GcmUtils;
import com.oa.client.util.stats.OAStats;
import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * The main screen: the menu of pages, the module screen of the page opened, the detail screen
 * above it, and the top bar (title, module buttons, refreshing indicator, share button).
 * Back closes the detail, then the page, then the app.
 */
public class OAMainActivity extends FragmentActivity {

    /**
     * Endpoint handed to GcmUtils.register together with the API key and the app id.
     */
    private static final String PUSH_SERVER_URL = "https://push.notify-server.example/";

    private View mMenuFrame, mContentFrame, mDetailFrame, mShareButton;
    private TextView mTitle;
    private ViewGroup mTopbarButtons;
    /**
     * The fragment whose share() the share button calls; only this same fragment can hide the
     * button again, through hideShareButton.
     */
    private Fragment mShareOwner;
    /**
     * Set by every showDetail that gets past its null check and read by onBackPressed; closeDetail
     * never resets it.
     */
    private boolean mDetailInBackStack;
    /**
     * One controller per activity: bound in onCreate, unbound in onDestroy, and handed to
     * fragments by getAudioController.
     */
    private final AudioController mAudioController = new AudioController();

    /**
     * The module screen of each page type; MENU, which is no page, gets none.
     */
    protected Fragment newModuleFragment(OATab tab) {
        // TWITTER and MYFAVORITETOPIC share the Twitter module. Any tab not listed falls to
        // default, and openPage then clears the content frame instead of filling it.
        switch (tab) {
            case TWITTER:
            case MYFAVORITETOPIC:
                return new ModuleTwitterFragment();
            case VIDEOS:
                return new ModuleVideoFragment();
            case GOOGLE_PLUS:
                return new ModuleGplusFragment();
            case PHOTOS:
                return new ModulePicturesFragment();
            case AUDIO:
                return new ModuleAudioFragment();
            case RADIO:
                return new ModuleRadioFragment();
            case CONTACTS:
                return new ModuleContactFragment();
            case BIOGRAPHY:
                return new ModuleBiographyFragment();
            case RSS:
                return new ModuleRssFragment();
            case FACEBOOK:
                return new ModuleFacebookFragment();
            case EVENTS:
                return new ModuleEventsFragment();
            case COUPONS:
                return new CouponsFragment();
            default:
                return null;
        }
    }

    /**
     * The detail screen of each tab; a tab without one gets none.
     */
    protected Fragment newDetailFragment(OATab tab) {
        // Tabs not listed here, such as RADIO, CONTACTS, BIOGRAPHY and COUPONS, fall to default,
        // and showDetail then returns without showing anything.
        switch (tab) {
            case TWITTER:
            case MYFAVORITETOPIC:
                return new DetailTwitterFragment();
            case VIDEOS:
                return new DetailVideoFragment();
            case GOOGLE_PLUS:
                return new DetailGplusFragment();
            case PHOTOS:
                return new DetailPictureFragment();
            case AUDIO:
                return new DetailAudioFragment();
            case RSS:
                return new DetailRssFragment();
            case FACEBOOK:
                return new DetailFacebookFragment();
            case EVENTS:
                return new DetailEventFragment();
            default:
                return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Opened without the splash (a process brought back at this screen): the restored screens
        // need the stored configuration too.
        if (!OAConfig.isLoaded()) OAConfig.load(getApplicationContext());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.oa_main_activity);
        mMenuFrame = findViewById(R.id.oa_menu_frame);
        mContentFrame = findViewById(R.id.oa_content_frame);
        mDetailFrame = findViewById(R.id.oa_detail_frame);
        mTitle = (TextView) findViewById(R.id.oa_topbar_title);
        mTopbarButtons = (ViewGroup) findViewById(R.id.oa_topbar_buttons);
        mShareButton = findViewById(R.id.oa_share_button);
        mShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mShareOwner instanceof Shareable) ((Shareable) mShareOwner).share();
            }
        });

        OAStats.with(getApplicationContext()).init(true);
        // The menu is added only on a fresh start; after a restore the fragment manager has
        // already put back the fragments it held.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.oa_menu_frame, new OAMenuFBStyleFragment()).commit();
        }
        // Registration runs on its own thread, so onCreate does not wait for the network.
        registerPush();
        mAudioController.bind(this);
    }

    @Override
    protected void onDestroy() {
        // Unbinding first clears the service's listener, so the service stops calling into this
        // activity's screens before the activity is torn down.
        mAudioController.unbind();
        super.onDestroy();
    }

    /**
     * Opens a menu entry: its module screen gets the module row (with the page's name, icon, type
     * and themes) as arguments.
     */
    public void openPage(OAMenuFBStyleFragment.MenuItem item) {
        // OATab.valueOf throws IllegalArgumentException when the menu entry's type is not a
        // constant name.
        OATab tab = OATab.valueOf(item.type);
        Bundle args = getPageArguments(item);
        // When the row is gone, the screen stays as it was: no page tracking, and an open detail
        // stays open.
        if (args == null) return;

        OAStats.with(getApplicationContext()).trackPage(item.pageId);
        // Any open detail is removed first, so it never sits over another page's module.
        closeDetail();
        Fragment module = newModuleFragment(tab);
        // Read before the transaction, so it is the old module that gets removed when the new tab
        // has no module screen.
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.oa_content_frame);
        if (module != null) {
            module.setArguments(args);
            // commitNow puts the fragment in place synchronously, before the title and frame
            // visibility change.
            getSupportFragmentManager().beginTransaction().replace(R.id.oa_content_frame, module).commitNow();
        } else if (current != null) {
            getSupportFragmentManager().beginTransaction().remove(current).commitNow();
        }
        mTitle.setText(item.name);
        mMenuFrame.setVisibility(View.GONE);
        mContentFrame.setVisibility(View.VISIBLE);
    }

    /**
     * The arguments of a menu entry's module screen: its module row (with the page's name and
     * icon), type and themes; null when the row is gone.
     */
    public Bundle getPageArguments(OAMenuFBStyleFragment.MenuItem item) {
        Bundle args = null;
        // Reads every row of the tab's module table for this page and keeps the one whose _id
        // equals item.order. For example, with order 7 the row with _id 7 becomes the arguments.
        // If no row matches, null is returned.
        Cursor c = DBManager.getInstance(this).getDataFromPage(getTableName(OATab.valueOf(item.type)), item.pageId, null);
        while (c.moveToNext()) {
            if (c.getLong(c.getColumnIndex("_id")) == item.order) {
                args = Misc.getBundleFromCursor(c);
                break;
            }
        }
        c.close();
        if (args == null) return null;
        // The type always comes from the menu entry. The themes only fill gaps, so a row that has
        // its own THEME keeps it and the menu's theme is ignored.
        args.putString(Page.TYPE.fieldName, item.type);
        if (!args.containsKey(Page.THEME.fieldName)) args.putString(Page.THEME.fieldName, item.theme);
        if (!args.containsKey(Page.TABLET_THEME.fieldName)) args.putString(Page.TABLET_THEME.fieldName, item.tabletTheme);
        return args;
    }

    private static String getTableName(OATab tab) {
        try {
            // Reads the static _tablename field of the class the tab references. Any failure, such
            // as a null class or a missing field, is rethrown as an IllegalStateException naming
            // the tab.
            return (String) tab.getReferencedTable().getDeclaredField("_tablename").get(null);
        } catch (Exception e) {
            throw new IllegalStateException("No table for " + tab, e);
        }
    }

    public void showDetail(OATab tab, Bundle data, boolean addToBackStack) {
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.oa_detail_frame);
        Fragment detail = newDetailFragment(tab);
        // A tab without a detail screen returns before mDetailInBackStack or the frame's
        // visibility change.
        if (detail == null) return;
        // Writes into the caller's bundle, so the fragment's getTab() finds the type even when the
        // caller left it out.
        if (!data.containsKey(Page.TYPE.fieldName)) data.putString(Page.TYPE.fieldName, tab.name());
        // When the shown detail is of the same class and is Reloadable, it takes the new data in
        // place and the fragment just created is dropped. Any other case replaces the shown
        // fragment with the new one.
        if (current != null && current.getClass() == detail.getClass() && current instanceof Reloadable) {
            ((Reloadable) current).reload(data);
        } else {
            detail.setArguments(data);
            getSupportFragmentManager().beginTransaction().replace(R.id.oa_detail_frame, detail).commitNow();
        }
        mDetailInBackStack = addToBackStack;
        mDetailFrame.setVisibility(View.VISIBLE);
    }

    public void hideDetail() {
        closeDetail();
    }

    /**
     * Hides the frame even when it is empty. It returns true only when a fragment was actually
     * removed, which onBackPressed relies on.
     */
    private boolean closeDetail() {
        Fragment detail = getSupportFragmentManager().findFragmentById(R.id.oa_detail_frame);
        mDetailFrame.setVisibility(View.GONE);
        if (detail == null) return false;
        getSupportFragmentManager().beginTransaction().remove(detail).commitNow();
        return true;
    }

    @Override
    public void onBackPressed() {
        // For example, a detail shown with addToBackStack true is closed and the press ends there.
        // A detail shown with false is closed, and the same press also leaves the page for the
        // menu.
        boolean inBackStack = mDetailInBackStack;
        if (closeDetail() && inBackStack) return;
        // A visible content frame means a page is open, so Back returns to the menu and restores
        // the app name as the title.
        if (mContentFrame.getVisibility() == View.VISIBLE) {
            Fragment current = getSupportFragmentManager().findFragmentById(R.id.oa_content_frame);
            if (current != null) getSupportFragmentManager().beginTransaction().remove(current).commitNow();
            mContentFrame.setVisibility(View.GONE);
            mMenuFrame.setVisibility(View.VISIBLE);
            mTitle.setText(R.string.app_name);
        } else {
            // Only with the menu showing does Back reach the default handling, which finishes the
            // activity.
            super.onBackPressed();
        }
    }

    /**
     * Shows the share button for the given screen; a tap calls its Shareable.share().
     */
    public void showShareButton(Fragment owner) {
        // A later owner takes the button over; the earlier owner's hideShareButton call then does
        // nothing.
        mShareOwner = owner;
        mShareButton.setVisibility(View.VISIBLE);
    }

    public void hideShareButton(Fragment owner) {
        // Compared by identity, so a fragment can hide the button only while it still owns it.
        if (mShareOwner == owner) {
            mShareOwner = null;
            mShareButton.setVisibility(View.GONE);
        }
    }

    /**
     * Adds a module's button to the top bar, in place of the one under the same key.
     */
    public void addTopbarButton(View.OnClickListener listener, String key, int drawable) {
        // Removing first keeps at most one button per key. The key is the view tag that
        // findViewWithTag looks for.
        removeTopbarButton(key);
        ImageButton button = new ImageButton(this);
        button.setImageResource(drawable);
        button.setTag(key);
        button.setOnClickListener(listener);
        mTopbarButtons.addView(button);
    }

    public void removeTopbarButton(String key) {
        View button = mTopbarButtons.findViewWithTag(key);
        if (button != null) mTopbarButtons.removeView(button);
    }

    public void setRefreshing(boolean refreshing) {
        // The progress view is looked up on every call rather than kept in a field.
        findViewById(R.id.oa_topbar_progress).setVisibility(refreshing ? View.VISIBLE : View.GONE);
    }

    public AudioController getAudioController() {
        return mAudioController;
    }

    /**
     * Registers this install for push messages and marks them read, off the main thread.
     */
    private void registerPush() {
        // The first metadata entry is used as the app id. With none stored, no registration is
        // attempted.
        final String appId = DBManager.getInstance(this).getAppMetadata()[0];
        if (appId == null) return;
        final String key = getString(R.string.oa_api_key);
        final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // gcm.register blocks on the network, so it cannot run on the main thread. Any exception
        // in this thread is only logged.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String regId = gcm.register(appId);
                    // Messages are marked read only after the push server has accepted the
                    // registration id.
                    if (GcmUtils.register(PUSH_SERVER_URL, key, appId, regId)) {
                        GcmUtils.readAllMessages(key, regId);
                    }
                } catch (Exception e) {
                    Log.w("OAMainActivity", "Push registration failed", e);
                }
            }
        }, "push-registration").start();
    }

    /**
     * The audio of the screens: the app's playback service (AudioService), bound while the main
     * screen lives; it tells the listening screen when its track plays, pauses or stops. A track
     * asked for before the service is connected plays once it is.
     */
    public static class AudioController implements ServiceConnection {

        public interface Listener {
            public void onPlaying(Track track, boolean isPlaying);

            public void onStopped();
        }

        /**
         * The application context, so the binding holds no reference to the activity.
         */
        private Context mContext;
        private AudioService mService;
        /**
         * A track asked for while the service was unconnected. onServiceConnected plays it, and
         * that play call clears it.
         */
        private Track mPending;
        private Listener mListener;

        /**
         * Given to the service once, when it connects. Screens swap mListener without touching the
         * service, and events arriving while mListener is null are dropped.
         */
        private final Listener mRelay = new Listener() {
            @Override
            public void onPlaying(Track track, boolean isPlaying) {
                if (mListener != null) mListener.onPlaying(track, isPlaying);
            }

            @Override
            public void onStopped() {
                if (mListener != null) mListener.onStopped();
            }
        };

        void bind(Context context) {
            mContext = context.getApplicationContext();
            // BIND_AUTO_CREATE creates the service for the binding, so it exists before any play
            // call has started it.
            mContext.bindService(new Intent(mContext, AudioService.class), this, Context.BIND_AUTO_CREATE);
        }

        void unbind() {
            if (mService != null) mService.setListener(null);
            mService = null;
            mContext.unbindService(this);
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Any other binder is ignored, so mService stays null and play keeps queuing.
            if (!(binder instanceof AudioService.LocalBinder)) return;
            mService = ((AudioService.LocalBinder) binder).getService();
            mService.setListener(mRelay);
            // Plays a track asked for during the wait. play then finds mService set and clears
            // mPending.
            if (mPending != null) play(mPending);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        public void setListener(Listener listener) {
            mListener = listener;
        }

        public Track getCurrentServiceTrack() {
            return mService != null ? mService.getTrack() : null;
        }

        public boolean isPlaying() {
            return mService != null && mService.isPlaying();
        }

        public void play(Track track) {
            if (track == null) return;
            // A track is remembered only while unconnected. Once connected, each play clears the
            // slot, so a reconnect cannot replay an old request.
            mPending = mService == null ? track : null;
            if (mService != null) {
                // Starting the service as well as binding it keeps it running after unbind, so
                // playback outlives the screen; AudioService.stop ends it with stopSelf.
                mContext.startService(new Intent(mContext, AudioService.class));
                mService.play(track);
            }
        }

        public void pause() {
            if (mService != null) mService.pause();
        }

        public void stop() {
            // Clearing the pending track means a stop before the connection cancels a queued play.
            mPending = null;
            if (mService != null) mService.stop();
        }
    }
}
