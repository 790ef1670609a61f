/*
 * A Picasso transformation that rounds only the chosen corners of a bitmap, by erasing the pixels
 * that lie outside a rounded rectangle. Each call builds a mask path sized to the source, draws
 * the source into a layer on a new bitmap, clears the area outside the path, and recycles the
 * source.
 */
package com.oa.client.widget.picasso;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

import com.squareup.picasso.Transformation;

public class RoundedCornersTransformation implements Transformation {

    private Paint mMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Path mMaskPath; // filled with Path.FillType.INVERSE_WINDING
    private int mCornerRadius = 10;
    private boolean tleft, tright, bleft, bright;

    public RoundedCornersTransformation(boolean tleft, boolean tright
	    , boolean bleft, boolean bright, int cornerRadius) {
	mCornerRadius = cornerRadius;
	this.tleft = tleft;
	this.tright = tright;
	this.bleft = bleft;
	this.bright = bright;
    }

    private void generateMaskPath(int w, int h) {
	mMaskPath = new Path();

	// Radii come in x,y pairs in the order top-left, top-right, bottom-right, bottom-left; corners
	// left at 0 stay square. With radius 10 and only tleft, the array is {10,10,0,0,0,0,0,0}.
	float[] corners = new float[8];
	if (tleft) {
	    corners[0] = mCornerRadius;
	    corners[1] = mCornerRadius;
	}
	if (tright) {
	    corners[2] = mCornerRadius;
	    corners[3] = mCornerRadius;
	}
	if (bright) {
	    corners[4] = mCornerRadius;
	    corners[5] = mCornerRadius;
	}
	if (bleft) {
	    corners[6] = mCornerRadius;
	    corners[7] = mCornerRadius;
	}

	mMaskPath.addRoundRect(new RectF(0, 0, w, h), corners,
		Path.Direction.CW);
	// With inverse winding, the filled area is everything outside the rounded rectangle, which is
	// the part to erase.
	mMaskPath.setFillType(Path.FillType.INVERSE_WINDING);
    }

    @Override
    public Bitmap transform(Bitmap source) {
	// With CLEAR, drawing the path makes the covered pixels fully transparent.
	mMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
	generateMaskPath(source.getWidth(), source.getHeight());
	Bitmap bitmap = Bitmap.createBitmap(source.getWidth(),
		source.getHeight(), source.getConfig());

	Canvas canvas = new Canvas(bitmap);
	// The source and the clearing are drawn inside an offscreen layer; restore() then composites
	// that layer onto the bitmap.
	canvas.saveLayerAlpha(0, 0, canvas.getWidth(), canvas.getHeight(), 0xFF,
		Canvas.HAS_ALPHA_LAYER_SAVE_FLAG);

	canvas.drawBitmap(source, 0, 0, null);
	canvas.drawPath(mMaskPath, mMaskPaint);
	canvas.restore();
	source.recycle();
	return bitmap;
    }

    @Override
    public String key() {
	// The radius and all four flags are part of the key, so each corner setup is cached apart.
	return "RoundedCornersTransformation(" + mCornerRadius + "," + tleft + "," + tright + "," + bleft + "," + bright + ")";
    }
}
