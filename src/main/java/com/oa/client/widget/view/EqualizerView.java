package com.oa.client.widget.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * A small equalizer: three bars that rise and fall while the view is shown, marking the row that
 * is playing.
 */
public class EqualizerView extends View {

    private static final int BARS = 3;
    private static final long FRAME_MS = 80;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public EqualizerView(Context context) {
        super(context);
        mPaint.setColor(Color.WHITE);
    }

    public EqualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.WHITE);
    }

    public void setColor(int color) {
        mPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float barWidth = getWidth() / (BARS * 2f - 1);
        double t = SystemClock.uptimeMillis() / 150.0;
        for (int i = 0; i < BARS; i++) {
            // Each bar moves between a fifth and the full height, out of phase with the others.
            float level = (float) (0.6 + 0.4 * Math.sin(t + i * 2.1));
            float left = i * 2 * barWidth;
            canvas.drawRect(left, getHeight() * (1 - level), left + barWidth, getHeight(), mPaint);
        }
        if (getVisibility() == VISIBLE) {
            postInvalidateDelayed(FRAME_MS);
        }
    }
}
