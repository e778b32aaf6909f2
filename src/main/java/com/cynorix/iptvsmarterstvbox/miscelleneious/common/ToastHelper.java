/*
 * Gathers the app's static helpers around the account stored in the "loginPrefs" preferences,
 * whose server, port, username and password build stream URLs, panel API URLs and the XMLTV guide
 * URL. Background threads download the panel's category and stream lists or its guide and parse
 * them with org.json or an XmlPullParser. They hand the results to DatabaseHelper2, which replaces
 * the stored rows, and a toast posted to the main thread reports the outcome. Recording copies a
 * stream to a file on its own thread; the static recordingThread marks the latest recording, and
 * the "downloadStatus" preference flags that one is running. The other helpers turn guide times
 * into milliseconds and percentages, moved by the user's EPG shift setting.
 */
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
import android.util.Xml;
import android.widget.Toast;

import com.cynorix.iptvsmarterstvbox.model.CategoryItem;
import com.cynorix.iptvsmarterstvbox.model.StreamItem;
import com.cynorix.iptvsmarterstvbox.model.database.DatabaseHelper2;
import com.cynorix.iptvsmarterstvbox.model.epg.EpgEvent;
import com.cynorix.iptvsmarterstvbox.view.activity.NewDashboardActivity;
import com.cynorix.iptvsmarterstvbox.view.activity.SettingsActivity;
import com.unloaded.android.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * The app's utility class: toasts, the recordings folder, stream URLs, guide times and the panel
 * loaders.
 */
public class ToastHelper {

    /**
     * The latest recording thread, shared by every instance. It is volatile so the dialog's click
     * handler and the recording threads see each other's writes, and a finishing thread compares
     * it with itself to learn whether a newer recording has replaced it.
     */
    private static volatile Thread recordingThread;

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * The folder that recordings are downloaded into.
     */
    public static File getRecordingsFolder() {
        // Nothing here creates the folder except a running recording, which calls mkdirs before
        // writing.
        return new File(Environment.getExternalStorageDirectory(), "Recordings");
    }

    /**
     * The files in the recordings folder sorted by name, or null when the folder does not exist.
     */
    public static File[] getRecordingFiles() {
        // listFiles gives null when the folder is missing or is not a directory, and that null is
        // passed on to the caller.
        File[] files = getRecordingsFolder().listFiles();
        if (files != null) {
            // File order compares full paths, and since every file shares one folder, this is the
            // order of the names.
            Arrays.sort(files);
        }
        return files;
    }

