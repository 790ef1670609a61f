/*
 * Holds the base URL of the app's own API and its path templates, grouped by content source. Each
 * %s is filled with an identifier, presumably with String.format, and the path is appended to
 * HOST. OARequestInterceptor looks for HOST inside a request URL to decide whether to sign that
 * request.
 */
package com.oa.client.util.api;

public class API {

    /**
     * Requests whose URL contains this string get the authorization headers added by
     * OARequestInterceptor.
     */
    public static final String HOST = "https://api.sample-apps.example/api";

    public static final class Rss {
        public static final String FEED = "/rss";
    }

    public class Photo {
        /**
         * Every template here takes one identifier, except PICASA, which takes two in order.
         */
        public static final String FACEBOOK = "/facebook/%s/photos";
        public static final String FLICKR = "/flickr/%s";
        public static final String FLICKR_ALBUM = "/flickr/%s/album";
        public static final String INSTAGRAM = "/instagram/%s";
        public static final String PICASA = "/picasa/%s/%s";
    }

    public class Radio {
        public static final String RADIO = "/radio";
    }

    public class Facebook {
        /**
         * COMMENTS extends the POSTS path for the same identifier with /comments.
         */
        public static final String POSTS = "/facebook/%s";
        public static final String COMMENTS = "/facebook/%s/comments";
    }

    public class Gplus {
        public static final String POSTS = "/google-plus/%s";
        public static final String COMMENTS = "/google-plus/%s/comments";
    }

    public class Event {
        /**
         * Event sources share the /facebook prefix with Photo and Facebook paths and differ only
         * by suffix.
         */
        public static final String FACEBOOK = "/facebook/%s/events";
        public static final String GOOGLE = "/google-calendar/%s";
    }

    public class Audio {
        public static final String SOUNDCLOUD = "/soundcloud/%s";
        public static final String ITUNES_SONG = "/itunes/%s/song";
        public static final String ITUNES_PODCAST = "/itunes/%s/podcast";
    }

    public static final class Twitter {
        public static final String TWITTER = "/twitter/%s";
        public static final String MY_FAV_TOPIC = "/my-favorite-topic/%s";
    }

    public static final class Video {
        /**
         * The plain form targets a user, and the suffixes choose channel, playlist, category,
         * album or group for the same identifier.
         */
        public static final String YOUTUBE_USER = "/youtube/%s";
        public static final String YOUTUBE_CHANNEL = "/youtube/%s/channel";
        public static final String YOUTUBE_PLAYLIST = "/youtube/%s/playlist";
        public static final String VIMEO_USER = "/vimeo/%s";
        public static final String VIMEO_CHANNEL = "/vimeo/%s/channel";
        public static final String VIMEO_CATEGORY = "/vimeo/%s/category";
        public static final String VIMEO_ALBUM = "/vimeo/%s/album";
        public static final String VIMEO_GROUP = "/vimeo/%s/group";
    }
}
