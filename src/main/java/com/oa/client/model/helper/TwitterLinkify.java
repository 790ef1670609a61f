/*
 * Makes a tweet's text clickable with three Linkify passes over one SpannableString: web URLs,
 * then @mentions and #hashtags, whose captured names the NAME filter appends to each URL prefix.
 */
package com.oa.client.model.helper;

import android.content.Context;
import android.text.SpannableString;
import android.text.util.Linkify;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns a tweet's text into links: its URLs, its @mentions (the user's page) and its #hashtags (a
 * search for the tag).
 */
public final class TwitterLinkify {

    private static final Pattern MENTION = Pattern.compile("(?<![\\w/])@(\\w+)");
    /**
     * '&' is also excluded, so an HTML entity such as "&#39;" is not taken as a hashtag.
     */
    private static final Pattern HASHTAG = Pattern.compile("(?<![\\w/&])#(\\w+)");

    private static final Linkify.TransformFilter NAME = new Linkify.TransformFilter() {
        @Override
        public String transformUrl(Matcher match, String url) {
            return match.group(1);
        }
    };

    private TwitterLinkify() {
    }

    public static CharSequence linkifyAll(Context context, String text) {
        SpannableString linked = new SpannableString(text == null ? "" : text);
        // Linkify.addLinks with a mask removes the URL spans already on the text, so this pass
        // must come before the two pattern passes.
        Linkify.addLinks(linked, Linkify.WEB_URLS);
        Linkify.addLinks(linked, MENTION, "https://twitter.com/", null, NAME);
        Linkify.addLinks(linked, HASHTAG, "https://twitter.com/search?q=%23", null, NAME);
        return linked;
    }
}
