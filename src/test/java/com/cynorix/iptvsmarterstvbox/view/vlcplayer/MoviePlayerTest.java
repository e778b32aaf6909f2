/*
 * Drives the movie player screen, NSTVLCPlayerVODActivity, under Robolectric against an HTTP
 * server that SampleData starts on a folder of panel data. setUp loads three movies into the movie
 * table, each with its own container extension, so tests can check that the screen plays base plus
 * stream id plus that extension. The helpers open the screen by VIDEO_NUM and OPENED_STREAM_ID,
 * wait for playback, press buttons after showing the controls, and wait out the 1500 ms switch
 * delay. Tests that need a length, tracks or a video size declare them on the libvlc Media for a
 * URL before opening the screen, and tearDown clears those declarations.
 */
package com.cynorix.iptvsmarterstvbox.view.vlcplayer;

import static com.cynorix.iptvsmarterstvbox.PlayerTestSupport.advance;
import static com.cynorix.iptvsmarterstvbox.PlayerTestSupport.swipeUp;
import static com.cynorix.iptvsmarterstvbox.PlayerTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cynorix.iptvsmarterstvbox.SampleData;
import com.cynorix.iptvsmarterstvbox.model.CategoryItem;
import com.cynorix.iptvsmarterstvbox.model.StreamItem;
import com.cynorix.iptvsmarterstvbox.model.database.DatabaseHelper2;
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

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class MoviePlayerTest {

    private HttpServer server;
    /**
     * Prefix of every movie URL; a stream id and an extension complete it, as in base + "202.mkv".
     */
    private String base;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        server = SampleData.startAccount(context, new File("stubs/panel/data"), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/movie/demo/secret/";
        // Three movies numbered 1 to 3 give next and previous two ends to wrap at.
        loadMovies(movie("1", "201", "The Long Road", "mp4"), movie("2", "202", "Night Harbour", "mkv"),
                movie("3", "203", "A Quiet Laugh", "avi"));
    }

    @After
    public void tearDown() {
        server.stop(0);
        Media.clearDeclarations();
    }

    private static StreamItem movie(String num, String id, String name, String extension) {
        StreamItem item = new StreamItem();
        item.setNum(num);
        item.setStreamId(id);
        item.setName(name);
        // All the movies share category 10, and loadMovies passes an empty category list.
        item.setCategoryId("10");
        item.setStreamFormat(extension);
        return item;
    }

    private static void loadMovies(StreamItem... movies) {
        ArrayList<StreamItem> list = new ArrayList<>();
        for (StreamItem movie : movies) {
            list.add(movie);
        }
        // An empty list stands for no movies, which is how loadMovies() with no arguments leaves
        // the screen with nothing to play.
        new DatabaseHelper2(RuntimeEnvironment.getApplication()).replaceCategoriesAndStreams("movie", new ArrayList<CategoryItem>(), list);
    }

    private static ActivityController<NSTVLCPlayerVODActivity> open(int num, int id) {
        // num picks the movie by its number and id is its stream id; the tests always pass a
        // matching pair, such as 2 and 202.
        Intent intent = new Intent().putExtra("VIDEO_NUM", num).putExtra("OPENED_STREAM_ID", id);
        return Robolectric.buildActivity(NSTVLCPlayerVODActivity.class, intent).setup();
    }

    private static NSTVLCPlayerVODActivity playing(int num, int id) {
        NSTVLCPlayerVODActivity activity = open(num, id).get();
        waitFor(() -> activity.player.mediaPlayer.isPlaying());
        return activity;
    }

    /** Presses a button as the user does: the first press only shows hidden controls. */
    private static void press(NSTVLCPlayerVODActivity activity, int id) {
        activity.showControls();
        activity.findViewById(id).performClick();
    }

    private static void switchesTo(NSTVLCPlayerVODActivity activity, String location) {
        // Moving to another movie waits, so the clock is moved 1500 ms before polling for the new
        // media.
        advance(1500);
        waitFor(() -> activity.player.mediaPlayer.isPlaying());
        assertEquals(location, activity.player.mediaPlayer.getMedia().getLocation());
    }

    private static String text(NSTVLCPlayerVODActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void playsTheMovieOfItsNumWithItsOwnExtension() {
        // Movie 2 plays from base + 202.mkv, its own extension, and the status text joins its num
        // and name.
        NSTVLCPlayerVODActivity activity = playing(2, 202);
        assertEquals(base + "202.mkv", activity.player.mediaPlayer.getMedia().getLocation());
        assertEquals("2 - Night Harbour", text(activity, R.id.app_video_status_text));
    }

    @Test
    public void nextAndPreviousWrapAtBothEnds() {
        NSTVLCPlayerVODActivity activity = playing(1, 201);
        // Previous from the first movie wraps to the third, and next from the third wraps back to
        // the first.
        press(activity, R.id.exo_prev);
        assertEquals("3 - A Quiet Laugh", text(activity, R.id.app_video_status_text));
        switchesTo(activity, base + "203.avi");
        press(activity, R.id.exo_next);
        switchesTo(activity, base + "201.mp4");
        press(activity, R.id.exo_next);
        switchesTo(activity, base + "202.mkv");
    }

    @Test
    public void fastForwardAndRewindShowTheOverlayAndSeek() {
        NSTVLCPlayerVODActivity activity = playing(1, 201);
        advance(5000);
        press(activity, R.id.exo_ffwd);
        // The press shows +10s at once, but the seek lands 1000 ms later. The time therefore moves
        // 11000 ms: 10000 for the jump plus 1000 of playback.
        assertEquals("+10s", text(activity, R.id.tv_seek_overlay));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_seek_overlay).getVisibility());
        long before = activity.player.mediaPlayer.getTime();
        advance(1000);
        assertEquals(before + 11000, activity.player.mediaPlayer.getTime());
        advance(3000);
        // The overlay hides within the next 3000 ms.
        assertEquals(View.GONE, activity.findViewById(R.id.ll_seek_overlay).getVisibility());
        press(activity, R.id.exo_rew);
        assertEquals("-10s", text(activity, R.id.tv_seek_overlay));
        before = activity.player.mediaPlayer.getTime();
        advance(1000);
        // For rewind, -10000 plus 1000 of playback gives -9000.
        assertEquals(before - 9000, activity.player.mediaPlayer.getTime());
    }

    @Test
    public void rewindingPastTheStartGoesToZero() {
        NSTVLCPlayerVODActivity activity = playing(1, 201);
        advance(2000);
        press(activity, R.id.exo_rew);
        advance(1000);
        // The seek applies 1000 ms after the press, at 3000 ms. 3000 − 10000 = −7000, which is
        // raised to 0.
        assertEquals(0, activity.player.mediaPlayer.getTime());
    }

    @Test
    public void theTimeTextShowsElapsedAndTotalOnceTheLengthIsKnown() {
        // A declared length of 120000 ms lets the text show a total.
        Media.declare(base + "201.mp4", 120000, null, null, null);
        NSTVLCPlayerVODActivity activity = playing(1, 201);
        // The pattern also accepts 00:04 for elapsed, in case the text was refreshed just before
        // the 5 s mark.
        advance(5000);
        // the total is time / position, a float, so it can fall a millisecond short
        assertTrue(text(activity, R.id.txtDisplay).matches("00:0[45] / 0(2:00|1:59)"));
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        Media.declare(base + "201.mp4", 120000, null, null, null);
        NSTVLCPlayerVODActivity activity = playing(1, 201);
        advance(2000);
        SeekBar bar = activity.findViewById(R.id.vlcSeekbar);
        // The bar counts seconds: a 120000 ms length gives a max of 120.
        assertEquals(120, bar.getMax());
        // The controls are shown first so the bar takes the touch.
        activity.showControls();
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, 1, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, bar.getWidth() / 2f, 1, 0));
        // Touching the middle sets progress to 60 of 120, and the player seeks to 60 × 1000 =
        // 60000 ms.
        assertEquals(60, bar.getProgress());
        assertEquals(60000, activity.player.mediaPlayer.getTime());
    }

    @Test
    public void leavingAndComingBackResumesAtThePositionReached() {
        ActivityController<NSTVLCPlayerVODActivity> controller = open(1, 201);
        NSTVLCPlayerVODActivity activity = controller.get();
        waitFor(() -> activity.player.mediaPlayer.isPlaying());
        advance(8000);
        long reached = activity.player.mediaPlayer.getTime();
        // The position reached after 8 s must survive pause and stop. On return, one second later,
        // the time is at least that value and less than a second past it.
        controller.pause().stop();
        controller.restart().resume();
        waitFor(() -> activity.player.mediaPlayer.isPlaying());
        advance(1000);
        long time = activity.player.mediaPlayer.getTime();
        assertTrue(time + " after " + reached, time >= reached && time < reached + 1000);
    }

    @Test
    public void pausePlayAspectRatioAndTrackPopup() {
        // Three audio entries, one of them id -1 named Off. The popup lists all three, and
        // playback starts on track 1.
        Media.declare(base + "201.mp4", 0, null, new MediaPlayer.TrackDescription[]{new MediaPlayer.TrackDescription(-1, "Off"),
                new MediaPlayer.TrackDescription(1, "English"), new MediaPlayer.TrackDescription(2, "French")}, null);
        NSTVLCPlayerVODActivity activity = playing(1, 201);
        press(activity, R.id.exo_pause);
        // A short advance lets the pause take effect before it is checked.
        advance(100);
        assertFalse(activity.player.mediaPlayer.isPlaying());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.exo_play).getVisibility());
        press(activity, R.id.exo_play);
        waitFor(() -> activity.player.mediaPlayer.isPlaying());
        press(activity, R.id.btn_aspect_ratio);
        assertEquals("4:3", activity.player.mediaPlayer.getAspectRatio());
        assertEquals("4:3", text(activity, R.id.app_aspect_ratio_text));
        press(activity, R.id.exo_subtitle);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        RadioGroup audio = popup.getContentView().findViewById(R.id.audio_radio_group);
        assertEquals(3, audio.getChildCount());
        assertEquals(1, activity.player.mediaPlayer.getAudioTrack());
        audio.check(2);
        assertEquals(2, activity.player.mediaPlayer.getAudioTrack());
    }

    @Test
    public void withNoMoviesTheScreenShowsTheNoChannelTextAndCanBeLeft() {
        // With an empty table and num 0, id 0, the screen shows the no-channel text and must still
        // get through destroy.
        loadMovies();
        ActivityController<NSTVLCPlayerVODActivity> controller = open(0, 0);
        assertEquals("No channel found", text(controller.get(), R.id.app_video_status_text));
        controller.pause().stop().destroy();
    }

    @Test
    public void aMovieThePanelLacksIsRetriedFiveTimesThenReported() {
        // Stream 299 has no file on the server, so every attempt fails. A numbered toast appears
        // up to 5/5, after which the status shows small_problem.
        loadMovies(movie("1", "299", "Gone", "mp4"));
        NSTVLCPlayerVODActivity activity = open(1, 299).get();
        for (int i = 1; i <= 5; i++) {
            String toast = "Playback error, retrying (" + i + "/5)";
            waitFor(() -> {
                advance(100);
                return toast.equals(ShadowToast.getTextOfLatestToast());
            });
        }
        String problem = activity.getString(R.string.small_problem);
        waitFor(() -> {
            advance(100);
            return problem.equals(text(activity, R.id.app_video_status_text));
        });
    }

    @Test
    public void theDashboardOpensTheFirstMovie() {
        NewDashboardActivity dashboard = Robolectric.buildActivity(NewDashboardActivity.class).setup().get();
        dashboard.findViewById(R.id.bt_movies).performClick();
        Intent started = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(NSTVLCPlayerVODActivity.class.getName(), started.getComponent().getClassName());
        // The movies button opens the first movie, num 1 and stream 201. With an empty table it
        // still starts the player, but without VIDEO_NUM.
        assertEquals(1, started.getIntExtra("VIDEO_NUM", -1));
        assertEquals(201, started.getIntExtra("OPENED_STREAM_ID", -1));
        loadMovies();
        dashboard.findViewById(R.id.bt_movies).performClick();
        assertFalse(shadowOf(dashboard).getNextStartedActivity().hasExtra("VIDEO_NUM"));
    }

    @Test
    public void aVolumeSwipeWhileARetryWaitsDoesNotCancelIt() {
        loadMovies(movie("1", "299", "Gone", "mp4"));
        NSTVLCPlayerVODActivity activity = open(1, 299).get();
        // the error is in and its retry waits 3 s
        waitFor(() -> activity.player.resumeFromSaved);
        // the swipe hides the controls at once
        View box = activity.findViewById(R.id.app_video_box);
        // Three quarters of the screen width, as a float, places the swipe where it shows the
        // volume box.
        float x = activity.getResources().getDisplayMetrics().widthPixels * 0.75f;
        swipeUp(box, x);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.app_video_volume_box).getVisibility());
        // The pending retry still fires after the swipe and shows the first retry toast.
        waitFor(() -> {
            advance(100);
            return "Playback error, retrying (1/5)".equals(ShadowToast.getTextOfLatestToast());
        });
    }

    @Test
    public void anotherMovieReleasesTheOldPlayerAndLeavingStopsThePolling() {
        ActivityController<NSTVLCPlayerVODActivity> controller = open(1, 201);
        NSTVLCPlayerVODActivity activity = controller.get();
        waitFor(() -> activity.player.mediaPlayer.isPlaying());
        // The first player is kept so the test can check it is released after next.
        MediaPlayer first = activity.player.mediaPlayer;
        press(activity, R.id.exo_next);
        switchesTo(activity, base + "202.mkv");
        assertTrue(first.isReleased());
        assertTrue(first.getMedia().isReleased());
        controller.pause().stop().destroy();
        // Destroy also releases the current player.
        assertTrue(activity.player.mediaPlayer.isReleased());
        advance(10000);
        // A next scheduled task time of Duration.ZERO means nothing is left on the main looper
        // after 10 s, so the position polling stopped.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void aRetryAfterTheMovieHadPlayedWorksOutTheSeekBarAgain() {
        Media.declare(base + "201.mp4", 120000, null, null, null);
        // Starts at 0, so the handler below answers 200 and the first play succeeds.
        AtomicInteger failures = new AtomicInteger();
        // the panel answers a request for the movie with an error while failures is above 0
        server.createContext("/movie/demo/secret/201.mp4", exchange -> {
            // getAndDecrement reads the value before lowering it: with failures set to 1, the next
            // request gets 404 and later ones get 200.
            exchange.sendResponseHeaders(failures.getAndDecrement() > 0 ? 404 : 200, -1);
            exchange.close();
        });
        NSTVLCPlayerVODActivity activity = playing(1, 201);
        advance(2000);
        SeekBar bar = activity.findViewById(R.id.vlcSeekbar);
        assertEquals(120, bar.getMax());
        press(activity, R.id.exo_pause);
        // Set while paused, so the request made after play fails once and the screen retries with
        // a new player.
        failures.set(1);
        MediaPlayer failed = activity.player.mediaPlayer;
        press(activity, R.id.exo_play);
        waitFor(() -> {
            advance(100);
            return activity.player.mediaPlayer != failed && activity.player.mediaPlayer.isPlaying();
        });
        advance(2000);
        // The max is worked out again for the new player as 120, not left from before.
        assertEquals(120, bar.getMax());
    }

    @Test
    public void theSavedFitScreenModeIsAppliedWhenTheMoviePlays() {
        // aspect_ratio 2 in loginPrefs shows as Fit Screen. commit writes at once, before the
        // screen reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("loginPrefs", 0).edit().putInt("aspect_ratio", 2).commit();
        // Declares a 1280 by 720 video track, giving the fit mode a size to work from.
        Media.declare(base + "201.mp4", 0, new Media.VideoTrack(1280, 720, 1, 1, 0), null, null);
        NSTVLCPlayerVODActivity activity = playing(1, 201);
        assertEquals("Fit Screen", text(activity, R.id.app_aspect_ratio_text));
        // The test checks only that a ratio is set, not its value.
        assertNotNull(activity.player.mediaPlayer.getAspectRatio());
    }

    @Test
    public void aMovieThatPlaysToItsEndShowsThePlayButtonAndIsNotRetried() {
        // A 3000 ms length ends well within the 8 s advanced. The same player stays afterwards,
        // showing the end was not treated as an error to retry.
        Media.declare(base + "201.mp4", 3000, null, null, null);
        NSTVLCPlayerVODActivity activity = playing(1, 201);
        MediaPlayer mediaPlayer = activity.player.mediaPlayer;
        advance(8000);
        assertSame(mediaPlayer, activity.player.mediaPlayer);
        assertFalse(mediaPlayer.isPlaying());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.exo_play).getVisibility());
    }

    @Test
    public void aSecondFastForwardAfterTheFirstWasAppliedMovesByItsOwnTenSeconds() {
        NSTVLCPlayerVODActivity activity = playing(1, 201);
        advance(5000);
        press(activity, R.id.exo_ffwd);
        advance(2000);
        // The second press comes 2 s after the first, whose seek was applied at 1000 ms. It shows
        // +10s, not +20s, and moves the time by 10000 plus 1000 of playback.
        press(activity, R.id.exo_ffwd);
        assertEquals("+10s", text(activity, R.id.tv_seek_overlay));
        long before = activity.player.mediaPlayer.getTime();
        advance(1000);
        assertEquals(before + 11000, activity.player.mediaPlayer.getTime());
    }

    @Test
    public void withNoMoviesTheButtonsAndKeysDoNothing() {
        loadMovies();
        NSTVLCPlayerVODActivity activity = open(0, 0).get();
        // With no movies, each of these actions runs with no player to act on. The test passes if
        // none throws and the no-channel text stays.
        press(activity, R.id.exo_rew);
        press(activity, R.id.exo_ffwd);
        press(activity, R.id.btn_aspect_ratio);
        for (int code : new int[]{KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
                KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_PAUSE}) {
            // onKeyUp is called directly rather than dispatched, so it reaches the screen's key
            // handling without the down event.
            activity.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
        }
        assertEquals("No channel found", text(activity, R.id.app_video_status_text));
    }
}
