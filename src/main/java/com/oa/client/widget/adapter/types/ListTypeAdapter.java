/*
 * Binds list-tab rows from a cursor using three holder kinds: tweet rows for TWITTER and
 * MYFAVORITETOPIC, compact phone rows and wider tablet rows. The layout chosen in getItemLayout
 * and the holder made in the new*View methods must match, because the bind methods cast the view's
 * tag to that holder. In both themes, tweets go through the phone methods. Compact and tablet rows
 * share getTitle, getDate and bindImage.
 */
package com.oa.client.widget.adapter.types;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrofen.utils.date.DateManager;
import com.fenrofen.utils.stream.CustomHtml;
import com.oa.client.R;
import com.oa.client.model.Holder.ListHolder;
import com.oa.client.model.Holder.TabletHolder;
import com.oa.client.model.Holder.TwitterHolder;
import com.oa.client.model.OATab;
import com.oa.client.model.OAThemes.ListTheme;
import com.oa.client.model.OAThemes.TabletTheme;
import com.oa.client.model.helper.DataHelper.RowData;
import com.oa.client.model.helper.OAConfig;
import com.oa.client.model.helper.OAConfig.Color;
import com.oa.client.ui.module.ModuleTwitterFragment;
import com.oa.client.widget.adapter.base.OABaseAdapter;
import com.oa.client.widget.view.AdvancedImageView;
import com.oa.client.widget.view.RoundedImageView;
import com.oa.client.widget.view.TwitterMultiImageView;
import com.squareup.picasso.Picasso;

/**
 * Row adapter of the list tabs: RSS, FACEBOOK, GOOGLE_PLUS, TWITTER/MYFAVORITETOPIC and EVENTS.
 * Tweets get their own row. The other tabs show a picture, a title and a line with the date, or on
 * tablets a wider row that adds the text.
 */
public class ListTypeAdapter extends OABaseAdapter<ListTheme> {

    public ListTypeAdapter(Context context, OATab tab, ListTheme smartphoneTheme,
            TabletTheme tabletTheme, Cursor c) {
        super(context, tab, smartphoneTheme, tabletTheme, c);
    }

    private boolean isTwitter() {
        return getTab() == OATab.TWITTER || getTab() == OATab.MYFAVORITETOPIC;
    }

    @Override
    protected int getItemLayout() {
        // The tweet check comes first, so tweets use row_twitter on tablets as well.
        if (isTwitter()) return R.layout.row_twitter;
        return isTabletTheme() ? R.layout.row_list_tablet : R.layout.row_list;
    }

    @Override
    public View newSmartphoneThemeView(Cursor cursor, ViewGroup parent, ListTheme theme) {
        View view = mInflater.inflate(getItemLayout(), parent, false);
        view.setBackgroundColor(OAConfig.getColor(Color.BG));
        if (isTwitter()) {
            TwitterHolder h = new TwitterHolder();
            h.img = (RoundedImageView) view.findViewById(R.id.row_img);
            // All four corners are rounded, with the radius taken from an integer resource.
            h.img.setRoundedCorners(true, true, true, true,
                    mContext.getResources().getInteger(R.integer.default_rounded_corners_radio));
            h.name = OAConfig.text(view, R.id.row_title, Color.MAIN);
            h.nickname = OAConfig.text(view, R.id.row_nickname, Color.SECONDARY);
            h.date = OAConfig.text(view, R.id.row_date, Color.SECONDARY);
            h.text = OAConfig.text(view, R.id.row_text, Color.TEXT);
            h.rt_text = OAConfig.text(view, R.id.row_rt_text, Color.SECONDARY);
            h.twitter_multiview = (TwitterMultiImageView) view.findViewById(R.id.row_multiview);
            h.retweets = OAConfig.text(view, R.id.row_retweets, Color.SECONDARY);
            h.favorites = OAConfig.text(view, R.id.row_favorites, Color.SECONDARY);
            // The holder is stored as the plain tag; bindSmartphoneThemeView casts it back to
            // TwitterHolder.
            view.setTag(h);
        } else {
            ListHolder h = new ListHolder();
            h.img = (AdvancedImageView) view.findViewById(R.id.row_img);
            h.title = OAConfig.text(view, R.id.row_title, Color.MAIN);
            h.text = OAConfig.text(view, R.id.row_text, Color.SECONDARY);
            h.endListIcon = (ImageView) view.findViewById(R.id.row_end_icon);
            h.endListIcon.setColorFilter(OAConfig.getColor(Color.SECONDARY));
            view.setTag(h);
        }
        return view;
    }

    @Override
    public View newTabletThemeView(Cursor cursor, ViewGroup parent, TabletTheme theme) {
        // The null theme is harmless because newSmartphoneThemeView never reads its theme
        // argument.
        if (isTwitter()) return newSmartphoneThemeView(cursor, parent, null);
        View view = mInflater.inflate(getItemLayout(), parent, false);
        view.setBackgroundColor(OAConfig.getColor(Color.BG));
        TabletHolder h = new TabletHolder();
        h.img = (AdvancedImageView) view.findViewById(R.id.row_img);
        h.title = OAConfig.text(view, R.id.row_title, Color.MAIN);
        h.title_short = OAConfig.text(view, R.id.row_title_short, Color.HEADING);
        h.date = OAConfig.text(view, R.id.row_date, Color.SECONDARY);
        h.text = OAConfig.text(view, R.id.row_text, Color.TEXT);
        view.setTag(h);
        return view;
    }