    /**
     * Downloads baseUrl + streamId + "." + format into the recordings folder as fileName.format on
     * a background thread; "downloadStatus" reads "processing" while it runs.
     */
    public void startRecording(final Context context, String fileName, String format, String baseUrl, int streamId) {
        // For example, baseUrl "B/", streamId 12 and format "ts" give "B/12.ts" and the file
        // "NAME.ts" in the recordings folder.
        final String url = baseUrl + streamId + "." + format;
        final File file = new File(getRecordingsFolder(), fileName + "." + format);
        final SharedPreferences statusPrefs = context.getSharedPreferences("downloadStatus", Context.MODE_PRIVATE);
        // Set before the thread starts, so a caller that checks the flag right after this call
        // already sees a recording running.
        statusPrefs.edit().putString("downloadStatus", "processing").apply();
        showToast(context, "Recording " + file.getName());
        recordingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                String message = "Recording saved: " + file.getName();
                getRecordingsFolder().mkdirs();
                // try-with-resources closes both streams on every way out, including a failed read
                // or write.
                try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int count;
                    // The interrupt flag is checked after each read, so an interrupt from
                    // handleRecordingInProgress stops the copy at the next chunk, and what was
                    // written so far stays in the file.
                    while ((count = in.read(buffer)) != -1 && !Thread.currentThread().isInterrupted()) {
                        out.write(buffer, 0, count);
                    }
                } catch (IOException e) {
                    // A failure to open the URL, create the file, read or write only changes the
                    // toast text.
                    message = "Recording failed: " + file.getName();
                }
                // Only the latest recording clears the flag, because a thread replaced by a newer
                // one must not mark that newer recording as finished.
                if (recordingThread == Thread.currentThread()) {
                    statusPrefs.edit().putString("downloadStatus", "").apply();
                }
                showToastOnMainThread(context, message);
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
                        // Read into a local once, because startRecording below replaces the field.
                        Thread running = recordingThread;
                        if (running != null) {
                            running.interrupt();
                        }
                        // The old thread is only asked to stop, not waited for, so both may run
                        // for a moment. The old one then leaves the status flag alone, because the
                        // field already names the new thread.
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
        String url = serverUrl(loginPrefs) + type + "/" + loginPrefs.getString("username", "") + "/"
                + loginPrefs.getString("password", "") + "/" + streamId + "." + format;
        // Only the MX Player name string selects MX Player; any other name falls through to VLC.
        String packageName = playerName.equals(context.getString(R.string.mx_player)) ? "com.mxtech.videoplayer.ad" : "org.videolan.vlc";
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent, so the
            // method ends with a toast instead of starting an activity that no app can handle.
            context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            showToast(context, playerName + " is not installed");
            return;
        }
        // setPackage limits the view intent to the chosen player, so the system does not offer its
        // other video apps.
        context.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "video/*").setPackage(packageName));
    }

    /**
     * Forgets the stored account and goes to the dashboard, closing the calling screen.
     */
    public static void logoutUser(Context context) {
        // Only the four account keys are removed; other loginPrefs keys, such as selectedEPGShift,
        // stay.
        context.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE).edit().remove("serverUrl").remove("serverPort")
                .remove("username").remove("password").apply();
        // CLEAR_TOP removes any screens above an existing dashboard from the back stack.
        context.startActivity(new Intent(context, NewDashboardActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }

    /**
     * Opens the settings when no account is stored.
     */
    public static void onResumeActivity(Context context) {
        // An empty or missing username counts as no account. Because this runs on each resume, the
        // settings open again every time until an account is saved.
        if (context.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE).getString("username", "").equals("")) {
            context.startActivity(new Intent(context, SettingsActivity.class));
        }
    }

    /**
     * The base URL that a stream's "ID.EXT" is appended to. The screens prefix the stored server
     * with "http://", so a server stored with its own scheme keeps just that one.
     */
    public static String prepareStreamUrl(String base) {
        return base.replaceFirst("^http://(https?://)", "$1");
    }

    /**
     * An XMLTV time ("yyyyMMddHHmmss Z") in milliseconds, or 0 when it cannot be read.
     */
    public static Long parseTimestamp(String time) {
        try {
            // Locale.US keeps parsing independent of the device language, and a new formatter on
            // each call avoids sharing one SimpleDateFormat between threads.
            return new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US).parse(time).getTime();
        } catch (ParseException e) {
            return 0L;
        }
    }

    /**
     * The EPG shift setting (whole hours) in milliseconds.
     */
    private static long getEpgShift(Context context) {
        SharedPreferences loginPrefs = context.getSharedPreferences("loginPrefs", 0);
        try {
            // For example, "2" gives 7,200,000 and "-1" gives -3,600,000. The long factor keeps
            // the product from overflowing int, and trim allows spaces around the number.
            return Integer.parseInt(loginPrefs.getString("selectedEPGShift", "0").trim()) * 3600000L;
        } catch (NumberFormatException e) {
            // Anything that is not a whole number, such as "1.5", counts as no shift.
            return 0;
        }
    }

    /**
     * Whether the programme, moved by the EPG shift, is running now.
     */
    public static boolean isCurrentProgram(Long start, Long stop, Context context) {
        // Subtracting the shift moves the clock into guide time: with a shift of "1", a programme
        // listed from 20:00 is current when the device clock reads 21:00.
        long now = System.currentTimeMillis() - getEpgShift(context);
        // Start is inclusive and stop exclusive, so of two back-to-back programmes only one counts
        // as current at their shared boundary.
        return start <= now && now < stop;
    }

    /**
     * The part of the programme, moved by the EPG shift, that is still to come, in percent.
     */
    public static int getPercentageLeft(Long start, Long stop, Context context) {
        long now = System.currentTimeMillis() - getEpgShift(context);
        // Guards the division below against a zero or negative length.
        if (stop <= start) {
            return 0;
        }
        // For example, a one-hour programme with 15 minutes gone gives 2,700,000 * 100 / 3,600,000
        // = 75; integer division drops any fraction.
        return (int) ((stop - now) * 100 / (stop - start));
    }

    /**
     * The time now in the time format setting's pattern.
     */
    public static String getCurrentTime(Context context) {
        // The default "HH:mm" gives a 24-hour clock such as "21:05"; a stored pattern is used
        // exactly as saved.
        String pattern = context.getSharedPreferences("timeFormat", 0).getString("timeFormat", "HH:mm");
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date());
    }

    /**
     * The date line of the clock, from a date in Date.toString() form, e.g. "Wed, 16 Dec 2026".
     */
    public static String getFormattedDate(String date) {
        try {
            // The input is read with Locale.US to match the English day and month names that
            // Date.toString() writes; the output uses the device's language.
            Date parsed = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(date);
            return new SimpleDateFormat("EEE, dd MMM yyyy", Locale.getDefault()).format(parsed);
        } catch (ParseException e) {
            // Text that does not parse is returned unchanged, so the caller still has something to
            // show.
            return date;
        }
    }

    /**
     * Downloads the live and movie categories and streams of the stored account and, when all
     * four lists have arrived, replaces them in the database; off the main thread, with a toast
     * when done or when it fails.
     */
    public static void loadChannelsAndVod(Context context) {
        // The application context is used because the thread can outlive the calling screen; both
        // the toasts and the database are opened from it.
        final Context appContext = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The account is read once, and the four actions share one base URL ending in
                    // "&action=".
                    String api = panelUrl(appContext, "player_api.php") + "&action=";
                    // All four lists are downloaded and parsed before anything is written, so a
                    // failed download or bad JSON leaves the stored data as it was.
                    ArrayList<CategoryItem> liveCategories = readCategories(download(api + "get_live_categories"));
                    ArrayList<StreamItem> liveStreams = readStreams(download(api + "get_live_streams"));
                    ArrayList<CategoryItem> vodCategories = readCategories(download(api + "get_vod_categories"));
                    ArrayList<StreamItem> vodStreams = readStreams(download(api + "get_vod_streams"));
                    DatabaseHelper2 db = new DatabaseHelper2(appContext);
                    // Each type is replaced in its own transaction, and the live lists are stored
                    // before the movie lists.
                    db.replaceCategoriesAndStreams("live", liveCategories, liveStreams);
                    db.replaceCategoriesAndStreams("movie", vodCategories, vodStreams);
                    showToastOnMainThread(appContext, R.string.channels_vod_loaded);
                } catch (IOException | JSONException e) {
                    showToastOnMainThread(appContext, R.string.channels_vod_load_failed);
                }
            }
        }).start();
    }

    /**
     * Downloads the XMLTV guide of the stored account and, when it has been read, replaces the
     * database's guide with it; off the main thread, with a toast when done or when it fails.
     */
    public static void loadTvGuide(Context context) {
        final Context appContext = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The guide is parsed straight from the network stream, and try-with-resources
                // closes it whether parsing succeeds or not.
                try (InputStream in = new URL(panelUrl(appContext, "xmltv.php")).openStream()) {
                    // Parsing finishes before the database is touched, so a broken or cut-off
                    // guide keeps the old one.
                    ArrayList<EpgEvent> events = readGuide(in);
                    new DatabaseHelper2(appContext).replaceEpg(events);
                    showToastOnMainThread(appContext, R.string.tv_guide_loaded);
                } catch (IOException | XmlPullParserException e) {
                    showToastOnMainThread(appContext, R.string.tv_guide_load_failed);
                }
            }
        }).start();
    }

    /**
     * The URL of a panel script with the stored account's username and password.
     */
    private static String panelUrl(Context context, String script) throws IOException {
        SharedPreferences loginPrefs = context.getSharedPreferences("loginPrefs", 0);
        // Both values are URL-encoded as UTF-8, so characters such as "&" or spaces cannot split
        // the query. encode declares UnsupportedEncodingException, an IOException, which is why
        // this method throws.
        return serverUrl(loginPrefs) + script + "?username=" + URLEncoder.encode(loginPrefs.getString("username", ""), "UTF-8")
                + "&password=" + URLEncoder.encode(loginPrefs.getString("password", ""), "UTF-8");
    }

    /**
     * "http://SERVER:PORT/" of the stored account.
     */
    private static String serverUrl(SharedPreferences loginPrefs) {
        return prepareStreamUrl("http://" + loginPrefs.getString("serverUrl", "") + ":" + loginPrefs.getString("serverPort", "") + "/");
    }

    /**
     * Reads the whole response body into memory and decodes it as UTF-8; any network error is
     * passed on as IOException.
     */
    private static String download(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }

    private static ArrayList<CategoryItem> readCategories(String json) throws JSONException {
        // The body must be a JSON array; anything else, such as an error object, throws
        // JSONException and fails the whole load.
        JSONArray array = new JSONArray(json);
        ArrayList<CategoryItem> categories = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            CategoryItem category = new CategoryItem();
            // An element that is not an object also throws JSONException from getJSONObject.
            category.setCategoryId(text(array.getJSONObject(i), "category_id"));
            category.setCategoryName(text(array.getJSONObject(i), "category_name"));
            categories.add(category);
        }
        return categories;
    }

    private static ArrayList<StreamItem> readStreams(String json) throws JSONException {
        JSONArray array = new JSONArray(json);
        ArrayList<StreamItem> streams = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            StreamItem stream = new StreamItem();
            // Numeric panel fields arrive here as text; for example, 12 becomes "12".
            stream.setNum(text(object, "num"));
            stream.setName(text(object, "name"));
            stream.setStreamId(text(object, "stream_id"));
            stream.setStreamIcon(text(object, "stream_icon"));
            stream.setEpgChannelId(text(object, "epg_channel_id"));
            stream.setCategoryId(text(object, "category_id"));
            // The panel's container_extension is stored as the stream format.
            stream.setStreamFormat(text(object, "container_extension"));
            streams.add(stream);
        }
        return streams;
    }

    /**
     * A field as text; "" when it is missing or null.
     */
    private static String text(JSONObject object, String key) {
        // isNull is true both for a missing key and for an explicit JSON null, so neither reaches
        // optString; other values come back as their text.
        return object.isNull(key) ? "" : object.optString(key);
    }

    /**
     * The programmes of an XMLTV guide, each with its first title.
     */
    private static ArrayList<EpgEvent> readGuide(InputStream in) throws IOException, XmlPullParserException {
        // setInput with a null encoding lets the parser take the encoding from the document
        // itself.
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, null);
        ArrayList<EpgEvent> events = new ArrayList<>();
        // These hold the programme being read and are overwritten at each programme start.
        String channel = null, start = null, stop = null, title = null;
        for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
            if (type == XmlPullParser.START_TAG && parser.getName().equals("programme")) {
                channel = parser.getAttributeValue(null, "channel");
                start = parser.getAttributeValue(null, "start");
                stop = parser.getAttributeValue(null, "stop");
                // Reset for each programme so that a title is never carried over from the previous
                // one.
                title = null;
            } else if (type == XmlPullParser.START_TAG && parser.getName().equals("title") && title == null) {
                // nextText moves the parser to the title's end tag, so the loop's next call
                // carries on after it. Later titles of the same programme fail the null check and
                // are skipped.
                title = parser.nextText();
            } else if (type == XmlPullParser.END_TAG && parser.getName().equals("programme")) {
                // An event is added only at the programme's end tag, with a null title when the
                // programme had none; start and stop stay as the raw XMLTV text.
                events.add(new EpgEvent(channel, start, stop, title));
            }
        }
        return events;
    }

    private static void showToastOnMainThread(Context context, int message) {
        showToastOnMainThread(context, context.getString(message));
    }

    private static void showToastOnMainThread(final Context context, final String message) {
        // Posting to the main looper lets the worker threads above show toasts.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                showToast(context, message);
            }
        });
    }
}
