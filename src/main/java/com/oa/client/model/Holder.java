/*
 * Plain containers for the view-holder pattern: each static nested class groups the child views of
 * one kind of list row or header, such as images, lists, tweets, audio tracks, menus, Facebook and
 * G+ posts, and shop categories, products and cart entries. They have no behaviour. Some also
 * carry the data item or position shown in the row, so a handler that receives the holder can
 * reach that item without another lookup.
 */
package com.oa.client.model;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.oa.client.ui.menu.OAMenuFBStyleFragment;
import com.oa.client.ui.module.ecommerce.ModuleECommerceFragment;
import com.oa.client.widget.view.AdvancedImageView;
import com.oa.client.widget.view.EqualizerView;
import com.oa.client.widget.view.RoundedImageView;
import com.oa.client.widget.view.TwitterMultiImageView;
import com.oa.client.widget.view.scrollables.VerticalScrollableImage;

/**
 * The outer class has no members of its own and serves only as a namespace for the holders.
 */
public class Holder {

    /**
     * Cell with an image, text lines and a ProgressBar, which lets the cell show progress next to
     * its image.
     */
    public static class ImageHolder {
        public AdvancedImageView img;
        public TextView title;
        public TextView date;
        public TextView num;
        public ImageView icon;
        public ProgressBar progress;
    }

    /**
     * pos keeps the row's list position alongside its views.
     */
    public static class ListHolder {
        public AdvancedImageView img;
        public TextView title;
        public TextView text;
        public ImageView endListIcon;
        public int pos;
    }

    /**
     * Covers both tweet rows and profile rows: the tweet fields sit beside follow_button and the
     * follower, follow and tweet counters.
     */
    public static class TwitterHolder {
        public View divider;
        public RoundedImageView img;
        public TwitterMultiImageView twitter_multiview;
        public LinearLayout twitter_images;
        public TextView nickname;
        public TextView name;
        public TextView date;
        public TextView text;
        public TextView rt_text;
        public View fav_button;
        public View rtweet_button;
        public View reply_button;
        public TextView retweets;
        public TextView favorites;
        public View follow_button;
        public TextView followers;
        public TextView follows;
        public TextView tweets;
        public View pollo;
    }

    /**
     * Besides its views, an audio row holds the Track it shows and its position. The ViewFlipper
     * switches between the play, equalizer or number views within the same slot.
     */
    public static class AudioHolder {
        public View container;
        public AdvancedImageView img;
        public TextView title;
        public TextView artist;
        public ViewFlipper flipper;
        public ImageView play;
        public ImageView eq;
        public EqualizerView custom_eq;
        public TextView num;
        public TextView text;
        public TextView duration;
        public TextView buy;
        public ImageView endListIcon;
        public Track track;
        public int position;
    }

    /**
     * Holds two divider views and the menu item the row displays.
     */
    public static class MenuHolder {
        public AdvancedImageView img;
        public TextView title;
        public View divider, divider_short;
        public OAMenuFBStyleFragment.MenuItem item;
    }

    public static class TabletHolder {
        public AdvancedImageView img;
        public TextView title, title_short, date, text;
    }

    /**
     * The fields are grouped by row area: header, content, image, video and the interaction
     * buttons and counters.
     */
    public static class FacebookHolder {
        public ViewGroup container;
        public View divider;
        //HEADER
        public ImageView avatar;
        public TextView title;
        public TextView subtitle;
        //CONTENT
        public TextView content;
        //IMAGE
        public AdvancedImageView image;
        //USER INTERACTION
        public ImageView video_image;
        public ViewGroup video_container;
        public TextView likes;
        public TextView comments;
        public TextView video_title, video_subtitle;
        public ImageView like_button;
        public TextView shares;
        public ViewGroup share_f_button;
        public ViewGroup comment_f_button;
        public ViewGroup like_f_button;

    }

    /**
     * rowholder and expander belong to a category row that can expand to show its child rows.
     */
    public static class ECommerceCategoryHolder {
        public View container;
        public ViewGroup rowholder;

        public TextView title;
        public TextView description;
        public View separator;
        public ImageView expander;
    }

    public static class ECommerceProductHolder {
        public View container;

        public ImageView photo;
        public TextView name;
        public TextView price;
    }

    /**
     * Carries the cart Product together with the quantity add and remove controls, so quantity
     * handlers can reach the product from the holder.
     */
    public static class ECommerceCartHolder {
        public View container;

        public ImageView photo;
        public TextView name;
        public TextView quantity;
        public TextView options;
        public TextView price;
        public TextView date;
        public TextView ref;
        public TextView quantityLabel;
        public ImageView closeButton;
        public ImageView qttyAdd;
        public ImageView qttyRmv;
        public ModuleECommerceFragment.Product product;
    }

    /**
     * The share_ fields describe the reshare header shown above a shared post; the media_caption
     * fields hold an attached media preview with its caption.
     */
    public static class GplusHolder {
        public View share_header;
        public TextView share_author;
        public AdvancedImageView share_image;

        public TextView stats;

        public AdvancedImageView author_image;
        public TextView author;
        public TextView date;
        public TextView content;
        public AdvancedImageView media_content;
        public AdvancedImageView media_caption_image;
        public View media_caption_container;
        public View divider;
        public TextView caption;


    }

    /**
     * Holder for the G+ profile header: a scrollable header image, the name and the profile
     * picture.
     */
    public static class GplusHeaderHolder{
        public VerticalScrollableImage header;
        public TextView name;
        public ImageView profile;
    }
}
