/*
 * Plays a catch-up (timeshift) recording through a VodPlayerController drawn on a SurfaceView,
 * with TV-remote and touch controls for play, pause, seeking, aspect ratio and subtitle and audio
 * track choice. onCreate reads the stored login and format preferences, builds the timeshift URL
 * from the intent's start time and duration, wires the views and creates the controller. onResume
 * then starts playback, and onStop saves the playback time and releases the player, so every
 * return to the screen starts the player again. Each control interaction runs the same cancel,
 * show, schedule sequence, which restarts a single seven-second timer that hides the overlay. The
 * track popup reads and writes the chosen track ids and delays in separate SharedPreferences
 * files.
 */
package com.cynorix.iptvsmarterstvbox.view.vlcplayer;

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
import android.view.Display;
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

import com.cynorix.iptvsmarterstvbox.model.database.DatabaseHelper;
import com.cynorix.iptvsmarterstvbox.model.database.DatabaseHelper2;
import com.cynorix.iptvsmarterstvbox.miscelleneious.common.ToastHelper;
import com.cynorix.iptvsmarterstvbox.view.player.VodPlayerController;
import com.unloaded.android.R;

import java.io.File;
import java.text.SimpleDateFormat;

/**
 * Serves as the click listener for every control button registered in onCreate and as the callback
 * for the file chooser opened from the track popup's browse button.
 */
public class NSTVLCPlayerArchiveActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener,SurfaceHolder.Callback, View.OnClickListener, com.afollestad.materialdialogs.folderselector.FileChooserDialog.FileCallback {

    Toolbar toolbar;
    RecyclerView recyclerView;
    ProgressBar pb_loader,progressBar;
    TextView tv_noStream,displayText;
    TextView tv_no_record_found;
    public long hideDelayMs = 2500;
    public android.content.Context context;
    AppBarLayout appBarLayout;
    DatabaseHelper2 dbHelper2;
    RelativeLayout rl_settings, rl_nst_player_sky_layout;
    public boolean showControlsOnStart = true;
    /**
     * Passed to the controller both when playback starts in onResume and through setFocusOnPlay in
     * restoreLayout.
     */
    public boolean focusOnPlay = true;
    private SharedPreferences loginPrefs;
    private SharedPreferences loginPrefsCtx;
    private SharedPreferences allowedFormatPrefs;
    private SharedPreferences playingPrefs;
    private SharedPreferences playingPositionPrefs;
    private SharedPreferences.Editor playingPositionEditor;
    private SharedPreferences.Editor playingEditor;
    private DatabaseHelper databaseHelper;
    public boolean stopped = false;
    Handler mainHandler;
    private SharedPreferences subtitleTrackPrefs, audioTrackPrefs;
    private static SharedPreferences timeFormatPrefs;
    private SharedPreferences.Editor subtitleTrackEditor, audioTrackEditor;
    private SimpleDateFormat timeFormat;
    /**
     * Rebuilt on each showTrackPopup call; the delayed dismiss runnables read this field when they
     * fire, so they close whichever popup is current at that moment.
     */
    private PopupWindow trackPopup;
    SeekBar seekBar;
    SurfaceView videoSurface;
    SurfaceHolder surfaceHolder;
    SurfaceView subtitleSurface;
    LinearLayout statusLayout;
    TextView statusText;
boolean restarting =false;
    TextView noAudioText;
    TextView noSubtitleText;
    /**
     * These popup views are looked up again each time the popup opens and stay null until it has
     * opened once; updateDelayText writes to the delay labels, so the adjust methods depend on the
     * popup having been shown.
     */
    View audioDelayPlus, audioDelayMinus;
    TextView audioDelayText;
    View subtitleDelayPlus, subtitleDelayMinus;
    TextView subtitleDelayText;
    Button browseSubtitleButton;


    // Overlay UI
    LinearLayout seekOverlay;
    TextView seekOverlayText;
    /**
     * Three separate handlers, each cleared with removeCallbacksAndMessages(null): controlsHandler
     * holds only the auto-hide task, seekHandler the pending debounced seek and overlayHandler the
     * overlay reset, so clearing one never drops another's work.
     */
    Handler controlsHandler;
    Handler overlayHandler;
    Handler seekHandler;

    // Seek tracking
    private int seekOverlayMs = 0;

    private SharedPreferences.Editor audioDelayEditor;
    private SharedPreferences audioDelayPrefs;
    private SharedPreferences.Editor subtitleDelayEditor;
    private SharedPreferences subtitleDelayPrefs;
    /**
     * The currentSeekTime file is zeroed in onCreate and overwritten with the playback time in
     * onStop.
     */
    private SharedPreferences seekPrefs;
    private SharedPreferences.Editor seekEditor;

