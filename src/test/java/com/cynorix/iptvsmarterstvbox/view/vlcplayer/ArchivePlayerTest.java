/*
 * Tests the archive player against a local panel started from stub data, with the programme's
 * timeshift URL declared through Media as 120000 ms long, with two audio tracks and one subtitle
 * track. create builds the activity from the intent extras a catalogue would pass, and play takes
 * it through the rest of the lifecycle and waits until the player reports playing. Tests then
 * click views, send keys or touches and advance the clock with PlayerTestSupport.advance. They
 * assert on the media player, visible views, toasts and stored preferences. Every test gets a
 * fresh server, stopped in stopPanel.
 */
package com.cynorix.iptvsmarterstvbox.view.vlcplayer;

import static com.cynorix.iptvsmarterstvbox.PlayerTestSupport.advance;
import static com.cynorix.iptvsmarterstvbox.PlayerTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.cynorix.iptvsmarterstvbox.SampleData;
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
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ArchivePlayerTest {

    private HttpServer server;
    private String url;
    private ActivityController<NSTVLCPlayerArchiveActivity> controller;

    @Before
    public void startPanel() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // url reads the port back from the running server, so the expected location matches
        // wherever the panel actually listens.
        server = SampleData.startAccount(app, new File("stubs/panel/data"), 0);
        // The allowed format decides the extension of the requested stream, so ts makes the player
        // ask for the declared .ts URL.
        app.getSharedPreferences("allowedFormat", 0).edit().putString("allowedFormat", "ts").commit();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/timeshift/demo/secret/2/2024-05-01:08-00/";
        // Declarations are cleared first so media declared by an earlier test cannot change what
        // this one plays.
        Media.clearDeclarations();
        // Audio tracks have ids 1 and 2 and the subtitle track id 3; the track test expects the
        // first of each to be selected when playback starts.
        Media.declare(url + "101.ts", 120000, null,
                new MediaPlayer.TrackDescription[]{new MediaPlayer.TrackDescription(1, "English"), new MediaPlayer.TrackDescription(2, "French")},
                new MediaPlayer.TrackDescription[]{new MediaPlayer.TrackDescription(3, "Subs")});
    }

    @After
    public void stopPanel() {
        server.stop(0);
    }

    /**
     * create runs only onCreate, so a test can swap player hooks before playback begins, as the
     * retry test does with eventListener. The controller is kept in a field for later pause, stop
     * and restart steps.
     */
    private NSTVLCPlayerArchiveActivity create(int streamId) {
        // VIDEO_NUM and VIDEO_TITLE give the header "1 - Demo News". STREAM_START_TIME appears in
        // the timeshift path, and STREAM_STOP_TIME is the programme length in minutes.
        Intent intent = new Intent().putExtra("OPENED_STREAM_ID", streamId).putExtra("VIDEO_NUM", 1)
                .putExtra("VIDEO_TITLE", "Demo News").putExtra("STREAM_START_TIME", "2024-05-01:08-00")
                .putExtra("STREAM_STOP_TIME", "2");
        controller = Robolectric.buildActivity(NSTVLCPlayerArchiveActivity.class, intent).create();
        return controller.get();
    }

    private NSTVLCPlayerArchiveActivity play() {
        NSTVLCPlayerArchiveActivity activity = create(101);
        // These are the lifecycle steps after create up to visible; waitFor then returns once the
        // player reports playing.
        controller.start().postCreate(null).resume().visible();
        waitFor(() -> activity.player.mediaPlayer.isPlaying());
        return activity;
    }

    private static void press(NSTVLCPlayerArchiveActivity activity, int code) {
        // The handlers are called directly instead of being dispatched, so only the activity's own
        // onKeyDown and onKeyUp logic is exercised.
        activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    private static String text(NSTVLCPlayerArchiveActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean shown(NSTVLCPlayerArchiveActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void playsTheTimeshiftUrlWithNumberAndTitle() {
        NSTVLCPlayerArchiveActivity activity = play();
        assertEquals(url + "101.ts", activity.player.mediaPlayer.getMedia().getLocation());
        assertEquals("1 - Demo News", text(activity, R.id.app_video_title));
        advance(1000);
        // STREAM_STOP_TIME is the programme's length in minutes: the seek bar counts its seconds
        assertEquals(120, activity.seekBar.getMax());
    }

    @Test
    public void pauseAndPlay() {
        NSTVLCPlayerArchiveActivity activity = play();
        activity.findViewById(R.id.exo_pause).performClick();
        // A short advance lets the pause reach the player before the play button is checked.
        advance(100);
        assertTrue(!activity.player.mediaPlayer.isPlaying() && shown(activity, R.id.exo_play));
        activity.findViewById(R.id.exo_play).performClick();
        waitFor(() -> activity.player.mediaPlayer.isPlaying());
        assertTrue(shown(activity, R.id.exo_pause));
    }

    @Test
    public void fastForwardAndRewindShowTheOffsetThenSeek() {
        NSTVLCPlayerArchiveActivity activity = play();
        advance(5000);
        activity.findViewById(R.id.exo_ffwd).performClick();
        assertEquals("+10s", text(activity, R.id.tv_seek_overlay));
        // Fast forward shows +10s at once but seeks only after a delay: at 5 s in, the time is
        // still under 6000 right after the click.
        assertTrue(shown(activity, R.id.ll_seek_overlay) && activity.player.mediaPlayer.getTime() < 6000);
        advance(1000);
        long time = activity.player.mediaPlayer.getTime();
        // One second later the seek has happened: about 6 s of playback plus 10 s gives a time
        // between 15000 and 17000.
        assertTrue(time >= 15000 && time < 17000);
        advance(3000);
        // Three more seconds and the overlay has hidden itself.
        assertTrue(!shown(activity, R.id.ll_seek_overlay));
        activity.findViewById(R.id.exo_rew).performClick();
        assertEquals("-10s", text(activity, R.id.tv_seek_overlay));
        advance(1000);
        assertTrue(activity.player.mediaPlayer.getTime() < time);
    }

    @Test
    public void keysDriveThePlayer() {
        NSTVLCPlayerArchiveActivity activity = play();
        // The controls are showing after start, so centre hides them, and up brings them back.
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(!shown(activity, R.id.controls));
        press(activity, KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(shown(activity, R.id.controls));
        press(activity, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        advance(100);
        assertTrue(!activity.player.mediaPlayer.isPlaying());
        press(activity, KeyEvent.KEYCODE_MEDIA_PLAY);
        waitFor(() -> activity.player.mediaPlayer.isPlaying());
        // Rewinding 10 s from so early a position lands at the start, so even after one more
        // second of playback the time is under 1000 ms.
        press(activity, KeyEvent.KEYCODE_MEDIA_REWIND);
        assertEquals("-10s", text(activity, R.id.tv_seek_overlay));
        advance(1000);
        assertTrue(activity.player.mediaPlayer.getTime() < 1000);
    }

    @Test
    public void aspectRatioCyclesAndIsStored() {
        NSTVLCPlayerArchiveActivity activity = play();
        // With nothing stored the player starts at 16:9; one click moves to 4:3.
        assertEquals("16:9", activity.player.mediaPlayer.getAspectRatio());
        activity.findViewById(R.id.btn_aspect_ratio).performClick();
        assertEquals("4:3", activity.player.mediaPlayer.getAspectRatio());
        assertEquals("4:3", text(activity, R.id.app_aspect_ratio_text));
        // aspect_ratio stores an index into the player's cycle of ratios; 4:3 is stored as 4.
        assertEquals(4, activity.getSharedPreferences("loginPrefs", 0).getInt("aspect_ratio", 0));
        advance(3000);
        assertTrue(!shown(activity, R.id.ll_aspect_ratio));
    }

    @Test
    public void storedAspectRatioAppliesAtStartAndWrapsToBestFit() {
        // Index 5 is the last entry: at start it sets scale 1, and the next click wraps to index
        // 0, labelled Best fit, which is stored as 0.
        RuntimeEnvironment.getApplication().getSharedPreferences("loginPrefs", 0).edit().putInt("aspect_ratio", 5).commit();
        NSTVLCPlayerArchiveActivity activity = play();
        assertEquals(1f, activity.player.mediaPlayer.getScale(), 0f);
        activity.findViewById(R.id.btn_aspect_ratio).performClick();
        assertEquals("Best fit", text(activity, R.id.app_aspect_ratio_text));
        assertEquals(0, activity.getSharedPreferences("loginPrefs", 0).getInt("aspect_ratio", -1));
    }

    @Test
    public void trackPopupChoosesTrackAndDelay() {
        NSTVLCPlayerArchiveActivity activity = play();
        // The first declared audio track (1) and subtitle track (3) are selected when playback
        // starts.
        assertEquals(1, activity.player.mediaPlayer.getAudioTrack());
        assertEquals(3, activity.player.mediaPlayer.getSpuTrack());
        activity.findViewById(R.id.exo_subtitle).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View view = popup.getContentView();
        view.findViewById(R.id.audio_delay_plus).performClick();
        // One press of audio_delay_plus sets 50000 in the player but shows "50 ms", because libvlc
        // counts the delay in microseconds.
        assertEquals(50000, activity.player.mediaPlayer.getAudioDelay());
        assertEquals("50 ms", ((TextView) view.findViewById(R.id.audio_delay_ms)).getText().toString());
        RadioGroup audio = view.findViewById(R.id.audio_radio_group);
        // Child 1 is the second audio entry, track id 2; the choice is also stored as a string
        // under currentAudioTrack.
        audio.getChildAt(1).performClick();
        assertEquals(2, activity.player.mediaPlayer.getAudioTrack());
        assertEquals("2", activity.getSharedPreferences("currentAudioTrack", 0).getString("currentAudioTrack", ""));
        // Choosing a track closes the popup within half a second.
        advance(500);
        assertTrue(!popup.isShowing());
    }

    @Test
    public void storesThePositionOnStopAndResumesThere() {
        NSTVLCPlayerArchiveActivity activity = play();
        advance(8000);
        long time = activity.player.mediaPlayer.getTime();
        // Pause and stop store the time as a string in currentSeekTime. Restart and resume then
        // continue from there, so after one second the time is at least the saved value.
        controller.pause().stop();
        assertEquals(String.valueOf(time), activity.getSharedPreferences("currentSeekTime", 0).getString("currentSeekTime", ""));
        controller.restart().resume();
        waitFor(() -> activity.player.mediaPlayer.isPlaying());
        advance(1000);
        assertTrue(activity.player.mediaPlayer.getTime() >= time);
    }

    @Test
    public void missingProgrammeRetriesFiveTimesThenGivesUp() {
        // No media is declared for stream 102, so each attempt to open it produces an
        // EncounteredError event.
        NSTVLCPlayerArchiveActivity activity = create(102);
        List<Long> errors = new ArrayList<>();
        MediaPlayer.EventListener engine = activity.player.eventListener;
        // The activity's listener is wrapped so each error is timestamped with uptimeMillis before
        // being passed on unchanged, which lets the loop measure the retry delay.
        activity.player.eventListener = event -> {
            if (event.type == MediaPlayer.Event.EncounteredError) {
                errors.add(SystemClock.uptimeMillis());
            }
            engine.onEvent(event);
        };
        controller.start().postCreate(null).resume().visible();
        String retrying = activity.getString(R.string.play_back_error);
        // Each retry is timed: one millisecond before three seconds after error n there are still
        // only n-1 toasts, and at exactly three seconds the toast ends in (n/5). For example, a
        // first error at time t gives no toast at t+2999 and "(1/5)" at t+3000.
        for (int n = 1; n <= 5; n++) {
            final int errorsSoFar = n;
            waitFor(() -> errors.size() == errorsSoFar);
            // This moves the clock to exactly 2999 ms after the nth error, whatever time has
            // already passed.
            advance(errors.get(n - 1) + 2999 - SystemClock.uptimeMillis());
            assertEquals(n - 1, ShadowToast.shownToastCount());
            advance(1);
            assertEquals(retrying + "(" + n + "/5)", ShadowToast.getTextOfLatestToast());
        }
        // The sixth error is not retried: five seconds later there are still five toasts, the
        // status box shows small_problem and libVlc has been released to null.
        waitFor(() -> errors.size() == 6);
        advance(5000);
        assertEquals(5, ShadowToast.shownToastCount());
        assertEquals(activity.getString(R.string.small_problem), text(activity, R.id.app_video_status_text));
        assertTrue(shown(activity, R.id.app_video_status));
        assertNull(activity.player.libVlc);
    }

    @Test
    public void pressWhileControlsHiddenOnlyShowsThem() {
        NSTVLCPlayerArchiveActivity activity = play();
        // Seven seconds of playback hide the controls on their own; the first ffwd click only
        // shows them, with no seek and no overlay.
        advance(7000);
        assertTrue(!shown(activity, R.id.controls));
        activity.findViewById(R.id.exo_ffwd).performClick();
        assertTrue(shown(activity, R.id.controls) && !shown(activity, R.id.ll_seek_overlay));
    }

    @Test
    public void theProgrammeEndShowsPlayWithoutRetrying() {
        NSTVLCPlayerArchiveActivity activity = play();
        // 121 seconds runs past the 120-second programme. The end is not treated as an error, so
        // no retry toast appears and the play button shows.
        advance(121000);
        advance(5000);
        assertEquals(0, ShadowToast.shownToastCount());
        assertTrue(!activity.player.mediaPlayer.isPlaying() && shown(activity, R.id.exo_play));
    }

    @Test
    public void aRetrySurvivesAVolumeDragAndSetsTheSeekBarAgain() {
        NSTVLCPlayerArchiveActivity activity = play();
        // An error is sent straight to the listener to start a pending retry, and the test then
        // drags upward on the screen while it waits.
        activity.player.eventListener.onEvent(new MediaPlayer.Event(MediaPlayer.Event.EncounteredError) {});
        View box = activity.findViewById(R.id.app_video_box);
        View.OnTouchListener touch = shadowOf(box).getOnTouchListener();
        // 0.75 of the screen width is on the right side, where a vertical drag changes the volume
        // and shows the volume box.
        float x = activity.getResources().getDisplayMetrics().widthPixels * 0.75f;
        long t = SystemClock.uptimeMillis();
        touch.onTouch(box, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 300, 0));
        touch.onTouch(box, MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, 150, 0));
        assertTrue(shown(activity, R.id.app_video_volume_box));
        touch.onTouch(box, MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, 150, 0));
        // The drag must not cancel the pending retry: three seconds later the (1/5) toast appears
        // and playback restarts. The new player sets the seek bar maximum to 120 again.
        advance(3000);
        assertEquals(activity.getString(R.string.play_back_error) + "(1/5)", ShadowToast.getTextOfLatestToast());
        waitFor(() -> activity.player.mediaPlayer.isPlaying());
        advance(1000);
        assertEquals(120, activity.seekBar.getMax());
    }

    @Test
    public void leavingReleasesThePlayerAndReturningRunsOneProgressLoop() {
        NSTVLCPlayerArchiveActivity activity = play();
        MediaPlayer first = activity.player.mediaPlayer;
        controller.pause().stop();
        // Stopping releases both the media player and its media.
        assertTrue(first.isReleased() && first.getMedia().isReleased());
        controller.restart().resume();
        waitFor(() -> activity.player.mediaPlayer.isPlaying());
        // txtDisplay updates are counted after returning. Five in 5.5 seconds means one update per
        // second, so a second progress loop still running from before the stop would roughly
        // double the count.
        int[] updates = {0};
        ((TextView) activity.findViewById(R.id.txtDisplay)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                updates[0]++;
            }
        });
        advance(5500);
        assertEquals(5, updates[0]);
    }
}
