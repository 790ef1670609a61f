/*
 * A Picasso transformation that tints a bitmap by multiplying its pixels with a fixed color. It
 * draws onto a new bitmap of the same size and config, then recycles the source.
 */
package com.oa.client.widget.picasso;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import com.squareup.picasso.Transformation;

public class ColorTransformation implements Transformation {
    private int mColor;

    public ColorTransformation(int color) {
	mColor = color;
    }

    @Override
    public Bitmap transform(Bitmap source) {
	Bitmap bitmap;
	try {
	    int w = source.getWidth();
	    int h = source.getHeight();

	    bitmap = Bitmap.createBitmap(w, h, source.getConfig());
	    Paint p = new Paint();
	    p.setColorFilter(new PorterDuffColorFilter(mColor,
		    PorterDuff.Mode.MULTIPLY));
	    Canvas c = new Canvas(bitmap);
	    c.drawBitmap(source, 0f, 0f, p);
	    // The source is recycled only after it has been drawn into the new bitmap.
	    source.recycle();
	} catch (Exception e) {
	    // If creating or drawing fails, the source is returned as it is.
	    bitmap = source;
	}
	return bitmap;
    }

    @Override
    public String key() {
	// The color is part of the key, so Picasso caches each tint apart.
	return "colorTransformation(" + mColor + ")";
    }
}
