/*
 * Single Robolectric test that builds one app screen from system properties, replays clicks and
 * key presses on it, and saves a PNG of the final screen. The order of setup matters: recordings,
 * the optional panel, which fills the database, and declared media must exist before the activity
 * is built, because its setup reads them. After each click, an activity that click started is
 * built and becomes the screen for later clicks and for the screenshot.
 */
package com.cynorix.iptvsmarterstvbox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.PopupWindow;

import com.cynorix.iptvsmarterstvbox.miscelleneious.common.ToastHelper;
import com.cynorix.iptvsmarterstvbox.model.EpisodeRepository;
import com.cynorix.iptvsmarterstvbox.model.entity.EpisodeItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

/**
 * Starts the app as its user would, under Robolectric (the Android host here), and writes a
 * screenshot of what it shows to target/screen-NAME.png. Not part of the test suite; run it with
 * {@code mvn test -Dtest=RunScreen} and the options the README lists.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class RunScreen {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The qualifiers property overrides the class-level @Config qualifiers for this run.
        if (System.getProperty("qualifiers") != null) {
            RuntimeEnvironment.setQualifiers(System.getProperty("qualifiers"));
        }
        shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
        // recordings is a comma-separated list of files; each is copied into the recordings
        // folder, replacing an older copy, and declared to Media with the length property, 0 when
        // unset.
        for (String path : System.getProperty("recordings", "").split(",")) {
            if (!path.isEmpty()) {
                ToastHelper.getRecordingsFolder().mkdirs();
                File source = new File(path);
                File copy = new File(ToastHelper.getRecordingsFolder(), source.getName());
                Files.copy(source.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
                Media.declare(copy.getAbsolutePath(), Long.getLong("length", 0), null, null, null);
            }
        }
        if (System.getProperty("panel") != null) {
            String data = System.getProperty("panel");
            // An empty value or "true" selects stubs/panel/data, and panelPort defaults to 0; the
            // port actually stored is printed below from loginPrefs.
            SampleData.startPanel(app, new File(data.isEmpty() || data.equals("true") ? "stubs/panel/data" : data), Integer.getInteger("panelPort", 0));
            System.out.println("panel: " + app.getSharedPreferences("loginPrefs", 0).getString("serverPort", ""));
        }
        String media = System.getProperty("media", "");
        if (!media.isEmpty()) {
            // Appending three bars and splitting with limit -1 always gives at least four fields,
            // so "clip.mp4|5000" yields clip.mp4, 5000, "" and "", and both track lists become
            // null.
            String[] m = (media + "|||").split("\\|", -1);
            Media.declare(m[0], Long.parseLong(m[1]), null, tracks(m[2]), tracks(m[3]));
        }
        ArrayList<EpisodeItem> episodes = new ArrayList<>();
        for (String episode : System.getProperty("episodes", "").split(",")) {
            // Entries without a dot are skipped; the id is the text before the first dot, so
            // "12.mkv" gives id "12", title "Episode 12" and extension "mkv".
            if (episode.contains(".")) {
                String id = episode.substring(0, episode.indexOf('.'));
                episodes.add(new EpisodeItem(id, "Episode " + id, episode.substring(episode.indexOf('.') + 1)));
            }
        }
        EpisodeRepository.getInstance().setEpisodes(episodes);
        String screen = System.getProperty("screen", "view.activity.NewDashboardActivity");
        // Short names are taken relative to the app package, so the default resolves to
        // com.cynorix.iptvsmarterstvbox.view.activity.NewDashboardActivity.
        Intent intent = new Intent().setClassName(app, screen.startsWith("com.") ? screen : "com.cynorix.iptvsmarterstvbox." + screen);
        for (String extra : System.getProperty("extras", "").split(",")) {
            if (extra.contains("=")) {
                String key = extra.substring(0, extra.indexOf('='));
                String value = extra.substring(extra.indexOf('=') + 1);
                // Whole numbers, negatives included, become int extras, and an "s:" prefix forces
                // a string, so OPENED_CAT_ID=s:5 stores the string "5".
                if (value.matches("-?\\d+")) {
                    intent.putExtra(key, Integer.parseInt(value));
                } else {
                    intent.putExtra(key, value.startsWith("s:") ? value.substring(2) : value);
                }
            }
        }
        long wait = Long.parseLong(System.getProperty("wait", "3000"));
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        settle(wait);
        for (String id : System.getProperty("click", "").split(",")) {
            if (id.isEmpty()) {
                continue;
            }
            System.out.println("click " + id);
            if (id.startsWith("key:")) {
                // key:DPAD_LEFT becomes KEYCODE_DPAD_LEFT; both a down and an up event are sent,
                // so handlers on either action see the press.
                int code = KeyEvent.keyCodeFromString("KEYCODE_" + id.substring(4));
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
                settle(wait);
                continue;
            }
            String[] idAndRow = id.split(":");
            View view = activity.findViewById(activity.getResources().getIdentifier(idAndRow[0], "id", activity.getPackageName()));
            if (view instanceof AdapterView && idAndRow.length > 1) {
                AdapterView<?> list = (AdapterView<?>) view;
                int row = Integer.parseInt(idAndRow[1]);
                // getChildAt counts only the rows on screen, so the row index is offset by the
                // first visible position before the child is fetched.
                list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, row);
            } else if (view != null) {
                view.performClick();
            } else {
                System.out.println("no such view: " + id);
            }
            // Only the next started intent is taken, and one without a component leaves the
            // current activity in place.
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null && started.getComponent() != null) {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> next = (Class<? extends Activity>) Class.forName(started.getComponent().getClassName());
                activity = Robolectric.buildActivity(next, started).setup().get();
            }
            settle(wait);
        }
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        // A popup window is not part of the decor view, so the latest one still showing is drawn
        // over the same bitmap.
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        if (popup != null && popup.isShowing()) {
            popup.getContentView().getRootView().draw(canvas);
        }
        File out = new File("target/screen-" + activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("screen: " + activity.getClass().getName() + ", toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("screenshot: " + out.getAbsolutePath());
    }

    /** "a;b" as tracks 1, 2 named a, b; null when empty. */
    private static MediaPlayer.TrackDescription[] tracks(String names) {
        if (names.isEmpty()) {
            return null;
        }
        String[] n = names.split(";");
        MediaPlayer.TrackDescription[] t = new MediaPlayer.TrackDescription[n.length];
        for (int i = 0; i < n.length; i++) {
            t[i] = new MediaPlayer.TrackDescription(i + 1, n[i]);
        }
        return t;
    }

    /** Runs the main looper for ms of clock time, giving the libVLC stand-in's thread real time too. */
    private static void settle(long ms) throws InterruptedException {
        // Each step sleeps 20 ms of real time and moves the looper 100 ms, so settle(3000) runs 30
        // steps, and settle(250) rounds up to 3 steps, 300 ms of clock.
        for (long done = 0; done < ms; done += 100) {
            Thread.sleep(20);
            PlayerTestSupport.advance(100);
        }
    }
}
