package com.oa.client.widget.view.scrollables;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView whose picture can be moved vertically inside its bounds, for a parallax effect under
 * a scrolling list.
 */
public class VerticalScrollableImage extends ImageView {

    private int mOffset;

    public VerticalScrollableImage(Context context) {
        super(context);
    }

    public VerticalScrollableImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalScrollableImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Moves the picture down by the given number of pixels (up when negative).
     */
    public void setOffset(int offset) {
        if (offset != mOffset) {
            mOffset = offset;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.clipRect(0, 0, getWidth(), getHeight());
        canvas.translate(0, mOffset);
        super.onDraw(canvas);
        canvas.restore();
    }
}
