package com.oa.client.widget.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.oa.client.widget.picasso.PicassoImageView;

/**
 * A PicassoImageView that knows its measured size and can draw a border around itself.
 */
public class AdvancedImageView extends PicassoImageView {

    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mBorderWidth;

    public AdvancedImageView(Context context) {
        super(context);
    }

    public AdvancedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdvancedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Width of the image area in pixels, 0 until the view has been measured.
     */
    public int getImageWidth() {
        return getMeasuredWidth();
    }

    public int getImageHeight() {
        return getMeasuredHeight();
    }

    /**
     * Draws a border of the given colour and width (in pixels) inside the view's bounds. The
     * padding grows by the width so the image stays inside the border.
     */
    public void setBorder(int color, int width) {
        setPadding(getPaddingLeft() - mBorderWidth + width, getPaddingTop() - mBorderWidth + width,
                getPaddingRight() - mBorderWidth + width, getPaddingBottom() - mBorderWidth + width);
        mBorderWidth = width;
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setColor(color);
        mBorderPaint.setStrokeWidth(width);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBorderWidth > 0) {
            float half = mBorderWidth / 2f;
            canvas.drawRect(half, half, getWidth() - half, getHeight() - half, mBorderPaint);
        }
    }
}
