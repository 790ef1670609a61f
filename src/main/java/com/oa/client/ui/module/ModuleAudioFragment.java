/*
 * Shows a grid of audio tracks from an iTunes or SoundCloud source, with an optional now-playing
 * header and play controls. The fragment arguments choose the service, the source type and the id;
 * initSource parses them and starts an offline load and an online load. getData optionally
 * downloads the track list into the AUDIO_TRACK table, tagging each row with the source id, and
 * always answers with a local query for that id. refreshData binds the resulting cursor to the
 * adapter, picks the current track, fills the header and prepares the share text. The adapter
 * reports row presses back through AudioAdapterComm, which drives the audio controller.
 */
package com.oa.client.ui.module;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.fenrofen.utils.Misc;
import com.fenrofen.utils.Objects;
import com.fenrofen.utils.db.SQLiteTransaction;
import com.fenrofen.utils.db.Table;
import com.fenrofen.utils.stream.Net;
import com.oa.client.R;
import com.oa.client.model.DBManager;
import com.oa.client.model.Holder;
import com.oa.client.model.OAThemes;
import com.oa.client.model.Track;
import com.oa.client.model.helper.OAConfig;
import com.oa.client.model.table.module.AudioTables;
import com.oa.client.ui.detail.Shareable;
import com.oa.client.ui.module.base.OAPullableViewFragment;
import com.oa.client.util.Debug;
import com.oa.client.widget.adapter.types.AudioTypeAdapter;
import com.oa.client.widget.view.AdvancedImageView;
import com.oa.client.widget.view.twowaygridview.TwoWayGridView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ModuleAudioFragment extends OAPullableViewFragment implements Shareable {

    /**
     * Created on the first non-empty load and reused afterwards; cleared in onDestroy.
     */
    AudioTypeAdapter mAdapter;

    /**
     * Its views are filled only when the header stub is inflated, which happens only on phones
     * with the AUDIO1 theme.
     */
    private final Holder.AudioHolder mHeaderHolder = new Holder.AudioHolder();

    protected AudioSource mAudioSource;

    /**
     * The service is the enum constant, and the source type is held in a mutable field on that
     * constant. As a result, every holder of the same constant sees the last type assigned by
     * initSource.
     */
    public static enum AudioSource {
        ITUNES, SOUNDCLOUD;

        SourceType type;

        public static enum SourceType {
            ALBUM, ARTIST, PODCAST;
        }
    }

    /**
     * Callbacks the adapter uses to report row and button presses and to ask about the playing
     * state of a row.
     */
    private AudioAdapterComm mAdapterComm = new AudioAdapterComm() {

        @Override
        public void onTrackPressed(Track t) {
            updateHeader(t);
            setCurrentTrack(t);
            if (!checkTrack()) {
                doAudioPlay();
            } else {
                doAudioPause();
            }
        }

        @Override
        public void onStopPressed() {
            doAudioStop();
        }

        @Override
        public void onPausePressed() {
            onTrackPressed(getCurrentTrack());
        }

        @Override
        public Boolean checkRowTrack(Track t) {
            Track track = getAudioController().getCurrentServiceTrack();
            if (track != null && track.equals(t)) {
                return getAudioController().isPlaying();
            } else {
                return null;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The controller flag and the portrait lock for phone AUDIO1 are both set before the base
        // onCreate runs.
        setAudioControllerEnabled(true);
        if (!isTablet() && mTheme == OAThemes.AudioTheme.AUDIO1) {
            lockOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public View createModuleView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.pullable_grid_layout, container, false);
        mPullableView = (PullToRefreshBase<?>) rootView.findViewById(R.id.pullableView);
        return rootView;
    }

    @Override
    public void moduleViewCreated(View view, Bundle savedInstanceState) {
        // If the view is being recreated, the old cursor is detached from the adapter before new
        // data arrives.
        if (mAdapter != null) {
            mAdapter.changeCursor(null);
        }
        if (!isTablet() && mTheme == OAThemes.AudioTheme.AUDIO1) {
            TwoWayGridView list = (TwoWayGridView) mPullableView.getRefreshableView();
            list.setSelector(new ColorDrawable(OAConfig.getColor(OAConfig.Color.HEADING)));
            ViewStub header = (ViewStub) view.findViewById(R.id.header_view);
            if (header != null) {
                header.setLayoutResource(R.layout.audio1_custom_header);
                mHeaderView = header.inflate();
                View container = mHeaderView.findViewById(R.id.container);
                container.setBackgroundColor(OAConfig.getColor(OAConfig.Color.SECONDARY));
                mHeaderHolder.img = (AdvancedImageView) mHeaderView.findViewById(R.id.audio_header_image);
                mHeaderHolder.title = (TextView) mHeaderView.findViewById(R.id.audio_header_title);
                mHeaderHolder.title.setTextColor(OAConfig.getColor(OAConfig.Color.BG));
                mHeaderHolder.artist = (TextView) mHeaderView.findViewById(R.id.audio_header_artist);
                mHeaderHolder.artist.setTextColor(OAConfig.getColor(OAConfig.Color.BG));
                mHeaderHolder.text = (TextView) mHeaderView.findViewById(R.id.audio_header_text);
                mHeaderHolder.text.setTextColor(OAConfig.getColor(OAConfig.Color.TEXT));
                mHeaderHolder.eq = (ImageView) mHeaderView.findViewById(R.id.audio_header_eq);
                // mutate() gives this view its own drawable state, so the colour filter does not
                // spread to other users of the same equalizer drawable.
                mHeaderHolder.eq.getBackground().mutate()
                        .setColorFilter(OAConfig.getColor(OAConfig.Color.HEADING), PorterDuff.Mode.MULTIPLY);
                mHeaderHolder.buy = (TextView) mHeaderView.findViewById(R.id.audio_header_buy);
                setButtonChecked(mHeaderHolder.buy, false);
                mHeaderHolder.buy.setOnTouchListener(mBuyButtonTouch);
            }
        }
        // The share fields are cleared so that share() does nothing until refreshData has loaded
        // rows.
        shareMessage = null;
        shareSubject = null;
        initSource(getArguments());
    }

    /** The source is given as "service:type", e.g. "itunes:album". */
    protected void initSource(Bundle extra) {
        // Any failure aborts the setup without loading anything. This covers missing arguments, a
        // null source string, or a name that is not an enum constant.
        try {
            String audioSource = extra.getString(AudioTables.Audio.SOURCE.fieldName);
            String[] source = audioSource.split(":");
            // For example, "itunes:podcast" gives ITUNES with PODCAST. "soundcloud" (one part) or
            // "a:b:c" (three parts) falls back to SOUNDCLOUD with ARTIST.
            if (source.length == 2) {
                mAudioSource = AudioSource.valueOf(source[0].toUpperCase(Locale.ENGLISH));
                mAudioSource.type = AudioSource.SourceType.valueOf(source[1].toUpperCase(Locale.ENGLISH));
            } else {
                mAudioSource = AudioSource.SOUNDCLOUD;
                mAudioSource.type = AudioSource.SourceType.ARTIST;
            }
        } catch (Exception e) {
            Log.e("AudioModule", "Invalid source");
            return;
        }
        // The source id is read only after the service parsed successfully. It becomes the key for
        // both the download and the local query.
        mSource = obtainSourceFromBundle(extra);
        // The first call requests an offline load and the second an online one. With onlineMode
        // false, getData only reads rows already stored for the key.
        loadData(false);
        loadData(true);
    }

    @Override
    protected Cursor getData(String key, boolean onlineMode) {
        String url = null;
        // The endpoint depends on the service and, for iTunes only, on the source type; ALBUM and
        // ARTIST share the song endpoint. SoundCloud ignores the type.
        switch (mAudioSource) {
            case ITUNES:
                switch (mAudioSource.type) {
                    case ALBUM:
                    case ARTIST:
                        url = String.format("https://api.appbackend.example/api/itunes/%s/song", key);
                        break;
                    case PODCAST:
                        url = String.format("https://api.appbackend.example/api/itunes/%s/podcast", key);
                        break;
                }
                break;
            case SOUNDCLOUD:
                url = String.format("https://api.appbackend.example/api/soundcloud/%s", key);
                break;
        }
        if (onlineMode) {
            fetchData(url, key);
        }
        // The local table is queried even when the download failed, so any earlier stored rows for
        // this key are still shown.
        return performQuery(getOActivity(), key, null, null);
    }

    private void fetchData(String url, String key) {
        try {
            String response = Net.get(url);

            // The response is expected to have the form {"data": {"items": [...]}}. Each item
            // becomes one AUDIO_TRACK row.
            JSONObject js = new JSONObject(response);
            JSONObject data = js.getJSONObject("data");
            JSONArray children = data.getJSONArray("items");
            SQLiteTransaction queryGroup = DBManager.getInstance(getOActivity()).newSQLiteTransaction();
            for (int i = 0; i < children.length(); i++) {
                JSONObject song = children.getJSONObject(i);
                ContentValues cv = new ContentValues();
                // optString turns a missing field into an empty string, so a partial item still
                // produces a row.
                cv.put(AudioTables.AudioTrack.ARTIST.fieldName, song.optString("artist"));
                cv.put(AudioTables.AudioTrack.DURATION.fieldName, song.optString("duration"));
                cv.put(AudioTables.AudioTrack.ALBUM_NAME.fieldName, song.optString("title_album"));
                cv.put(AudioTables.AudioTrack.PURCHASE_URL.fieldName, song.optString("purchase_url"));
                cv.put(AudioTables.AudioTrack.TITLE.fieldName, song.optString("title"));
                cv.put(AudioTables.AudioTrack.IMAGE.fieldName, song.optString("image"));
                cv.put(AudioTables.AudioTrack.DESCRIPTION.fieldName, song.optString("content"));
                cv.put(AudioTables.AudioTrack.URL.fieldName, song.optString("url"));
                // The source id is stored with every row, and it is the value performQuery later
                // filters on.
                cv.put(AudioTables.AudioTrack.SOURCE.fieldName, key);
                queryGroup.appendInsert("AUDIO_TRACK", null, cv, true);
            }
            // The rows are committed in one batch after the loop. An exception before this point
            // (network, JSON or database) leaves the batch uncommitted and is only logged.
            queryGroup.commit(1);
        } catch (Exception e) {
            Debug.msg("Exception during parse! " + e);
        }
    }

    @Override
    protected Cursor getNextData(String key, boolean onlineMode) {
        // There is no paging: a "next" load reruns the same request and query for the same key.
        return getData(key, onlineMode);
    }

    @Override
    protected void onFinishLoadData(Cursor data) {
        refreshData(data);
    }

    @Override
    protected void onFinishLoadNextData(Cursor data) {
        refreshData(data);
    }

    /**
     * Cursor ownership ends here for each case. A null cursor is ignored; an empty cursor, or one
     * arriving after the fragment is no longer alive, is closed; otherwise it goes to the adapter.
     */
    private void refreshData(Cursor data) {
        if (data != null) {
            if (data.moveToFirst()) {
                if (isAlive()) {
                    initShareData(data);
                    if (mAdapter == null) {
                        mAdapter = new AudioTypeAdapter(getOActivity(),
                                (OAThemes.AudioTheme) mTheme, mAudioSource, mTabletTheme, data, mAdapterComm);
                        setAdapter(mAdapter);
                    } else {
                        mAdapter.setTheme((OAThemes.AudioTheme) mTheme, mTabletTheme);
                        mAdapter.changeCursor(data);
                        mAdapter.setSource(mAudioSource);
                    }
                    // The track the audio service is already playing becomes current if it is in
                    // this list. Otherwise the first row does.
                    if (!findPlayingTrack(data)) {
                        initTrack(data);
                    }
                    updateHeader(getCurrentTrack());
                    showShareButton();
                } else {
                    data.close();
                }
            } else {
                if (!data.isClosed()) {
                    data.close();
                }
            }
        }
    }

    /**
     * The share text is built from the current cursor row, which is the first row when called from
     * refreshData. PODCAST sources use the album wording through the default branch.
     */
    private void initShareData(Cursor data) {
        String text;
        String subject;
        String source;
        switch (mAudioSource.type) {
            case ARTIST:
                text = getString(R.string.share_text_audio_artist);
                subject = getString(R.string.share_subject_audio_artist);
                source = Table.getStringWithNull(data, AudioTables.AudioTrack.ARTIST);
                break;
            case ALBUM:
            default:
                text = getString(R.string.share_text_audio_album);
                subject = getString(R.string.share_subject_audio_album);
                source = Table.getStringWithNull(data, AudioTables.AudioTrack.ALBUM_NAME);
                break;
        }
        // The text template takes the artist or album name and the app link; the subject template
        // takes only the name.
        shareMessage = String.format(text, source, OAConfig.getAppUrl());
        shareSubject = String.format(subject, source);
    }

    @Override
    public void onDestroy() {
        if (mAdapter != null) {
            // Detaching the cursor before dropping the adapter lets the adapter release it.
            mAdapter.changeCursor(null);
            mAdapter = null;
        }
        hideShareButton();
        super.onDestroy();
    }

    private Bundle createDetailParams(int position) {
        Cursor cursor = (Cursor) mAdapter.getItem(position);
        Bundle params = Misc.getBundleFromCursor(cursor);
        // The adapter position is zero-based and the stored track number starts at one: position 0
        // gives "track_position" 1.
        params.putInt("track_position", position + 1);
        params.putSerializable("audio_source", mAudioSource);
        return params;
    }

    private void updateHeader(Track t) {
        // The header exists only for phone AUDIO1, so on other layouts this does nothing.
        if (mHeaderView != null && t != null) {
            if (!TextUtils.isEmpty(t.info.image)) {
                RequestCreator rc = Picasso.with(getOActivity()).load(t.info.image);
                // A width of 0 means the image view has not been measured yet. In that case the
                // picture is loaded without resize or crop.
                if (mHeaderHolder.img.getImageWidth() != 0) {
                    rc.resize(mHeaderHolder.img.getImageWidth(), mHeaderHolder.img.getImageHeight())
                            .centerCrop();
                }
                rc.into(mHeaderHolder.img);
            }
            mHeaderHolder.title.setText(t.info.album);
            mHeaderHolder.artist.setText(t.info.name);
            mHeaderHolder.text.setText(t.info.text);
            if (!TextUtils.isEmpty(t.info.buy)) {
                // The purchase link is kept in the view tag, and the touch listener reads it from
                // there.
                mHeaderHolder.buy.setTag(t.info.buy);
                mHeaderHolder.buy.setVisibility(View.VISIBLE);
            } else {
                mHeaderHolder.buy.setTag(null);
                mHeaderHolder.buy.setVisibility(View.INVISIBLE);
            }
        }
    }

    private View.OnTouchListener mBuyButtonTouch = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                // Returning true on DOWN keeps the following UP or CANCEL events coming to this
                // listener, which is what makes the pressed look possible.
                case MotionEvent.ACTION_DOWN:
                    setButtonChecked((TextView) v, true);
                    return true;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    setButtonChecked((TextView) v, false);
                    String url = (String) v.getTag();
                    // Both UP and CANCEL restore the normal colours, but only UP with a non-empty
                    // link opens it in a viewer.
                    if (event.getAction() == MotionEvent.ACTION_UP && !TextUtils.isEmpty(url)) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                    return false;
                default:
                    break;
            }
            return true;
        }
    };

    /**
     * The checked and unchecked states swap the MAIN and SECONDARY colours between the text and
     * the background tint.
     */
    private void setButtonChecked(TextView v, boolean checked) {
        if (checked) {
            v.setTextColor(OAConfig.getColor(OAConfig.Color.MAIN));
            v.getBackground().setColorFilter(OAConfig.getColor(OAConfig.Color.SECONDARY), PorterDuff.Mode.MULTIPLY);
        } else {
            v.setTextColor(OAConfig.getColor(OAConfig.Color.SECONDARY));
            v.getBackground().setColorFilter(OAConfig.getColor(OAConfig.Color.MAIN), PorterDuff.Mode.MULTIPLY);
        }
    }

    @Override
    protected void onListElementClick(ViewGroup parent, View view, int position,
                                      long id) {
        Holder.AudioHolder h = (Holder.AudioHolder) view.getTag(R.id.TAG_KEY_1);
        // On tablets, a row whose flipper shows its second child opens the detail view whatever
        // the theme.
        if (isTablet() && h.flipper.getDisplayedChild() == 1) {
            showDetail(getTab(), createDetailParams(position), true);
        } else {
            switch ((OAThemes.AudioTheme) mTheme) {
                // In AUDIO1, playback is driven by the row callbacks and the header, so a row
                // click opens nothing.
                case AUDIO1:

                    break;
                case AUDIO2:
                    showDetail(getTab(), createDetailParams(position), true);
                default:
                    break;
            }
        }
    }

    private void setPlaying(Track track, boolean isPlaying) {
        if (mAdapter != null) {
            // The adapter is updated to redraw its rows for the track's state. The header
            // equalizer animation is started or stopped to match.
            mAdapter.updateAudio(isPlaying, track);
        }
        if (mHeaderView != null) {
            if (isPlaying) {
                ((AnimationDrawable) mHeaderHolder.eq.getBackground()).start();
            } else {
                ((AnimationDrawable) mHeaderHolder.eq.getBackground()).stop();
            }
        }
    }

    /**
     * Scans rows in order and compares them with the service track by url_key, with null on both
     * sides counting as equal. Returns false when nothing is playing or no row matches; the cursor
     * is left on the match or on the last row.
     */
    private boolean findPlayingTrack(Cursor cur) {
        boolean ok = false;
        Track playing = getAudioController().getCurrentServiceTrack();
        if (playing != null) {
            for (int i = 0; i < cur.getCount(); i++) {
                cur.moveToPosition(i);
                Track track = mAdapter.getTrackFromCursor(cur);
                if (Objects.equals(playing.url_key, track.url_key)) {
                    setCurrentTrack(track);
                    ok = true;
                    break;
                }
            }
        }
        return ok;
    }

    private void initTrack(Cursor cur) {
        // The cursor is moved back to the first row, because findPlayingTrack may have left it on
        // the last one.
        cur.moveToFirst();
        setCurrentTrack(mAdapter.getTrackFromCursor(cur));
    }

    @Override
    protected void onPlayingTrack(Track track, boolean isPlaying, boolean isCurrentTrack) {
        // The header always shows the fragment's current track, which may differ from the track
        // reported by the service.
        setPlaying(track, isPlaying);
        updateHeader(getCurrentTrack());
    }

    @Override
    protected void onStopPlaying() {
        // A null track with false resets every row and stops the equalizer animation.
        setPlaying(null, false);
    }

    private String shareMessage;

    private String shareSubject;

    @Override
    public void share() {
        // Sharing needs both strings. They stay null until a non-empty load has run initShareData.
        if (!TextUtils.isEmpty(shareMessage) && !TextUtils.isEmpty(shareSubject)) {
            shareData(shareMessage, shareSubject);
        }
    }

    @Override
    public String obtainSourceFromBundle(Bundle extra) {
        String sourceId = extra.getString(AudioTables.Audio.SOURCE_ID.fieldName);
        // Ids may come prefixed with "id"
        if (sourceId.startsWith("id")) {
            // For example, "id12345" becomes "12345". Other ids are returned unchanged.
            sourceId = sourceId.substring(2);
        }
        return sourceId;
    }

    @Override
    public Cursor performQuery(Context context, String source, String filter, Integer limit, String... args) {
        // Only the source and the limit are used; the context, filter and extra arguments are
        // ignored. getData passes a null limit.
        return DBManager.getInstance(getActivity()).getAudioData(source, limit);
    }

    /**
     * The adapter calls back into the fragment through these methods; the fragment's
     * implementation is mAdapterComm.
     */
    public interface AudioAdapterComm {
        Boolean checkRowTrack(Track track);

        void onPausePressed();

        void onStopPressed();

        void onTrackPressed(Track track);
    }
}
