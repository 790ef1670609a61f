/*
 * Static bitmap helpers: resizing with or without the aspect ratio, decoding streams and files to
 * a requested size, swapping exact pixel colors, tinting through a color matrix, drawing text into
 * a square bitmap, and converting pixels to dp or sp and back. File decoding reads the bounds,
 * picks a sample size and decodes. Unless the result was capped at 800 pixels, it is then
 * center-cropped through extractThumbnail and the private transform. No state is kept between
 * calls.
 */
package com.fenrofen.utils.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Auto scaling stuff
 */
public final class Graphics {
    private static final int OPTIONS_SCALE_UP = 0x1;
    private static final int OPTIONS_RECYCLE_INPUT = 0x2;

    /**
     * Returns null unless both sizes are positive. A BitmapDrawable's bitmap is resized to exactly
     * w by h, ignoring its ratio; any other drawable is drawn stretched into a new ARGB_8888
     * bitmap.
     */
    public static Bitmap drawableToBitmap(Drawable drawable, int w, int h) {
        Bitmap bitmap = null;
        if ((w > 0 && h > 0)) {
            if (drawable instanceof BitmapDrawable) {
                BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                bitmap = getResizedBitmap(bitmapDrawable.getBitmap(), w, h);
            } else {
                bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawable.draw(canvas);
            }
        }

        return bitmap;
    }

    public static Bitmap getResizedBitmap(Bitmap src, int w, int h) {
        return getResizedBitmap(src, w, h, false);
    }

    /**
     * Returns src itself when it already has the requested size. With aspect set, the larger
     * requested side is kept and the other is derived from the source ratio; on a tie the height
     * is kept.
     */
    public static Bitmap getResizedBitmap(Bitmap src, int w, int h, boolean aspect) {
        Bitmap b = src;
        float old_w = b.getWidth();
        float old_h = b.getHeight();

        if (old_w != w || old_h != h) {
            if (aspect) {
                // Example: a 400x200 source asked for 100x0 keeps w and gets h = 100 / 2 = 50;
                // asked for 0x100 it gets w = 100 * 2 = 200.
                if (w > h)
                    h = (int) (w / (old_w / old_h));
                else
                    w = (int) (h * (old_w / old_h));
            }

            // Filtering is switched on only when either side grows.
            b = Bitmap.createScaledBitmap(b, w, h, (w > old_w || h > old_h)? true : false);
        }

        return b;
    }

    /**
     * Closing the buffered wrapper in finally also closes the caller's stream, on success or
     * failure.
     */
    public static Bitmap getScaledBitmap(InputStream is, int w, int h) throws IOException {
        BufferedInputStream bis = new BufferedInputStream(is);
        try {
            if (w > 0 || h > 0) {
                // With one side 0, that side follows the image's aspect ratio.
                return Graphics.getResizedBitmap(BitmapFactory.decodeStream(bis), w, h, w <= 0 || h <= 0);
            } else {
                return BitmapFactory.decodeStream(bis);
            }
        } finally {
            bis.close();
        }
    }

    /**
     * Returns a mutable ARGB_8888 copy in which each pixel exactly equal to a key, alpha included,
     * takes that key's value; if anything throws, the input itself is returned unchanged.
     */
    public static Bitmap replaceColors(Bitmap bmp, HashMap<Integer, Integer> colors) {
        Bitmap newBmp = bmp;
        try {
            int h = bmp.getHeight();
            int w = bmp.getWidth();
            newBmp = bmp.copy(Bitmap.Config.ARGB_8888, true);

            int[] pixels = new int[h * w];
            newBmp.getPixels(pixels, 0, w, 0, 0, w, h);
            for (int i = 0; i < pixels.length; i++) {
                for (int color : colors.keySet()) {
                    if (pixels[i] == color) {
                        pixels[i] = colors.get(color);
                        break;
                    }
                }
            }

            newBmp.setPixels(pixels, 0, w, 0, 0, w, h);
        } catch (Exception e) {
            newBmp = bmp;
        }
        return newBmp;
    }

    /**
     * Builds a 4x5 matrix in which each output color channel is the tint's matching component
     * times a weighted sum of source red and green, plus source blue, minus 20; alpha passes
     * through unchanged.
     */
    public static Bitmap applyColorToBitmap(int color, Bitmap sourceBitmap) {
        float r = Color.red(color) / 255f;
        float g = Color.green(color) / 255f;
        float b = Color.blue(color) / 255f;

        float[] colorTrans = new float[]{
                0.3019608f * r, 0.5882353f * r, 1, 0, -20,
                0.3019608f * g, 0.5882353f * g, 1, 0, -20,
                0.3019608f * b, 0.5882353f * b, 1, 0, -20,
                0, 0, 0, 1, 0};

        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setSaturation(0f);
        colorMatrix.set(colorTrans);

        return applyColorMatrix(sourceBitmap, colorMatrix);
    }

    public static Bitmap applyColorMatrix(Bitmap sourceBitmap, ColorMatrix colorMatrix) {
        Bitmap tBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);

        ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(colorMatrix);

