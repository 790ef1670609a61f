/*
 * Shows a Google+ post on a detail screen: a header view from a DataHelper.RowData and comment
 * rows backed by GplusItem objects read from a Cursor. As in the other detail adapters, the create
 * methods cache child views in a Holder.GplusHolder stored as the view tag, and the bind methods
 * read it back. The header shows either a caption block or a standalone image, never both; the
 * caption block opens its link when tapped. The post text is wrapped in colored HTML and
 * linkified. Avatars go through one shared CircleTransformation.
 */
package com.oa.client.widget.adapter.detail;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenrofen.utils.date.DateManager;
import com.fenrofen.utils.db.Table;
import com.fenrofen.utils.graphics.Colors;
import com.oa.client.R;
import com.oa.client.model.Holder;
import com.oa.client.model.helper.DataHelper;
import com.oa.client.model.helper.OAConfig;
import com.oa.client.model.table.module.GplusTables;
import com.oa.client.widget.adapter.base.OABaseCommentsAdapter;
import com.oa.client.widget.picasso.CircleTransformation;
import com.oa.client.widget.view.AdvancedImageView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class DetailGplusAdapter extends OABaseCommentsAdapter<DetailGplusAdapter.GplusItem> {

    private static final int
        MAIN_LAYOUT = R.layout.custom_module_row_gplus,
        COMMENT_LAYOUT = R.layout.gplus_comment;

    /**
     * Reads the URL from the caption container's tag, which bindMainView sets to
     * content.caption_link; a null or empty tag makes the tap do nothing.
     */
    View.OnClickListener mCaptionLink = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final String url = (String)v.getTag();
            if ( !TextUtils.isEmpty(url) ) {
                // FLAG_ACTIVITY_NEW_TASK is needed because getContext() may not be an Activity.
                getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }
    };

    /**
     * Created once per adapter and reused for every avatar load, in both the header and the
     * comments.
     */
    private CircleTransformation mCircleTransform;


    public DetailGplusAdapter(Context context, DataHelper.RowData content, LoadNextData loadNext) {
        super(context, content, loadNext);
        mCircleTransform = new CircleTransformation();
    }


