package com.cynorix.iptvsmarterstvbox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.PopupWindow;

import org.robolectric.RuntimeEnvironment;

import com.cynorix.iptvsmarterstvbox.miscelleneious.common.ToastHelper;
import com.cynorix.iptvsmarterstvbox.model.CategoryItem;
import com.cynorix.iptvsmarterstvbox.model.EpisodeRepository;
import com.cynorix.iptvsmarterstvbox.model.StreamItem;
import com.cynorix.iptvsmarterstvbox.model.database.DatabaseHelper2;
import com.cynorix.iptvsmarterstvbox.model.entity.EpisodeItem;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.videolan.libvlc.Media;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

/**
 * Starts the app as its user would, under Robolectric (the Android host here), and writes a
 * screenshot of what it shows to target/screen-NAME.png. Not part of the test suite; run it with
 * {@code mvn test -Dtest=RunScreen [-Dscreen=CLASS] [-Dextras=KEY=VALUE,...] [-Dclick=ID,...]
 * [-Drecordings=FILE,...] [-Dpanel [-Depisodes=ID.EXT,...] [-Dlength=MS]] [-Dwait=MS]}. Numeric extra values are passed as ints, "s:VALUE" as a
 * string.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunScreen {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
        for (String path : System.getProperty("recordings", "").split(",")) {
            if (!path.isEmpty()) {
                ToastHelper.getRecordingsFolder().mkdirs();
                File source = new File(path);
                Files.copy(source.toPath(), new File(ToastHelper.getRecordingsFolder(), source.getName()).toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
        }
        if (System.getProperty("panel") != null) {
            startPanel(app);
        }
        String screen = System.getProperty("screen", "view.activity.NewDashboardActivity");
        Intent intent = new Intent().setClassName(app, screen.startsWith("com.") ? screen : "com.cynorix.iptvsmarterstvbox." + screen);
        for (String extra : System.getProperty("extras", "").split(",")) {
            if (extra.contains("=")) {
                String key = extra.substring(0, extra.indexOf('='));
                String value = extra.substring(extra.indexOf('=') + 1);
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
            View view = activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
            System.out.println("click " + id + (view == null ? ": no such view" : ""));
            if (view != null) {
                view.performClick();
            }
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null && started.getComponent() != null) {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> next = (Class<? extends Activity>) Class.forName(started.getComponent().getClassName());
                activity = Robolectric.buildActivity(next, started).setup().get();
            }
            settle(wait);
        }
        // A popup (the track popup) shows in its own window: draw that instead.
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        View root = popup != null && popup.isShowing() ? popup.getContentView().getRootView() : activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screen-" + activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("screen: " + activity.getClass().getName() + ", toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("screenshot: " + out.getAbsolutePath());
    }

    /**
     * -Dpanel: starts the panel stand-in here, points the account at it and loads its sample movies;
     * -Depisodes=ID.EXT,... hands episodes to the series player; -Dlength=MS declares that length
     * for those movies and episodes.
     */
    private static void startPanel(Application app) throws Exception {
        int port = panel.PanelServer.start(0, new File("stubs/panel/data")).getAddress().getPort();
        app.getSharedPreferences("loginPrefs", 0).edit().putString("serverUrl", "127.0.0.1")
                .putString("serverPort", String.valueOf(port)).putString("username", "demo").putString("password", "secret").commit();
        String base = "http://127.0.0.1:" + port + "/";
        long length = Long.parseLong(System.getProperty("length", "0"));
        JSONArray json = new JSONArray(new String(Files.readAllBytes(new File("stubs/panel/data/vod_streams.json").toPath()), "UTF-8"));
        ArrayList<StreamItem> movies = new ArrayList<>();
        for (int i = 0; i < json.length(); i++) {
            JSONObject o = json.getJSONObject(i);
            StreamItem movie = new StreamItem();
            movie.setNum(o.getString("num"));
            movie.setName(o.getString("name"));
            movie.setStreamId(o.getString("stream_id"));
            movie.setCategoryId(o.getString("category_id"));
            movie.setStreamFormat(o.getString("container_extension"));
            movies.add(movie);
            Media.declare(base + "movie/demo/secret/" + movie.getStreamId() + "." + movie.getStreamFormat(), length, null, null, null);
        }
        new DatabaseHelper2(app).replaceCategoriesAndStreams("movie", new ArrayList<CategoryItem>(), movies);
        ArrayList<EpisodeItem> episodes = new ArrayList<>();
        for (String episode : System.getProperty("episodes", "").split(",")) {
            if (episode.contains(".")) {
                String id = episode.substring(0, episode.indexOf('.'));
                episodes.add(new EpisodeItem(id, "Episode " + id, episode.substring(episode.indexOf('.') + 1)));
                Media.declare(base + "series/demo/secret/" + episode, length, null, null, null);
            }
        }
        EpisodeRepository.getInstance().setEpisodes(episodes);
    }

    /** Runs the main looper for ms of clock time, giving the libVLC stand-in's thread real time too. */
    private static void settle(long ms) throws InterruptedException {
        for (long done = 0; done < ms; done += 100) {
            Thread.sleep(20);
            PlayerTestSupport.advance(100);
        }
    }
}
