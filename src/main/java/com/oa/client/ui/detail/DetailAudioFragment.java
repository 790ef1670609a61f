/*
 * Shows one audio track's detail. All binding happens in reload, which serves both the first
 * display from the arguments and later in-place reloads from OAMainActivity.showDetail. The bundle
 * is the track's row plus "track_position" and "audio_source", and the top line is built from
 * those two.
 */
package com.oa.client.ui.detail;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.oa.client.R;
import com.oa.client.model.OATab;
import com.oa.client.model.helper.DataHelper;
import com.oa.client.model.helper.OAConfig;
import com.oa.client.ui.base.OAFragment;
import com.oa.client.ui.module.ModuleAudioFragment.AudioSource;
import com.oa.client.widget.view.AdvancedImageView;

/**
 * The detail of an audio track: the track's row (as ModuleAudioFragment writes it, with its
 * 1-based "track_position" and its "audio_source") shown in full.
 */
public class DetailAudioFragment extends OAFragment implements Reloadable {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.detail_audio, container, false);
        view.setBackgroundColor(OAConfig.getColor(OAConfig.Color.BG));
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The arguments go through the same path as a reload, so both displays look alike.
        reload(getArguments());
    }

    @Override
    public void reload(Bundle data) {
        View view = getView();
        // Maps the bundle to the AUDIO tab's row fields: title, name, album, text and image.
        DataHelper.RowData track = DataHelper.getRowData(null, OATab.AUDIO, data);
        AudioSource source = (AudioSource) data.getSerializable("audio_source");
        OAConfig.text(view, R.id.detail_audio_position, OAConfig.Color.HEADING).setText(getString(
                R.string.audio_track_position, data.getInt("track_position"), String.valueOf(source)));
        OAConfig.text(view, R.id.detail_audio_title, OAConfig.Color.MAIN).setText(track.title);
        // Artist line: the name alone when there is no album, otherwise "name · album".
        OAConfig.text(view, R.id.detail_audio_artist, OAConfig.Color.SECONDARY).setText(TextUtils.isEmpty(track.album)
                ? track.name : track.name + " · " + track.album);
        OAConfig.text(view, R.id.detail_audio_text, OAConfig.Color.TEXT).setText(track.text);
        AdvancedImageView image = (AdvancedImageView) view.findViewById(R.id.detail_audio_image);
        // With no image the placeholder is set directly. Otherwise the loader shows it until the
        // picture arrives.
        if (TextUtils.isEmpty(track.image)) {
            image.setImageResource(R.drawable.list_noimage_rect);
        } else {
            image.placeholder(R.drawable.list_noimage_rect).load(track.image);
        }
    }
}
