package com.cynorix.iptvsmarterstvbox.miscelleneious.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * The app's utility class: toasts, the recordings folder, stream URLs, guide times and the panel
 * loaders.
 */
public class ToastHelper {

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * The folder that recordings are downloaded into.
     */
    public static File getRecordingsFolder() {
        return new File(Environment.getExternalStorageDirectory(), "Recordings");
    }

    /**
     * The files in the recordings folder sorted by name, or null when the folder does not exist.
     */
    public static File[] getRecordingFiles() {
        File[] files = getRecordingsFolder().listFiles();
        if (files != null) {
            Arrays.sort(files);
        }
        return files;
    }

    /**
     * The base URL that a stream's "ID.EXT" is appended to. The screens prefix the stored server
     * with "http://", so a server stored with its own scheme or a trailing slash is tidied here.
     */
    public static String prepareStreamUrl(String base) {
        return base.replaceFirst("^http://(https?://)", "$1").replaceFirst("^(https?://[^/]+)/+:", "$1:");
    }

    /**
     * An XMLTV time ("yyyyMMddHHmmss Z") in milliseconds, or 0 when it cannot be read.
     */
    public static Long parseTimestamp(String time) {
        try {
            return new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US).parse(time).getTime();
        } catch (ParseException | NullPointerException e) {
            return 0L;
        }
    }

    /**
     * The EPG shift setting (whole hours) in milliseconds.
     */
    private static long getEpgShift(Context context) {
        SharedPreferences loginPrefs = context.getSharedPreferences("loginPrefs", 0);
        try {
            return Integer.parseInt(loginPrefs.getString("selectedEPGShift", "0").trim()) * 3600000L;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Whether the programme, moved by the EPG shift, is running now.
     */
    public static boolean isCurrentProgram(Long start, Long stop, Context context) {
        long now = System.currentTimeMillis() - getEpgShift(context);
        return start <= now && now < stop;
    }

    /**
     * The part of the programme, moved by the EPG shift, that is still to come, in percent.
     */
    public static int getPercentageLeft(Long start, Long stop, Context context) {
        long now = System.currentTimeMillis() - getEpgShift(context);
        if (stop <= start) {
            return 0;
        }
        return (int) ((stop - now) * 100 / (stop - start));
    }

    /**
     * The time now in the time format setting's pattern.
     */
    public static String getCurrentTime(Context context) {
        String pattern = context.getSharedPreferences("timeFormat", 0).getString("timeFormat", "HH:mm");
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date());
    }

    /**
     * The date line of the clock, from a date in Date.toString() form, e.g. "Wed, 16 Dec 2026".
     */
    public static String getFormattedDate(String date) {
        try {
            Date parsed = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(date);
            return new SimpleDateFormat("EEE, dd MMM yyyy", Locale.getDefault()).format(parsed);
        } catch (ParseException e) {
            return date;
        }
    }
}
