/*
 * Checks the bitmap helpers in Graphics under native graphics mode, so pixel reads are real.
 * Resizing and scaling keep the aspect ratio, and colour replacement swaps exact matches into a
 * new bitmap. Thumbnails are centre-cropped, and sized decoding from a file caps large images and
 * gives null on a missing file.
 */
package com.fenrofen.utils.graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GraphicsTest {

    /**
     * Returns a new ARGB bitmap of the given size, filled with one colour.
     */
    private static Bitmap bitmap(int w, int h, int color) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    @Test
    public void resizeKeepsTheLargerSideWithAspect() throws Exception {
        Bitmap src = bitmap(400, 300, Color.RED);
        // Asking for the current size returns the same instance, not a copy.
        assertSame(src, Graphics.getResizedBitmap(src, 400, 300));
        // A 400x300 image fitted to 200x200 uses the larger of the two scale factors, 200/300, so
        // the box is covered. The width becomes 400 × 2/3 = 266.67, truncated to 266.
        Bitmap r = Graphics.getResizedBitmap(src, 200, 200, true);
        assertEquals(266, r.getWidth());
        assertEquals(200, r.getHeight());
        // A zero width gives null rather than a bitmap.
        assertNull(Graphics.drawableToBitmap(new ColorDrawable(Color.BLUE), 0, 10));
        assertEquals(Color.BLUE, Graphics.drawableToBitmap(new ColorDrawable(Color.BLUE), 4, 4).getPixel(2, 2));
        // A stream decoded to a width alone keeps its aspect ratio.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        src.compress(Bitmap.CompressFormat.PNG, 100, png);
        // With only a width, 400 shrinks to 100 by a factor of 1/4, and the height follows as
        // 300/4 = 75.
        Bitmap scaled = Graphics.getScaledBitmap(new ByteArrayInputStream(png.toByteArray()), 100, 0);
        assertEquals(100, scaled.getWidth());
        assertEquals(75, scaled.getHeight());
    }

    @Test
    public void replaceColorsSwapsExactMatchesOnly() {
        Bitmap src = bitmap(2, 1, Color.RED);
        src.setPixel(1, 0, Color.GREEN);
        HashMap<Integer, Integer> map = new HashMap<Integer, Integer>();
        map.put(Color.RED, Color.BLUE);
        Bitmap out = Graphics.replaceColors(src, map);
        assertEquals(Color.BLUE, out.getPixel(0, 0));
        assertEquals(Color.GREEN, out.getPixel(1, 0));
        // The source still holds red, so replaceColors wrote its result into a new bitmap.
        assertEquals(Color.RED, src.getPixel(0, 0));
    }

    @Test
    public void thumbnailIsCentreCroppedToTheTarget() {
        Bitmap src = bitmap(400, 200, Color.RED);
        // A green line at y = 100 across x = 0 to 99, the left quarter of the 400-pixel width.
        for (int x = 0; x < 100; x++) src.setPixel(x, 100, Color.GREEN);
        // Scaling 400x200 by its height, 200 to 100, gives 200x100. The centre crop then keeps
        // source columns 100 to 299, which leaves out the green at x < 100.
        Bitmap t = Graphics.extractThumbnail(src, 100, 100, 0);
        assertEquals(100, t.getWidth());
        assertEquals(100, t.getHeight());
        // The left quarter, green row included, is cropped away.
        assertEquals(Color.RED, t.getPixel(5, 50));
        // The caller's bitmap is recycled only when asked.
        assertFalse(src.isRecycled());
        // A null source gives null.
        assertNull(Graphics.extractThumbnail(null, 10, 10, 0));
    }

    @Test
    public void sizedDecodeCapsLargeFilesAndFailsSoftly() throws Exception {
        File f = File.createTempFile("img", ".png");
        FileOutputStream out = new FileOutputStream(f);
        bitmap(1600, 1200, Color.RED).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // With no size given, the 1600x1200 file decodes at half size, 800x600.
        Bitmap capped = Graphics.getBitmapSizedFromData(f, 0, 0);
        assertEquals(800, capped.getWidth());
        assertEquals(600, capped.getHeight());
        // When both sides are given, the result is exactly that size.
        Bitmap cropped = Graphics.getBitmapSizedFromData(f, 100, 50);
        assertEquals(100, cropped.getWidth());
        assertEquals(50, cropped.getHeight());
        // With only a width, 1600 goes to 100, a factor of 1/16, so the height becomes 1200/16 =
        // 75.
        Bitmap byWidth = Graphics.getBitmapSizedFromData(f, 100, 0);
        assertEquals(100, byWidth.getWidth());
        assertEquals(75, byWidth.getHeight());
        // A missing file gives null instead of an exception.
        assertNull(Graphics.getBitmapSizedFromData(new File(f.getPath() + ".none"), 0, 0));
    }
}
