package com.oa.client.widget.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout drawn as a rounded box: a border of a colour and stroke width, and a background
 * colour that follows the same rounded corners.
 */
public class BorderedRelativeLayout extends RelativeLayout {

    private final GradientDrawable mShape = new GradientDrawable();

    public BorderedRelativeLayout(Context context) {
        super(context);
    }

    public BorderedRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BorderedRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * @param padding space in pixels between the border and the content
     * @param color border colour (0 draws no visible border)
     * @param stroke border width in pixels
     * @param cornerRadius corner radius in pixels
     */
    public void setBorderProperties(int padding, int color, int stroke, int cornerRadius) {
        mShape.setStroke(stroke, color);
        mShape.setCornerRadius(cornerRadius);
        setPadding(padding + stroke, padding + stroke, padding + stroke, padding + stroke);
        setBackgroundDrawable(mShape);
    }

    @Override
    public void setBackgroundColor(int color) {
        mShape.setColor(color);
        setBackgroundDrawable(mShape);
    }
}