        Paint paint = new Paint();
        paint.setColorFilter(colorFilter);

        Canvas c = new Canvas(tBitmap);
        c.drawBitmap(sourceBitmap, 0, 0, paint);

        return tBitmap;
    }

    /**
     * Fits source into exactly targetWidth by targetHeight. Without OPTIONS_SCALE_UP, a source
     * smaller than the target on either side is centered unscaled; otherwise it is scaled to cover
     * the target and the overflow is cut evenly from both sides. The given matrix is overwritten.
     */
    private static Bitmap transform(Matrix scaler,
                                    Bitmap source,
                                    int targetWidth,
                                    int targetHeight,
                                    int options) {
        boolean scaleUp = (options & OPTIONS_SCALE_UP) != 0;
        boolean recycle = (options & OPTIONS_RECYCLE_INPUT) != 0;

        int dx1 = 0, dy1 = 0;
        Bitmap b2 = null;

        if (!scaleUp && (source.getWidth() < targetWidth || source.getHeight() < targetHeight)) {
            // In this case the bitmap is smaller, at least in one dimension,
            // than the target.  Transform it by placing as much of the image
            // as possible into the target and leaving the top/bottom or
            // left/right (or both) empty.
            b2 = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);

            Canvas c = new Canvas(b2);

            // Example: a 100x300 source into 200x200 gives deltaX -100 and deltaY 100, so src is
            // (0,50,100,250); with dstX 50 and dstY 0, dst is (50,0,150,200), leaving strips on
            // both sides empty.
            int deltaX = source.getWidth() - targetWidth;
            int deltaY = source.getHeight() - targetHeight;
            int deltaXHalf = Math.max(0, deltaX / 2);
            int deltaYHalf = Math.max(0, deltaY / 2);
            Rect src = new Rect(
                    deltaXHalf,
                    deltaYHalf,
                    deltaXHalf + Math.min(targetWidth, source.getWidth()),
                    deltaYHalf + Math.min(targetHeight, source.getHeight()));
            int dstX = (targetWidth - src.width()) / 2;
            int dstY = (targetHeight - src.height()) / 2;
            Rect dst = new Rect(
                    dstX,
                    dstY,
                    targetWidth - dstX,
                    targetHeight - dstY);
            c.drawBitmap(source, src, dst, null);
            if (recycle && source != null && !source.isRecycled()) source.recycle();
        } else {
            float bitmapWidthF = source.getWidth();
            float bitmapHeightF = source.getHeight();

            float bitmapAspect = bitmapWidthF / bitmapHeightF;
            float viewAspect = (float) targetWidth / targetHeight;

            // A source relatively wider than the target is scaled to the target height, otherwise
            // to its width, so the other side overflows. Example: 400x200 into 100x100 has aspect
            // 2 against 1, scale 0.5, giving 200x100.
            if (bitmapAspect > viewAspect) {
                float scale = targetHeight / bitmapHeightF;
                // A scale from 0.9 to 1 inclusive is skipped and the unscaled source is cropped
                // instead.
                if (scale < .9F || scale > 1F)
                    scaler.setScale(scale, scale);
                else
                    scaler = null;
            } else {
                float scale = targetWidth / bitmapWidthF;
                if (scale < .9F || scale > 1F)
                    scaler.setScale(scale, scale);
                else
                    scaler = null;
            }

            Bitmap b1;
            if (scaler != null) {
                // filter while scaling
                b1 = Bitmap.createBitmap(source, 0, 0,
                        source.getWidth(), source.getHeight(), scaler, true);
            } else {
                b1 = source;
            }

            if (recycle && b1 != source && source != null && !source.isRecycled()) source.recycle();

            // Continuing the example, dx1 is 100 and dy1 is 0, so the crop starts at x 50 and
            // keeps the middle 100x100.
            dx1 = Math.max(0, b1.getWidth() - targetWidth);
            dy1 = Math.max(0, b1.getHeight() - targetHeight);

            b2 = Bitmap.createBitmap(
                    b1,
                    dx1 / 2,
                    dy1 / 2,
                    targetWidth,
                    targetHeight);
            if (b2 == b1) {
                return b2;
            }

            // b1 is dropped when it was an intermediate copy, or when it is the source and
            // recycling was asked for.
            if ((recycle || b1 != source) && !b1.isRecycled()) b1.recycle();
        }

        return b2;
    }

    /**
     * Decodes in two passes, bounds only and then sampled, returning null for a missing file or
     * any Throwable, out-of-memory included. A positive width with zero height derives the height.
     * A width of zero or less, or a negative height, takes the file's size or derives the width,
     * capping the larger side at 800. Two positive sizes are used as given.
     */
    public static Bitmap getBitmapSizedFromData(File file, int width, int height) {
        BitmapFactory.Options outputOptions = new BitmapFactory.Options();
        Bitmap realimage = null;

        final int MAX_HEIGHT = 800;
        final int MAX_WIDTH = 800;

        boolean useReal = false;
        int w = width, h = height;

        if (file != null && file.exists()) {
            try {
                InputStream in = new FileInputStream(file);

                BitmapFactory.Options ops = new BitmapFactory.Options();
                ops.inJustDecodeBounds = true;                          // Decode only the bounds
                ops.inSampleSize = 1;
                BitmapFactory.decodeStream(in, null, ops);

                if (width > 0 && height == 0) {                         // height follows the aspect ratio
                    h = Math.round(width * (float) ops.outHeight / (float) ops.outWidth);
                } else if (width <= 0 || height < 0) {
                    // Example: width 0, height 0 and a 3200x1600 file give h 1600 and w =
                    // round(1600 * 2) = 3200.
                    h = (height <= 0) ? ops.outHeight : h;
                    w = (height < 0) ? ops.outWidth : Math.round(h * (float) ops.outWidth / (float) ops.outHeight);

                    if (w > MAX_WIDTH || h > MAX_HEIGHT) {
                        if (w > h) { // better width over height
                            // Continuing, the wider side is capped: h = round(1600 * 800 / 3200) =
                            // 400 and w = 800.
                            h = Math.round(h * (float) MAX_WIDTH / (float) w);
                            w = MAX_WIDTH;
                        } else {
                            w = Math.round(w * (float) MAX_HEIGHT / (float) h);
                            h = MAX_HEIGHT;
                        }
                        useReal = true;
                        Log.d("goose", "DECODING MAXED TO " + w + " x " + h + " FROM "  + ops.outWidth + " x " + ops.outHeight);
                    }
                }
                in.close();                                             // close this InputStream

                InputStream in1 = new FileInputStream(file);

                // BitmapFactory rounds this sample down to a power of two. A 1000x500 file asked
                // for width 200 and height 0 gets h 100 and sample 5, applied as 4, so it decodes
                // at 250x125 before the crop.
                outputOptions.inSampleSize = Math.max(
                        ops.outWidth / w,
                        ops.outHeight / h
                );
                outputOptions.inPreferredConfig = Bitmap.Config.RGB_565;  // This options controls color quality
                realimage = BitmapFactory.decodeStream(in1, null, outputOptions);   // Decode bitmap with inSampleSize set
                in1.close();
                // Uncapped results are cropped to exactly w by h, and the sampled bitmap is
                // recycled once transform no longer needs it.
                if (!useReal)
                    realimage = extractThumbnail(realimage, w, h, OPTIONS_RECYCLE_INPUT);
            } catch (Throwable e) {
                e.printStackTrace();
                realimage = null;
            }
        }
        return realimage;
    }

    /**
     * Returns null for a null source. OPTIONS_SCALE_UP is always added, so transform scales and
     * center-crops to exactly width by height even when the source is smaller.
     */
    public static Bitmap extractThumbnail(Bitmap source, int width, int height, int options) {
        if (source == null) {
            return null;
        }

        float scale;
        if (source.getWidth() < source.getHeight()) {
            scale = width / (float) source.getWidth();
        } else {
            scale = height / (float) source.getHeight();
        }
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        Bitmap thumbnail = transform(matrix, source, width, height,
                OPTIONS_SCALE_UP | options);
        return thumbnail;
    }

    /**
     * Draws text on a square filled with bgcolor, rotated r degrees about its center; its side is
     * the longest line's measured width plus 2.5 pixels on each side. The longest line is chosen
     * by character count, not by measured width.
     */
    public static Bitmap textAsBitmap(String text, int r, float textSize, int textColor, int bgcolor) {
        String[] texts;
        float spacing = 2.5F;

        if (text.contains("\n"))
            texts = text.split("\n");
        else
            texts = new String[]{text};

        String longLine = "";
        for (String t : texts) {
            if (t.length() > longLine.length())
                longLine = t;
        }

        Paint paint = new Paint();
        paint.setTextSize(textSize);
        paint.setColor(textColor);
        paint.setTextAlign(Paint.Align.LEFT);
        int width = (int) (paint.measureText(longLine) + (2f * spacing));

        Bitmap image = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawColor(bgcolor);
        canvas.rotate(r, canvas.getWidth() * 0.5F, canvas.getHeight() * 0.5F);
        // Example: a 100-pixel line at text size 20 gives a 105-pixel square, a first baseline at
        // 52.5 - 5 = 47.5 and the next at 67.5.
        float baseline = (canvas.getHeight() * 0.5F) - (0.25F * textSize);
        for (String line : texts) {
            canvas.drawText(line, spacing, baseline, paint);
            baseline += textSize;
        }

        return image;
    }

    /**
     * At density 2, 48 px is 24 dp; the sp variants use scaledDensity, which also follows the
     * user's font size setting.
     */
    public static float pxToDp(float px, Context context) {
        return px / context.getResources().getDisplayMetrics().density;
    }

    public static float pxToSp(float px, Context context) {
        return px / context.getResources().getDisplayMetrics().scaledDensity;
    }

    public static float dpToPx(float dp, Context context) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static float spToPx(float sp, Context context) {
        return sp * context.getResources().getDisplayMetrics().scaledDensity;
    }
}
