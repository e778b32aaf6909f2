package com.cynorix.iptvsmarterstvbox.view.vlcplayer;

import static com.cynorix.iptvsmarterstvbox.PlayerTestSupport.advance;
import static com.cynorix.iptvsmarterstvbox.PlayerTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cynorix.iptvsmarterstvbox.SampleData;
import com.cynorix.iptvsmarterstvbox.model.database.DatabaseHelper2;
import com.sun.net.httpserver.HttpServer;
import com.unloaded.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LiveTvPlayerTest {

    private Application app;
    private HttpServer panel;

    @Before
    public void startPanel() throws Exception {
        app = RuntimeEnvironment.getApplication();
        panel = SampleData.startPanel(app);
        shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE");
    }

    @After
    public void stopPanel() {
        panel.stop(0);
    }

    /** Opens Live TV as the dashboard does and waits for the list (the screen shows it after 1 s). */
    private NSTVLCPlayerSkyActivity start() {
        Intent intent = new Intent().putExtra("OPENED_CAT_ID", 0).putExtra("OPENED_STREAM_ID", 101).putExtra("VIDEO_NUM", 1);
        NSTVLCPlayerSkyActivity activity = Robolectric.buildActivity(NSTVLCPlayerSkyActivity.class, intent).setup().get();
        advance(1000);
        return activity;
    }

    private String playing(NSTVLCPlayerSkyActivity activity) {
        waitFor(() -> activity.vlcPlayer.mediaPlayer != null && activity.vlcPlayer.mediaPlayer.isPlaying());
        return activity.vlcPlayer.mediaPlayer.getMedia().getLocation();
    }

    private String url(int id) {
        return "http://127.0.0.1:" + panel.getAddress().getPort() + "/live/demo/secret/" + id + ".ts";
    }

    private static String text(NSTVLCPlayerSkyActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void listsAllChannelsAndPlaysTheFirstWithItsGuideLogoAndClock() throws Exception {
        File logo = new File("src/main/res/drawable/questionmark.png");
        new DatabaseHelper2(app).getWritableDatabase().execSQL("UPDATE streams SET stream_icon = ? WHERE stream_id = '101'",
                new Object[]{"file://" + logo.getAbsolutePath()});
        NSTVLCPlayerSkyActivity activity = start();
        assertEquals(4, activity.channelList.getAdapter().getCount());
        assertEquals(url(101), playing(activity));
        assertEquals("All", text(activity, R.id.tv_categories_view));
        assertEquals("Now: Business Hour", text(activity, R.id.tv_current_program));
        assertEquals("Next: News Hour", text(activity, R.id.tv_next_program));
        assertTrue(((ProgressBar) activity.findViewById(R.id.progressBar)).getProgress() > 0);
        assertEquals("Business Hour", text(activity, R.id.tv_epg1_program));
        assertEquals("Bulletin", text(activity, R.id.tv_epg4_program));
        ImageView channelLogo = activity.findViewById(R.id.iv_channel_logo);
        waitFor(() -> channelLogo.getDrawable().getClass().getSimpleName().equals("PicassoDrawable"));
        waitFor(() -> !text(activity, android.support.v4.R.id.time).isEmpty() && !text(activity, R.id.date).isEmpty());
    }
}
