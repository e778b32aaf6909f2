/*
 * Plays recorded video files through the VlcVodPlayer wrapper on a full-screen surface, driven by
 * on-screen buttons, a TV remote or a keyboard. onCreate binds the views, builds the player, loads
 * the recording list and resets the stored seek time; onResume starts playback at currentIndex, or
 * shows a "no channel" status when the list is empty; onStop saves the position and releases the
 * player. Previous/next wrap around the list and start playback 1500 ms after the last press,
 * while fast-forward and rewind add up 10-second steps and seek one second after the last press. A
 * popup lists audio and subtitle tracks and saves the chosen tracks and delays in
 * SharedPreferences. Controls hide 7 seconds after the last interaction.
 */
package com.cynorix.iptvsmarterstvbox.view.vlcplayer;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cynorix.iptvsmarterstvbox.model.database.DatabaseHelper2;
import com.cynorix.iptvsmarterstvbox.model.CategoryItem;
import com.cynorix.iptvsmarterstvbox.model.StreamItem;
import com.cynorix.iptvsmarterstvbox.miscelleneious.common.ToastHelper;
import com.cynorix.iptvsmarterstvbox.view.player.VlcVodPlayer;
import com.unloaded.android.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class NSTVLCPlayerRecordingActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, SurfaceHolder.Callback, View.OnClickListener, com.afollestad.materialdialogs.folderselector.FileChooserDialog.FileCallback {

    /**
     * Set to this activity in onCreate; the shared-preference lookups and the file chooser use it
     * as their Context.
     */
    public Context activityContext;
    /**
     * The play and pause buttons share one slot: showPauseButton and showPlayButton keep exactly
     * one of them visible, and the key and click handlers move focus to whichever one is shown.
     */
    public View playButton;
    public View pauseButton;
    public View nextButton;
    public View prevButton;
    public View rewindButton;
    public View forwardButton;
    public View listButton;
    public View aspectRatioButton;
    public View subtitleButton;
    public View audioButton;
    public boolean autoHide = true;
    public long hideDelayMs = 2500L;
    public boolean resumeOnStart = true;
    public boolean focusOnPlay = true;
    /**
     * Set to true by the previous/next handlers when a switch is queued; the shown code never
     * resets it.
     */
    public boolean switching = false;
    public boolean keepScreenOn = true;
    public LinearLayout seekTimeLayout;
    public RelativeLayout middleLayout;
    /**
     * Path handed to startPlayback. It starts as the VIDEO_PATH intent extra and is replaced with
     * the chosen file's absolute path on every previous/next press.
     */
    public String videoPath;
    VlcVodPlayer vlcPlayer;
    SurfaceHolder surfaceHolder;
    SeekBar seekBar;
    SurfaceView surfaceView;
    SurfaceView subtitleSurface;
    TextView videoStatusText;
    LinearLayout statusLayout;
    TextView displayText;
    ProgressBar progressBar;
    DatabaseHelper2 dbHelper2;
    RecyclerView recyclerView;
    ProgressBar loaderProgressBar;
    Toolbar toolbar;
    TextView noStreamText;
    TextView noRecordFoundText;
    AppBarLayout appBarLayout;
    RelativeLayout settingsLayout;
    RelativeLayout skyLayout;
    TextView noAudioTrackText;
    TextView noSubtitleTrackText;
    View audioDelayPlusButton;
    View audioDelayMinusButton;
    TextView audioDelayText;
    View subtitleDelayPlusButton;
    View subtitleDelayMinusButton;
    TextView subtitleDelayText;
    Button browseSubtitleButton;
    LinearLayout seekOverlay;
    TextView seekOverlayText;
    /**
     * All four handlers are created in onCreate on the main thread, so every runnable posted to
     * them runs on the UI thread. Each one is used for a single job, which lets
     * removeCallbacksAndMessages(null) clear that job alone.
     */
    Handler switchHandler;
    Handler hideHandler;
    Handler seekResetHandler;
    Handler seekHandler;
    boolean surfaceReady = false;
    private SharedPreferences loginPrefs;
    private SharedPreferences appLoginPrefs;
    private SharedPreferences allowedFormatPrefs;
    private SimpleDateFormat timeFormat;
    private SharedPreferences playingVideoPrefs;
    private SharedPreferences.Editor playingVideoEditor;
    private SharedPreferences playingPositionPrefs;
    private SharedPreferences.Editor playingPositionEditor;
    private SharedPreferences subtitleTrackPrefs;
    private SharedPreferences.Editor subtitleTrackEditor;
    private SharedPreferences audioTrackPrefs;
    private SharedPreferences.Editor audioTrackEditor;
    private SharedPreferences audioDelayPrefs;
    private SharedPreferences.Editor audioDelayEditor;
    private SharedPreferences subtitleDelayPrefs;
    private SharedPreferences.Editor subtitleDelayEditor;
    private PopupWindow trackPopup;
    /**
     * Position in recordingFiles that playback resumes at. It comes from the VIDEO_NUM extra,
     * defaulting to 0, and is updated on previous/next presses so that a later onResume replays
     * the file the user last chose.
     */
    private int currentIndex = 0;
    private ArrayList<StreamItem> streamItemsBackup;
    private ArrayList<StreamItem> streamItemsExtra;
    /**
     * Starts as an empty list in onCreate. loadRecordingFiles then makes it point at the same list
     * object as pendingFiles when any recordings exist.
     */
    private ArrayList<File> recordingFiles;
    private SharedPreferences.Editor seekTimeEditor;
    private SharedPreferences seekTimePrefs;
    private static SharedPreferences timeFormatPrefs;
    /**
     * Seek amount in milliseconds, built up by the fast-forward (+10000) and rewind (-10000)
     * buttons, applied by the delayed seek runnable and then set back to 0.
     */
    private int seekOffset = 0;
    private ArrayList<CategoryItem> categoryItems;
    private ArrayList<StreamItem> streamItems;
    /**
     * Collects the File entries returned by the recordings lookup; recordingFiles ends up
     * referring to this same list object.
     */
    ArrayList<File> pendingFiles = new ArrayList<>();


    /**
     * Shows the player's current audio or subtitle delay in the popup and also saves the raw value
     * to its own preference file, so every delay change is persisted here. Any type other than
     * "audio" or "subtitle" writes "0 ms" to both labels without touching the player or the
     * preferences. type must not be null.
     */
    private void refreshDelayText(String type) {

        if (type.equals("audio")) {

            String delay = "";
            // Integer division by 1000 turns the raw delay into the figure shown: 150000 shows as
            // "150 ms", and -75000 as "-75 ms". The saved value stays undivided.
            delay += vlcPlayer.mediaPlayer.getAudioDelay() / 1000 + " ms";

            audioDelayPrefs = getSharedPreferences("currentAudioTrackDelay", Context.MODE_PRIVATE);
            audioDelayEditor = audioDelayPrefs.edit();
            audioDelayEditor.putString("currentAudioTrackDelay", String.valueOf(vlcPlayer.mediaPlayer.getAudioDelay()));
            audioDelayEditor.apply();

            audioDelayText.setText(delay);
        } else if (type.equals("subtitle")) {

            String delay = "";
            delay += vlcPlayer.mediaPlayer.getSpuDelay() / 1000 + " ms";

            subtitleDelayPrefs = getSharedPreferences("currentSubtitleTrackDelay", Context.MODE_PRIVATE);
            subtitleDelayEditor = subtitleDelayPrefs.edit();
            subtitleDelayEditor.putString("currentSubtitleTrackDelay", String.valueOf(vlcPlayer.mediaPlayer.getSpuDelay()));
            subtitleDelayEditor.apply();

            subtitleDelayText.setText(delay);
        } else {

            String delay = "";
            delay += "0 ms";

            subtitleDelayText.setText(delay);
            audioDelayText.setText(delay);
        }


    }

    /**
     * Builds and shows the track-selection popup. Nothing happens unless the player, its libVlc
     * and its media player exist and the media is currently playing.
     */
    @SuppressLint("ResourceType")
    private void showTrackPopup(Context context) {

        if (vlcPlayer == null || vlcPlayer.mediaPlayer == null) {

            return;
        }

        if (vlcPlayer.libVlc == null || !vlcPlayer.mediaPlayer.isPlaying()) {

            return;
        }
        RadioGroup radioGroup = findViewById(R.id.subtitle_radio_group);
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        assert layoutInflater != null;
        // The popup content is inflated fresh on every call, and the delay views found below are
        // stored in fields so that refreshDelayText can update them later.
        View popupView = layoutInflater.inflate(R.layout.subtitle_layout, radioGroup);

        trackPopup = new PopupWindow(context);
        trackPopup.setContentView(popupView);
        trackPopup.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        trackPopup.setHeight(WindowManager.LayoutParams.MATCH_PARENT);
        trackPopup.setFocusable(true);
        // Dismissing the popup calls hideSystemUi again, because showing a focusable popup can
        // bring the system bars back.
        trackPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (vlcPlayer != null) {
                    vlcPlayer.hideSystemUi();
                }
            }
        });

        final RelativeLayout subtitleLayout = popupView.findViewById(R.id.rl_subtitle_layout);
        final RadioGroup subtitleRadioGroup = popupView.findViewById(R.id.subtitle_radio_group);
        final RadioGroup audioTrackGroup = popupView.findViewById(R.id.audio_radio_group);
        noAudioTrackText = popupView.findViewById(R.id.tv_no_audio_track);
        noSubtitleTrackText = popupView.findViewById(R.id.tv_no_subtitle_track);
        audioDelayPlusButton = popupView.findViewById(R.id.audio_delay_plus);
        audioDelayText = popupView.findViewById(R.id.audio_delay_ms);
        audioDelayMinusButton = popupView.findViewById(R.id.audio_delay_minus);
        subtitleDelayPlusButton = popupView.findViewById(R.id.subtitle_delay_plus);
        subtitleDelayText = popupView.findViewById(R.id.subtitle_delay_ms);
        subtitleDelayMinusButton = popupView.findViewById(R.id.subtitle_delay_minus);
        browseSubtitleButton = popupView.findViewById(R.id.bt_browse_subtitle);

        // These flags stay true unless the matching static track array has at least one entry.
        // They decide whether the "no track" labels are shown.
        boolean noSubtitle = true;
        boolean noAudio = true;
        // The saved track ids are strings such as "3" or "-1"; an id is compared with
        // String.valueOf(track id) to pick which radio button starts checked.
        subtitleTrackPrefs = getSharedPreferences("currentSubtitleTrack", Context.MODE_PRIVATE);
        String currentSubtitleTrack = subtitleTrackPrefs.getString("currentSubtitleTrack", "");
        audioTrackPrefs = getSharedPreferences("currentAudioTrack", Context.MODE_PRIVATE);
        String currentAudioTrack = audioTrackPrefs.getString("currentAudioTrack", "");


        if (vlcPlayer != null && VlcVodPlayer.spuTracks != null && VlcVodPlayer.spuTracks.length > 0) {
            noSubtitle = false;
            for (int i = 0; i < VlcVodPlayer.spuTracks.length; i++) {
                final RadioButton radioButton = new RadioButton(context);
                radioButton.setText(VlcVodPlayer.spuTracks[i].name);

                // track id -1 ("disabled") gets a placeholder view id
                if (VlcVodPlayer.spuTracks[i].id == -1) {
                    radioButton.setId(111111);
                } else {
                    radioButton.setId(VlcVodPlayer.spuTracks[i].id);
                }

                radioButton.setTextSize(18);
                radioButton.setTextColor(getResources().getColor(R.color.black));
                radioButton.setPadding(20, 10, 0, 0);
                // FocusScaleListener enlarges the button slightly while it has focus, which shows
                // the D-pad position on a TV.
                radioButton.setOnFocusChangeListener(new FocusScaleListener(radioButton));

                if (currentSubtitleTrack != null && currentSubtitleTrack.equals(String.valueOf(VlcVodPlayer.spuTracks[i].id))) {
                    // Restoring the saved choice here does not switch tracks or close the popup,
                    // because the group's checked-change listener is only attached after all
                    // buttons have been added.
                    radioButton.setChecked(true);
                }

                subtitleRadioGroup.addView(radioButton);
            }
        }


        if (vlcPlayer != null && VlcVodPlayer.audioTracks != null && VlcVodPlayer.audioTracks.length > 0) {
            noAudio = false;

            for (int i = 0; i < VlcVodPlayer.audioTracks.length; i++) {
                final RadioButton radioButton = new RadioButton(context);
                radioButton.setText(VlcVodPlayer.audioTracks[i].name);
                // As with subtitles, -1 cannot be used as a view id because it equals View.NO_ID,
                // which RadioGroup reads as "nothing checked". Audio uses 1111111 so its
                // placeholder differs from the subtitle one, and the audio listener maps it back
                // to -1.
                if (VlcVodPlayer.audioTracks[i].id == -1) {
                    radioButton.setId(1111111);
                } else {
                    radioButton.setId(VlcVodPlayer.audioTracks[i].id);
                }
                radioButton.setTextColor(getResources().getColor(R.color.black));
                radioButton.setTextSize(18);
                radioButton.setOnFocusChangeListener(new FocusScaleListener(radioButton));
                if (currentAudioTrack != null && currentAudioTrack.equals(String.valueOf(VlcVodPlayer.audioTracks[i].id))) {
                    radioButton.setChecked(true);
                }

                audioTrackGroup.addView(radioButton);
            }
        }


        if (noSubtitle) {

            if (noSubtitleTrackText != null) {
                noSubtitleTrackText.setVisibility(View.VISIBLE);
            }
        } else {

            if (noSubtitleTrackText != null) {
                noSubtitleTrackText.setVisibility(View.GONE);
            }

        }


        if (noAudio) {

            if (noAudioTrackText != null) {
                noAudioTrackText.setVisibility(View.VISIBLE);
            }
        } else {

            if (noAudioTrackText != null) {
                noAudioTrackText.setVisibility(View.GONE);
            }

        }

        // Both labels are filled from the player's live delays before any button is pressed; this
        // also writes those values to the preferences.
        refreshDelayText("audio");
        refreshDelayText("subtitle");

        // Each press changes the raw delay by 50000, which shows as 50 ms. Three presses from 0
        // give 150000, displayed as "150 ms".
        audioDelayPlusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adjustAudioDelay(50000);

            }
        });

        audioDelayMinusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adjustAudioDelay(-50000);

            }
        });

        subtitleDelayPlusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adjustSubtitleDelay(50000);

            }
        });

        subtitleDelayMinusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adjustSubtitleDelay(-50000);

            }
        });

        // Maps the placeholder id back to -1, applies the track to the player and saves the
        // choice. The popup then closes 500 ms later so the new check mark is visible briefly.
        subtitleRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                // The editor comes from subtitleTrackPrefs, which was set earlier in this method,
                // so the choice goes to the "currentSubtitleTrack" file.
                subtitleTrackEditor = subtitleTrackPrefs.edit();
                if (checkedId == 111111) {
                    subtitleTrackEditor.putString("currentSubtitleTrack", String.valueOf(-1));
                    vlcPlayer.setSubtitleTrack(-1);
                } else {
                    subtitleTrackEditor.putString("currentSubtitleTrack", String.valueOf(checkedId));
                    vlcPlayer.setSubtitleTrack(checkedId);
                }
                subtitleTrackEditor.apply();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        trackPopup.dismiss();

                    }
                }, 500);


            }
        });

        // Same flow as the subtitle group, using the audio placeholder 1111111 and the
        // "currentAudioTrack" preference file.
        audioTrackGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                audioTrackEditor = audioTrackPrefs.edit();

                if (checkedId == 1111111) {

                    audioTrackEditor.putString("currentAudioTrack", String.valueOf(-1));
                    vlcPlayer.setAudioTrack(-1);
                } else {

                    audioTrackEditor.putString("currentAudioTrack", String.valueOf(checkedId));
                    vlcPlayer.setAudioTrack(checkedId);
                }
                audioTrackEditor.apply();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        trackPopup.dismiss();

                    }
                }, 500);


            }
        });


        // Tapping the popup's root layout closes the popup.
        subtitleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                trackPopup.dismiss();
            }
        });


        // Browsing for a subtitle file first checks the storage permission; see openFileBrowser.
        browseSubtitleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                openFileBrowser();

            }
        });


        // An empty background drawable is set before the popup is shown centred on the screen.
        trackPopup.setBackgroundDrawable(new BitmapDrawable());
        trackPopup.showAtLocation(popupView, Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Sets up the whole screen, but playback does not start here; onResume starts it once the
     * recording list is loaded.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // requestWindowFeature has to run before any content view is set, so it comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nst_vlc_player_vod);
        overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
        activityContext = this;
        loginPrefs = getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        appLoginPrefs = activityContext.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        allowedFormatPrefs = activityContext.getSharedPreferences("allowedFormat", Context.MODE_PRIVATE);
        playingVideoPrefs = getSharedPreferences("currentlyPlayingVideo", Context.MODE_PRIVATE);
        playingVideoEditor = playingVideoPrefs.edit();
        playingPositionPrefs = getSharedPreferences("currentlyPlayingVideoPosition", Context.MODE_PRIVATE);
        playingPositionEditor = playingPositionPrefs.edit();


        loginPrefs.getString("username", "");
        loginPrefs.getString("password", "");
        loginPrefs.getString("serverUrl", "");
        loginPrefs.getString("serverPort", "");


        // VIDEO_NUM chooses which recording onResume plays first, and VIDEO_PATH gives the path
        // used for that first playback.
        currentIndex = getIntent().getIntExtra("VIDEO_NUM", 0);
        getIntent().getStringExtra("VIDEO_TITLE");
        videoPath = getIntent().getStringExtra("VIDEO_PATH");
        dbHelper2 = new DatabaseHelper2(this);


        switchHandler = new Handler();
        hideHandler = new Handler();
        seekResetHandler = new Handler();
        seekHandler = new Handler();

        progressBar = findViewById(R.id.progressBar);
        seekTimeLayout = findViewById(R.id.ll_seekbar_time);
        recyclerView = findViewById(R.id.my_recycler_view);
        loaderProgressBar = findViewById(R.id.pb_loader);
        toolbar = findViewById(R.id.toolbar);
        noStreamText = findViewById(R.id.tv_noStream);
        noRecordFoundText = findViewById(R.id.tv_no_record_found);
        appBarLayout = findViewById(R.id.appbar_toolbar);
        settingsLayout = findViewById(R.id.rl_settings);
        skyLayout = findViewById(R.id.rl_nst_player_sky_layout);
        seekBar = findViewById(R.id.vlcSeekbar);
        surfaceView = findViewById(R.id.sfView);
        statusLayout = findViewById(R.id.app_video_status);
        videoStatusText = findViewById(R.id.app_video_status_text);
        subtitleSurface = findViewById(R.id.subtitles_surface);
        displayText = findViewById(R.id.txtDisplay);
        seekOverlay = findViewById(R.id.ll_seek_overlay);
        seekOverlayText = findViewById(R.id.tv_seek_overlay);

        surfaceHolder = surfaceView.getHolder();

        // The player wrapper receives the surface, its holder, the title text, the seek bar and
        // the subtitle surface, so it draws the video and updates these views itself.
        vlcPlayer = new VlcVodPlayer(this, surfaceView, surfaceHolder, displayText, seekBar, subtitleSurface);

        toolbar.inflateMenu(R.menu.menu_search_only);
        appBarLayout.requestFocusFromTouch();


        timeFormatPrefs = activityContext.getSharedPreferences("timeFormat", Context.MODE_PRIVATE);
        String timeFormatCode = timeFormatPrefs.getString("timeFormat", "");
        // The date pattern is read from the "timeFormat" preferences and stored in timeFormat.
        timeFormat = new SimpleDateFormat(timeFormatCode);


        // exo_next and exo_prev get this activity as their click listener here and again through
        // the null-checked assignments below; the later assignments replace the earlier listener
        // with the same one.
        findViewById(R.id.exo_next).setOnClickListener(this);
        findViewById(R.id.exo_prev).setOnClickListener(this);


        playButton = findViewById(R.id.exo_play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        pauseButton = findViewById(R.id.exo_pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        prevButton = findViewById(R.id.exo_prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        nextButton = findViewById(R.id.exo_next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        forwardButton = findViewById(R.id.exo_ffwd);
        if (forwardButton != null) {
            forwardButton.setOnClickListener(this);
        }
        rewindButton = findViewById(R.id.exo_rew);
        if (rewindButton != null) {
            rewindButton.setOnClickListener(this);
        }
        listButton = findViewById(R.id.btn_list);
        if (listButton != null) {
            listButton.setOnClickListener(this);
        }
        aspectRatioButton = findViewById(R.id.btn_aspect_ratio);
        if (aspectRatioButton != null) {
            aspectRatioButton.setOnClickListener(this);
        }
        subtitleButton = findViewById(R.id.exo_subtitle);
        if (subtitleButton != null) {
            subtitleButton.setOnClickListener(this);
        }
        audioButton = findViewById(R.id.vlc_exo_audio);
        if (audioButton != null) {
            audioButton.setOnClickListener(this);

        }
        middleLayout = findViewById(R.id.middle);
        categoryItems = new ArrayList<CategoryItem>();
        recordingFiles = new ArrayList<>();
        streamItems = new ArrayList<>();
        streamItemsBackup = new ArrayList<>();
        streamItemsExtra = new ArrayList<>();

        // Must run before onResume, which decides between playRecording and showNoChannel by
        // whether recordingFiles is empty.
        loadRecordingFiles();


        // The saved seek time is cleared to "0" whenever the screen is created, so a position
        // stored by an earlier onStop is not carried over.
        seekTimePrefs = activityContext.getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);
        seekTimeEditor = seekTimePrefs.edit();
        seekTimeEditor.putString("currentSeekTime", "0");
        seekTimeEditor.apply();
    }

    @Override
    protected void onDestroy() {

        // The player is released once more as the activity goes away, whether or not onStop has
        // already released it.
        super.onDestroy();
        if (vlcPlayer != null) {
            vlcPlayer.releasePlayer();
        }

    }

    /**
     * Channel up/down go to the next/previous recording. Other keys go to the superclass, because
     * most remote handling happens on key-up.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        if (event.getRepeatCount() == 0) {

        }
        event.getAction();


        switch (keyCode) {
            case KeyEvent.KEYCODE_CHANNEL_UP:

                // showControls runs before performClick, so onClick sees the controls as VISIBLE
                // and switches recordings instead of only showing the controls.
                cancelHideControls();
                showControls();
                scheduleHideControls();
                findViewById(R.id.exo_next).performClick();
                handled = true;
                break;

            case KeyEvent.KEYCODE_CHANNEL_DOWN:

                cancelHideControls();
                showControls();
                scheduleHideControls();
                findViewById(R.id.exo_prev).performClick();
                handled = true;
                break;
            default:
                handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    /**
     * Handles remote and keyboard keys on release. Every case listed here consumes the key; all
     * other keys go to the superclass.
     */
    @Override
    public boolean onKeyUp(int keyCode, final KeyEvent event) {

        boolean handled = false;
        boolean initialPress = event.getRepeatCount() == 0;


        switch (keyCode) {

            // D-pad up and down act like channel up and down: next and previous recording.
            case KeyEvent.KEYCODE_DPAD_UP:

                cancelHideControls();
                showControls();
                scheduleHideControls();
                findViewById(R.id.exo_next).performClick();
                handled = true;
                break;

            case KeyEvent.KEYCODE_DPAD_DOWN:


                cancelHideControls();
                showControls();
                scheduleHideControls();
                findViewById(R.id.exo_prev).performClick();
                handled = true;
                break;

            // Left and right only restart the 7-second hide timer. Returning true consumes the
            // key, so these keys do not move focus within this activity's handling.
            case KeyEvent.KEYCODE_DPAD_LEFT:
                cancelHideControls();
                scheduleHideControls();
                handled = true;
                break;

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                cancelHideControls();
                scheduleHideControls();
                handled = true;
                break;


            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD:


                cancelHideControls();
                showControls();
                scheduleHideControls();
                findViewById(R.id.exo_rew).performClick();
                handled = true;
                break;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            case KeyEvent.KEYCODE_MEDIA_STEP_FORWARD:

                cancelHideControls();
                showControls();
                scheduleHideControls();
                findViewById(R.id.exo_ffwd).performClick();
                handled = true;
                break;

            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                // On the first press, with playback paused, this resumes and breaks out. In all
                // other cases, including a repeated press, it falls through to pause.
                if (initialPress && vlcPlayer.libVlc != null && !vlcPlayer.mediaPlayer.isPlaying()) {

                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    vlcPlayer.mediaPlayer.play();
                    showPauseButton();
                    pauseButton.requestFocus();
                    handled = true;
                    break;
                }
                cancelHideControls();
                showControls();
                scheduleHideControls();
                // The pause call is skipped when libVlc is null, but the play button is still
                // shown and given focus.
                if (vlcPlayer.libVlc != null) vlcPlayer.mediaPlayer.pause();
                showPlayButton();
                playButton.requestFocus();

                handled = true;
                break;

            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // Enter with the controls showing hides them. Otherwise it shows the controls and
                // focuses whichever of play/pause is currently visible.
                if (findViewById(R.id.app_video_top_box).getVisibility() == View.VISIBLE) {

                    hideControls();
                    handled = true;
                    break;
                }

                cancelHideControls();
                showControls();
                scheduleHideControls();
                if (vlcPlayer.libVlc != null && vlcPlayer.mediaPlayer.isPlaying()) {
                    pauseButton.requestFocus();
                } else {
                    playButton.requestFocus();
                }
                handled = true;
                break;
            // MEDIA_PLAY only resumes and MEDIA_PAUSE/STOP only pause; each is consumed even when
            // the player is already in the requested state.
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                if (initialPress && vlcPlayer.libVlc != null && !vlcPlayer.mediaPlayer.isPlaying()) {

                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    vlcPlayer.mediaPlayer.play();
                    showPauseButton();
                    pauseButton.requestFocus();
                }
                handled = true;
                break;

            case KeyEvent.KEYCODE_MEDIA_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_STOP:
                if (initialPress && vlcPlayer.libVlc != null && vlcPlayer.mediaPlayer.isPlaying()) {

                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    vlcPlayer.mediaPlayer.pause();
                    showPlayButton();
                    playButton.requestFocus();
                }

                handled = true;
                break;

            default:
                handled = super.onKeyUp(keyCode, event);
                break;
        }
        return handled;
    }

    /**
     * Posts a hide 7000 ms from now. Callers run cancelHideControls first, so only one hide is
     * pending at a time, and every interaction restarts the full 7 seconds.
     */
    private void scheduleHideControls() {


        hideHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideControls();
            }
        }, 7000);

    }

    /**
     * Clears every pending hide. Only hide runnables are posted to hideHandler, so nothing else is
     * lost.
     */
    private void cancelHideControls() {

        hideHandler.removeCallbacksAndMessages(null);
    }

    private void showPauseButton() {
        playButton.setVisibility(View.GONE);
        pauseButton.setVisibility(View.VISIBLE);
    }

    private void showPlayButton() {
        pauseButton.setVisibility(View.GONE);
        playButton.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();


    }

    /**
     * Every resume, including the first after onCreate, restarts playback at currentIndex.
     * restoreLayout runs last, so the controls are visible for 7 seconds even after playRecording
     * or showNoChannel has hidden them.
     */
    @Override
    protected void onResume() {

        super.onResume();
        if (vlcPlayer != null) {
            vlcPlayer.hideSystemUi();

            if(recordingFiles != null && recordingFiles.size() != 0) {
                playRecording(recordingFiles, currentIndex);
            } else {
                showNoChannel();
            }

            restoreLayout();

        }


    }

    @Override
    protected void onStop() {


        if (vlcPlayer != null && vlcPlayer.libVlc != null) {


            // The playback time is read and stored under "currentSeekTime" before releasePlayer
            // runs; a player never started or already released is left alone.
            long seekPosition = vlcPlayer.mediaPlayer.getTime();
            seekTimePrefs = activityContext.getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);
            seekTimeEditor = seekTimePrefs.edit();
            seekTimeEditor.putString("currentSeekTime", String.valueOf(seekPosition));
            seekTimeEditor.apply();
            vlcPlayer.releasePlayer();

        }
        super.onStop();
    }

    /**
     * The player's list index serves as the index into recordingFiles. Moving back from index 0
     * wraps to the last file.
     */
    private void selectPreviousRecording() {

        int pos = vlcPlayer.getListIndex();
        if (pos == 0) {
            vlcPlayer.setListIndex(recordingFiles.size() - 1);
        } else {
            vlcPlayer.setListIndex(pos - 1);
        }
    }

    /**
     * Moves forward one entry and wraps from the last index to 0. With three files, index 2
     * becomes 0.
     */
    private void selectNextRecording() {

        int pos = vlcPlayer.getListIndex();
        if (pos == (recordingFiles.size() - 1)) {
            vlcPlayer.setListIndex(0);
        } else {
            vlcPlayer.setListIndex(pos + 1);
        }
    }


    /**
     * The three SurfaceHolder callbacks have empty bodies, so any surface events that reach this
     * activity change nothing.
     */
    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
    }

    /**
     * Adds delta to the media player's current audio delay and then updates and saves the label.
     * With a current delay of 100000 and a delta of -50000, the new delay is 50000, shown as "50
     * ms".
     */
    public void adjustAudioDelay(long delta) {

        long newDelay = vlcPlayer.mediaPlayer.getAudioDelay() + delta;
        vlcPlayer.mediaPlayer.setAudioDelay(newDelay);

        refreshDelayText("audio");

    }

    /**
     * Works like adjustAudioDelay but changes the subtitle delay, which the media player exposes
     * as getSpuDelay/setSpuDelay.
     */
    public void adjustSubtitleDelay(long delta) {

        long newDelay = vlcPlayer.mediaPlayer.getSpuDelay() + delta;
        vlcPlayer.mediaPlayer.setSpuDelay(newDelay);

        refreshDelayText("subtitle");

    }

    /**
     * Below API 23 storage access is granted at install time, so this returns true. On newer
     * systems, when the permission is missing, the request dialog is started with request code 1
     * and this call returns false, so the caller does not act in that call.
     */
    public boolean checkStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.v("TAG", "Permission is granted");
                return true;
            } else {

                Log.v("TAG", "Permission is revoked");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                return false;
            }
        } else {
            Log.v("TAG", "Permission is granted");
            return true;
        }
    }

    /**
     * Copies the recording files into pendingFiles. A null or empty array leaves recordingFiles as
     * the empty list created in onCreate, which makes onResume show the "no channel" status.
     */
    public void loadRecordingFiles() {

        File files[] = ToastHelper.getRecordingFiles();


        if (files != null && files.length > 0) {

            for (int i = 0; i < files.length; i++) {

                pendingFiles.add(files[i]);
            }

            recordingFiles = pendingFiles;

        }

    }

    /**
     * Plays the entry at selectedPosition; a null or empty list returns with nothing started. The
     * index is stored as the player's list index, which selectNextRecording and
     * selectPreviousRecording later read. Controls are hidden once playback is requested.
     */
    private void playRecording(ArrayList<File> recordFilesList, int selectedPosition) {

        if (recordFilesList == null || recordFilesList.size() <= 0) {

            return;
        }
        // selectedPosition must be a valid index; get throws if it is out of range. The list entry
        // supplies only the title, while the media path comes from the videoPath field.
        String fileName = recordFilesList.get(selectedPosition).getName();
        vlcPlayer.setListIndex(selectedPosition);
        vlcPlayer.setTitle(fileName);
        vlcPlayer.startPlayback(videoPath, focusOnPlay);
        // A first playback sets seekPending to true, whereas a previous/next switch sets it to
        // false; both reset durationSet and the retry state.
        vlcPlayer.seekPending = true;
        vlcPlayer.durationSet = false;
        vlcPlayer.retryCount = 0;
        vlcPlayer.retrying = false;

        hideControls();
    }


    /**
     * These three views make up "the controls". Many handlers check the visibility of controls or
     * app_video_top_box to decide whether a press acts or only reveals them.
     */
    public void showControls() {

        findViewById(R.id.app_video_top_box).setVisibility(View.VISIBLE);
        findViewById(R.id.controls).setVisibility(View.VISIBLE);
        findViewById(R.id.ll_seekbar_time).setVisibility(View.VISIBLE);

    }

    public void hideControls() {

        findViewById(R.id.app_video_top_box).setVisibility(View.GONE);
        findViewById(R.id.controls).setVisibility(View.GONE);
        findViewById(R.id.ll_seekbar_time).setVisibility(View.GONE);

    }

    /**
     * Opens the file chooser at the external storage root when the permission is already granted.
     * The chosen file comes back through onFileSelection.
     */
    public void openFileBrowser() {


        if (checkStoragePermission()) {


            new com.afollestad.materialdialogs.folderselector.FileChooserDialog.Builder(activityContext)
                    .initialPath(Environment.getExternalStorageDirectory().getAbsolutePath())
                    .tag("optional-identifier")
                    .show(this);
        }

    }


    @Override
    public void onFileChooserDismissed(@NonNull com.afollestad.materialdialogs.folderselector.FileChooserDialog dialog) {

    }

    @Override
    public void onFileSelection(@NonNull com.afollestad.materialdialogs.folderselector.FileChooserDialog dialog, @NonNull File file) {
        // The chooser's tag is read here, and the selected file is not applied to the player in
        // this method.
        dialog.getTag();
    }

    /**
     * Hides the controls and the video surface and shows the status text with the "no channel
     * found" string.
     */
    public void showNoChannel() {

        hideControls();

        surfaceView.setVisibility(View.GONE);
        statusLayout.setVisibility(View.VISIBLE);

        videoStatusText.setText(getResources().getString(R.string.no_channel_found));


    }

    /**
     * Switches a view between GONE and VISIBLE. A view that is INVISIBLE is left as it is.
     */
    public void toggleView(View activeView) {

        if (activeView.getVisibility() == View.GONE) {
            activeView.setVisibility(View.VISIBLE);
        } else if (activeView.getVisibility() == View.VISIBLE) {
            activeView.setVisibility(View.GONE);
        }
    }

    /**
     * The saved seek time is reset to "0" on every back press, even one that only hides the
     * controls. The first press with controls showing hides them; the next press leaves the
     * screen.
     */
    @Override
    public void onBackPressed() {

        if (activityContext != null) {
            seekTimePrefs = activityContext.getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);
            seekTimeEditor = seekTimePrefs.edit();
            seekTimeEditor.putString("currentSeekTime", "0");
            seekTimeEditor.apply();
        }

        if (findViewById(R.id.app_video_top_box).getVisibility() == View.VISIBLE) {

            hideControls();
        } else {

            super.onBackPressed();
            overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
        }
    }

    /**
     * Most buttons follow the same pattern: while the controls are visible, a press acts and
     * restarts the hide timer. While they are hidden, the press only shows them, so a first tap
     * never triggers an action by accident.
     */
    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.exo_play:

                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {

                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    if (vlcPlayer.libVlc != null) {

                        if (playButton != null) {
                            // Playback resumes only when libVlc exists. The play button then hands
                            // over to the pause button and focus moves to it.
                            vlcPlayer.mediaPlayer.play();
                            showPauseButton();
                            pauseButton.requestFocus();
                        }
                    }

                } else {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                }
                break;

            case R.id.exo_pause:

                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    if (vlcPlayer.libVlc != null) {

                        if (pauseButton != null) {
                            vlcPlayer.mediaPlayer.pause();
                            showPlayButton();
                            playButton.requestFocus();
                        }

                    }
                } else {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                }
                break;

            case R.id.exo_prev:

                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    if (vlcPlayer.mediaPlayer != null) {

                        prevButton.requestFocus();
                        // Clearing pending starts means rapid presses start only the last chosen
                        // recording. The title changes at once; startPlayback runs 1500 ms after the
                        // last press.
                        switchHandler.removeCallbacksAndMessages(null);
                        selectPreviousRecording();
                        switching = true;

                        // After the list index wraps, it is checked against the list size before
                        // get is called. currentIndex and videoPath are updated at once, so the
                        // delayed start and any later onResume both use the new file.
                        int currentPosition = vlcPlayer.getListIndex();

                        if (recordingFiles != null && currentPosition <= recordingFiles.size() - 1) {


                            String fileName = recordingFiles.get(currentPosition).getName();
                            currentIndex = currentPosition;
                            videoPath = recordingFiles.get(currentPosition).getAbsolutePath();


                            vlcPlayer.setTitle(fileName);

                            switchHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {

                                    vlcPlayer.startPlayback(videoPath, focusOnPlay);
                                    vlcPlayer.seekPending = false;
                                    vlcPlayer.durationSet = false;
                                    vlcPlayer.retryCount = 0;
                                    vlcPlayer.retrying = false;

                                }
                            }, 1500);
                        }
                    }
                } else {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                }
                break;

            case R.id.exo_next:

                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {

                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    // Same debounced switch as exo_prev, but moving forward with
                    // selectNextRecording, which wraps from the last file to the first.
                    if (vlcPlayer.mediaPlayer != null) {

                        nextButton.requestFocus();
                        switchHandler.removeCallbacksAndMessages(null);
                        switching = true;
                        selectNextRecording();
                        int currentPosition = vlcPlayer.getListIndex();

                        if (recordingFiles != null && currentPosition <= recordingFiles.size() - 1) {


                            String fileName = recordingFiles.get(currentPosition).getName();
                            currentIndex = currentPosition;
                            videoPath = recordingFiles.get(currentPosition).getAbsolutePath();


                            vlcPlayer.setTitle(fileName);

                            switchHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {

                                    vlcPlayer.startPlayback(videoPath, focusOnPlay);
                                    vlcPlayer.seekPending = false;
                                    vlcPlayer.durationSet = false;
                                    vlcPlayer.retryCount = 0;
                                    vlcPlayer.retrying = false;

                                }
                            }, 1500);
                        }


                    }
                } else {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                }
                break;


            case R.id.exo_ffwd:

                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {

                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    // Seeking only applies while the media is playing. Each press cancels the
                    // pending seek and adds 10000 ms, so three quick presses give 30000, labelled
                    // "+30s". Rewind changes the same seekOffset, so one forward press and one
                    // rewind press cancel out, and the zero result takes the else branch and shows
                    // "0s".
                    if (vlcPlayer.libVlc != null && vlcPlayer.mediaPlayer.isPlaying()) {

                        seekHandler.removeCallbacksAndMessages(null);
                        seekOffset = seekOffset + 10000;

                        if (seekOffset > 0) {
                            seekOverlayText.setText("+" + seekOffset / 1000 + "s");
                        } else {
                            seekOverlayText.setText((seekOffset / 1000) + "s");
                        }

                        seekOverlay.setVisibility(View.VISIBLE);

                        // apply the accumulated offset once presses stop for a second
                        seekHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The offset is added to the time read when the one-second wait
                                // ends, not to the time at the first press, and returns to 0 once
                                // applied, so a later press moves by its own amount only.
                                vlcPlayer.mediaPlayer.setTime(vlcPlayer.mediaPlayer.getTime() + seekOffset);
                                seekOffset = 0;

                                // Three seconds after the seek, the overlay hides.
                                seekResetHandler.removeCallbacksAndMessages(null);
                                seekResetHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        seekOverlay.setVisibility(View.GONE);
                                    }
                                }, 3000);


                            }
                        }, 1000);


                    }
                } else {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                }
                break;

            case R.id.exo_rew:

                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    if (vlcPlayer.libVlc != null && vlcPlayer.mediaPlayer.isPlaying()) {

                        seekHandler.removeCallbacksAndMessages(null);
                        // Each rewind press subtracts 10000 ms. Two presses give -20000, labelled
                        // "-20s", since a negative value keeps its own minus sign in the else
                        // branch.
                        seekOffset = seekOffset - 10000;

                        if (seekOffset > 0) {
                            seekOverlayText.setText("+" + seekOffset / 1000 + "s");
                        } else {
                            seekOverlayText.setText((seekOffset / 1000) + "s");
                        }

                        seekOverlay.setVisibility(View.VISIBLE);

                        seekHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                // The target is clamped at the start: at 4000 ms with an offset of
                                // -10000, the sum -6000 is not above 0, so the time is set to 0.
                                if ((vlcPlayer.mediaPlayer.getTime() + seekOffset) > 0) {
                                    vlcPlayer.mediaPlayer.setTime(vlcPlayer.mediaPlayer.getTime() + seekOffset);
                                } else {
                                    vlcPlayer.mediaPlayer.setTime(0);
                                }
                                seekOffset = 0;
                                seekResetHandler.removeCallbacksAndMessages(null);
                                seekResetHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        seekOverlay.setVisibility(View.GONE);
                                    }
                                }, 3000);
                            }
                        }, 1000);

                    }
                } else {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                }
                break;
            // Opens the track popup only when the controls are already visible; showTrackPopup
            // itself also does nothing unless media is playing.
            case R.id.exo_subtitle:

                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    showTrackPopup(activityContext);
                } else {
                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                }

                break;

            // Toggles the app bar whether or not the controls are visible, and gives it focus so a
            // remote can reach it.
            case R.id.btn_list:
                if (appBarLayout != null) {
                    toggleView(appBarLayout);
                    appBarLayout.requestFocusFromTouch();
                }
                break;

            case R.id.btn_aspect_ratio:


                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {

                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                    // The aspect ratio only cycles while media is playing; otherwise the press
                    // just keeps the controls visible.
                    if (vlcPlayer.libVlc != null && vlcPlayer.mediaPlayer.isPlaying()) {
                        vlcPlayer.cycleAspectRatio();
                    }

                } else {

                    cancelHideControls();
                    showControls();
                    scheduleHideControls();
                }

                break;

        }
    }

    /**
     * Puts the screen back into its playing layout: immersive mode, a surface filling its
     * FrameLayout, the settings panel hidden, and the controls shown with a fresh hide timer.
     * Focus goes to pause while playing and to play otherwise, so the remote's OK key acts on the
     * visible button.
     */
    public void restoreLayout() {

        vlcPlayer.hideSystemUi();
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        surfaceView.setLayoutParams(params);
        settingsLayout.setVisibility(View.GONE);

        vlcPlayer.setRetainFocus(focusOnPlay);

        cancelHideControls();
        showControls();
        scheduleHideControls();

        if (vlcPlayer.libVlc != null && vlcPlayer.mediaPlayer.isPlaying()) {
            pauseButton.requestFocus();
        } else {
            playButton.requestFocus();
        }

    }

    /**
     * Enlarges its view to 107% on both axes over 150 ms when the view gains focus, and shrinks it
     * back to 100% when focus is lost. It is attached to each radio button in the track popup.
     */
    private class FocusScaleListener implements View.OnFocusChangeListener {

        private final View view;

        public FocusScaleListener(View view) {
            this.view = view;
        }

        /**
         * Uses ObjectAnimator on the "scaleX" property, animating from the current scale, so quick
         * focus changes continue from wherever the last animation left the view.
         */
        private void animateScaleX(float scale) {


            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(view, "scaleX", scale);
            objectAnimator.setDuration(150);
            objectAnimator.start();
        }

        private void animateScaleY(float scale) {


            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(view, "scaleY", scale);
            objectAnimator.setDuration(150);
            objectAnimator.start();
        }

        @SuppressLint("ResourceType")
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if (hasFocus) {
                // The view's tag is logged at error level on every focus gain; the scaling below
                // does not depend on it.
                Log.e("id is", this.view.getTag() + "");
                animateScaleX(1.07f);
                animateScaleY(1.07f);
            } else if (!hasFocus) {

                animateScaleX(1.0f);
                animateScaleY(1.0f);
            }
        }

    }

}
