package com.cynorix.iptvsmarterstvbox.miscelleneious.common;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.cynorix.iptvsmarterstvbox.view.activity.NewDashboardActivity;
import com.cynorix.iptvsmarterstvbox.view.activity.SettingsActivity;
import com.unloaded.android.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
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

    private static volatile Thread recordingThread;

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
     * Downloads baseUrl + streamId + "." + format into the recordings folder as fileName.format on
     * a background thread; "downloadStatus" reads "processing" while it runs.
     */
    public void startRecording(final Context context, String fileName, String format, String baseUrl, int streamId) {
        final String url = baseUrl + streamId + "." + format;
        final File file = new File(getRecordingsFolder(), fileName + "." + format);
        final SharedPreferences statusPrefs = context.getSharedPreferences("downloadStatus", Context.MODE_PRIVATE);
        statusPrefs.edit().putString("downloadStatus", "processing").apply();
        showToast(context, "Recording " + file.getName());
        recordingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                String message = "Recording saved: " + file.getName();
                getRecordingsFolder().mkdirs();
                try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1 && !Thread.currentThread().isInterrupted()) {
                        out.write(buffer, 0, count);
                    }
                } catch (IOException e) {
                    message = "Recording failed: " + file.getName();
                }
                if (recordingThread == Thread.currentThread()) {
                    statusPrefs.edit().putString("downloadStatus", "").apply();
                }
                final String toast = message;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        showToast(context, toast);
                    }
                });
            }
        });
        recordingThread.start();
    }

    /**
     * Asks whether to stop the running recording and record this channel instead.
     */
    public void handleRecordingInProgress(final Context context, final String fileName, final String format, final String baseUrl, final int streamId) {
        new AlertDialog.Builder(context).setTitle("Recording in progress")
                .setMessage("Stop the running recording and record this channel instead?")
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Thread running = recordingThread;
                        if (running != null) {
                            running.interrupt();
                        }
                        startRecording(context, fileName, format, baseUrl, streamId);
                    }
                })
                .setNegativeButton(R.string.no, null).show();
    }

    /**
     * Opens the stream in the named external player (VLC or MX Player), or says it is not installed.
     */
    public static void playWithPlayer(Context context, String playerName, int streamId, String type, String... details) {
        SharedPreferences loginPrefs = context.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        String format = context.getSharedPreferences("allowedFormat", Context.MODE_PRIVATE).getString("allowedFormat", "");
        String url = prepareStreamUrl("http://" + loginPrefs.getString("serverUrl", "") + ":" + loginPrefs.getString("serverPort", "")
                + "/" + type + "/" + loginPrefs.getString("username", "") + "/" + loginPrefs.getString("password", "") + "/")
                + streamId + "." + format;
        String packageName = playerName.equals(context.getString(R.string.mx_player)) ? "com.mxtech.videoplayer.ad" : "org.videolan.vlc";
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            showToast(context, playerName + " is not installed");
            return;
        }
        context.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "video/*").setPackage(packageName));
    }

    /**
     * Forgets the stored account and goes to the dashboard, closing the calling screen.
     */
    public static void logoutUser(Context context) {
        context.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE).edit().remove("serverUrl").remove("serverPort")
                .remove("username").remove("password").apply();
        context.startActivity(new Intent(context, NewDashboardActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }

    /**
     * Opens the settings when no account is stored.
     */
    public static void onResumeActivity(Context context) {
        if (context.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE).getString("username", "").equals("")) {
            context.startActivity(new Intent(context, SettingsActivity.class));
        }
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

    // written in issue 3
    public static void loadChannelsAndVod(Context context) {
    }

    // written in issue 3
    public static void loadTvGuide(Context context) {
    }
}
