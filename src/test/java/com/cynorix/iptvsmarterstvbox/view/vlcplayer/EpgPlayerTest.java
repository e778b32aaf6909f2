/*
 * Tests the live player with its programme guide. setUp starts a local panel and writes four
 * channels into DatabaseHelper2: two in category 1, one in category 2 and one with no category. It
 * also stores guide events timed relative to now. Each test starts NSTVLCPlayerEPGActivity with
 * OPENED_CAT_ID and a channel number in VIDEO_NUM: 0 means all channels, -1 recent channels, and
 * any other value that category. assertPlaying waits for the stream URL and title, and the tests
 * then check now and next texts, switching by buttons, keys and typed digits, the track popup,
 * retries and the release of players.
 */
package com.cynorix.iptvsmarterstvbox.view.vlcplayer;

import static com.cynorix.iptvsmarterstvbox.PlayerTestSupport.advance;
import static com.cynorix.iptvsmarterstvbox.PlayerTestSupport.swipeUp;
import static com.cynorix.iptvsmarterstvbox.PlayerTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.cynorix.iptvsmarterstvbox.SampleData;
import com.cynorix.iptvsmarterstvbox.model.CategoryItem;
import com.cynorix.iptvsmarterstvbox.model.StreamItem;
import com.cynorix.iptvsmarterstvbox.model.database.DatabaseHelper;
import com.cynorix.iptvsmarterstvbox.model.database.DatabaseHelper2;
import com.cynorix.iptvsmarterstvbox.model.epg.EpgEvent;
import com.cynorix.iptvsmarterstvbox.view.activity.NewDashboardActivity;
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
import org.robolectric.shadows.ShadowToast;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.MediaPlayer.TrackDescription;

