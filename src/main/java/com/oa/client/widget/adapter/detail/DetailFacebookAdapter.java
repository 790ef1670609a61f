/*
 * Shows a Facebook post on a detail screen: one header view built from a DataHelper.RowData,
 * followed by comment rows, each backed by an FbItem read from a Cursor. newMainView and
 * newCommentView inflate a layout, collect its child views into a Holder.FacebookHolder, apply
 * OAConfig colors and store the holder as the view tag. bindMainView and bindCommentView read that
 * tag back, so each view passed to them must come from the matching create method. The like,
 * comment and share buttons share one click listener. It either calls the Shareable or opens the
 * post in a browser, using the post id that was stored as the button tag.
 */
package com.oa.client.widget.adapter.detail;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrofen.utils.Objects;
import com.fenrofen.utils.date.DateManager;
import com.fenrofen.utils.db.Table;
import com.fenrofen.utils.graphics.Colors;
import com.fenrofen.utils.stream.CustomHtml;
import com.oa.client.R;
import com.oa.client.model.Holder;
import com.oa.client.model.helper.DataHelper;
import com.oa.client.model.helper.OAConfig;
import com.oa.client.model.table.module.FacebookTables;
import com.oa.client.ui.detail.Shareable;
import com.oa.client.widget.adapter.base.OABaseCommentsAdapter;
import com.oa.client.widget.view.AdvancedImageView;
import com.squareup.picasso.Picasso;

public class DetailFacebookAdapter extends OABaseCommentsAdapter<DetailFacebookAdapter.FbItem> {

    private static final int
        MAIN_LAYOUT = R.layout.custom_module_row_facebook,
        COMMENT_LAYOUT = R.layout.facebook_comment;

    /**
     * One listener serves all three header buttons. It hands off to the Shareable only for the
     * share button when mSharing is set. Every other click, including share when mSharing is null,
     * builds a browser URL from the button tag that newMainView set to the main content id.
     */
    View.OnClickListener mFacebookClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            if ( v.getId() == R.id.share_button && mSharing != null )
                mSharing.share();
            else {
                String[] ids = ( (String) v.getTag() ).split("_");
                final Intent i = new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(String.format("http://www.facebook.com/%s/posts/%s",
                        ids[0],
                        ids[1])));
                // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a
                // context that is not an Activity.
                getContext().startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }
    };

    /**
     * Share callback, possibly null; when null, the share button falls through to opening the post
     * URL like the other buttons.
     */
    private Shareable mSharing;


    public DetailFacebookAdapter( final Context context,
                                  final DataHelper.RowData content,
                                  final LoadNextData loadNext,
                                  final Shareable sharing) {
        super(context, content, loadNext);
        mSharing = sharing;
    }


