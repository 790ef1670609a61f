package com.fenrofen.utils.date;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date text helpers. Timestamps are strings of epoch milliseconds. No method throws: text that
 * can't be read gives "" (or 0, or null for the bitmap).
 */
public final class DateManager {

    /**
     * Formats value with out. Value is read with in, or as a timestamp when in is null.
     */
    public static String formatDate(SimpleDateFormat out, SimpleDateFormat in, String value) {
        Date date = in != null ? parse(in, value) : toDate(value);
        return date != null ? out.format(date) : "";
    }

    /**
     * The time of the first format that reads value, or 0 when none does.
     */
    public static long parseDate(SimpleDateFormat[] formats, String value) {
        for (SimpleDateFormat format : formats) {
            Date date = parse(format, value);
            if (date != null) return date.getTime();
        }
        return 0;
    }

    /**
     * Date and time, e.g. "Mar 5, 2014 6:30 PM".
     */
    public static String getDateTimeFromTimestamp(String timestamp) {
        Date date = toDate(timestamp);
        return date != null ? DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date) : "";
    }

    /**
     * Long date, e.g. "March 5, 2014", followed by the time when withTime is set.
     */
    public static String getLongDateFromTimestamp(String timestamp, boolean withTime) {
        Date date = toDate(timestamp);
        if (date == null) return "";
        String text = DateFormat.getDateInstance(DateFormat.LONG).format(date);
        return withTime ? text + " " + DateFormat.getTimeInstance(DateFormat.SHORT).format(date) : text;
    }

    /**
     * A square calendar leaf for the timestamp: the month on a band of colorMain, the day in
     * colorHeading and the weekday in colorSecondary on colorBg. Null for an unreadable timestamp.
     */
    public static Bitmap getDateAsBitmap(Context context, String timestamp, int colorBg, int colorHeading,
                                         int colorSecondary, int colorMain) {
        Date date = toDate(timestamp);
        if (date == null) return null;
        int size = Math.round(64 * context.getResources().getDisplayMetrics().density);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(colorBg);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(colorMain);
        canvas.drawRect(0, 0, size, size / 4f, paint);

        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextSize(size / 6f);
        paint.setColor(colorBg);
        canvas.drawText(new SimpleDateFormat("MMM", Locale.getDefault()).format(date).toUpperCase(Locale.getDefault()),
                size / 2f, size * 0.19f, paint);
        paint.setTextSize(size / 2.6f);
        paint.setColor(colorHeading);
        canvas.drawText(new SimpleDateFormat("d", Locale.getDefault()).format(date), size / 2f, size * 0.66f, paint);
        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextSize(size / 7f);
        paint.setColor(colorSecondary);
        canvas.drawText(new SimpleDateFormat("EEE", Locale.getDefault()).format(date), size / 2f, size * 0.9f, paint);
        return bitmap;
    }

    private static Date toDate(String timestamp) {
        try {
            return new Date(Long.parseLong(timestamp.trim()));
        } catch (Exception e) {
            return null;
        }
    }

    private static Date parse(SimpleDateFormat format, String value) {
        if (value == null) return null;
        try {
            synchronized (format) {
                return format.parse(value.trim());
            }
        } catch (ParseException e) {
            return null;
        }
    }
}