// !------------------------------------------ Inherith methods --------------------------------------------------

    // ( The main view is the one at the beggining not in the comments section )
    @Override
    public View newMainView(final Context context, final ViewGroup parent) {
        Holder.GplusHolder h = new Holder.GplusHolder();
        View view = LayoutInflater.from(context).inflate(MAIN_LAYOUT, parent, false);

        view.findViewById(R.id.container).setBackgroundColor( OAConfig.getColor( OAConfig.Color.MAIN ) );

        h.share_header = view.findViewById(R.id.gplus_share_header);
        h.share_header.setBackgroundColor( OAConfig.getColor(OAConfig.Color.TEXT) );
        h.share_author = (TextView)view.findViewById(R.id.gplus_share_title);
        h.share_author.setTextColor( OAConfig.getColor(OAConfig.Color.BG) );
        h.share_image = (AdvancedImageView)view.findViewById(R.id.gplus_share_image);

        h.author_image = (AdvancedImageView)view.findViewById(R.id.gplus_header_image);
        h.author = (TextView)view.findViewById(R.id.gplus_header_title);
        h.author.setTextColor( OAConfig.getColor(OAConfig.Color.HEADING) );
        h.date = (TextView)view.findViewById(R.id.gplus_header_subtitle);
        h.date.setTextColor( OAConfig.getColor(OAConfig.Color.SECONDARY) );
        view.findViewById(R.id.gplus_header_divider).setBackgroundColor( OAConfig.getColor(OAConfig.Color.HEADING) );

        view.findViewById(R.id.gplus_content_caption_divider).setBackgroundColor( OAConfig.getColor(OAConfig.Color.SECONDARY));

        h.content = (TextView)view.findViewById(R.id.gplus_content);
        h.content.setTextColor( OAConfig.getColor(OAConfig.Color.BG) );
        h.content.setLinkTextColor( OAConfig.getColor(OAConfig.Color.SECONDARY) );

        h.media_content = (AdvancedImageView)view.findViewById(R.id.gplus_content_image);
        h.media_caption_container = view.findViewById(R.id.gplus_content_caption);
        // The listener is attached once here; the target URL changes per bind through the
        // container's tag.
        h.media_caption_container.setOnClickListener(mCaptionLink);
        h.media_caption_image = (AdvancedImageView)view.findViewById(R.id.gplus_content_caption_image);
        h.caption = (TextView)view.findViewById(R.id.gplus_content_caption_text);
        h.caption.setTextColor( OAConfig.getColor(OAConfig.Color.BG ));

        h.stats = (TextView)view.findViewById(R.id.gplus_stats);
        h.stats.setTextColor( OAConfig.getColor(OAConfig.Color.SECONDARY ));

        view.setTag(h);
        return view;
    }

    @Override
    public void bindMainView(final View view, final Context context, final DataHelper.RowData content) {
        // Declared final because the Picasso callback below reads it.
        final Holder.GplusHolder h = (Holder.GplusHolder)view.getTag();

        // Images are cleared, and the caption, standalone image and share header are hidden. The
        // branches below make visible again only what this content has, so a recycled view shows
        // nothing stale.
        h.author_image.setImageDrawable(null);
        h.media_content.setImageDrawable(null);
        h.media_caption_image.setImageDrawable(null);
        h.media_caption_container.setVisibility( View.GONE );
        h.media_content.setVisibility( View.GONE );
        h.share_header.setVisibility(View.GONE);

        // The avatar is resized to the view, center-cropped, then made circular.
        if (!TextUtils.isEmpty(content.altImage))
            Picasso.with(getContext()).load(content.altImage).fit().centerCrop().transform(mCircleTransform).into(h.author_image);


        // The caption wins: when caption text exists, content.image is not loaded even if it is
        // set.
        if ( !TextUtils.isEmpty(content.caption)) {
            h.media_caption_container.setVisibility( View.VISIBLE );
            h.caption.setText(content.caption);

            if (!TextUtils.isEmpty(content.caption_image))
                Picasso.with(getContext()).load(content.caption_image).into(h.media_caption_image);

            // mCaptionLink reads this tag on click.
            h.media_caption_container.setTag(content.caption_link);

        } else if (!TextUtils.isEmpty(content.image)) {
        // The image view stays GONE until the download succeeds; onError does nothing, so a failed
        // load leaves no empty box.
        Picasso.with(getContext())
             .load(content.image)
             .into(h.media_content,
                    new Callback() {
                        @Override
                        public void onSuccess() {
                            h.media_content.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onError() {

                        }
                    } );
        }

        h.author.setText(content.author);

        h.date.setText( DateManager.getDateTimeFromTimestamp( content.date ));

        // The gplus_stats string receives three arguments, in the order plusoners, reshares,
        // replies.
        h.stats.setText(String.format(getContext().getString(R.string.gplus_stats), content.plusoners, content.reshares, content.replies));

        // The text is wrapped in a font tag carrying the BG color as hex, so Html.fromHtml returns
        // colored, formatted text.
        final String htmlContent = String.format("<body><font color=%s>%s</font></body>",
                Colors.colorToHex(false, OAConfig.getColor(OAConfig.Color.BG )), content.text);
        // Html.fromHtml returns a Spanned; copying it into a SpannableString gives Linkify a
        // mutable Spannable to add link spans to.
        Spannable sContent = new SpannableString( Html.fromHtml(htmlContent) );
        Linkify.addLinks(sContent, Linkify.ALL);

        h.content.setText( sContent );
    }

    @Override
    public View newCommentView(final Context context, final ViewGroup parent, final int position) {
        // Comment rows reuse GplusHolder but fill only author_image, author, date, content and
        // divider.
        Holder.GplusHolder h = new Holder.GplusHolder();
        View view = LayoutInflater.from(context).inflate(COMMENT_LAYOUT, parent, false);

        view.findViewById(R.id.container).setBackgroundColor( OAConfig.getColor( OAConfig.Color.MAIN ));
        h.author_image = (AdvancedImageView)view.findViewById(R.id.image);
        h.author = (TextView)view.findViewById(R.id.title);
        h.author.setTextColor( OAConfig.getColor(OAConfig.Color.SECONDARY) );
        h.date = (TextView)view.findViewById(R.id.date);
        h.date.setTextColor( OAConfig.getColor( OAConfig.Color.SECONDARY) );
        h.content = (TextView)view.findViewById(R.id.content);
        h.content.setTextColor( OAConfig.getColor(OAConfig.Color.HEADING) );
        h.divider = view.findViewById(R.id.divider);
        h.divider.setBackgroundColor( OAConfig.getColor(OAConfig.Color.SECONDARY) );

        view.setTag(h);
        return view;
    }

    @Override
    public void bindCommentView(final View view, final Context context, final GplusItem item, final int position) {
        // A null item leaves the row as it was last bound.
        if ( item != null ) {
            Holder.GplusHolder h = (Holder.GplusHolder)view.getTag();

            h.author_image.setImageDrawable(null);
            if (!TextUtils.isEmpty(item.image))
                Picasso.with(context).load(item.image).transform(mCircleTransform).into(h.author_image);

            // INVISIBLE hides the divider above the first comment but keeps its space.
            h.divider.setVisibility(position == 0 ? View.INVISIBLE : View.VISIBLE);
            h.author.setText(item.title);
            h.date.setText(item.date);
            // Comment text is parsed as HTML, unlike the Facebook comment rows, which set it as
            // plain text.
            h.content.setText(Html.fromHtml(item.content));
        }
    }


// !------------------------------------------ Helper class ------------------------------------------------------

    public static class GplusItem {
        String image;
        String title;
        String content;
        String date;

        /**
         * Values are copied out of the cursor when the item is built, so the item outlives the
         * cursor position; the date is formatted once here for display.
         */
        public GplusItem(final Cursor c) {
            this.image = Table.getStringWithNull(c, GplusTables.GplusComment.AUTHOR_IMAGE);
            this.title = Table.getStringWithNull(c, GplusTables.GplusComment.AUTHOR_NAME.fieldName);
            this.content = Table.getStringWithNull(c, GplusTables.GplusComment.MESSAGE.fieldName);
            this.date = DateManager.getDateTimeFromTimestamp(Table.getStringWithNull(c, GplusTables.GplusComment.DATE.fieldName));
        }
    }
}
