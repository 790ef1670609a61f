package com.oa.client.widget.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.squareup.picasso.Picasso;

/**
 * Shows the pictures of a tweet side by side, each taking an equal share of the width. It is hidden
 * when the tweet has no picture.
 */
public class TwitterMultiImageView extends LinearLayout {

    public TwitterMultiImageView(Context context) {
        super(context);
    }

    public TwitterMultiImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImages(String... urls) {
        removeAllViews();
        for (String url : urls) {
            if (TextUtils.isEmpty(url)) continue;
            ImageView image = new ImageView(getContext());
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            addView(image, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            Picasso.with(getContext()).load(url).into(image);
        }
        setVisibility(getChildCount() > 0 ? VISIBLE : GONE);
    }
}