// !------------------------------------------ Inherith methods --------------------------------------------------

    // ( The main view is the one at the beggining not in the comments section )
    @Override
    public View newMainView(final Context context, final ViewGroup parent) {
        // The holder caches the child views so the bind methods avoid repeated findViewById calls;
        // it is attached as the view tag before returning.
        Holder.FacebookHolder h = new Holder.FacebookHolder();
        View view = LayoutInflater.from(context).inflate(MAIN_LAYOUT, parent, false);

        // The container uses the SECONDARY color passed through Colors.applyAlphaToColor with 80,
        // a variant of the solid SECONDARY color given to the divider on the next line.
        view.findViewById(R.id.container).setBackgroundColor( Colors.applyAlphaToColor( OAConfig.getColor(OAConfig.Color.SECONDARY), 80 ));
        view.findViewById(R.id.divider).setBackgroundColor( OAConfig.getColor(OAConfig.Color.SECONDARY) );

        h.avatar = (ImageView)view.findViewById(R.id.header_img);
        h.title = (TextView)view.findViewById(R.id.header_title);
        h.title.setTextColor( OAConfig.getColor(OAConfig.Color.MAIN) );
        h.subtitle = (TextView)view.findViewById(R.id.header_subtitle);
        h.subtitle.setTextColor( OAConfig.getColor(OAConfig.Color.BG) );
        h.content = (TextView)view.findViewById(R.id.content);
        h.content.setTextColor( OAConfig.getColor(OAConfig.Color.TEXT) );
        // A high line limit and no ellipsis let the full post text show instead of being cut off.
        h.content.setMaxLines(99);
        h.content.setEllipsize(null);

        h.likes = (TextView)view.findViewById(R.id.likes);
        h.likes.setTextColor( OAConfig.getColor(OAConfig.Color.BG) );
        h.comments = (TextView)view.findViewById(R.id.comments);
        h.comments.setTextColor( OAConfig.getColor(OAConfig.Color.BG) );
        h.shares = (TextView)view.findViewById(R.id.shares);
        h.shares.setTextColor( OAConfig.getColor(OAConfig.Color.BG) );

        h.like_f_button = (ViewGroup)view.findViewById(R.id.like_button);
        // All three buttons get the same listener, which tells share apart from the others by view
        // id.
        h.like_f_button.setOnClickListener(mFacebookClickListener);
        h.comment_f_button = (ViewGroup)view.findViewById(R.id.comment_button);
        h.comment_f_button.setOnClickListener(mFacebookClickListener);
        h.share_f_button = (ViewGroup)view.findViewById(R.id.share_button);

        h.share_f_button.setOnClickListener(mFacebookClickListener);

        // The tags are set once, at creation, from getMainContent().id; bindMainView never
        // rewrites them.
        String id = getMainContent().id;
        h.like_f_button.setTag(id);
        h.comment_f_button.setTag(id);
        h.share_f_button.setTag(id);

        // Images and pictures section

        h.container = (ViewGroup)view.findViewById(R.id.media_content);

        // Video content
        h.video_container = (ViewGroup)view.findViewById(R.id.media_content_video);
        h.video_container.setBackgroundColor( OAConfig.getColor(OAConfig.Color.SECONDARY) );

        h.image = (AdvancedImageView)view.findViewById(R.id.media_photo_image);
        // Width and height are overridden in code, so the photo fills the row width and keeps its
        // own height whatever the layout file declares.
        h.image.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        h.image.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        h.video_image = (ImageView)h.video_container.findViewById(R.id.media_video_image);
        h.video_title = (TextView)h.video_container.findViewById(R.id.media_video_title);
        h.video_title.setTextColor( OAConfig.getColor(OAConfig.Color.TEXT) );
        h.video_subtitle = (TextView)h.video_container.findViewById(R.id.media_video_subtitle);
        h.video_subtitle.setTextColor( OAConfig.getColor(OAConfig.Color.BG) );
        h.video_title.setMaxLines(99);

        view.setTag(h);
        return view;
    }

    @Override
    public void bindMainView(final View view, final Context context, final DataHelper.RowData content) {
        // The cast relies on the tag set in newMainView.
        Holder.FacebookHolder h = (Holder.FacebookHolder)view.getTag();

        // Every media view is first put into a known state: images cleared, photo hidden, media
        // and video containers shown. The type branches below then hide what does not apply, so a
        // recycled view keeps nothing from its last post.
        h.avatar.setImageDrawable(null);
        h.image.setImageDrawable(null);
        h.image.setVisibility(View.GONE);
        h.container.setVisibility(View.VISIBLE);
        h.video_container.setVisibility(View.VISIBLE);
        h.video_image.setImageDrawable(null);
        h.video_image.setVisibility(View.GONE);

        if (!TextUtils.isEmpty(content.avatar))
            Picasso.with(context).load(content.avatar).into(h.avatar);
        h.title.setText(content.name);
        h.subtitle.setText( DateManager.getDateTimeFromTimestamp( content.date ));
        h.content.setText( CustomHtml.unescapeHtml(content.text) );

        // Each count is parsed to Integer before being formatted into its localized string.
        h.likes.setText(context.getString(R.string.likes_num, Objects.parse(content.likes, Integer.class)));
        h.comments.setText(context.getString(R.string.comments_num, Objects.parse(content.comments, Integer.class)));
        h.shares.setText(context.getString(R.string.shares_num, Objects.parse(content.shares, Integer.class)));

        // Cases: "photo" with an image shows only h.image; "photo" without an image leaves the
        // video container visible with no thumbnail; "status" hides the whole media area; any
        // other type shows the video container, with a thumbnail only when content.image is
        // non-empty.
        if (content.type.equals("photo")) {
            if (!TextUtils.isEmpty(content.image)) {

                h.video_container.setVisibility(View.GONE);
                h.image.setVisibility(View.VISIBLE);

                Picasso.with(context).load(content.image).into(h.image);
            }
        }
        else if (content.type.equals("status")) {
            h.video_container.setVisibility(View.GONE);
            h.container.setVisibility(View.GONE);
        }
        else if (!TextUtils.isEmpty(content.image)) {
            h.video_image.setVisibility(View.VISIBLE);
            Picasso.with(context).load(content.image).into(h.video_image);
        }

        // These are set for every type, even when the video container is hidden; the subtitle
        // repeats the post text.
        h.video_title.setText(content.title);
        h.video_subtitle.setText(content.text);
    }

    @Override
    public View newCommentView(final Context context, final ViewGroup parent, final int position) {
        // Comment rows reuse FacebookHolder but fill only image, title, content, subtitle (the
        // date) and divider.
        Holder.FacebookHolder h = new Holder.FacebookHolder();
        View view = LayoutInflater.from(context).inflate(COMMENT_LAYOUT, parent, false);

        view.findViewById(R.id.container).setBackgroundColor( Colors.applyAlphaToColor( OAConfig.getColor( OAConfig.Color.SECONDARY ), 80 ));
        h.image = (AdvancedImageView)view.findViewById(R.id.image);
        h.title = (TextView)view.findViewById(R.id.title);
        h.title.setTextColor( OAConfig.getColor(OAConfig.Color.MAIN) );
        h.content = (TextView)view.findViewById(R.id.content);
        h.content.setTextColor( OAConfig.getColor(OAConfig.Color.TEXT) );
        h.subtitle = (TextView)view.findViewById(R.id.date);
        h.subtitle.setTextColor( OAConfig.getColor(OAConfig.Color.BG) );
        h.divider = view.findViewById(R.id.divider);
        h.divider.setBackgroundColor( OAConfig.getColor(OAConfig.Color.BG) );

        view.setTag(h);
        return view;
    }

    @Override
    public void bindCommentView(final View view, final Context context, final FbItem item, final int position) {
        Holder.FacebookHolder h = (Holder.FacebookHolder)view.getTag();

        // A null item leaves the row showing whatever it was last bound to.
        if ( item != null ) {

            h.image.setImageDrawable(null);
            if (!TextUtils.isEmpty(item.image))
                Picasso.with(context).load(item.image).into(h.image);

            // INVISIBLE keeps the divider's space but hides the line above the first comment;
            // later rows show it.
            h.divider.setVisibility(position == 0 ? View.INVISIBLE : View.VISIBLE);
            h.title.setText(item.title);
            h.content.setText(item.content);

            h.subtitle.setText(item.date);
        }
    }


// !------------------------------------------ Helper class ------------------------------------------------------

    public static class FbItem {
        /**
         * Column values are copied when the item is built, so it stays usable after the cursor
         * moves or closes.
         */
        String image;
        String title;
        String content;
        String date;

        public FbItem(final Cursor c) {
            this.image = Table.getStringWithNull(c, FacebookTables.FacebookComment.IMAGE);
            this.title = Table.getStringWithNull(c, FacebookTables.FacebookComment.AUTHOR_NAME.fieldName);
            this.content = Table.getStringWithNull(c, FacebookTables.FacebookComment.MESSAGE.fieldName);
            // The timestamp is turned into a display string once here; bindCommentView then sets
            // it as is.
            this.date = DateManager.getDateTimeFromTimestamp(Table.getStringWithNull(c, FacebookTables.FacebookComment.DATE.fieldName));
        }
    }
}
