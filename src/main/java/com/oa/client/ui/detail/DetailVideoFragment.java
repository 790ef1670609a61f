/*
 * Shows one video on a detail screen and starts playback on a tap. viewCreated keeps the root view
 * and binds the picture's click, then reload fills the title, date and picture from the bundle
 * stored under "data_key". reload can be called again later to show another video in the same
 * view. onClick reads that same stored bundle to choose between opening the video's link and
 * launching the YouTube player by video id.
 */
package com.oa.client.ui.detail;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrofen.utils.date.DateManager;
import com.google.android.youtube.player.YouTubeIntents;
import com.oa.client.R;
import com.oa.client.model.helper.OAConfig;
import com.oa.client.model.table.module.VideoTables.VideoData;
import com.oa.client.ui.base.OAInnerThemeFragment;
import com.oa.client.ui.module.ModuleVideoFragment.VideoSource;
import com.squareup.picasso.Picasso;

/**
 * A video on tablets: its picture, title and date; a tap on the picture plays it, a YouTube video
 * in the YouTube app, a Vimeo video at its link.
 */
public class DetailVideoFragment extends OAInnerThemeFragment implements Reloadable, View.OnClickListener {

    private View mView;
    private Bundle mData;

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.detail_video, container, false);
    }

    @Override
    public void viewCreated(View view, Bundle savedInstanceState) {
        // Kept because reload looks up its views here, so reload must not run before viewCreated
        // has set it.
        mView = view;
        view.setBackgroundColor(OAConfig.getColor(OAConfig.Color.BG));
        view.findViewById(R.id.detail_video_img).setOnClickListener(this);
        // The first video comes from the arguments; without arguments the view stays empty until
        // reload is called.
        if (getArguments() != null) reload(getArguments());
    }

    @Override
    public void reload(Bundle args) {
        mData = args.getParcelable("data_key");
        TextView title = (TextView) mView.findViewById(R.id.detail_video_title);
        title.setTextColor(OAConfig.getColor(OAConfig.Color.MAIN));
        title.setText(mData.getString(VideoData.TITLE.fieldName));
        TextView date = (TextView) mView.findViewById(R.id.detail_video_date);
        date.setTextColor(OAConfig.getColor(OAConfig.Color.SECONDARY));
        date.setText(DateManager.getLongDateFromTimestamp(mData.getString(VideoData.DATE.fieldName), false));
        ImageView img = (ImageView) mView.findViewById(R.id.detail_video_img);
        String thumbnail = mData.getString(VideoData.THUMBNAIL.fieldName);
        // The placeholder is set first so a reused view does not keep the previous video's
        // picture, also when the new video has no thumbnail.
        img.setImageResource(R.drawable.list_noimage_rect);
        if (!TextUtils.isEmpty(thumbnail)) {
            Picasso.with(getActivity()).load(thumbnail).placeholder(R.drawable.list_noimage_rect).into(img);
        }
    }

    @Override
    public void onClick(View v) {
        // Any source other than VIMEO, including a missing one, is played by its ID in the YouTube
        // app; the two true flags ask for fullscreen and for the player to finish when the video
        // ends.
        if (mData.getSerializable("video_source_key") == VideoSource.VIMEO) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mData.getString(VideoData.LINK.fieldName))));
        } else {
            startActivity(YouTubeIntents.createPlayVideoIntentWithOptions(getActivity(), mData.getString(VideoData.ID.fieldName), true, true));
        }
    }
}
