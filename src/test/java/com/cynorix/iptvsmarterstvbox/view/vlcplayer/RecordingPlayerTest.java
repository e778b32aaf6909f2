/*
 * Robolectric tests that drive NSTVLCPlayerRecordingActivity over two one-byte recordings, a.ts
 * and b.ts, written into the recordings folder before each test. Each test opens the activity on a
 * file path and waits until its MediaPlayer reports playing. It then clicks views, sends keys or
 * lets time pass with advance, and checks the loaded location, view visibility, toast text or
 * player fields. Delays such as the switch wait, the retry spacing and the popup timeout are
 * checked by advancing time in steps on both sides of them. What a test declares on Media is
 * cleared after it, so it cannot shape the next test's player.
 */
package com.cynorix.iptvsmarterstvbox.view.vlcplayer;

import static com.cynorix.iptvsmarterstvbox.PlayerTestSupport.advance;
import static com.cynorix.iptvsmarterstvbox.PlayerTestSupport.swipeUp;
import static com.cynorix.iptvsmarterstvbox.PlayerTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.folderselector.FileChooserDialog;
import com.cynorix.iptvsmarterstvbox.miscelleneious.common.ToastHelper;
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
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RecordingPlayerTest {

    /**
     * The two recordings; tests open first, so with only two files any step forward or back lands
     * on the other one.
     */
    private File first;
    private File second;
    /**
     * Set by start and by the tests that build their own ActivityController, and read by every
     * helper below.
     */
    private NSTVLCPlayerRecordingActivity activity;

    @Before
    public void makeRecordings() throws Exception {
        // The files must sit in the folder the activity lists: next and previous reach b.ts
        // although the intent names only a.ts.
        File folder = ToastHelper.getRecordingsFolder();
        folder.mkdirs();
        first = new File(folder, "a.ts");
        second = new File(folder, "b.ts");
        for (File f : new File[]{first, second}) {
            try (FileOutputStream out = new FileOutputStream(f)) {
                // One byte each so both files exist and are not empty; the test without recordings
                // deletes them again.
                out.write(1);
            }
        }
    }

    /**
     * Media.declare is a static call, so what one test declares is cleared here before the next
     * test opens a player.
     */
    @After
    public void forget() {
        Media.clearDeclarations();
    }

    private void start(String path) {
        // VIDEO_NUM 0 and VIDEO_PATH name the recording to open; setup takes the activity through
        // create, start and resume before this returns.
        Intent intent = new Intent().putExtra("VIDEO_NUM", 0).putExtra("VIDEO_PATH", path);
        activity = Robolectric.buildActivity(NSTVLCPlayerRecordingActivity.class, intent).setup().get();
    }

    private void startPlaying() {
        start(first.getAbsolutePath());
        // Playback is not assumed to have begun inside setup, so this waits until the player
        // reports playing.
        waitFor(() -> activity.vlcPlayer.mediaPlayer.isPlaying());
    }

    /**
     * The location of the media now loaded, compared against the files' absolute paths.
     */
    private String playing() {
        return activity.vlcPlayer.mediaPlayer.getMedia().getLocation();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * After opening, the title shows only the file name, and both the control bar and the top box
     * are shown.
     */
    @Test
    public void playsTheFileWithItsTitleAndControls() {
        startPlaying();
        assertEquals(first.getAbsolutePath(), playing());
        assertEquals("a.ts", text(R.id.app_video_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.controls).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.app_video_top_box).getVisibility());
    }

    @Test
    public void nextAndPreviousMoveAfterTheWaitAndWrap() {
        startPlaying();
        // The title changes at once to the target, while the player keeps the old file until the
        // switch wait runs out.
        activity.findViewById(R.id.exo_next).performClick();
        assertEquals("b.ts", text(R.id.app_video_title));
        // At 1400 ms a.ts still plays, and 100 ms more brings the switch, so it happens between
        // 1400 and 1500 ms after the click.
        advance(1400);
        assertEquals(first.getAbsolutePath(), playing());
        advance(100);
        waitFor(() -> activity.vlcPlayer.mediaPlayer.isPlaying());
        assertEquals(second.getAbsolutePath(), playing());
        // no retry takes the player back to the first file
        advance(5000);
        assertEquals(second.getAbsolutePath(), playing());

        // With two files, channel up from b.ts and channel down from a.ts each wrap to the other
        // end; each is given 1500 ms for the same switch wait.
        activity.onKeyDown(KeyEvent.KEYCODE_CHANNEL_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_UP));
        advance(1500);
        waitFor(() -> activity.vlcPlayer.mediaPlayer.isPlaying());
        assertEquals(first.getAbsolutePath(), playing());

        activity.onKeyDown(KeyEvent.KEYCODE_CHANNEL_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN));
        advance(1500);
        waitFor(() -> activity.vlcPlayer.mediaPlayer.isPlaying());
        assertEquals(second.getAbsolutePath(), playing());
    }

    /**
     * Media keys go through onKeyUp: PLAY_PAUSE pauses a playing player, PLAY resumes it, and STOP
     * leaves it not playing.
     */
    @Test
    public void playAndPauseByButtonsAndMediaKeys() {
        startPlaying();
        activity.findViewById(R.id.exo_pause).performClick();
        assertFalse(activity.vlcPlayer.mediaPlayer.isPlaying());
        // Pausing swaps the pause button for the play button.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.exo_play).getVisibility());
        activity.findViewById(R.id.exo_play).performClick();
        waitFor(() -> activity.vlcPlayer.mediaPlayer.isPlaying());

        activity.onKeyUp(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        assertFalse(activity.vlcPlayer.mediaPlayer.isPlaying());
        activity.onKeyUp(KeyEvent.KEYCODE_MEDIA_PLAY, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY));
        waitFor(() -> activity.vlcPlayer.mediaPlayer.isPlaying());
        activity.onKeyUp(KeyEvent.KEYCODE_MEDIA_STOP, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_STOP));
        assertFalse(activity.vlcPlayer.mediaPlayer.isPlaying());
    }

    @Test
    public void hiddenControlsTakeTheFirstClick() {
        startPlaying();
        activity.hideControls();
        // With the controls hidden, the first click on pause only brings the controls back, and
        // playback goes on.
        activity.findViewById(R.id.exo_pause).performClick();
        assertTrue(activity.vlcPlayer.mediaPlayer.isPlaying());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.controls).getVisibility());
    }

    @Test
    public void aspectRatioCyclesAndShowsItsLabel() {
        // Gives a.ts a video track before the player opens it, so the ratios below are applied
        // with a known picture size.
        Media.declare(first.getAbsolutePath(), 60000, new Media.VideoTrack(1920, 1080, 1, 1, 0), null, null);
        startPlaying();
        // Each click moves one step; the sixth lands on 16:9, which is also the ratio the player
        // then holds.
        String[] labels = {"4:3", "Centre", "Best fit", "Fill", "Fit Screen", "16:9"};
        for (String label : labels) {
            activity.findViewById(R.id.btn_aspect_ratio).performClick();
            assertEquals(label, text(R.id.app_aspect_ratio_text));
        }
        assertEquals("16:9", activity.vlcPlayer.mediaPlayer.getAspectRatio());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_aspect_ratio).getVisibility());
        // The label box stays up until 3000 ms after the last click, then is gone.
        advance(3000);
        assertEquals(View.GONE, activity.findViewById(R.id.ll_aspect_ratio).getVisibility());
    }

    /**
     * Declares audio tracks -1 Disable, 1 English and 2 French, and subtitle tracks -1 Disable and
     * 3 Subs, for a.ts.
     */
    @Test
    public void trackPopupSelectsStoresAndDelays() {
        Media.declare(first.getAbsolutePath(), 60000, null,
                new MediaPlayer.TrackDescription[]{new MediaPlayer.TrackDescription(-1, "Disable"), new MediaPlayer.TrackDescription(1, "English"), new MediaPlayer.TrackDescription(2, "French")},
                new MediaPlayer.TrackDescription[]{new MediaPlayer.TrackDescription(-1, "Disable"), new MediaPlayer.TrackDescription(3, "Subs")});
        startPlaying();
        // On opening the player takes track 1, the first audio track after Disable.
        assertEquals(1, activity.vlcPlayer.mediaPlayer.getAudioTrack());
        activity.findViewById(R.id.exo_subtitle).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View content = popup.getContentView();
        RadioGroup audio = content.findViewById(R.id.audio_radio_group);
        // The three radio buttons match the three declared audio tracks, Disable included, and
        // each button's id is its track id, so findViewById(2) is French.
        assertEquals(3, audio.getChildCount());
        assertEquals(1, audio.getCheckedRadioButtonId());
        audio.findViewById(2).performClick();
        assertEquals(2, activity.vlcPlayer.mediaPlayer.getAudioTrack());
        // The choice is also saved as the string "2" under currentAudioTrack, in a preferences
        // file of the same name.
        assertEquals("2", activity.getSharedPreferences("currentAudioTrack", 0).getString("currentAudioTrack", ""));
        ((RadioGroup) content.findViewById(R.id.subtitle_radio_group)).findViewById(111111).performClick();
        // The subtitle button with id 111111 turns subtitles off, setting the spu track to -1.
        assertEquals(-1, activity.vlcPlayer.mediaPlayer.getSpuTrack());

        // Each plus click adds 50 ms, so two clicks show 100 ms.
        content.findViewById(R.id.audio_delay_plus).performClick();
        content.findViewById(R.id.audio_delay_plus).performClick();
        assertEquals("100 ms", ((TextView) content.findViewById(R.id.audio_delay_ms)).getText().toString());
        content.findViewById(R.id.subtitle_delay_minus).performClick();
        assertEquals("-50 ms", ((TextView) content.findViewById(R.id.subtitle_delay_ms)).getText().toString());
        // The player gets the subtitle delay in microseconds: -50 ms times 1000 is -50000.
        assertEquals(-50000, activity.vlcPlayer.mediaPlayer.getSpuDelay());
        // The popup closes on its own within 500 ms of the last click.
        advance(500);
        assertFalse(popup.isShowing());
    }

    @Test
    public void browseSubtitleOpensTheFileChooser() {
        // The storage permission is granted ahead, so the browse button goes on to the chooser.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_EXTERNAL_STORAGE");
        startPlaying();
        activity.findViewById(R.id.exo_subtitle).performClick();
        View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        content.findViewById(R.id.bt_browse_subtitle).performClick();
        advance(100);
        // After 100 ms the chooser is the first fragment in the activity's support fragment
        // manager.
        assertTrue(activity.getSupportFragmentManager().getFragments().get(0) instanceof FileChooserDialog);
    }

    @Test
    public void aMissingFileRetriesFiveTimesThenShowsTheProblem() {
        start(new File(first.getParentFile(), "gone.ts").getAbsolutePath());
        long last = 0;
        for (int retry = 1; retry <= 5; retry++) {
            String count = "(" + retry + "/5)";
            // Each check first advances 100 ms, so time moves in 100 ms steps until the latest
            // toast ends with this retry's count, such as (3/5).
            waitFor(() -> {
                advance(100);
                return String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith(count);
            });
            // Retry toasts come at least 3000 ms apart; the first is measured from 0, so it comes
            // no earlier than 3000 ms of uptime.
            assertTrue(SystemClock.uptimeMillis() - last >= 3000);
            last = SystemClock.uptimeMillis();
        }
        // After the fifth retry the flag clears and the status box shows small_problem instead of
        // a sixth attempt.
        waitFor(() -> {
            advance(100);
            return !activity.vlcPlayer.retrying;
        });
        assertEquals(activity.getString(R.string.small_problem), text(R.id.app_video_status_text));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.app_video_status).getVisibility());
    }

    @Test
    public void aRecordingThatEndsShowsPlayWithoutARetry() {
        // Declares a.ts as 2000 ms long, so 6000 ms later its end has passed.
        Media.declare(first.getAbsolutePath(), 2000, null, null, null);
        startPlaying();
        MediaPlayer player = activity.vlcPlayer.mediaPlayer;
        advance(6000);
        assertFalse(activity.vlcPlayer.retrying);
        // The same MediaPlayer instance is still in place: reaching the end neither rebuilds the
        // player nor retries, and no toast is ever shown.
        assertEquals(player, activity.vlcPlayer.mediaPlayer);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.exo_play).getVisibility());
        assertEquals(null, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRecordingOfUnknownLengthKeepsTheSeekBarAtZero() {
        startPlaying();
        advance(3000);
        // With no declared length the seek bar maximum stays 0 and the time text ends in / 00:00,
        // even after 3000 ms of play.
        assertEquals(0, ((android.widget.SeekBar) activity.findViewById(R.id.vlcSeekbar)).getMax());
        assertTrue(text(R.id.txtDisplay).endsWith("/ 00:00"));
    }

    @Test
    public void aSwitchReleasesTheOldPlayerAndLeavingStopsTheProgressLoop() {
        // The controller is kept so that the activity can be taken through pause, stop and destroy
        // afterwards.
        ActivityController<NSTVLCPlayerRecordingActivity> controller = Robolectric.buildActivity(NSTVLCPlayerRecordingActivity.class,
                new Intent().putExtra("VIDEO_NUM", 0).putExtra("VIDEO_PATH", first.getAbsolutePath())).setup();
        activity = controller.get();
        waitFor(() -> activity.vlcPlayer.mediaPlayer.isPlaying());
        MediaPlayer old = activity.vlcPlayer.mediaPlayer;
        activity.findViewById(R.id.exo_next).performClick();
        advance(1500);
        waitFor(() -> activity.vlcPlayer.mediaPlayer.isPlaying());
        // A switch releases the player it replaces.
        assertTrue(old.isReleased());
        controller.pause().stop().destroy();
        assertTrue(activity.vlcPlayer.mediaPlayer.isReleased());
        advance(10000);
        // After destroy the current player is released too, and 10000 ms later the main looper has
        // nothing scheduled, so no progress update keeps rescheduling itself.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void aVolumeDragDoesNotCancelThePendingRetry() {
        start(new File(first.getParentFile(), "gone.ts").getAbsolutePath());
        // The missing file puts the player into retrying before the drag begins.
        waitFor(() -> activity.vlcPlayer.retrying);
        View box = activity.findViewById(R.id.app_video_box);
        // 90% of the screen width is on the right side, where a swipe up brings up the volume box.
        float x = activity.getResources().getDisplayMetrics().widthPixels * 0.9f;
        swipeUp(box, x);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.app_video_volume_box).getVisibility());
        advance(3100);
        // The (1/5) toast still appears 3100 ms later, so the drag did not cancel the retry
        // already waiting.
        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith("(1/5)"));
    }

    @Test
    public void aSecondSeekMovesByItsOwnStep() {
        startPlaying();
        // While playing, media time and uptime grow together, so any change in this difference
        // comes from the seeks alone.
        long ahead = activity.vlcPlayer.mediaPlayer.getTime() - SystemClock.uptimeMillis();
        activity.findViewById(R.id.exo_ffwd).performClick();
        advance(1000);
        // The forward jump lands 1000 ms after the click and adds 10000 ms.
        assertEquals(ahead + 10000, activity.vlcPlayer.mediaPlayer.getTime() - SystemClock.uptimeMillis());
        advance(2500);
        // By now the first seek has long been applied, so this click adds its own 10000 ms, giving
        // 20000; the rewind then takes 10000 back.
        activity.findViewById(R.id.exo_ffwd).performClick();
        advance(1000);
        assertEquals(ahead + 20000, activity.vlcPlayer.mediaPlayer.getTime() - SystemClock.uptimeMillis());
        activity.findViewById(R.id.exo_rew).performClick();
        advance(1000);
        assertEquals(ahead + 10000, activity.vlcPlayer.mediaPlayer.getTime() - SystemClock.uptimeMillis());
    }

    @Test
    public void withoutRecordingsTheScreenSaysSoAndSurvivesItsButtonsAndKeys() {
        // With both files deleted the activity opens on an empty recording list.
        first.delete();
        second.delete();
        ActivityController<NSTVLCPlayerRecordingActivity> controller = Robolectric.buildActivity(NSTVLCPlayerRecordingActivity.class,
                new Intent().putExtra("VIDEO_NUM", 0).putExtra("VIDEO_PATH", first.getAbsolutePath())).setup();
        activity = controller.get();
        assertEquals(activity.getString(R.string.no_channel_found), text(R.id.app_video_status_text));
        activity.onKeyDown(KeyEvent.KEYCODE_CHANNEL_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN));
        activity.onKeyUp(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN));
        // showControls before each click, so that the click reaches the button instead of only
        // revealing the controls.
        for (int button : new int[]{R.id.exo_rew, R.id.exo_ffwd, R.id.btn_aspect_ratio}) {
            activity.showControls();
            activity.findViewById(button).performClick();
        }
        // DPAD_CENTER twice and the play and pause keys; none of them may crash or replace the
        // no_channel_found status, and destroy must still work.
        for (int code : new int[]{KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
                KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_PAUSE}) {
            activity.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
        }
        assertEquals(activity.getString(R.string.no_channel_found), text(R.id.app_video_status_text));
        controller.pause().stop().destroy();
    }
}
