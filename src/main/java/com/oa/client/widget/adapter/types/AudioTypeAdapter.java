/*
 * Binds audio-track rows from a cursor. Each row's holder keeps the Track built from its row, and
 * the play and stop buttons report to the fragment through AudioAdapterComm. On every bind the
 * adapter asks the comm about the row's track, then sets the flipper, the play or pause icon and
 * the stop button from the answer. The adapter keeps no playback state of its own, so updateAudio
 * only forces a rebind. The theme decides whether the picture and end arrow appear.
 */
package com.oa.client.widget.adapter.types;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.oa.client.R;
import com.oa.client.model.Holder.AudioHolder;
import com.oa.client.model.OATab;
import com.oa.client.model.OAThemes.AudioTheme;
import com.oa.client.model.OAThemes.TabletTheme;
import com.oa.client.model.Track;
import com.oa.client.model.helper.OAConfig;
import com.oa.client.model.helper.OAConfig.Color;
import com.oa.client.ui.module.ModuleAudioFragment.AudioAdapterComm;
import com.oa.client.ui.module.ModuleAudioFragment.AudioSource;
import com.oa.client.widget.adapter.base.OABaseAdapter;
import com.oa.client.widget.view.AdvancedImageView;
import com.oa.client.widget.view.EqualizerView;

/**
 * Rows of the audio tracks. The row of the track the playback service holds shows the equalizer
 * while it plays, the pause button and the stop button; the other rows show their number and the
 * play button. AUDIO2 and tablet rows add the track's picture and the arrow to its detail.
 */
public class AudioTypeAdapter extends OABaseAdapter<AudioTheme> {

    private final AudioAdapterComm mComm;
    /**
     * Own copy of the theme, kept in step by setTheme and read at bind time to pick the detailed
     * row.
     */
    private AudioTheme mTheme;
    private AudioSource mSource;

    public AudioTypeAdapter(Context context, AudioTheme theme, AudioSource source,
            TabletTheme tabletTheme, Cursor c, AudioAdapterComm comm) {
        super(context, OATab.AUDIO, theme, tabletTheme, c);
        mTheme = theme;
        mSource = source;
        mComm = comm;
    }

    @Override
    public void setTheme(AudioTheme theme, TabletTheme tabletTheme) {
        super.setTheme(theme, tabletTheme);
        // The base class stores its own theme too; both must change together or bind would use a
        // stale value here.
        mTheme = theme;
    }

    public void setSource(AudioSource source) {
        mSource = source;
    }

    /** The rows ask the fragment which track plays when they are bound again. */
    public void updateAudio(boolean isPlaying, Track track) {
        // Both arguments are ignored; notifyDataSetChanged makes the list rebind its visible rows,
        // and each bind asks checkRowTrack again.
        notifyDataSetChanged();
    }

    /** The track of the cursor's row: its texts, told apart by its stream's URL. */
    public Track getTrackFromCursor(Cursor cursor) {
        Track track = new Track();
        track.info = getRowData(cursor);
        // The stream URL serves as the key that identifies the track.
        track.url_key = track.info.stream;
        return track;
    }

    @Override
    protected int getItemLayout() {
        return R.layout.row_audio;
    }

    @Override
    public View newSmartphoneThemeView(Cursor cursor, ViewGroup parent, AudioTheme theme) {
        View view = mInflater.inflate(getItemLayout(), parent, false);
        view.setBackgroundColor(OAConfig.getColor(Color.BG));
        // The holder is made once per inflated view and stored under TAG_KEY_1; bind reads it back
        // from that tag.
        final AudioHolder h = new AudioHolder();
        h.container = view;
        h.flipper = (ViewFlipper) view.findViewById(R.id.row_audio_flipper);
        h.num = OAConfig.text(view, R.id.row_audio_num, Color.HEADING);
        h.custom_eq = (EqualizerView) view.findViewById(R.id.row_audio_custom_eq);
        h.custom_eq.setColor(OAConfig.getColor(Color.HEADING));
        h.img = (AdvancedImageView) view.findViewById(R.id.row_img);
        h.title = OAConfig.text(view, R.id.row_title, Color.MAIN);
        h.artist = OAConfig.text(view, R.id.row_audio_artist, Color.SECONDARY);
        h.duration = OAConfig.text(view, R.id.row_audio_duration, Color.SECONDARY);
        h.play = (ImageView) view.findViewById(R.id.row_audio_play);
        h.play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // h.track is read when the click happens, so a recycled view reports the track of
                // its latest bind, not the one it was created with.
                mComm.onTrackPressed(h.track);
            }
        });
        h.eq = (ImageView) view.findViewById(R.id.row_audio_eq);
        h.eq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stop needs no track, since only the service's current track can be stopped from
                // its row.
                mComm.onStopPressed();
            }
        });
        h.endListIcon = (ImageView) view.findViewById(R.id.row_end_icon);
        h.endListIcon.setColorFilter(OAConfig.getColor(Color.SECONDARY));
        view.setTag(R.id.TAG_KEY_1, h);
        return view;
    }

    @Override
    public void bindSmartphoneThemeView(View view, Cursor cursor, AudioTheme theme) {
        AudioHolder h = (AudioHolder) view.getTag(R.id.TAG_KEY_1);
        h.track = getTrackFromCursor(cursor);
        h.position = cursor.getPosition();
        h.num.setText(String.valueOf(h.track.info.number));
        h.title.setText(h.track.info.title);
        h.artist.setText(h.track.info.name);
        h.duration.setText(h.track.info.duration);

        // null: another track (or none) is the service's; TRUE playing, FALSE paused.
        Boolean state = mComm.checkRowTrack(h.track);
        // Null and FALSE both count as not playing. A paused service track therefore shows the
        // number and the play icon, yet keeps its stop button, because its state is not null.
        boolean playing = Boolean.TRUE.equals(state);
        h.flipper.setDisplayedChild(playing ? 1 : 0);
        h.play.setImageResource(playing ? R.drawable.audio_pause : R.drawable.audio_play);
        // The stop button shows only on the service's row, whether it is playing or paused.
        h.eq.setVisibility(state != null ? View.VISIBLE : View.GONE);

        // AUDIO2 on phones, or any tablet theme, gets the picture and arrow; other themes hide
        // both.
        boolean detailed = mTheme == AudioTheme.AUDIO2 || isTabletTheme();
        h.img.setVisibility(detailed ? View.VISIBLE : View.GONE);
        h.endListIcon.setVisibility(detailed ? View.VISIBLE : View.GONE);
        if (detailed) {
            // Clears the picture a recycled view still shows before the new one loads.
            h.img.setImageDrawable(null);
            if (TextUtils.isEmpty(h.track.info.image)) {
                h.img.setImageResource(R.drawable.list_noimage_rect);
            } else {
                h.img.placeholder(R.drawable.list_noimage_rect).load(h.track.info.image);
            }
        }
    }
}
