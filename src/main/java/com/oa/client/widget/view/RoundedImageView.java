package com.oa.client.widget.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView clipped to a rectangle whose chosen corners are rounded. The corner order is the
 * one of RoundedCornersTransformation: top left, top right, bottom left, bottom right.
 */
public class RoundedImageView extends ImageView {

    private final float[] mRadii = new float[8];
    private final Path mClip = new Path();

    public RoundedImageView(Context context) {
        super(context);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setRoundedCorners(boolean tleft, boolean tright, boolean bleft, boolean bright,
            int radius) {
        // Path radii go clockwise from the top left: top left, top right, bottom right, bottom left.
        boolean[] corners = {tleft, tright, bright, bleft};
        for (int i = 0; i < 4; i++) {
            mRadii[2 * i] = mRadii[2 * i + 1] = corners[i] ? radius : 0;
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mClip.reset();
        mClip.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), mRadii, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(mClip);
        super.onDraw(canvas);
        canvas.restore();
    }
}