    @SuppressLint("ResourceType")
    private void showTrackPopup(Context context) {
        // The popup opens only while the media is playing; when paused or before the player exists
        // the subtitle button has no effect beyond what onClick already did.
        if (player != null && player.libVlc != null && player.mediaPlayer.isPlaying()) {
            RadioGroup rg = findViewById(R.id.subtitle_radio_group);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
            assert inflater != null;
            View view = inflater.inflate(R.layout.subtitle_layout, rg);
            trackPopup = new PopupWindow(context);
            trackPopup.setContentView(view);
            trackPopup.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
            trackPopup.setHeight(WindowManager.LayoutParams.MATCH_PARENT);
            trackPopup.setFocusable(true);
            trackPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    if (player != null) {
                        player.hideSystemUi();
                    }
                }
            });
            RelativeLayout subtitleBoxLayout = view.findViewById(R.id.rl_subtitle_layout);

            final RadioGroup subtitleRadioGroup = view.findViewById(R.id.subtitle_radio_group);
            final RadioGroup audioRadioGroup = view.findViewById(R.id.audio_radio_group);
            noAudioText = view.findViewById(R.id.tv_no_audio_track);
            noSubtitleText = view.findViewById(R.id.tv_no_subtitle_track);
            audioDelayPlus = view.findViewById(R.id.audio_delay_plus);
            audioDelayText = view.findViewById(R.id.audio_delay_ms);
            audioDelayMinus = view.findViewById(R.id.audio_delay_minus);
            subtitleDelayPlus = view.findViewById(R.id.subtitle_delay_plus);
            subtitleDelayText = view.findViewById(R.id.subtitle_delay_ms);
            subtitleDelayMinus = view.findViewById(R.id.subtitle_delay_minus);
            browseSubtitleButton = view.findViewById(R.id.bt_browse_subtitle);
            // The saved track ids are read as strings so the matching radio buttons can be
            // pre-checked below; a saved "-1" matches the track whose id is -1.
            subtitleTrackPrefs = getSharedPreferences("currentSubtitleTrack", android.content.Context.MODE_PRIVATE);
            String currentSubtitleTrack = subtitleTrackPrefs.getString("currentSubtitleTrack", "");

            audioTrackPrefs = getSharedPreferences("currentAudioTrack", android.content.Context.MODE_PRIVATE);
            String currentAudioTrack = audioTrackPrefs.getString("currentAudioTrack", "");
            RadioButton rb;
            boolean hasSubtitle = false;
            boolean hasAudio = false;

            // One radio button per subtitle track, labelled with the track name and using the
            // track id as the view id, so the id reported by the group's listener is the id passed
            // to setSubtitleTrack.
            if (player != null && player.spuTracks != null && player.spuTracks.length > 0) {
                hasSubtitle = true;
                for (int i = 0; i < player.spuTracks.length; i++) {
                    rb = new RadioButton(context);
                    rb.setText(player.spuTracks[i].name);
                    // A view id of -1 equals View.NO_ID, which cannot come back as a distinct
                    // checked id, so the track with id -1 gets the fixed id 111111 instead and the
                    // listener maps that id back to -1.
                    if (player.spuTracks[i].id == -1) {
                        rb.setId(111111);
                    } else {
                        rb.setId(player.spuTracks[i].id);
                    }
                    rb.setTextSize(18.0f);
                    rb.setTextColor(getResources().getColor(R.color.black));
                    rb.setPadding(20, 10, 0, 0);
                    rb.setOnFocusChangeListener(new FocusScaleListener(rb));

                    // Pre-checking happens before the group listener is attached further down, so
                    // restoring the saved choice does not save it again or re-apply it to the
                    // player.
                    if (currentSubtitleTrack != null && currentSubtitleTrack.equals(String.valueOf(player.spuTracks[i].id))) {
                        rb.setChecked(true);
                    }
                    subtitleRadioGroup.addView(rb);
                }
            }

            // Audio tracks are built the same way with their own fixed id 1111111 standing in for
            // track id -1, which the audio listener maps back.
            if (player != null && player.audioTracks != null && player.audioTracks.length > 0) {
                hasAudio = true;
                for (int i = 0; i < player.audioTracks.length; i++) {
                    rb = new RadioButton(context);
                    rb.setText(player.audioTracks[i].name);
                    if (player.audioTracks[i].id == -1) {
                        rb.setId(1111111);
                    } else {
                        rb.setId(player.audioTracks[i].id);
                    }
                    rb.setTextColor(getResources().getColor(R.color.black));
                    rb.setTextSize(18.0f);
                    rb.setOnFocusChangeListener(new FocusScaleListener(rb));

                    if (currentAudioTrack != null && currentAudioTrack.equals(String.valueOf(player.audioTracks[i].id))) {
                        rb.setChecked(true);
                    }
                    audioRadioGroup.addView(rb);
                }
            }
            // Each group shows its "no track" label only when the player reported no tracks of
            // that kind; the null checks allow a layout without these labels.
            if (!hasSubtitle) {
                if (noSubtitleText != null) noSubtitleText.setVisibility(View.VISIBLE);
            } else {
                if (noSubtitleText != null) noSubtitleText.setVisibility(View.GONE);
            }
            if (!hasAudio) {
                if (noAudioText != null) noAudioText.setVisibility(View.VISIBLE);
            } else {
                if (noAudioText != null) noAudioText.setVisibility(View.GONE);
            }
            // Fills both delay labels from the player's current delays, which also writes those
            // values to preferences, before any button is pressed.
            updateDelayText("audio");
            updateDelayText("subtitle");
            // Each tap shifts the delay by 50000 units, which updateDelayText shows divided by
            // 1000; three plus taps from zero show "150 ms".
            audioDelayPlus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    adjustAudioDelay(50000); // +50ms
                }
            });

            audioDelayMinus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    adjustAudioDelay(-50000); // -50ms
                }
            });
            subtitleDelayPlus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    adjustSubtitleDelay(50000); // +50ms
                }
            });

            subtitleDelayMinus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    adjustSubtitleDelay(-50000); // -50ms
                }
            });
            // Stores the chosen id as a string and applies it at once; choosing the 111111 button
            // stores and applies -1.
            subtitleRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    subtitleTrackEditor = subtitleTrackPrefs.edit();
                    if (checkedId == 111111) {
                        subtitleTrackEditor.putString("currentSubtitleTrack", String.valueOf(-1));
                        player.setSubtitleTrack(-1);
                    } else {
                        subtitleTrackEditor.putString("currentSubtitleTrack", String.valueOf(checkedId));
                        player.setSubtitleTrack(checkedId);
                    }
                    subtitleTrackEditor.apply();
                    // The popup closes half a second after a choice, through a fresh main-thread
                    // Handler, using the popup held in trackPopup at that moment.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            trackPopup.dismiss();
                        }
                    }, 500);
                }
            });

            audioRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    audioTrackEditor = audioTrackPrefs.edit();

                    if (checkedId == 1111111) {
                        audioTrackEditor.putString("currentAudioTrack", String.valueOf(-1));
                        player.setAudioTrack(-1);
                    } else {
                        audioTrackEditor.putString("currentAudioTrack", String.valueOf(checkedId));
                        player.setAudioTrack(checkedId);
                    }

                    audioTrackEditor.apply();
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            trackPopup.dismiss();
                        }
                    }, 500);
                }
            });

            // Tapping the surrounding layout closes the popup without changing any track.
            subtitleBoxLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    trackPopup.dismiss();
                }
            });
            // Opens the file chooser, which first checks the storage read permission and does
            // nothing if it has just been requested.
            browseSubtitleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openFileChooser();
                }
            });

            trackPopup.setBackgroundDrawable(new BitmapDrawable());
            trackPopup.showAtLocation(view, Gravity.CENTER_HORIZONTAL, 0, 0);
        }
    }
    /**
     * Enlarges a focused radio button by 7% on both axes over 150 ms and animates it back to
     * normal size when focus leaves, so the D-pad cursor position is visible in the track lists.
     */
    private class FocusScaleListener implements View.OnFocusChangeListener {
        private final View view;

        public FocusScaleListener(View view) {
            this.view = view;
        }

        @Override
        @SuppressLint("ResourceType")
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                Log.e("id is", ""+view.getTag());
                            animateScaleX(1.07f);
                            animateScaleY(1.07f);
            } else if (!hasFocus) {
                animateScaleX(1.0f);
                animateScaleY(1.0f);
            }
        }

        private void animateScaleX(float scale) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(view, "scaleX", scale);
            animator.setDuration(150);
            animator.start();
        }

        private void animateScaleY(float scale) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(view, "scaleY", scale);
            animator.setDuration(150);
            animator.start();
        }
    }

    /**
     * Reads the current delay from the player, stores the raw value as a string in its own
     * preferences file and shows it divided by 1000 with integer truncation; for example 75000
     * shows "75 ms" and -50000 shows "-50 ms". Any other type string sets both labels to "0 ms"
     * without touching the player or preferences.
     */
    private void updateDelayText(String type) {
        if (type.equals("audio")){
                                        long time = player.mediaPlayer.getAudioDelay() / 1000;
                                        audioDelayPrefs = getSharedPreferences("currentAudioTrackDelay", android.content.Context.MODE_PRIVATE);
                                        audioDelayEditor = audioDelayPrefs.edit();
                                        audioDelayEditor.putString("currentAudioTrackDelay", String.valueOf(player.mediaPlayer.getAudioDelay()));
                                        audioDelayEditor.apply();
                                        audioDelayText.setText(time + " ms");

        } else if (type.equals("subtitle")){
                                        long time = player.mediaPlayer.getSpuDelay() / 1000;
                                        subtitleDelayPrefs = getSharedPreferences("currentSubtitleTrackDelay", android.content.Context.MODE_PRIVATE);
                                        subtitleDelayEditor = subtitleDelayPrefs.edit();
                                        subtitleDelayEditor.putString("currentSubtitleTrackDelay", String.valueOf(player.mediaPlayer.getSpuDelay()));
                                        subtitleDelayEditor.apply();
                                        subtitleDelayText.setText(time + " ms");
        } else {
                                        long time = 0;
                                        subtitleDelayText.setText(time + " ms");
                                        audioDelayText.setText(time + " ms");
        }

    }

    /**
     * Hides the top box, controls and seek row after seven seconds; callers always run
     * cancelAutoHide first, so only one hide task is pending and each interaction restarts the
     * full seven seconds.
     */
    private void scheduleAutoHide() {
        controlsHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideControls();
            }
        }, 7000);
    }

    /**
     * Removes every pending task on controlsHandler, which only ever holds auto-hide runnables.
     */
    private void cancelAutoHide() {
        controlsHandler.removeCallbacksAndMessages(null);
    }
    /**
     * Visibility of R.id.controls and R.id.app_video_top_box is the state that onClick,
     * onBackPressed and the Enter key test to decide between revealing the overlay and acting.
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
     * Play and pause share one position on screen; exactly one of them is visible, reflecting
     * whether the media was last started or paused from this screen.
     */
    private void showPauseButton() {
        playButton.setVisibility(View.GONE);
        pauseButton.setVisibility(View.VISIBLE);
    }

    private void showPlayButton() {
        pauseButton.setVisibility(View.GONE);
        playButton.setVisibility(View.VISIBLE);
    }

    /**
     * Adds delta to the player's current audio delay and refreshes and persists the label; a
     * negative delta shortens the delay and can take it below zero.
     */
    public void adjustAudioDelay(long delta) {
        long currentDelay = player.mediaPlayer.getAudioDelay();
        player.mediaPlayer.setAudioDelay(currentDelay + delta);
        updateDelayText("audio");
    }

    /**
     * Same as the audio version but for the subtitle delay.
     */
    public void adjustSubtitleDelay(long delta) {
        long currentDelay = player.mediaPlayer.getSpuDelay();
        player.mediaPlayer.setSpuDelay(currentDelay + delta);
        updateDelayText("subtitle");
    }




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
     * Shows the file chooser rooted at external storage only when permission is already held;
     * otherwise the permission request is made and the user must tap browse again.
     */
    public void openFileChooser() {
        if (isStoragePermissionGranted()) {
            new com.afollestad.materialdialogs.folderselector.FileChooserDialog.Builder(context)
                    .initialPath(Environment.getExternalStorageDirectory().getAbsolutePath())
                    .tag("optional-identifier")
                    .show(this);
        }
    }

    /**
     * From Android 6 the read permission is checked at runtime; if it is missing a request is made
     * with request code 1 and false is returned at once, without waiting for the answer. Below
     * Android 6 permissions are granted at install time, so true is returned.
     */
    public boolean isStoragePermissionGranted() {
        boolean granted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.v("TAG", "Permission is granted");
            } else {
                Log.v("TAG", "Permission is revoked");
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                granted = false;
            }
        } else {
            Log.v("TAG", "Permission is granted");
        }
        return granted;
    }

    @Override
    public void onFileChooserDismissed(@NonNull com.afollestad.materialdialogs.folderselector.FileChooserDialog dialog) {

    }

    @Override
    public void onFileSelection(@NonNull com.afollestad.materialdialogs.folderselector.FileChooserDialog dialog, @NonNull File file) {
        dialog.getTag();
    }


    public String streamUrl;
    public int openedStreamId;
    VodPlayerController player;
    public View playButton;
    public View pauseButton;
    public View nextButton;
    public View prevButton;
    public View rewButton;
    public View ffwdButton;
    public View listButton;
    public View aspectRatioButton;
    public View subtitleButton;
    public View audioButton;
    public RelativeLayout middleLayout;

    public LinearLayout seekbarTimeLayout;
    public boolean autoPlay = true;

    public boolean subtitlesEnabled = true;


    private int videoNum = 0;
    private String allowedFormat = "";
    private String durationMinutes = "";
    private String timeshiftUrl = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Must run before super.onCreate and setContentView, because window features cannot be
        // requested once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.nst_vlc_player_vod);
        overridePendingTransition(R.anim.fade_out, R.anim.fade_in);

        context = this;
        // Two handles to the same loginPrefs file; both read the same stored values.
        loginPrefs = getSharedPreferences("loginPrefs",
                Context.MODE_PRIVATE);
        loginPrefsCtx = context.getSharedPreferences("loginPrefs",
                Context.MODE_PRIVATE);

        allowedFormatPrefs = context.getSharedPreferences("allowedFormat",
                Context.MODE_PRIVATE);

        playingPrefs = getSharedPreferences("currentlyPlayingVideo",
                Context.MODE_PRIVATE);
        playingEditor = playingPrefs.edit();
        playingPositionPrefs = getSharedPreferences("currentlyPlayingVideoPosition",
                Context.MODE_PRIVATE);
        playingPositionEditor = playingPositionPrefs.edit();

        String user = loginPrefs.getString("username", "");
        String pass = loginPrefs.getString("password", "");
        allowedFormat = allowedFormatPrefs.getString("allowedFormat", "");

        String server = loginPrefs.getString("serverUrl", "");
        String port = loginPrefs.getString("serverPort", "");

        // Held in a local here and copied into the field further down, because onResume passes the
        // field to startPlayer.
        int openedStreamId = getIntent().getIntExtra("OPENED_STREAM_ID", 0);
        videoNum = getIntent().getIntExtra("VIDEO_NUM", 0);
        getIntent().getStringExtra("STREAM_TYPE");
        String videoTitle = getIntent().getStringExtra("VIDEO_TITLE");
        String startTime = getIntent().getStringExtra("STREAM_START_TIME");
        durationMinutes = getIntent().getStringExtra("STREAM_STOP_TIME");
        // Path segments in order: timeshift, the stored user and password, the STREAM_STOP_TIME
        // extra kept in durationMinutes, then the start time, ending with a slash;
        // ToastHelper.prepareStreamUrl turns this into the streamUrl that onResume plays.
        timeshiftUrl = "http://" + server + ":" + port + "/timeshift/" + user + "/" + pass + "/" + durationMinutes + "/" + startTime + "/";
        streamUrl = ToastHelper.prepareStreamUrl(timeshiftUrl);
        dbHelper2 = new DatabaseHelper2(this);
        databaseHelper = new DatabaseHelper(context);
        mainHandler = new Handler();

        // Created on the main thread, so every runnable posted to these handlers runs on the UI
        // thread and may touch views.
        controlsHandler = new Handler();
        overlayHandler = new Handler();
        seekHandler = new Handler();
        progressBar = findViewById(R.id.progressBar);

        seekbarTimeLayout = findViewById(R.id.ll_seekbar_time);
        recyclerView = findViewById(R.id.my_recycler_view);
        pb_loader = findViewById(R.id.pb_loader);
        toolbar = findViewById(R.id.toolbar);

        tv_noStream = findViewById(R.id.tv_noStream);
        tv_no_record_found = findViewById(R.id.tv_no_record_found);
        appBarLayout = findViewById(R.id.appbar_toolbar);
        rl_settings = findViewById(R.id.rl_settings);
        rl_nst_player_sky_layout = findViewById(R.id.rl_nst_player_sky_layout);

        seekBar = findViewById(R.id.vlcSeekbar);

        videoSurface = findViewById(R.id.sfView);
        statusLayout = findViewById(R.id.app_video_status);
        statusText = findViewById(R.id.app_video_status_text);
        subtitleSurface =findViewById(R.id.subtitles_surface);
        displayText = findViewById(R.id.txtDisplay);

        seekOverlay = findViewById(R.id.ll_seek_overlay);
        seekOverlayText = findViewById(R.id.tv_seek_overlay);

        surfaceHolder = videoSurface.getHolder();

        // The controller receives the video and subtitle surfaces, the seek bar and the time text;
        // the seek code in onClick later reads the seek bar back through player.seekBar.
        player = new VodPlayerController(this, videoSurface, surfaceHolder,displayText,seekBar,subtitleSurface);




        toolbar.inflateMenu(R.menu.menu_search_only);
        appBarLayout.requestFocusFromTouch();
        timeFormatPrefs = context.getSharedPreferences("timeFormat", Context.MODE_PRIVATE);
        String timeFormatString = timeFormatPrefs.getString("timeFormat", "");
        timeFormat = new SimpleDateFormat(timeFormatString);

        findViewById(R.id.exo_next).setOnClickListener(this);
        findViewById(R.id.exo_prev).setOnClickListener(this);


        // Initialize Views
        playButton = findViewById(R.id.exo_play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

// Initialize Pause Button
        pauseButton = findViewById(R.id.exo_pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

// Initialize Previous Button
        prevButton = findViewById(R.id.exo_prev);
            if (prevButton != null) {
                prevButton.setOnClickListener(this);
            }

// Initialize Next Button
        nextButton = findViewById(R.id.exo_next);
            if (nextButton != null) {
                nextButton.setOnClickListener(this);
            }

// Initialize Fast Forward
        ffwdButton = findViewById(R.id.exo_ffwd);
            if (ffwdButton != null) {
                ffwdButton.setOnClickListener(this);
            }

// Initialize Rewind
        rewButton = findViewById(R.id.exo_rew);
            if (rewButton != null) {
                rewButton.setOnClickListener(this);
            }

// Initialize List Button
        listButton = findViewById(R.id.btn_list);
            if (listButton != null) {
                listButton.setOnClickListener(this);
            }

// Initialize Aspect Ratio Button
        aspectRatioButton = findViewById(R.id.btn_aspect_ratio);
            if (aspectRatioButton != null) {
                aspectRatioButton.setOnClickListener(this);
            }

// Initialize Subtitle Button
        subtitleButton = findViewById(R.id.exo_subtitle);
            if (subtitleButton != null) {
                subtitleButton.setOnClickListener(this);
            }

// Initialize Audio Button
        audioButton = findViewById(R.id.vlc_exo_audio);
            if (audioButton != null) {
                audioButton.setOnClickListener(this);
            }

           // Mirrors the local openedStreamId into the field used by onResume.
           middleLayout = findViewById(R.id.middle);

            this.openedStreamId = openedStreamId;
            // The title joins the video number and name, so number 3 with title "News" shows "3 -
            // News".
            player.setTitle(videoNum + " - " + videoTitle);




            // Zeroes the saved seek time on every open; onStop writes the real playback time over
            // it.
            seekPrefs = context.getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);

                    seekEditor = seekPrefs.edit();
                    seekEditor.putString("currentSeekTime", String.valueOf(0));
                    seekEditor.apply();

    }



    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }
    /**
     * With the overlay showing, Back only hides it; a second Back leaves the screen with the same
     * fade transition used on entry.
     */
    @Override
    public void onBackPressed() {
        if (findViewById(R.id.app_video_top_box).getVisibility() == View.VISIBLE) {
            hideControls();
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        return false;
    }

    /**
     * Most buttons act only when the controls are already visible; when hidden, the first tap just
     * reveals them and restarts the hide timer, so a tap on an invisible button never changes
     * playback.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.exo_play:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelAutoHide();
                    showControls();
                    scheduleAutoHide();
                    // Starting playback moves focus to the pause button, which takes the play
                    // button's place, so Enter on the same spot pauses again.
                    if (player.libVlc != null && playButton != null) {
                        player.mediaPlayer.play();
                        showPauseButton();
                        pauseButton.requestFocus();
                    }
                } else {
                    cancelAutoHide();
                    showControls();
                    scheduleAutoHide();
                }
                break;

            case R.id.exo_pause:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelAutoHide();
                    showControls();
                    scheduleAutoHide();
                    if (player.libVlc != null && pauseButton != null) {
                        player.mediaPlayer.pause();
                        showPlayButton();
                        playButton.requestFocus();
                    }
                } else {
                    cancelAutoHide();
                    showControls();
                    scheduleAutoHide();
                }
                break;
            // Shows or hides the app bar and hands it focus; this does not touch the auto-hide
            // timer.
            case R.id.btn_list:
                if (appBarLayout != null) {
                    toggleView(appBarLayout);
                    appBarLayout.requestFocusFromTouch();
                }
                break;
            // Previous and next do not change the stream; they only reveal the controls and
            // restart the hide timer.
            case R.id.exo_prev:
                cancelAutoHide();
                showControls();
                scheduleAutoHide();
                break;

            case R.id.exo_next:
                cancelAutoHide();
                showControls();
                scheduleAutoHide();
                break;
            case R.id.exo_ffwd:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelAutoHide();
                    showControls();
                    scheduleAutoHide();
                    // Seeks only while playing; repeated presses within a second add up in
                    // seekOverlayMs, and removing the pending seek runnable first means only one
                    // seek runs after the last press.
                    if (player.libVlc != null && player.mediaPlayer.isPlaying()) {
                        seekHandler.removeCallbacksAndMessages(null);
                        // The overlay shows the running total in whole seconds with a plus sign
                        // when positive; two quick presses show "+20s".
                        seekOverlayMs += 10000;
                        if (seekOverlayMs > 0) {
                            seekOverlayText.setText("+" + (seekOverlayMs / 1000) + "s");
                        } else {
                            seekOverlayText.setText((seekOverlayMs / 1000) + "s");
                        }
                        seekOverlay.setVisibility(View.VISIBLE);
                        seekHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The seek bar progress is treated as seconds and its max as the
                                // duration in seconds; with progress 120, max 3600 and a total of
                                // +20 s, the position becomes 140 / 3600, about 0.039.
                                int currentSeconds = player.seekBar.getProgress();
                                int newTime = currentSeconds + (seekOverlayMs / 1000);
                                if (newTime > 0) {
                                    player.mediaPlayer.setPosition((float) newTime / player.seekBar.getMax());
                                } else {
                                    player.mediaPlayer.setPosition((float) 0);
                                }
                                // After the seek the overlay stays for three more seconds, then
                                // the total is zeroed so the next press starts counting from zero.
                                overlayHandler.removeCallbacksAndMessages(null);
                                overlayHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        seekOverlayMs = 0;
                                        seekOverlay.setVisibility(View.GONE);
                                    }
                                }, 3000);
                            }
                        }, 1000);
                    }
                } else {
                    cancelAutoHide();
                    showControls();
                    scheduleAutoHide();
                }

                break;

            case R.id.exo_rew:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelAutoHide();
                    showControls();
                    scheduleAutoHide();
                if (player.libVlc != null && player.mediaPlayer.isPlaying()) {
                    seekHandler.removeCallbacksAndMessages(null);
                    // Rewind subtracts 10 s per press; a negative total already carries its minus
                    // sign, so the label shows "-10s", and a total of zero shows "0s".
                    seekOverlayMs -= 10000;
                    if (seekOverlayMs > 0) {
                        seekOverlayText.setText("+" + (seekOverlayMs / 1000) + "s");
                    } else {
                        seekOverlayText.setText((seekOverlayMs / 1000) + "s");
                    }
                    seekOverlay.setVisibility(View.VISIBLE);
                    seekHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            int currentSeconds = player.seekBar.getProgress();
                            int newTime = currentSeconds + (seekOverlayMs / 1000);
                            // A target at or before zero clamps to the start; progress 5 with a
                            // total of -20 s gives -15 and seeks to position 0.
                            if (newTime > 0) {
                                player.mediaPlayer.setPosition((float) newTime / player.seekBar.getMax());
                            } else {
                                player.mediaPlayer.setPosition((float) 0);
                            }
                            overlayHandler.removeCallbacksAndMessages(null);
                            overlayHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    seekOverlayMs = 0;
                                    seekOverlay.setVisibility(View.GONE);
                                }
                            }, 3000);
                        }
                    }, 1000);
                }
                } else {
                    cancelAutoHide();
                    showControls();
                    scheduleAutoHide();
                }

                break;

            case R.id.btn_aspect_ratio:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelAutoHide();
                    showControls();
                    scheduleAutoHide();
                    // Changes the aspect ratio only during playback; the controller chooses the
                    // next mode.
                    if (player.libVlc != null && player.mediaPlayer.isPlaying()) {
                        player.cycleAspectRatio();
                    }
                } else {
                    cancelAutoHide();
                    showControls();
                    scheduleAutoHide();
                }

                break;

            // Opens the track popup on the second tap, once the controls are visible;
            // showTrackPopup itself does nothing unless the media is playing.
            case R.id.exo_subtitle:
                if (findViewById(R.id.controls).getVisibility() == View.VISIBLE) {
                    cancelAutoHide();
                    showControls();
                    scheduleAutoHide();
                    showTrackPopup(context);
                } else {
                    cancelAutoHide();
                    showControls();
                    scheduleAutoHide();
                }

                break;
        }
    }


    /**
     * isFirstPress is true when the event's repeat count is zero; the play and pause branches
     * below use it to ignore auto-repeated events.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled = true;
        boolean isFirstPress = event.getRepeatCount() == 0;
        switch (keyCode) {

            // Up and Down act as next and previous by clicking those buttons, which only keep the
            // controls showing.
            case KeyEvent.KEYCODE_DPAD_UP:
                cancelAutoHide();
                showControls();
                scheduleAutoHide();
                findViewById(R.id.exo_next).performClick();
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                cancelAutoHide();
                showControls();
                scheduleAutoHide();
                findViewById(R.id.exo_prev).performClick();
                break;
            // Left and Right only restart the hide timer without showing the controls.
            case KeyEvent.KEYCODE_DPAD_LEFT:
                cancelAutoHide();
                scheduleAutoHide();
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                cancelAutoHide();
                scheduleAutoHide();
                break;
            // Centre and Enter toggle the overlay; when revealing it, focus goes to whichever of
            // play or pause is the useful action for the current playback state.
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                if (findViewById(R.id.app_video_top_box).getVisibility() == View.VISIBLE) {
                    hideControls();
                } else {
                    cancelAutoHide();
                    showControls();
                    scheduleAutoHide();
                    if (player.libVlc != null && player.mediaPlayer.isPlaying()) {
                        pauseButton.requestFocus();
                    } else {
                        playButton.requestFocus();
                    }
                }
                break;
            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                // Starts playback on a first press while stopped; every other press, including a
                // repeated one while already paused, falls to the pause branch.
                if (isFirstPress && player.libVlc != null && !player.mediaPlayer.isPlaying() ) {
                    cancelAutoHide();
                    showControls();
                    scheduleAutoHide();
                    player.mediaPlayer.play();
                    showPauseButton();
                    pauseButton.requestFocus();
                } else if (player.libVlc != null) {
                        cancelAutoHide();
                        showControls();
                        scheduleAutoHide();
                        player.mediaPlayer.pause();
                        showPlayButton();
                        playButton.requestFocus();
                }
                break;
            // Stop and Pause keys both only pause, and only on a first press while playing.
            case KeyEvent.KEYCODE_MEDIA_STOP:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                if (isFirstPress && player.libVlc != null && player.mediaPlayer.isPlaying()) {
                    cancelAutoHide();
                    showControls();
                    scheduleAutoHide();
                    player.mediaPlayer.pause();
                    showPlayButton();
                    playButton.requestFocus();
                }
                break;
            // showControls runs before the click, so the rewind handler finds the controls visible
            // and seeks on this same key press instead of only revealing them; the fast-forward
            // keys below rely on the same order.
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD:
                cancelAutoHide();
                showControls();
                scheduleAutoHide();
                findViewById(R.id.exo_rew).performClick();
                break;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            case KeyEvent.KEYCODE_MEDIA_STEP_FORWARD:
                cancelAutoHide();
                showControls();
                scheduleAutoHide();
                findViewById(R.id.exo_ffwd).performClick();
                break;
            // Play only starts playback and never pauses, unlike the play/pause toggle key.
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                if (isFirstPress && player.libVlc != null && !player.mediaPlayer.isPlaying()) {
                    cancelAutoHide();
                    showControls();
                    scheduleAutoHide();
                    player.mediaPlayer.play();
                    showPauseButton();
                    pauseButton.requestFocus();
                }
                break;
            default:
                handled = super.onKeyUp(keyCode, event);
                break;
        }
        return handled;
    }

    /**
     * Channel keys are handled on key down and act like Up and Down, clicking next and previous.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_CHANNEL_UP:
                cancelAutoHide();
                showControls();
                scheduleAutoHide();
                findViewById(R.id.exo_next).performClick();
                break;
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                cancelAutoHide();
                showControls();
                scheduleAutoHide();
                findViewById(R.id.exo_prev).performClick();
                break;
            default:
                handled = super.onKeyDown(keyCode, event);
                break;
        }
        return handled;
    }


    /**
     * Playback starts on every resume because onStop releases the player; the controller flags are
     * set after startPlayer so each start begins with a fresh retry count, no restart in progress
     * and restoreSeek enabled.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (player != null) {


        player.hideSystemUi();
        player.startPlayer(streamUrl, openedStreamId, allowedFormat, focusOnPlay,durationMinutes);
        player.restoreSeek = true;
        player.durationApplied = false;
        player.retryCount = 0;
        player.isRestarting = false;
        hideControls();
        restoreLayout();
        }
    }

    /**
     * Stretches the video surface to fill its parent, hides the settings panel and shows the
     * controls with focus on pause while playing or on play otherwise.
     */
    public void restoreLayout() {
        player.hideSystemUi();
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT);
        videoSurface.setLayoutParams(params);

        rl_settings.setVisibility(View.GONE);

        player.setFocusOnPlay(focusOnPlay);

        cancelAutoHide();
        showControls();
        scheduleAutoHide();
        if (player.libVlc != null && player.mediaPlayer.isPlaying()) {
            pauseButton.requestFocus();
        } else {
            playButton.requestFocus();
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        // After the retries give up the player is already released and its time can't be read.
        if (player != null && player.libVlc != null) {
            // The time must be read before releasePlayer, since the media player cannot report it
            // afterwards; it is stored as a string in the same file onCreate zeroes.
            long currentPosition = player.mediaPlayer.getTime();
            seekPrefs = context.getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);

            seekEditor = seekPrefs.edit();
            seekEditor.putString("currentSeekTime", String.valueOf(currentPosition));
            seekEditor.apply();
            player.releasePlayer();
        }
        super.onStop();
    }

    /**
     * Also releases the player when the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(player != null) {
            player.releasePlayer();
        }
    }

    /**
     * Flips a view between GONE and VISIBLE only; a view that is INVISIBLE is left unchanged.
     */
    public void toggleView(View view) {
        if (view.getVisibility() == View.GONE) view.setVisibility(View.VISIBLE);
        else if (view.getVisibility() == View.VISIBLE) view.setVisibility(View.GONE);
    }


}