    @Override
    public void bindSmartphoneThemeView(View view, Cursor cursor, ListTheme theme) {
        RowData data = getRowData(cursor);
        if (isTwitter()) {
            bindTweet((TwitterHolder) view.getTag(), data);
            return;
        }
        ListHolder h = (ListHolder) view.getTag();
        h.pos = cursor.getPosition();
        h.title.setText(getTitle(data));
        String date = getDate(data);
        // Events show their location on the second line; other tabs show the author.
        String by = getTab() == OATab.EVENTS ? data.location : data.author;
        // With both values present the line reads date, a middle dot, then author or location.
        // With one missing only the other shows, and with both empty the line is empty.
        h.text.setText(TextUtils.isEmpty(by) ? date : TextUtils.isEmpty(date) ? by : date + " · " + by);
        bindImage(h.img, data);
    }

    @Override
    public void bindTabletThemeView(View view, Cursor cursor, TabletTheme theme) {
        if (isTwitter()) {
            // This view came from newTabletThemeView's tweet branch, so its tag is a
            // TwitterHolder.
            bindSmartphoneThemeView(view, cursor, null);
            return;
        }
        RowData data = getRowData(cursor);
        TabletHolder h = (TabletHolder) view.getTag();
        h.title.setText(getTitle(data));
        // A null author falls back to the name; an empty but non-null author is shown as it is.
        h.title_short.setText(getTab() == OATab.EVENTS ? data.location
                : data.author != null ? data.author : data.name);
        h.date.setText(getDate(data));
        // When the title is empty, getTitle already uses the text as the title, so the text line
        // is left blank to avoid repeating it.
        h.text.setText(TextUtils.isEmpty(data.title) || data.text == null ? ""
                : CustomHtml.stripHtmlTags(data.text));
        bindImage(h.img, data);
    }

    private void bindTweet(TwitterHolder h, RowData data) {
        // A non-empty name_rt marks a retweet. The row then shows the original author's name,
        // nickname and avatar, and rt_text names the account in data.name.
        boolean retweet = !TextUtils.isEmpty(data.name_rt);
        h.name.setText(retweet ? data.name_rt : data.name);
        h.nickname.setText("@" + (retweet ? data.nickname_rt : data.nickname));
        h.date.setText(DateManager.getDateTimeFromTimestamp(data.date));
        h.text.setText(data.text);
        h.rt_text.setVisibility(retweet ? View.VISIBLE : View.GONE);
        // The text is set even when the line is hidden, so recycled views always hold the current
        // value.
        h.rt_text.setText(mContext.getString(R.string.retweeted_row, data.name));
        h.retweets.setText(mContext.getString(R.string.row_retweets, data.retweets));
        h.favorites.setText(mContext.getString(R.string.row_favorites, data.favorites));
        // A missing picture gives an empty array, which hides the multiview. Otherwise
        // String.split reads MULTIVIEW_SEPARATOR as a regular expression.
        h.twitter_multiview.setImages(TextUtils.isEmpty(data.picture) ? new String[0]
                : data.picture.split(ModuleTwitterFragment.MULTIVIEW_SEPARATOR));
        // With an empty avatar the image stays cleared, with no placeholder, unlike list rows.
        h.img.setImageDrawable(null);
        String avatar = retweet ? data.image_rt : data.image;
        if (!TextUtils.isEmpty(avatar)) {
            Picasso.with(mContext).load(avatar).placeholder(R.drawable.list_noimage_rect)
                    .into(h.img);
        }
    }

    /**
     * The row's title: the item's title, or its text where the tab has no title (posts).
     */
    private String getTitle(RowData data) {
        if (TextUtils.isEmpty(data.title)) {
            // With neither a title nor a text the title is an empty string.
            return data.text == null ? "" : CustomHtml.stripHtmlTags(data.text).toString();
        }
        return data.title;
    }

    private String getDate(RowData data) {
        // Events are dated by their start. An empty value gives "" without calling the timestamp
        // parser.
        String date = getTab() == OATab.EVENTS ? data.start : data.date;
        return TextUtils.isEmpty(date) ? "" : DateManager.getDateTimeFromTimestamp(date);
    }

    /**
     * Shows the row's picture: the event's date picture, else the item's image, else the other
     * image of the row (thumbnail, author's avatar), else the no-image placeholder.
     */
    private void bindImage(AdvancedImageView img, RowData data) {
        img.setImageDrawable(null);
        // A ready bitmap takes priority and returns early, so no URL is loaded over it.
        if (data.imageBmp != null) {
            img.setImageBitmap(data.imageBmp);
            return;
        }
        String url = !TextUtils.isEmpty(data.image) ? data.image
                : !TextUtils.isEmpty(data.altImage) ? data.altImage : data.avatar;
        if (TextUtils.isEmpty(url)) {
            img.setImageResource(R.drawable.list_noimage_rect);
        } else {
            img.placeholder(R.drawable.list_noimage_rect).load(url);
        }
    }
}
