/*
 * Robolectric tests for NSTVLCPlayerSeriesActivity, which plays episodes held in the
 * EpisodeRepository singleton from a local HTTP server that SampleData starts on the files in
 * stubs/panel/data. Each test fills the repository, opens the activity with an OPENED_STREAM_ID
 * and waits until the player plays. It then presses next, previous or rewind and checks the loaded
 * URL or the player time. After each test the server stops and the repository is emptied, so no
 * test's episodes carry over.
 */
package com.cynorix.iptvsmarterstvbox.view.vlcplayer;

import static com.cynorix.iptvsmarterstvbox.PlayerTestSupport.advance;
import static com.cynorix.iptvsmarterstvbox.PlayerTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import com.cynorix.iptvsmarterstvbox.SampleData;
import com.cynorix.iptvsmarterstvbox.model.EpisodeRepository;
import com.cynorix.iptvsmarterstvbox.model.entity.EpisodeItem;
import com.sun.net.httpserver.HttpServer;
import com.unloaded.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SeriesPlayerTest {

    private HttpServer server;
    /**
     * Episode URLs are base plus the episode id and its extension, as in 302.mp4.
     */
    private String base;

    @Before
    public void setUp() throws Exception {
        server = SampleData.startAccount(RuntimeEnvironment.getApplication(), new File("stubs/panel/data"), 0);
        // The port is read back from the running server, so base always matches where it listens.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/series/demo/secret/";
    }

    @After
    public void tearDown() {
        server.stop(0);
        // The repository is a singleton, so it is emptied here or the next test's activity would
        // find these episodes.
        EpisodeRepository.getInstance().setEpisodes(new ArrayList<EpisodeItem>());
    }

    /**
     * setup takes the activity through create, start and resume; OPENED_STREAM_ID picks which
     * episode plays first.
     */
    private static ActivityController<NSTVLCPlayerSeriesActivity> open(int id) {
        return Robolectric.buildActivity(NSTVLCPlayerSeriesActivity.class, new Intent().putExtra("OPENED_STREAM_ID", id)).setup();
    }

    private static void switchesTo(NSTVLCPlayerSeriesActivity activity, int button, String location) {
        // Overlays go up first so the click reaches the button, and 1500 ms covers the wait before
        // the switch.
        activity.showOverlays();
        activity.findViewById(button).performClick();
        advance(1500);
        waitFor(() -> activity.vlcPlayer.mediaPlayer.isPlaying());
        assertEquals(location, activity.vlcPlayer.mediaPlayer.getMedia().getLocation());
    }

    @Test
    public void playsTheHandedOverEpisodeAndMovesThroughTheEpisodes() {
        EpisodeRepository.getInstance().setEpisodes(Arrays.asList(new EpisodeItem("301", "Pilot", "mp4"),
                new EpisodeItem("302", "The Return", "mp4")));
        NSTVLCPlayerSeriesActivity activity = open(302).get();
        waitFor(() -> activity.vlcPlayer.mediaPlayer.isPlaying());
        // Opening 302 plays that episode rather than the first in the list, and the status joins
        // id and title with " - ".
        assertEquals(base + "302.mp4", activity.vlcPlayer.mediaPlayer.getMedia().getLocation());
        assertEquals("302 - The Return", ((TextView) activity.findViewById(R.id.app_video_status_text)).getText().toString());
        // 302 is the last episode, so next wraps to 301, previous from 301 wraps to 302, and
        // previous again steps back to 301.
        switchesTo(activity, R.id.exo_next, base + "301.mp4");
        switchesTo(activity, R.id.exo_prev, base + "302.mp4");
        switchesTo(activity, R.id.exo_prev, base + "301.mp4");
    }

    @Test
    public void withNoEpisodesTheScreenShowsTheNoChannelTextAndCanBeLeft() {
        ActivityController<NSTVLCPlayerSeriesActivity> controller = open(301);
        // With an empty repository the status says No channel found, and the activity can still go
        // through pause, stop and destroy.
        assertEquals("No channel found", ((TextView) controller.get().findViewById(R.id.app_video_status_text)).getText().toString());
        controller.pause().stop().destroy();
    }

    @Test
    public void aSecondRewindAfterTheFirstWasAppliedMovesByItsOwnTenSeconds() {
        EpisodeRepository.getInstance().setEpisodes(Arrays.asList(new EpisodeItem("301", "Pilot", "mp4")));
        NSTVLCPlayerSeriesActivity activity = open(301).get();
        waitFor(() -> activity.vlcPlayer.mediaPlayer.isPlaying());
        // 30000 ms of play gives room, so two ten-second rewinds stay above zero.
        advance(30000);
        activity.showOverlays();
        activity.findViewById(R.id.exo_rew).performClick();
        advance(2000);
        activity.findViewById(R.id.exo_rew).performClick();
        // before is read after the first rewind has applied; 1000 ms later time is before plus
        // 1000 of play minus 10000, which is before - 9000.
        long before = activity.vlcPlayer.mediaPlayer.getTime();
        advance(1000);
        assertEquals(before - 9000, activity.vlcPlayer.mediaPlayer.getTime());
    }

    @Test
    public void withNoEpisodesTheButtonsAndKeysDoNothing() {
        NSTVLCPlayerSeriesActivity activity = open(301).get();
        // With no episodes each button and key must leave the No channel found status as it is,
        // checked after all of them.
        for (int button : new int[]{R.id.exo_prev, R.id.exo_rew, R.id.exo_ffwd, R.id.btn_aspect_ratio}) {
            activity.showOverlays();
            activity.findViewById(button).performClick();
        }
        for (int code : new int[]{KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
                KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_PAUSE}) {
            activity.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
        }
        assertEquals("No channel found", ((TextView) activity.findViewById(R.id.app_video_status_text)).getText().toString());
    }
}
