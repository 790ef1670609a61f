// Stand-in for YouTubeIntents of the YouTube Android Player API (the YouTube app's intent helper), which no registry serves.
package com.google.android.youtube.player;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class YouTubeIntents {

    private YouTubeIntents() {
    }

    /** A view intent for the video's watch page; the options ride along as extras. */
    public static Intent createPlayVideoIntentWithOptions(Context context, String videoId, boolean fullscreen,
            boolean finishOnEnd) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + Uri.encode(videoId)))
                .putExtra("fullscreen", fullscreen).putExtra("finish_on_end", finishOnEnd);
    }
}
