/*
 * Sets a view's background through whichever View setter the running Android version offers.
 */
package com.fenrofen.utils.graphics;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

public final class CustomViewCompat {

    @SuppressWarnings("deprecation")
    public static void setBackground(View view, Drawable background) {
        // Versions before Jelly Bean lack setBackground, so they fall back to the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(background);
        } else {
            view.setBackgroundDrawable(background);
        }
    }
}
