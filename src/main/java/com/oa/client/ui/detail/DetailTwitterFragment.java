/*
 * Shows a tweet from a bundle that holds the source tab, the timeline's header row and the tweet
 * itself. setData reads them and is used both on first display and by reload, so it sets or resets
 * every view, including visibility and the placeholder avatar. For a retweet it shows the
 * retweeted user's name, nickname and avatar, with a line naming the account that retweeted it.
 * Each setData stores the tweet's link and claims the share button; onDestroy gives the button up.
 */
package com.oa.client.ui.detail;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrofen.utils.date.DateManager;
import com.oa.client.R;
import com.oa.client.model.OATab;
import com.oa.client.model.helper.DataHelper;
import com.oa.client.model.helper.OAConfig;
import com.oa.client.model.helper.TwitterLinkify;
import com.oa.client.ui.base.OAInnerThemeFragment;
import com.oa.client.ui.module.ModuleTwitterFragment;
import com.oa.client.widget.view.TwitterMultiImageView;
import com.squareup.picasso.Picasso;

/**
 * A tweet: its author (the retweeted user for a retweet), text with links, pictures and counts,
 * under the profile of the timeline it comes from. Shares the tweet's link.
 */
public class DetailTwitterFragment extends OAInnerThemeFragment implements Reloadable, Shareable {

    /**
     * Bundle keys for the source tab, the header row and the tweet's data.
     */
    public static final String FROM_TAB = "com.octopusapps_TwitterDetailFragment.from_tab_key";
    public static final String DATA_HEADER = "com.octopusapps_TwitterDetailFragment.data_header_key";
    public static final String DATA_CONTENT = "com.octopusapps_TwitterDetailFragment.data_content_key";

    /**
     * Kept from viewCreated, so setData can run again on reload without looking up the root view.
     */
    private View mView;
    /**
     * Link of the tweet shown last, sent by share.
     */
    private String mLink;

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.detail_twitter, container, false);
    }

    @Override
    public void viewCreated(View view, Bundle savedInstanceState) {
        mView = view;
        view.setBackgroundColor(OAConfig.getColor(OAConfig.Color.BG));
        ((TextView) view.findViewById(R.id.detail_twitter_text)).setMovementMethod(LinkMovementMethod.getInstance());
        // Without arguments the view stays empty until reload supplies data.
        if (getArguments() != null) setData(getArguments());
    }

    /**
     * Sets the text and hides the view when the text is empty, so lines left over from a previous
     * tweet disappear on reload.
     */
    private TextView text(int id, OAConfig.Color color, CharSequence value) {
        TextView view = OAConfig.text(mView, id, color);
        view.setText(value);
        view.setVisibility(TextUtils.isEmpty(value) ? View.GONE : View.VISIBLE);
        return view;
    }

    private void setData(Bundle args) {
        // The tab decides how getRowData maps the content's fields.
        OATab tab = (OATab) args.getSerializable(FROM_TAB);
        DataHelper.RowData header = (DataHelper.RowData) args.getSerializable(DATA_HEADER);
        DataHelper.RowData tweet = DataHelper.getRowData(null, tab, args.getParcelable(DATA_CONTENT));
        // A retweet is recognised by a non-empty retweeted name.
        boolean retweet = !TextUtils.isEmpty(tweet.name_rt);

        // Without a header row the profile line is hidden.
        text(R.id.detail_twitter_profile, OAConfig.Color.HEADING, header == null ? null : header.name + " @" + header.nickname);
        text(R.id.detail_twitter_name, OAConfig.Color.MAIN, retweet ? tweet.name_rt : tweet.name);
        text(R.id.detail_twitter_nickname, OAConfig.Color.SECONDARY, "@" + (retweet ? tweet.nickname_rt : tweet.nickname));
        // The retweet line names the account whose timeline this is (tweet.name); it is hidden for
        // an original tweet.
        text(R.id.detail_twitter_rt, OAConfig.Color.SECONDARY, retweet ? getString(R.string.retweeted_row, tweet.name) : null);
        text(R.id.detail_twitter_date, OAConfig.Color.SECONDARY, DateManager.getLongDateFromTimestamp(tweet.date, true));
        text(R.id.detail_twitter_text, OAConfig.Color.TEXT, TwitterLinkify.linkifyAll(getActivity(), tweet.text));
        text(R.id.detail_twitter_counts, OAConfig.Color.SECONDARY, getString(R.string.row_retweets, tweet.retweets)
                + "   " + getString(R.string.row_favorites, tweet.favorites));
        ((TwitterMultiImageView) mView.findViewById(R.id.detail_twitter_pictures)).setImages(TextUtils.isEmpty(tweet.picture)
                ? new String[0] : tweet.picture.split(ModuleTwitterFragment.MULTIVIEW_SEPARATOR));

        ImageView img = (ImageView) mView.findViewById(R.id.detail_twitter_img);
        String avatar = retweet ? tweet.image_rt : tweet.image;
        // Reset first, so a reload without an avatar does not keep the previous tweet's picture.
        img.setImageResource(R.drawable.list_noimage_rect);
        if (!TextUtils.isEmpty(avatar)) Picasso.with(getActivity()).load(avatar).placeholder(R.drawable.list_noimage_rect).into(img);

        mLink = tweet.link;
        // Called after mLink is set, so a tap right away shares this tweet's link.
        showShareButton();
    }

    @Override
    public void reload(Bundle data) {
        setData(data);
    }

    @Override
    public void share() {
        shareData(mLink, getString(R.string.share_subject_tweet));
    }

    @Override
    public void onDestroy() {
        // Releases the share button only if this fragment still owns it.
        hideShareButton();
        super.onDestroy();
    }
}
