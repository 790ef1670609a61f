package com.oa.client.widget.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout whose content is shown rotated by a given angle around its centre.
 */
public class RotableRelativeLayout extends RelativeLayout {

    public RotableRelativeLayout(Context context) {
        super(context);
    }

    public RotableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RotableRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * @param degrees clockwise rotation of the content
     */
    public void setAngle(int degrees) {
        setRotation(degrees);
    }
}