import java.awt.image.BufferedImage;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class EpgPlayerTest {

    private HttpServer server;
    private String base;
    private Context app;
    private long now;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = SampleData.startAccount(app, new File("stubs/panel/data"), 0);
        // A channel's stream URL is base plus its stream id plus the allowed format's extension,
        // for example base + "101.ts".
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/live/demo/secret/";
        app.getSharedPreferences("allowedFormat", 0).edit().putString("allowedFormat", "ts").apply();
        // HH:mm is the same pattern hhmm uses, so expected guide times match what the player
        // prints.
        app.getSharedPreferences("timeFormat", 0).edit().putString("timeFormat", "HH:mm").apply();
        // the sample channels (num/stream/name/guide/category) and a guide around now
        File logo = File.createTempFile("logo", ".png");
        // The logo is 30 pixels wide so the test can tell it from the 80-wide placeholder by width
        // alone.
        ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", logo);
        DatabaseHelper2 db = new DatabaseHelper2(app);
        // Only channel 1 has a logo; channel 4 has no category, and kids.demo (channel 3) gets no
        // guide events at all.
        db.replaceCategoriesAndStreams("live", new ArrayList<>(Arrays.asList(category("1", "News and Sport"),
                category("2", "Family"))), new ArrayList<>(Arrays.asList(
                channel("1", "101", "Demo News", "news.demo", "1", "file://" + logo.getAbsolutePath()),
                channel("2", "102", "Demo Sport", "sport.demo", "1", ""),
                channel("3", "103", "Demo Kids", "kids.demo", "2", ""),
                channel("4", "104", "Demo Music", "music.demo", "", ""))));
        // now anchors every guide time: xmltv(-30) is thirty minutes before it.
        now = System.currentTimeMillis();
        // news.demo has a past, a current and a next programme around now. World Report runs from
        // -30 to +30 minutes, so it is halfway through.
        db.replaceEpg(new ArrayList<>(Arrays.asList(
                new EpgEvent("news.demo", xmltv(-90), xmltv(-30), "Headlines"),
                new EpgEvent("news.demo", xmltv(-30), xmltv(30), "World Report"),
                new EpgEvent("news.demo", xmltv(30), xmltv(90), "Business Hour"),
                new EpgEvent("sport.demo", xmltv(-10), xmltv(50), "Live Football"),
                new EpgEvent("music.demo", xmltv(-60), xmltv(60), "Top Ten"))));
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Some tests declare media for a stream URL; clearing keeps those declarations out of
        // later tests.
        Media.clearDeclarations();
    }

    private static CategoryItem category(String id, String name) {
        CategoryItem c = new CategoryItem();
        c.setCategoryId(id);
        c.setCategoryName(name);
        return c;
    }

    private static StreamItem channel(String num, String id, String name, String epg, String category, String icon) {
        StreamItem s = new StreamItem();
        s.setNum(num);
        s.setStreamId(id);
        s.setName(name);
        s.setEpgChannelId(epg);
        s.setCategoryId(category);
        s.setStreamIcon(icon);
        return s;
    }

    private String xmltv(int minutes) {
        // minutes * 60000L uses long arithmetic, so the offset cannot overflow int for any minute
        // count.
        return new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US).format(new Date(now + minutes * 60000L));
    }

    private String hhmm(int minutes) {
        return new SimpleDateFormat("HH:mm").format(new Date(now + minutes * 60000L));
    }

    private NSTVLCPlayerEPGActivity start(int category, int num) {
        Intent intent = new Intent().putExtra("OPENED_CAT_ID", category).putExtra("VIDEO_NUM", num);
        // setup runs the whole lifecycle up to resumed, so playback begins without further
        // controller calls.
        return Robolectric.buildActivity(NSTVLCPlayerEPGActivity.class, intent).setup().get();
    }

    /** Waits until the channel's stream plays, its guide shown, and checks the title. */
    private void assertPlaying(NSTVLCPlayerEPGActivity a, String id, String title) {
        // Each channel's URL differs only by stream id, so the location check proves which list
        // entry was chosen, not just that something plays.
        advance(1500);
        waitFor(() -> a.player.mediaPlayer.isPlaying());
        assertEquals(base + id + ".ts", a.player.mediaPlayer.getMedia().getLocation());
        assertEquals(title, text(a, R.id.app_video_title));
    }

    private static String text(NSTVLCPlayerEPGActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void press(NSTVLCPlayerEPGActivity a, int keyCode) {
        // Keys go through dispatchKeyEvent, so the activity's whole key routing is exercised
        // rather than a single handler.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    @Test
    public void dashboardOpensAllChannelsOnTheFirstWithNowAndNext() {
        NewDashboardActivity dashboard = Robolectric.buildActivity(NewDashboardActivity.class).setup().get();
        dashboard.findViewById(R.id.bt_live_full_screen).performClick();
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        // The dashboard's full screen live button opens channel number 1, stream 101, the first of
        // all channels.
        assertEquals(1, intent.getIntExtra("VIDEO_NUM", -1));
        assertEquals(101, intent.getIntExtra("OPENED_STREAM_ID", -1));
        NSTVLCPlayerEPGActivity a = Robolectric.buildActivity(NSTVLCPlayerEPGActivity.class, intent).setup().get();

        assertPlaying(a, "101", "1 - Demo News");
        assertEquals("Now: World Report", text(a, R.id.tv_current_program));
        assertEquals(hhmm(-30) + " - " + hhmm(30), text(a, R.id.tv_current_time));
        assertEquals("Next: Business Hour", text(a, R.id.tv_next_program));
        assertEquals(hhmm(30) + " - " + hhmm(90), text(a, R.id.tv_next_program_time));
        // World Report is halfway through its hour, so progress is 50 with a tolerance of 5 for
        // the time since setUp.
        assertEquals(50, ((ProgressBar) a.findViewById(R.id.progressBar)).getProgress(), 5);
        // the placeholder (80 wide) until Picasso's batched delivery, which needs the clock to move
        waitFor(() -> {
            advance(100);
            return ((BitmapDrawable) a.channelLogo.getDrawable()).getBitmap().getWidth() == 30;
        });
    }

    @Test
    public void aCategoryPlaysItsOwnChannels() {
        // Category 1 holds only channels 1 and 2. Starting on number 2, next wraps round to
        // channel 1 inside the category.
        NSTVLCPlayerEPGActivity a = start(1, 2);
        assertPlaying(a, "102", "2 - Demo Sport");
        assertEquals("Now: Live Football", text(a, R.id.tv_current_program));
        a.findViewById(R.id.exo_next).performClick();
        assertPlaying(a, "101", "1 - Demo News");
    }

    @Test
    public void recentChannelsPlayTheRecentlyWatched() {
        DatabaseHelper recent = new DatabaseHelper(app);
        // Recent rows are stored as 104 then 102. Started on number 4, next goes to 102, so the
        // recent list follows the table's order and not channel numbers.
        for (String[] row : new String[][]{{"104", ""}, {"102", "1"}}) {
            ContentValues values = new ContentValues();
            values.put("stream_id", Integer.parseInt(row[0]));
            values.put("category_id", row[1]);
            values.put("type", "live");
            recent.getWritableDatabase().insert("recent_channels", null, values);
        }
        NSTVLCPlayerEPGActivity a = start(-1, 4);
        assertPlaying(a, "104", "4 - Demo Music");
        a.findViewById(R.id.exo_next).performClick();
        assertPlaying(a, "102", "2 - Demo Sport");
    }

    @Test
    public void noRecentChannelsShowsTheNoChannelText() {
        // With no recent rows the status reads No channel found and no media player is created.
        // The later key presses run with no player and must not throw.
        NSTVLCPlayerEPGActivity a = start(-1, 0);
        advance(1500);
        assertEquals(View.VISIBLE, a.findViewById(R.id.app_video_status).getVisibility());
        assertEquals("No channel found", text(a, R.id.app_video_status_text));
        assertNull(a.player.mediaPlayer);
        advance(7000);
        press(a, KeyEvent.KEYCODE_DPAD_CENTER);
        press(a, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
    }

    @Test
    public void nextAndPreviousMoveAndWrap() {
        // All channels run 1 to 4 and wrap: prev from 1 goes to 4, up goes forward to 1, channel
        // down back to 4, dpad down to 3 and channel up to 4. Up keys move forward and down keys
        // move back.
        NSTVLCPlayerEPGActivity a = start(0, 1);
        assertPlaying(a, "101", "1 - Demo News");
        a.findViewById(R.id.exo_prev).performClick();
        assertPlaying(a, "104", "4 - Demo Music");
        press(a, KeyEvent.KEYCODE_DPAD_UP);
        assertPlaying(a, "101", "1 - Demo News");
        press(a, KeyEvent.KEYCODE_CHANNEL_DOWN);
        assertPlaying(a, "104", "4 - Demo Music");
        press(a, KeyEvent.KEYCODE_DPAD_DOWN);
        assertPlaying(a, "103", "3 - Demo Kids");
        press(a, KeyEvent.KEYCODE_CHANNEL_UP);
        assertPlaying(a, "104", "4 - Demo Music");
    }

    @Test
    public void typedDigitsJumpAfterThreeSecondsOrFindNoChannel() {
        NSTVLCPlayerEPGActivity a = start(0, 1);
        assertPlaying(a, "101", "1 - Demo News");
        // A typed digit shows in the jump text, but the switch waits three seconds: at 2.9 s the
        // old stream is still playing.
        press(a, KeyEvent.KEYCODE_3);
        assertEquals("3", text(a, R.id.app_channel_jumping_text));
        advance(2900);
        assertEquals(base + "101.ts", a.player.mediaPlayer.getMedia().getLocation());
        assertPlaying(a, "103", "3 - Demo Kids");

        // 42 matches no channel number, so the jump text reads No channel found and channel 3
        // keeps playing.
        press(a, KeyEvent.KEYCODE_4);
        press(a, KeyEvent.KEYCODE_2);
        advance(3000);
        assertEquals("No channel found", text(a, R.id.app_channel_jumping_text));
        assertEquals(base + "103.ts", a.player.mediaPlayer.getMedia().getLocation());
    }

    @Test
    public void aChannelWithoutGuideShowsNoProgramFound() {
        // Category 2 holds only channel 3, whose guide id has no events, so both guide lines fall
        // back and progress stays 0.
        NSTVLCPlayerEPGActivity a = start(2, 3);
        assertPlaying(a, "103", "3 - Demo Kids");
        assertEquals("Now: No Program Found", text(a, R.id.tv_current_program));
        assertEquals("Next: No Program Found", text(a, R.id.tv_next_program));
        assertEquals(0, ((ProgressBar) a.findViewById(R.id.progressBar)).getProgress());
    }

    @Test
    public void playPauseAspectRatioAndTrackPopup() {
        // An Off entry with id -1 is declared next to two real tracks. The popup lists all three,
        // and track 1 is still the one chosen at start.
        Media.declare(base + "101.ts", 0, null, new TrackDescription[]{new TrackDescription(-1, "Off"),
                new TrackDescription(1, "English"), new TrackDescription(2, "French")}, null);
        NSTVLCPlayerEPGActivity a = start(0, 1);
        assertPlaying(a, "101", "1 - Demo News");
        assertEquals(1, a.player.mediaPlayer.getAudioTrack());

        a.findViewById(R.id.exo_pause).performClick();
        advance(100);
        assertFalse(a.player.mediaPlayer.isPlaying());
        assertEquals(View.VISIBLE, a.playButton.getVisibility());
        a.findViewById(R.id.exo_play).performClick();
        waitFor(() -> a.player.mediaPlayer.isPlaying());
        assertEquals(View.VISIBLE, a.pauseButton.getVisibility());

        a.findViewById(R.id.btn_aspect_ratio).performClick();
        assertEquals("4:3", a.player.mediaPlayer.getAspectRatio());
        assertEquals("4:3", text(a, R.id.app_aspect_ratio_text));
        // The stored index for 4:3 is 4, the same as in the archive player.
        assertEquals(4, app.getSharedPreferences("loginPrefs", 0).getInt("aspect_ratio", 0));

        a.findViewById(R.id.exo_subtitle).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        RadioGroup audio = popup.getContentView().findViewById(R.id.audio_radio_group);
        assertEquals(3, audio.getChildCount());
        // Radio buttons use the track id as their view id, so findViewById(1) is the English
        // track.
        assertTrue(((RadioButton) audio.findViewById(1)).isChecked());
        ((RadioButton) audio.findViewById(2)).performClick();
        assertEquals(2, a.player.mediaPlayer.getAudioTrack());
    }

    @Test
    public void aPressWhileTheControlsAreHiddenOnlyShowsThem() {
        NSTVLCPlayerEPGActivity a = start(0, 1);
        assertPlaying(a, "101", "1 - Demo News");
        // After seven seconds the controls are gone. The next click only reveals them, and channel
        // 1 keeps playing.
        advance(7000);
        assertEquals(View.GONE, a.findViewById(R.id.controls).getVisibility());
        a.findViewById(R.id.exo_next).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.controls).getVisibility());
        assertPlaying(a, "101", "1 - Demo News");
    }

    @Test
    public void hiddenCategoriesAreLeftOutOfAllChannelsAndTypedNumbers() {
        // Status 1 hides category 1, so channels 1 and 2 drop out of all channels. Number 1 is
        // then not in the list, the player starts on the first remaining channel, 3, and typing 1
        // finds nothing.
        ContentValues values = new ContentValues();
        values.put("category_id", "1");
        values.put("status", "1");
        new DatabaseHelper2(app).getWritableDatabase().insert("category_status", null, values);
        NSTVLCPlayerEPGActivity a = start(0, 1);
        assertPlaying(a, "103", "3 - Demo Kids");
        press(a, KeyEvent.KEYCODE_1);
        advance(3000);
        assertEquals("No channel found", text(a, R.id.app_channel_jumping_text));
        assertEquals(base + "103.ts", a.player.mediaPlayer.getMedia().getLocation());
    }

    @Test
    public void theGuideFollowsTheEpgShift() {
        // A shift of one hour moves the guide one programme back: Headlines, from -90 to -30
        // minutes, becomes current and World Report next.
        app.getSharedPreferences("loginPrefs", 0).edit().putString("selectedEPGShift", "1").apply();
        NSTVLCPlayerEPGActivity a = start(0, 1);
        assertPlaying(a, "101", "1 - Demo News");
        assertEquals("Now: Headlines", text(a, R.id.tv_current_program));
        assertEquals("Next: World Report", text(a, R.id.tv_next_program));
    }

    @Test
    public void aStreamThatCannotBeOpenedIsRetriedFiveTimesThenReported() {
        // With mkv as the allowed format the player requests 101.mkv, which cannot be opened. It
        // retries five times, the last toast ends in (5/5), and the status shows small_problem.
        app.getSharedPreferences("allowedFormat", 0).edit().putString("allowedFormat", "mkv").apply();
        NSTVLCPlayerEPGActivity a = start(0, 1);
        waitFor(() -> {
            advance(500);
            return a.findViewById(R.id.app_video_status).getVisibility() == View.VISIBLE;
        });
        assertEquals(base + "101.mkv", a.player.mediaPlayer.getMedia().getLocation());
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("(5/5)"));
        assertEquals(app.getString(R.string.small_problem), text(a, R.id.app_video_status_text));
    }

    @Test
    public void theEndOfTheStreamShowsThePlayButtonWithoutARetry() {
        // A 2000 ms stream ends during the 2.5 s advance. Its player is kept instead of being
        // replaced by a retry, no toast is shown, and the play button is visible.
        Media.declare(base + "101.ts", 2000, null, null, null);
        NSTVLCPlayerEPGActivity a = start(0, 1);
        assertPlaying(a, "101", "1 - Demo News");
        MediaPlayer ended = a.player.mediaPlayer;
        advance(2500);
        a.findViewById(R.id.exo_pause).performClick();
        advance(3500);
        assertSame(ended, a.player.mediaPlayer);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, a.playButton.getVisibility());
    }

    @Test
    public void aVolumeDragWhileARetryWaitsKeepsTheRetry() {
        app.getSharedPreferences("allowedFormat", 0).edit().putString("allowedFormat", "mkv").apply();
        NSTVLCPlayerEPGActivity a = start(0, 1);
        // retrying is true while a retry waits, so the swipe lands inside that wait.
        waitFor(() -> a.player.retrying);
        View box = a.findViewById(R.id.app_video_box);
        // Ten pixels from the right edge is on the volume side of the video box.
        int x = a.getResources().getDisplayMetrics().widthPixels - 10;
        swipeUp(box, x);
        assertEquals(View.VISIBLE, a.findViewById(R.id.app_video_volume_box).getVisibility());
        // 3.5 s after the swipe the first retry has still run, which shows the drag did not cancel
        // it.
        advance(3500);
        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith("(1/5)"));
    }

    @Test
    public void aSwitchedChannelPlaysOnAfterPauseAndResumeAndEachPlayerIsReleased() {
        ActivityController<NSTVLCPlayerEPGActivity> screen = Robolectric.buildActivity(NSTVLCPlayerEPGActivity.class,
                new Intent().putExtra("OPENED_CAT_ID", 0).putExtra("VIDEO_NUM", 1)).setup();
        NSTVLCPlayerEPGActivity a = screen.get();
        assertPlaying(a, "101", "1 - Demo News");
        // The first player is kept so the test can check it was released when next switched to
        // stream 102.
        MediaPlayer first = a.player.mediaPlayer;
        a.findViewById(R.id.exo_next).performClick();
        assertPlaying(a, "102", "2 - Demo Sport");
        assertTrue(first.isReleased());
        // Pause and resume continue on channel 2, not the channel from the intent. Destroy then
        // releases the last player.
        screen.pause().resume();
        assertPlaying(a, "102", "2 - Demo Sport");
        screen.pause().stop().destroy();
        assertTrue(a.player.mediaPlayer.isReleased());
    }
}
