/*
 * Drives the Live TV player screen, NSTVLCPlayerSkyActivity, end to end under Robolectric. Each
 * test starts the HTTP server from SampleData, opens the screen the way a user does from the
 * dashboard, then clicks rows, presses keys, picks menu items or swipes, and asserts on views,
 * toasts, started intents and the libvlc MediaPlayer the screen holds. The helpers wrap repeated
 * steps: start() builds the activity and keeps its controller for lifecycle tests, playing() waits
 * for playback and returns the media location, and url() builds the expected stream address from
 * the server's port. Tests that edit the streams or category_status tables, shared preferences or
 * declared media do so before start(), because the screen reads them when it opens.
 */
package com.cynorix.iptvsmarterstvbox.view.vlcplayer;

import static com.cynorix.iptvsmarterstvbox.PlayerTestSupport.advance;
import static com.cynorix.iptvsmarterstvbox.PlayerTestSupport.swipeUp;
import static com.cynorix.iptvsmarterstvbox.PlayerTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.cynorix.iptvsmarterstvbox.SampleData;
import com.cynorix.iptvsmarterstvbox.miscelleneious.common.ToastHelper;
import com.cynorix.iptvsmarterstvbox.model.StreamItem;
import com.cynorix.iptvsmarterstvbox.model.database.DatabaseHelper;
import com.cynorix.iptvsmarterstvbox.model.database.DatabaseHelper2;
import com.cynorix.iptvsmarterstvbox.view.activity.NewDashboardActivity;
import com.cynorix.iptvsmarterstvbox.view.activity.SettingsActivity;
import com.sun.net.httpserver.HttpServer;
import com.unloaded.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LiveTvPlayerTest {

    private Application app;
    /**
     * Restarted for every test; url() reads its port at call time rather than assuming a fixed
     * one.
     */
    private HttpServer panel;
    /**
     * Set by start() and reused by tests that pause, stop, restart or destroy the same activity
     * instance.
     */
    private ActivityController<NSTVLCPlayerSkyActivity> controller;

    @Before
    public void startPanel() throws Exception {
        app = RuntimeEnvironment.getApplication();
        panel = SampleData.startPanel(app);
        // Granted before any activity is built, so every test runs with storage access already
        // allowed.
        shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE");
    }

    @After
    public void stopPanel() {
        panel.stop(0);
        // stop(0) closes the server without waiting. Clearing the declarations keeps tracks
        // declared by one test from applying to the next test's URLs, which reuse the same paths.
        Media.clearDeclarations();
    }

    /** Opens Live TV from the dashboard's button and waits for the list (the screen shows it after 1 s). */
    private NSTVLCPlayerSkyActivity start() {
        // Going through the dashboard button makes the intent carry the extras the dashboard sets;
        // the first test checks OPENED_STREAM_ID 101 and VIDEO_NUM 1.
        Robolectric.setupActivity(NewDashboardActivity.class).findViewById(R.id.bt_live_tv).performClick();
        // getNextStartedActivity removes the intent it returns, so later calls in the same test
        // see only activities started after this one.
        Intent intent = shadowOf(app).getNextStartedActivity();
        controller = Robolectric.buildActivity(NSTVLCPlayerSkyActivity.class, intent).setup();
        advance(1000);
        return controller.get();
    }

    private String playing(NSTVLCPlayerSkyActivity activity) {
        // Both checks are needed because mediaPlayer is null until the first channel starts; the
        // poll ends only once it reports playing.
        waitFor(() -> activity.vlcPlayer.mediaPlayer != null && activity.vlcPlayer.mediaPlayer.isPlaying());
        return activity.vlcPlayer.mediaPlayer.getMedia().getLocation();
    }

    private String url(int id) {
        return "http://127.0.0.1:" + panel.getAddress().getPort() + "/live/demo/secret/" + id + ".ts";
    }

    private static String text(NSTVLCPlayerSkyActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void key(NSTVLCPlayerSkyActivity activity, int code) {
        // Sends both the down and the up event, as a real key press would, so a handler on either
        // edge sees it.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    /** Long-presses a channel row and picks an item of its menu; returns the menu. */
    private static PopupMenu longPress(NSTVLCPlayerSkyActivity activity, int position, int itemId) {
        ListView list = activity.channelList;
        // Calls the listener directly, with the position also used as the row id. The row must
        // already be a laid-out child, or getChildAt returns null.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, position);
        // The popup is taken from Robolectric's record of the last shown menu and its item is
        // fired by id as if tapped. The menu is returned so callers can check which items were
        // hidden.
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        menu.getMenu().performIdentifierAction(itemId, 0);
        return menu;
    }

    private static void click(NSTVLCPlayerSkyActivity activity, int position) {
        // Runs the list's item click listener synchronously; like longPress, it needs the row to
        // be laid out.
        activity.channelList.performItemClick(activity.channelList.getChildAt(position), position, position);
    }

    @Test
    public void listsAllChannelsAndPlaysTheFirstWithItsGuideLogoAndClock() {
        File logo = new File("src/main/res/drawable/questionmark.png");
        new DatabaseHelper2(app).getWritableDatabase().execSQL("UPDATE streams SET stream_icon = ? WHERE stream_id = '101'",
                new Object[]{"file://" + logo.getAbsolutePath()});
        NSTVLCPlayerSkyActivity activity = start();
        Intent opened = activity.getIntent();
        assertEquals(101, opened.getIntExtra("OPENED_STREAM_ID", -1));
        assertEquals(1, opened.getIntExtra("VIDEO_NUM", -1));
        // Four rows in All before any category is chosen.
        assertEquals(4, activity.channelList.getAdapter().getCount());
        assertEquals(url(101), playing(activity));
        assertEquals("All", text(activity, R.id.tv_categories_view));
        assertEquals("Now: Business Hour", text(activity, R.id.tv_current_program));
        assertEquals("Next: News Hour", text(activity, R.id.tv_next_program));
        assertTrue(((ProgressBar) activity.findViewById(R.id.progressBar)).getProgress() > 0);
        assertEquals("Business Hour", text(activity, R.id.tv_epg1_program));
        assertEquals("Bulletin", text(activity, R.id.tv_epg4_program));
        ImageView channelLogo = activity.findViewById(R.id.iv_channel_logo);
        // Picasso loads on its own schedule, so the test polls until the image view holds
        // Picasso's drawable type.
        waitFor(() -> channelLogo.getDrawable().getClass().getSimpleName().equals("PicassoDrawable"));
        // The clock and date are filled by a timed update, so they are polled rather than read at
        // once.
        waitFor(() -> !text(activity, android.support.v4.R.id.time).isEmpty() && !text(activity, R.id.date).isEmpty());
    }

    @Test
    public void categoryArrowsAndDpadStepThroughTheCategories() {
        NSTVLCPlayerSkyActivity activity = start();
        // Forward presses from All visit the categories in this order and wrap back to All. Each
        // count is the rows that category shows; Favourites is empty because nothing was added.
        String[] names = {"Favourites", "News and Sport", "Family", "Uncategorised", "All"};
        int[] counts = {0, 2, 1, 1, 4};
        for (int i = 0; i < names.length; i++) {
            activity.findViewById(R.id.btn_category_fwd).performClick();
            assertEquals(names[i], text(activity, R.id.tv_categories_view));
            assertEquals(counts[i], activity.channelList.getAdapter().getCount());
        }
        // From All, DPAD_LEFT moves back one category, as the back button does, and DPAD_RIGHT
        // moves forward.
        key(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals("Uncategorised", text(activity, R.id.tv_categories_view));
        assertEquals("Demo Music", ((StreamItem) activity.channelList.getAdapter().getItem(0)).getName());
        activity.findViewById(R.id.btn_category_back).performClick();
        assertEquals("Family", text(activity, R.id.tv_categories_view));
        key(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("Uncategorised", text(activity, R.id.tv_categories_view));
    }

    @Test
    public void clickingAChannelPlaysAndMarksItThenGoesFullScreenAndBack() {
        NSTVLCPlayerSkyActivity activity = start();
        playing(activity);
        // Clicking a row that is not playing switches playback to it.
        click(activity, 1);
        assertEquals(url(102), playing(activity));
        // The row backgrounds change after the switch, so a short advance lets the list redraw
        // before the colours are read.
        advance(100);
        assertEquals(Color.parseColor("#3949AB"), ((ColorDrawable) activity.channelList.getChildAt(1).getBackground()).getColor());
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) activity.channelList.getChildAt(0).getBackground()).getColor());
        // A second click on the row already playing enters full screen instead of restarting the
        // stream.
        click(activity, 1);
        assertTrue(activity.fullscreenMode);
        assertEquals(View.GONE, activity.findViewById(R.id.ll_layout_to_hide_1).getVisibility());
        // The test presses back twice before checking that full screen is left and the same stream
        // is still playing.
        activity.onBackPressed();
        activity.onBackPressed();
        assertFalse(activity.fullscreenMode);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_layout_to_hide_1).getVisibility());
        assertEquals(url(102), playing(activity));
    }

    @Test
    public void inFullScreenNextPreviousAndChannelKeysSwitchAfterTheWait() {
        NSTVLCPlayerSkyActivity activity = start();
        playing(activity);
        click(activity, 0);
        // Next shows the target's number and name at once, but the switch waits: at 1400 ms stream
        // 101 still plays, and at 1500 ms 102 does.
        activity.findViewById(R.id.exo_next).performClick();
        assertEquals("2 - Demo Sport", text(activity, R.id.app_video_status_text));
        advance(1400);
        assertEquals(url(101), activity.vlcPlayer.mediaPlayer.getMedia().getLocation());
        advance(100);
        assertEquals(url(102), playing(activity));
        // DPAD_DOWN goes back from 102 to 101. exo_prev on the first channel wraps to the last
        // (104), and CHANNEL_UP on the last wraps to the first, each after the same 1500 ms wait.
        key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        advance(1500);
        assertEquals(url(101), playing(activity));
        activity.findViewById(R.id.exo_prev).performClick();
        advance(1500);
        assertEquals(url(104), playing(activity));
        key(activity, KeyEvent.KEYCODE_CHANNEL_UP);
        advance(1500);
        assertEquals(url(101), playing(activity));
    }

    @Test
    public void typedDigitsJumpToTheChannelNumberOrSayNoChannelFound() {
        NSTVLCPlayerSkyActivity activity = start();
        playing(activity);
        click(activity, 0);
        // A digit appears in the jump box and the jump waits 3000 ms from the key: at 2900 ms the
        // old stream remains, and at 3000 ms channel 3 (stream 103) plays.
        key(activity, KeyEvent.KEYCODE_3);
        assertEquals("3", text(activity, R.id.app_channel_jumping_text));
        advance(2900);
        assertEquals(url(101), activity.vlcPlayer.mediaPlayer.getMedia().getLocation());
        advance(100);
        assertEquals(url(103), playing(activity));
        // 9 matches no channel number, so after the same wait the box says so, and it hides one
        // second later.
        key(activity, KeyEvent.KEYCODE_9);
        advance(3000);
        assertEquals("No channel found", text(activity, R.id.app_channel_jumping_text));
        advance(1000);
        assertEquals(View.GONE, activity.findViewById(R.id.ll_channel_jumping).getVisibility());
    }

    @Test
    public void searchingFiltersByNameOrShowsTheNoRecordText() {
        NSTVLCPlayerSkyActivity activity = start();
        // Search is opened through the options menu first; the query is then set without being
        // submitted.
        activity.optionsMenu.performIdentifierAction(R.id.action_search, 0);
        activity.searchView.setQuery("sport", false);
        // The count is polled because filtering may finish later. Lower-case "sport" finding "Demo
        // Sport" shows the match ignores case.
        waitFor(() -> activity.channelList.getAdapter().getCount() == 1);
        assertEquals("Demo Sport", ((StreamItem) activity.channelList.getAdapter().getItem(0)).getName());
        activity.searchView.setQuery("weather", false);
        waitFor(() -> activity.findViewById(R.id.tv_no_record_found).getVisibility() == View.VISIBLE);
        // Typing straight into the edit text also filters, and a match hides the no-record text
        // again.
        activity.searchEditText.setText("kids");
        waitFor(() -> activity.channelList.getAdapter().getCount() == 1);
        assertEquals(View.GONE, activity.findViewById(R.id.tv_no_record_found).getVisibility());
    }

    @Test
    public void longPressAddsAndRemovesFavourites() {
        NSTVLCPlayerSkyActivity activity = start();
        PopupMenu menu = longPress(activity, 0, R.id.nav_add_to_fav);
        // The menu was built while the row was not a favourite, so it hid the remove item and
        // offered only add.
        assertFalse(menu.getMenu().findItem(R.id.nav_remove_from_fav).isVisible());
        assertEquals("Demo News added to favourites", ShadowToast.getTextOfLatestToast());
        advance(100);
        // After a redraw, row 0 shows the favourite mark.
        assertEquals(View.VISIBLE, activity.channelList.getChildAt(0).findViewById(R.id.tv_favourite).getVisibility());
        // One forward press from All lands on Favourites, which now holds the one channel.
        activity.findViewById(R.id.btn_category_fwd).performClick();
        advance(100);
        assertEquals(1, activity.channelList.getAdapter().getCount());
        menu = longPress(activity, 0, R.id.nav_remove_from_fav);
        assertFalse(menu.getMenu().findItem(R.id.nav_add_to_fav).isVisible());
        assertEquals("Demo News removed from favourites", ShadowToast.getTextOfLatestToast());
        // Checked through a separate DatabaseHelper, showing the removal reached the database.
        assertEquals(0, new DatabaseHelper(app).getAllFavourites("live").size());
    }

    @Test
    public void longPressRecordsTheStreamAndTheRecordingsPlayerPlaysIt() throws Exception {
        NSTVLCPlayerSkyActivity activity = start();
        longPress(activity, 0, R.id.nav_recording);
        // The expected name for Demo News is "demonews.ts", and for Demo Sport "demosport.ts" in
        // the later test: the channel name lower-cased without spaces.
        File recording = new File(ToastHelper.getRecordingsFolder(), "demonews.ts");
        SharedPreferences status = app.getSharedPreferences("downloadStatus", 0);
        waitFor(() -> "Recording saved: demonews.ts".equals(ShadowToast.getTextOfLatestToast()));
        // An empty downloadStatus means no recording is running; the later recording test sets
        // "processing" to mean one is.
        assertEquals("", status.getString("downloadStatus", null));
        // Matching the length of the file served for stream 101 shows the whole stream was
        // written.
        assertEquals(new File("stubs/panel/data/live/101.ts").length(), recording.length());
        // VIDEO_NUM 0 together with a VIDEO_PATH opens the recording player on the local file.
        Intent intent = new Intent().putExtra("VIDEO_NUM", 0).putExtra("VIDEO_PATH", recording.getAbsolutePath());
        NSTVLCPlayerRecordingActivity player = Robolectric.buildActivity(NSTVLCPlayerRecordingActivity.class, intent).setup().get();
        waitFor(() -> player.vlcPlayer.mediaPlayer.isPlaying());
    }

    @Test
    public void longPressPlaysWithVlcOrSaysMxIsMissing() {
        // Installing a package named org.videolan.vlc gives the VLC item a target. No MX package
        // is installed, which drives the second half of the test.
        PackageInfo vlc = new PackageInfo();
        vlc.packageName = "org.videolan.vlc";
        shadowOf(app.getPackageManager()).installPackage(vlc);
        NSTVLCPlayerSkyActivity activity = start();
        longPress(activity, 1, R.id.nav_play_with_vlc);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("org.videolan.vlc", started.getPackage());
        assertEquals(url(102), started.getDataString());
        // The screen is stopped and restarted before the second long press, and advance(1000) lets
        // the list return after resume.
        controller.pause().stop().restart().start().resume();
        advance(1000);
        longPress(activity, 1, R.id.nav_play_with_mx);
        assertEquals("MX Player is not installed", ShadowToast.getTextOfLatestToast());
        // When MX is missing only the toast appears; no activity is started.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void menuRefreshesAfterAskingOpensSettingsAndHomeAndLogsOutAfterAsking() {
        NSTVLCPlayerSkyActivity activity = start();
        // Both reload items ask before acting. The loop notes the toast count before confirming
        // and waits for a new toast, because the reload finishes later.
        for (int id : new int[]{R.id.menu_load_channels_vod1, R.id.menu_load_tv_guide1}) {
            activity.optionsMenu.performIdentifierAction(id, 0);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("Do you want to proceed?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            int shown = ShadowToast.shownToastCount();
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor(() -> ShadowToast.shownToastCount() > shown);
        }
        // The last toast comes from the second item, the TV guide reload.
        assertEquals("TV guide loaded", ShadowToast.getTextOfLatestToast());
        activity.optionsMenu.performIdentifierAction(R.id.nav_settings, 0);
        assertEquals(SettingsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        activity.optionsMenu.performIdentifierAction(R.id.nav_home, 0);
        assertEquals(NewDashboardActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Home starts the dashboard and also finishes this screen.
        assertTrue(activity.isFinishing());

        // Logout is checked on a fresh screen, since the first one is already finishing.
        NSTVLCPlayerSkyActivity second = start();
        second.optionsMenu.performIdentifierAction(R.id.action_logout1, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // advance(0) runs the tasks posted by the confirm click before the cleared username is
        // checked.
        advance(0);
        assertEquals("", app.getSharedPreferences("loginPrefs", 0).getString("username", ""));
        assertEquals(NewDashboardActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(second.isFinishing());
    }

    @Test
    public void playPauseAspectRatioTrackPopupAndGesturesWorkInFullScreen() {
        // Declares two audio tracks for stream 101 so the track popup has entries to list.
        Media.declare(url(101), -1, null, new MediaPlayer.TrackDescription[]{
                new MediaPlayer.TrackDescription(1, "English"), new MediaPlayer.TrackDescription(2, "French")}, null);
        NSTVLCPlayerSkyActivity activity = start();
        playing(activity);
        click(activity, 0);
        activity.findViewById(R.id.exo_pause).performClick();
        assertFalse(activity.vlcPlayer.mediaPlayer.isPlaying());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.exo_play).getVisibility());
        activity.findViewById(R.id.exo_play).performClick();
        playing(activity);
        // One press of the aspect button moves from the starting mode to 4:3, which is applied to
        // the player and shown in the text.
        activity.findViewById(R.id.btn_aspect_ratio).performClick();
        assertEquals("4:3", activity.vlcPlayer.mediaPlayer.getAspectRatio());
        assertEquals("4:3", text(activity, R.id.app_aspect_ratio_text));

        activity.findViewById(R.id.exo_subtitle).performClick();
        // The popup's audio group has one button per declared track, and checking id 2 selects the
        // audio track with id 2.
        RadioGroup audio = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.audio_radio_group);
        assertEquals(2, audio.getChildCount());
        audio.check(2);
        assertEquals(2, activity.vlcPlayer.mediaPlayer.getAudioTrack());

        View box = activity.findViewById(R.id.app_video_box);
        // A swipe at three quarters of the box width shows the volume box and hides the controls.
        int x = box.getWidth() * 3 / 4;
        swipeUp(box, x);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.app_video_volume_box).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.controls).getVisibility());
        // The tap's event times start one second past now, apart from the swipe. A 50 ms down-up
        // pair at the same x shows the controls again.
        long t = SystemClock.uptimeMillis() + 1000;
        box.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 100, 0));
        box.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 100, 0));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.controls).getVisibility());
    }

    @Test
    public void aFailingChannelRetriesFiveTimesThenShowsTheSmallProblemText() {
        // Adds a fifth channel, stream 105, which the server has no file for, so every attempt to
        // play it fails.
        new DatabaseHelper2(app).getWritableDatabase().execSQL("INSERT INTO streams (num, name, stream_type, stream_id, category_id) "
                + "VALUES ('5', 'Demo Broken', 'live', '105', '2')");
        NSTVLCPlayerSkyActivity activity = start();
        playing(activity);
        // Row 4 in All is the inserted channel (num 5).
        click(activity, 4);
        // Each retry shows a toast ending in its count out of 5. The clock is advanced inside the
        // poll because the retries wait on scheduled delays.
        for (int i = 1; i <= 5; i++) {
            String count = "(" + i + "/5)";
            waitFor(() -> {
                advance(100);
                return String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith(count);
            });
        }
        // After the fifth failure, the status text shows the small_problem string.
        waitFor(() -> {
            advance(100);
            return text(activity, R.id.app_video_status_text).equals(activity.getString(R.string.small_problem));
        });
    }

    @Test
    public void recordingWhileARecordingRunsAsksToStopItFirst() {
        // A "processing" downloadStatus makes the screen ask first. Confirming lets row 1 (Demo
        // Sport) be recorded.
        app.getSharedPreferences("downloadStatus", 0).edit().putString("downloadStatus", "processing").apply();
        NSTVLCPlayerSkyActivity activity = start();
        longPress(activity, 1, R.id.nav_recording);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Recording saved: demosport.ts".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void withoutAnAccountTheScreenOpensSettings() {
        // With no username in loginPrefs, the screen opens SettingsActivity.
        app.getSharedPreferences("loginPrefs", 0).edit().remove("username").apply();
        start();
        assertEquals(SettingsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aHiddenCategoryLeavesTheTabsTheListAndTheNumberJump() {
        // Hiding category 2 removes Family's one channel. All drops from 4 to 3 rows, going back
        // from Uncategorised skips straight to News and Sport, and channel 3 can no longer be
        // jumped to.
        new DatabaseHelper2(app).getWritableDatabase().execSQL("INSERT INTO category_status VALUES ('2', '1')");
        NSTVLCPlayerSkyActivity activity = start();
        assertEquals(3, activity.channelList.getAdapter().getCount());
        activity.findViewById(R.id.btn_category_back).performClick();
        assertEquals("Uncategorised", text(activity, R.id.tv_categories_view));
        activity.findViewById(R.id.btn_category_back).performClick();
        assertEquals("News and Sport", text(activity, R.id.tv_categories_view));
        playing(activity);
        click(activity, 0);
        key(activity, KeyEvent.KEYCODE_3);
        advance(3000);
        assertEquals("No channel found", text(activity, R.id.app_channel_jumping_text));
    }

    @Test
    public void aRetrySurvivesAVolumeSwipeAndPausePlayAfterItAutoselectsTheTracks() {
        new DatabaseHelper2(app).getWritableDatabase().execSQL("INSERT INTO streams (num, name, stream_type, stream_id, category_id) "
                + "VALUES ('5', 'Demo Flaky', 'live', '105', '2')");
        // A one-element array lets the lambda count requests. The first request gets 404 and every
        // later one 200, so only the first play of 105 fails.
        int[] requests = {0};
        // HttpServer routes each request to the longest matching context, so this handler answers
        // stream 105 alone.
        panel.createContext("/live/demo/secret/105.ts", exchange -> {
            exchange.sendResponseHeaders(requests[0]++ == 0 ? 404 : 200, -1);
            exchange.close();
        });
        Media.declare(url(105), -1, null, new MediaPlayer.TrackDescription[]{new MediaPlayer.TrackDescription(1, "English")}, null);
        NSTVLCPlayerSkyActivity activity = start();
        playing(activity);
        // The first click plays row 4; the second, on the same row, enters full screen as in the
        // click test.
        click(activity, 4);
        click(activity, 4);
        // retrying turns true once the 404 has been seen and a retry is waiting.
        waitFor(() -> activity.vlcPlayer.retrying);
        View box = activity.findViewById(R.id.app_video_box);
        int x = box.getWidth() * 3 / 4;
        swipeUp(box, x);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.app_video_volume_box).getVisibility());
        // The volume swipe must not cancel the pending retry: 3000 ms later, stream 105 plays.
        advance(3000);
        assertEquals(url(105), playing(activity));
        key(activity, KeyEvent.KEYCODE_MEDIA_PAUSE);
        key(activity, KeyEvent.KEYCODE_MEDIA_PLAY);
        playing(activity);
        // Track 1, the only one declared, is still selected after pause and play.
        assertEquals(1, activity.vlcPlayer.mediaPlayer.getAudioTrack());
    }

    @Test
    public void switchingChannelsReleasesTheOldPlayerAndItsMedia() {
        NSTVLCPlayerSkyActivity activity = start();
        playing(activity);
        MediaPlayer first = activity.vlcPlayer.mediaPlayer;
        click(activity, 1);
        assertEquals(url(102), playing(activity));
        // Both the previous player and its media are released once the next channel plays.
        assertTrue(first.isReleased());
        assertTrue(first.getMedia().isReleased());
    }

    @Test
    public void theClockStopsWhenTheScreenIsDestroyed() throws Exception {
        NSTVLCPlayerSkyActivity activity = start();
        TextView clock = activity.findViewById(android.support.v4.R.id.time);
        waitFor(() -> !clock.getText().toString().isEmpty());
        // Real time passes as well as looper time, so a clock update scheduled on either would
        // have run. After destroy, the cleared text must stay empty.
        controller.pause().stop().destroy();
        Thread.sleep(600);
        advance(0);
        clock.setText("");
        Thread.sleep(1200);
        advance(0);
        assertEquals("", clock.getText().toString());
    }

    @Test
    public void aChannelClickedInTheSearchResultsKeepsItsPlaceForNext() {
        NSTVLCPlayerSkyActivity activity = start();
        playing(activity);
        activity.optionsMenu.performIdentifierAction(R.id.action_search, 0);
        activity.searchView.setQuery("sport", false);
        waitFor(() -> activity.channelList.getAdapter().getCount() == 1);
        // The only search result is stream 102. Next from there must go to channel 3 in the full
        // list, not wrap within the one-row result.
        click(activity, 0);
        assertEquals(url(102), playing(activity));
        click(activity, 0);
        activity.findViewById(R.id.exo_next).performClick();
        assertEquals("3 - Demo Kids", text(activity, R.id.app_video_status_text));
    }

    @Test
    public void playPauseKeyWithoutAPlayerLeavesTheNoChannelText() {
        // Opened directly with OPENED_CAT_ID -1 and no stream extras, the screen has no channel,
        // so mediaPlayer stays null.
        Intent intent = new Intent(app, NSTVLCPlayerSkyActivity.class).putExtra("OPENED_CAT_ID", -1);
        NSTVLCPlayerSkyActivity activity = Robolectric.buildActivity(NSTVLCPlayerSkyActivity.class, intent).setup().get();
        advance(1000);
        assertNull(activity.vlcPlayer.mediaPlayer);
        // The play/pause key with no player must leave the no_channel_found text in place.
        key(activity, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertEquals(activity.getString(R.string.no_channel_found), text(activity, R.id.app_video_status_text));
    }

    @Test
    public void comingBackAfterClickingAChannelInAllPlaysItInItsCategory() {
        NSTVLCPlayerSkyActivity activity = start();
        playing(activity);
        // Row 2 in All is stream 103. After stop and restart, the screen plays it again and shows
        // its own category, Family, instead of All.
        click(activity, 2);
        assertEquals(url(103), playing(activity));
        controller.pause().stop().restart().start().resume();
        advance(1000);
        assertEquals(url(103), playing(activity));
        assertEquals("Family", text(activity, R.id.tv_categories_view));
    }
}
