/*
 * Plays one video-on-demand stream with libVLC inside an Activity's existing views, and drives
 * that Activity's overlay controls, seek bar and time text. startPlayback releases any earlier
 * player, builds a new LibVLC and MediaPlayer, attaches the video and subtitle surfaces, installs
 * touch gestures and starts a once-a-second progress loop that derives the duration from elapsed
 * time divided by position. Player events pass through PlayerEventHandler into updateState, which
 * toggles the play and pause buttons and, on an error, schedules a delayed restart through
 * startPlayback up to five times. A retry stores the playback time in SharedPreferences so the
 * progress loop can seek back to it, and chosen tracks, delays and the aspect-ratio mode are also
 * kept in preference files. Methods that touch mediaPlayer, such as showControls, applyAspectRatio
 * and the track setters, need startPlayback to have run first, and releasePlayer tears down what
 * it built.
 */
package com.cynorix.iptvsmarterstvbox.view.player;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.design.widget.AppBarLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import com.cynorix.iptvsmarterstvbox.miscelleneious.common.ToastHelper;
import com.unloaded.android.R;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.VLCEvent;

/**
 * Both IVLCVout.Callback methods are empty here; the instance registers itself with the video
 * output in startPlayback and unregisters in releasePlayer.
 */
public class VlcVodPlayer implements IVLCVout.Callback{
    /**
     * Null until the first startPlayback. After releasePlayer it still points at the released
     * player, because only libVlc is nulled there.
     */
    public MediaPlayer mediaPlayer = null;
    /**
     * Built once per instance and set on every MediaPlayer that startPlayback creates, including
     * the ones created by retries.
     */
    public MediaPlayer.EventListener eventListener = new PlayerEventHandler(this);

    /**
     * A non-null value marks a live player: releasePlayer uses it as its guard and loadMedia does
     * nothing while it is null.
     */
    public LibVLC libVlc;
    public IVLCVout vout;

    /**
     * Each preference file holds one string key with the same name as the file. These fields are
     * fetched again at each use, not cached at construction.
     */
    private SharedPreferences subtitlePrefs;
    private SharedPreferences audioPrefs;
    private SharedPreferences subtitleDelayPrefs;
    private SharedPreferences audioDelayPrefs;
    private SharedPreferences seekPrefs;

    private SharedPreferences.Editor subtitleEditor;
    private SharedPreferences.Editor audioEditor;
    private SharedPreferences.Editor seekEditor;

    /**
     * Replaced on every startPlayback call. The old instance's callbacks have already been removed
     * by releasePlayer at the top of that method.
     */
    private Handler progressHandler;
    private Runnable progressRunnable;

    /**
     * Only stored and returned for callers through setListIndex and getListIndex.
     */
    private int listIndex = 0;

    public boolean autoStart = true;
    private boolean controlsVisible;
    private boolean timeLocked = false;
    private boolean fullscreenLocked;
    /**
     * Milliseconds the controls stay up when showControls is called on pause or on a tap.
     */
    private int controlsTimeout = 7000;
    /**
     * When true, updateState moves focus to the pause button on playing and to the play button on
     * paused. It is set by startPlayback and setRetainFocus.
     */
    private boolean retainFocus;
    private String mediaPath;
    private SurfaceHolder subtitleHolder;
    /**
     * State codes passed to updateState. Only error, buffering, playing, paused and stopped have a
     * branch there; currentState just records the last one.
     */
    private int stateError = -1;
    private int stateIdle = 0;
    private int stateBuffering = 1;
    private int statePlaying = 2;
    private int statePaused = 3;
    private int stateStopping = 4;
    private int stateStopped = 5;
    private int currentState = stateIdle;
       
    private Handler hideHandler;
    private Runnable hideRunnable;

    /**
     * Raised by each delayed retry and reset to 0 on the playing and stopped states, so only
     * consecutive failures count toward maxRetries.
     */
    public int retryCount = 0;
    /**
     * Errors 1 to 5 each find retryCount at 0 to 4 and schedule a retry. The sixth error finds 5,
     * which is not below 5, so the player gives up.
     */
    private int maxRetries = 5;

    /**
     * Set true when a retry is scheduled, and in this class set false only when retries run out.
     * While it is true, a Playing event restores the saved delays instead of picking tracks, and
     * the progress loop may seek back.
     */
    public boolean retrying = false;

    /**
     * Consumed by the progress loop: when set, the saved seek time is applied once while playing
     * and the flag is cleared.
     */
    public boolean seekPending = false;

    public boolean seekApplied = false;

    private GestureDetector gestureDetector;

    private View videoBox;
    private int screenWidth;
    private AudioManager audioManager;
    private int maxVolume;

    /**
     * The value -1 means no baseline yet. The next drag step reads the current brightness or
     * volume, and onGestureEnd resets both to -1 so every gesture starts from the live value.
     */
    private float initialBrightness = -1f;
    private int initialVolume = -1;
    private long savedTime = -1;

    /**
     * durationSet lets the progress loop size the seek bar once; positionChanged is raised by
     * PositionChanged events.
     */
    public boolean positionChanged = false;
    public boolean durationSet = false;

    private SurfaceView videoSurface;
    private SurfaceHolder screenHolder;
    private TextView timeText;
    private SeekBar seekBar;
    private Activity activity;
    private SurfaceView subtitleSurface;
    SharedPreferences loginPrefs;
    SharedPreferences.Editor loginEditor;
    private Handler controlsHandler;
    /**
     * Bound to the main looper, and kept apart from controlsHandler so hiding controls does not
     * drop a pending retry. releasePlayer clears it so a queued retry cannot run after release.
     */
    private Handler retryHandler = new Handler(Looper.getMainLooper());
    private Handler aspectHandler;
    /**
     * Static snapshots of the track lists, refreshed on each Playing event that is not part of a
     * retry, and shared by all instances.
     */
    public static MediaPlayer.TrackDescription[] audioTracks;
    public static MediaPlayer.TrackDescription[] spuTracks;

    /**
     * An index 0 to 5 into the cases of applyAspectRatio. The default 3 is 16:9, and the value is
     * persisted under "aspect_ratio" in loginPrefs.
     */
    private int aspectRatioMode = 3;
    private ControlsHelper controls;

    /**
     * Only stores the views and creates the helper and handlers; no player exists until
     * startPlayback. The no-argument Handlers bind to the looper of the constructing thread.
     */
    public VlcVodPlayer(Activity activity, SurfaceView videoSurface, SurfaceHolder screenHolder, TextView timeText, SeekBar seekBar, SurfaceView subtitleSurface){
        this.videoSurface = videoSurface;
        this.screenHolder = screenHolder;
        this.timeText = timeText;
        this.seekBar = seekBar;
        this.activity = activity;
        this.subtitleSurface = subtitleSurface;
        controlsHandler = new Handler();
        aspectHandler = new Handler();
        controls = new ControlsHelper(activity);
    }

    /**
     * percent is the vertical drag as a fraction of the surface height, counted from the gesture
     * start and added to a baseline read once per gesture.
     */
    private void adjustBrightness(float percent) {
        // A negative or zero window value (negative is the window's "use system default" setting)
        // is taken as 0.5, giving the drag a mid-range starting point.
        if (initialBrightness < 0) {
            initialBrightness = activity.getWindow().getAttributes().screenBrightness;
            if (initialBrightness <= 0.0f) {
                initialBrightness = 0.5f;
            } else if (initialBrightness < 0.01f) {
                initialBrightness = 0.01f;
            }
        }
        Log.d(this.getClass().getSimpleName(), "brightness:" + initialBrightness + ",percent:" + percent);
        controls.select(R.id.app_video_volume_box).hide();
        controls.select(R.id.app_video_brightness_box).show();
        WindowManager.LayoutParams layoutParams = activity.getWindow().getAttributes();
        // With a baseline of 0.5, a drag of 0.3 up gives 0.8 and shows "80%". A drag of 0.7 down
        // gives -0.2, which is clamped to 0.01 and shows "1%".
        layoutParams.screenBrightness = initialBrightness + percent;
        if (layoutParams.screenBrightness > 1.0f) {
            layoutParams.screenBrightness = 1.0f;
        } else if (layoutParams.screenBrightness < 0.01f) {
            layoutParams.screenBrightness = 0.01f;
        }
        controls.select(R.id.app_video_brightness).setText(((int) (layoutParams.screenBrightness * 100))
                + "%");
        activity.getWindow().setAttributes(layoutParams);
    }

    /**
     * Does nothing without a LibVLC. The Media is released right after being handed to the player,
     * and the saved aspect mode is applied before play starts.
     */
    private void loadMedia(String path) {
        if (libVlc != null){
            Media media = new Media(libVlc, path);
            mediaPlayer.setMedia(media);
            media.release();
            loginPrefs = activity.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
            // Reads the saved mode, defaulting to 3 (16:9), and applies it without the on-screen
            // label.
            aspectRatioMode = loginPrefs.getInt("aspect_ratio", 3);
            applyAspectRatio(aspectRatioMode, false);
            mediaPlayer.play();
        }
    }
    /**
     * Same gesture scheme as brightness, but on the music stream. percent times maxVolume is added
     * to the volume read when the drag started.
     */
    private void adjustVolume(float percent) {
        if (initialVolume == -1) {
            initialVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (initialVolume < 0) {
                initialVolume = 0;
            }
        }
        // Forced, so the overlay controls hide even when controlsVisible is false.
        hideControls(true);
        // With maxVolume 15 and a baseline of 5, percent 0.4 gives 6 + 5 = 11, shown as 73%.
        // Percent -0.5 gives -7 + 5 = -2, which is clamped to 0, shown as "off" with the mute
        // icon.
        int volume = (int) (maxVolume * percent) + initialVolume;
        if (volume > maxVolume) {
            volume = maxVolume;
        } else if (volume < 0) {
            volume = 0;
        }
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        int volumePercent = (int) (((double) volume / maxVolume) * 100);
        String volumeText = volumePercent + "%";
        if (volumePercent == 0) {
            volumeText = "off";
        }
        int iconRes;
        if (volumePercent == 0) {
            iconRes = R.drawable.ic_volume_off_white_36dp;
        } else {
            iconRes = R.drawable.ic_volume_up_white_36dp;
        }
        controls.select(R.id.app_video_volume_icon).setIcon(iconRes);
        controls.select(R.id.app_video_brightness_box).hide();
        controls.select(R.id.app_video_volume_box).show();
        controls.select(R.id.app_video_volume).setText(volumeText)
                .show();
    }

    /**
     * Replaces the surface with the status overlay and message; used when retries are exhausted.
     */
    private void showError(String message){
        controls.select(R.id.sfView).hide();
        controls.select(R.id.app_video_status).show();
        controls.select(R.id.app_video_status_text).setText(message);
    }
    /**
     * Records the new state and updates the control overlay for it. The error branch either gives
     * up or posts a restart of the same media.
     */
    private void updateState(int state){
        currentState = state;

        if (state == stateError){
            // Copied into locals so the delayed restart replays the path and focus setting that
            // were in effect when the error arrived.
            String path = mediaPath;
            boolean refocus = retainFocus;

            if (retryCount >= maxRetries) {
                resetPlaybackUi();
                showError(activity.getResources().getString(R.string.small_problem));
                releasePlayer();
                retrying = false;
                return;
            }

            retrying = true;

            // After 3000 ms the retry counts itself, saves the current time as a string under
            // "currentSeekTime", clears seekApplied so the progress loop seeks once more, shows
            // "(n/5)" and restarts.
            retryHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    retryCount++;
                    resetPlaybackUi();
                    // The time must be read here, before startPlayback, because startPlayback
                    // first stops and releases this player.
                    long currentTime = mediaPlayer.getTime();
                    seekPrefs = activity .getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);
                    seekEditor = seekPrefs.edit();
                    seekEditor.putString("currentSeekTime", String.valueOf(currentTime));

                    seekEditor.apply();
                    seekApplied = false;
                    ToastHelper.showToast(activity, activity.getResources().getString(R.string.play_back_error) + " (" + retryCount + "/" + maxRetries + ")");
                    startPlayback(path, refocus);
                }
            }, 3000);
        } else if (state == stateBuffering) {
            controls.select(R.id.app_video_loading).show();
        }  else if (state == statePlaying) {
            // Recovery resets the count, so a later error again gets all five retries.
            retryCount = 0;
            controls.select(R.id.exo_play).hide();
            controls.select(R.id.exo_pause).show();
            if (retainFocus) {
                controls.select(R.id.exo_pause).focus();
            }
            controls.select(R.id.app_video_loading).hide();
        } else if(state == stateStopped) {
            retryCount = 0;
            controls.select(R.id.exo_play).hide();
            controls.select(R.id.exo_pause).show();
            controls.select(R.id.app_video_loading).hide();
        } else if(state == statePaused){
            controls.select(R.id.exo_play).show();
            controls.select(R.id.exo_pause).hide();
            if (retainFocus) {
                controls.select(R.id.exo_play).focus();
            }
            showControls(controlsTimeout);
        }
    }

    /**
     * Each call replaces the box's touch listener. Touches go to gestureDetector first, and
     * returning false lets the clickable view keep its own handling.
     */
    private void setupTouch() {
        videoBox = activity.findViewById(R.id.app_video_box);
        videoBox.setClickable(true);
      //gesture detector
        videoBox.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event != null) {
                    // When the detector reports the event handled, as on a tap, the gesture-end
                    // step below is skipped for that event.
                    if (gestureDetector.onTouchEvent(event)){
                        return true;
                    }
                    // 处理手势结束
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_UP:
                            onGestureEnd();
                            break;
                    }
                }
                return false;
            }
        });
    }
    /**
     * Clears both baselines for the next drag. It then replaces any pending gesture-overlay
     * message with one that hides the volume and brightness boxes after OVERLAY_DELAY (500 ms).
     */
    private void onGestureEnd() {
        initialVolume = -1;
        initialBrightness = -1f;
        if (savedTime >= 0) {
        }
        overlayHandler.removeMessages(MSG_ID_GESTURE_OVERLAY);
        overlayHandler.sendEmptyMessageDelayed(MSG_ID_GESTURE_OVERLAY, OVERLAY_DELAY);
    }
    // 手势
    public class PlayerGestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Set on each touch-down, so direction and side are decided once, on the first scroll of a
         * gesture.
         */
        private boolean firstTouch;
        private boolean volumeControl;
        private boolean toSeek;

        /**
         * Acts only when forced or when controlsVisible is set. The closing hideAllControls clears
         * controlsVisible and any pending auto-hide.
         */
        public void hideOverlay(boolean force) {
            if (force || controlsVisible) {
                setTimeBarVisible(false);
                controls.select(R.id.app_video_top_box).hide();
                controls.select(R.id.controls).hide();
                controls.select(R.id.app_video_fullscreen).makeInvisible();
                controls.select(R.id.ll_seekbar_time).hide();
                hideAllControls();
            }
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            firstTouch = true;
            return super.onDown(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (e1 != null && e2 != null) {
                float mOldX = e1.getX();
                // y is positive when the finger moved up and is measured from the gesture start,
                // not the last move. On a 1000 px surface, 250 px up gives percent 0.25 over the
                // baseline.
                float y = e1.getY() - e2.getY();
                float x = e1.getX() - e2.getX();

                // The scroll direction and screen half are fixed on the first move of a gesture
                if (firstTouch) {
                    // Uses the first scroll step's deltas; equal movement counts as a seek drag,
                    // which changes nothing.
                    toSeek = Math.abs(distanceX) >= Math.abs(distanceY);
                    // The start x is compared with half of the display width read in
                    // startPlayback, not the surface width.
                    volumeControl = mOldX > screenWidth * 0.5f;
                    firstTouch = false;
                }

                if (!toSeek) {
                    float percent = (y / videoSurface.getHeight());
                    if (volumeControl) {
                        adjustVolume(percent);
                    } else {
                        adjustBrightness(percent);
                    }
                }
            }
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (controlsVisible) {
                hideOverlay(false);
            } else {
                AppBarLayout toolbar  = activity.findViewById(R.id.appbar_toolbar);
                LinearLayout bar  = activity.findViewById(R.id.app_video_top_box);
                LinearLayout bar_bottom  = activity.findViewById(R.id.controls);
                LinearLayout seekbar  = activity.findViewById(R.id.ll_seekbar_time);


                // With the top bar already shown, a tap hides the top bar, the bottom controls and
                // the seek bar; otherwise it shows the controls for controlsTimeout.
                if ((bar.getVisibility() == View.VISIBLE)){
                    bar.setVisibility(View.GONE);
                    bar_bottom.setVisibility(View.GONE);
                    seekbar.setVisibility(View.GONE);
                }
                else {
                    showControls(controlsTimeout);
                }
            }
            return true;
        }
    }
    /**
     * Order matters: release the old player, build LibVLC and the player, attach the surfaces,
     * then wire gestures and load media. An empty path builds a player with nothing loaded, and
     * any exception in setup only logs and shows a toast.
     */
    public void startPlayback(String path, boolean focus) {
        releasePlayer();
        controls.select(R.id.sfView).show();
        try {
            this.mediaPath = path;
            this.retainFocus = focus;

            ArrayList<String> options = new ArrayList<String>();
            // libVLC options for RTSP over TCP, HTTP reconnection, 2000 ms of network caching and
            // verbose logging.
            options.add("--rtsp-tcp");
            options.add("--http-reconnect");
            options.add("--network-caching=" + 2000);
            options.add("-vvv"); // verbosity
            libVlc = new LibVLC(activity, options);
            // Keeps the display on while this holder's surface is shown.
            screenHolder.setKeepScreenOn(true);
            mediaPlayer = new MediaPlayer(libVlc);
            mediaPlayer.setEventListener(eventListener);

            subtitleHolder = subtitleSurface.getHolder();
            subtitleHolder.setFormat(PixelFormat.RGBA_8888);
            // Subtitles draw on their own surface above the video; surfaceCallback later resizes
            // the output when that surface changes.
            subtitleSurface.setZOrderMediaOverlay(true);
            subtitleHolder.setFormat(PixelFormat.TRANSLUCENT);
            subtitleHolder.addCallback(surfaceCallback);

            vout = mediaPlayer.getVLCVout();

            vout.setVideoView(videoSurface);
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

            // Uses the surface size at this moment; surfaceChanged updates it on the subtitle
            // surface's later size changes.
            vout.setWindowSize(videoSurface.getWidth(), videoSurface.getHeight());
            Log.d("NSTVlcPlayerVod" , "sheight: " + videoSurface.getHeight()  + " swidth: " + videoSurface.getWidth());
            Log.d("NSTVlcPlayerVod" , "sheightT: " + metrics.widthPixels  + " swidthH: " + metrics.heightPixels);
            vout.setSubtitlesView(subtitleSurface);
            vout.addCallback(this);
            // The video and subtitle views and the callback are set before attachViews, which is
            // the step that binds them to the output.
            vout.attachViews();

            screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
            Log.d("NSTVlcPlayerVod" , "swidthHHHH: " + screenWidth);
            audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            assert audioManager != null;
            // The top of the music stream range, used as the scale in adjustVolume.
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            gestureDetector  = new GestureDetector(activity, new PlayerGestureListener());
            setupTouch();

            if (!path.equals("")) {
                loadMedia(path);
                // The seek bar max stays 0 until the progress loop derives the duration.
                seekBar.setMax(0);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(activity.getApplicationContext(), "Error creating player!", Toast.LENGTH_LONG).show();
            Log.d("NSTVlcPlayerVod", "Error creating player");
        }
        
        // This runs even when the setup above threw. It reschedules itself every second, until
        // releasePlayer removes it, and only updates while the player is playing.
        progressHandler = new Handler();
        progressRunnable = new Runnable() {
            @Override
            public void run() {
                // When paused, buffering or without a player, the display is left as is and the
                // loop just reschedules.
                if (mediaPlayer == null || !mediaPlayer.isPlaying()) {
                    progressHandler.postDelayed(progressRunnable, 1000);
                    return;
                }
                // This is a one-shot seek after each retry (the retry clears seekApplied). It only
                // fires while retrying, before the seek has been applied, and while the player
                // still reports time 0.
                if (!seekApplied && mediaPlayer.getTime() == 0 && retrying) {
                    seekPrefs = activity.getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);
                    // The saved string is parsed as milliseconds; with nothing saved the default
                    // "0" seeks to the start.
                    String seekTime = seekPrefs .getString("currentSeekTime", "0");
                    mediaPlayer.setTime(Long.parseLong(seekTime));
                    seekApplied = true;
                }
                if (!durationSet && mediaPlayer.getPosition() > 0) {
                    // SeekBar.setMin only exists from API 26.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        seekBar.setMin(0);
                    }

                    long elapsedTime = mediaPlayer.getTime();

                    // Duration is derived as elapsed time divided by the position fraction. For
                    // example, 30000 ms at position 0.25 gives 120000 ms, so the seek bar max
                    // becomes 120 (seconds). Nothing is derived while the position is still 0, and
                    // a result of 0 leaves durationSet false, so a later tick tries again.
                    int videoLength = (int) (elapsedTime / mediaPlayer.getPosition()) / 1000;
                    if (videoLength != 0) {


                        seekBar.setMax(videoLength);
                        durationSet = true;
                    }
                }
                // A saved "0" is skipped, so only a non-zero time moves playback. The flag clears
                // either way.
                if (seekPending){

                    seekPrefs = activity.getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);
                    String seekTime = seekPrefs.getString("currentSeekTime", "0");
                    if (!seekTime.equals("0")) {
                        mediaPlayer.setTime(Long.parseLong(seekTime));
                    }

                    seekPending = false;
                }
                long currentTime = mediaPlayer.getTime();

                // The length shown is recomputed every tick from the same time/position ratio, and
                // is 0 while the position is still 0. Minutes are not wrapped into hours, so
                // 3723000 ms displays as "62:03".
                long accurateDuration = mediaPlayer.getPosition() > 0 ? (long) (currentTime / mediaPlayer.getPosition()) : 0;
                // Calculate minutes and seconds for current time and video length
                int currentMinutes = (int) (currentTime / (1000 * 60));
                int currentSeconds = (int) ((currentTime / 1000) % 60);

                int videoMinutes = (int) (accurateDuration / (1000 * 60));
                int videoSeconds = (int) ((accurateDuration / 1000) % 60);

                // Format the time as xx:xx / xx:xx
                String timeFormatted = String.format("%02d:%02d / %02d:%02d",
                        currentMinutes, currentSeconds, videoMinutes, videoSeconds);
                // Whole seconds elapsed, on the same scale as the seek bar max: 125400 ms gives 2
                // min 5 s, so 125.
                int ncurrent = (currentMinutes*60) + currentSeconds;

                // Update the SeekBar and TextView
                seekBar.setProgress(ncurrent);
                timeText.setText(timeFormatted);
                progressHandler.postDelayed(progressRunnable, 1000);
            }
        };
        // Runs once now; every later run, playing or not, posts the next one 1000 ms ahead.
        progressRunnable.run();


        // Only user drags seek. The loop's setProgress calls arrive with fromUser false, so they
        // are not sent back to the player.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.v("NEW POS","pos is : "+progress);
                // Progress is turned into a position fraction: max 120 and progress 30 give 0.25.
                // Progress 0 is ignored, so dragging fully left does not seek.
                if (progress != 0 && fromUser) {
                    mediaPlayer.setPosition((float) progress / seekBar.getMax());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                Log.e("onStartTrackingTouch","pos is : "+seekBar);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.e("onStopTrackingTouch","pos is : "+seekBar);
            }
        });

        hideHandler = new Handler();
        hideRunnable = new Runnable() {
            @Override
            public void run() {
            }
        };

        hideHandler.postDelayed(hideRunnable, 3000);
    }

    /**
     * Clears the loading and status overlays and hides every control; used before each retry and
     * before giving up.
     */
    private void resetPlaybackUi(){
        controls.select(R.id.app_video_loading).hide();
        controls.select(R.id.app_video_status).hide();
        setTimeBarVisible(false);
        hideAllControls();
    }

    /**
     * Unless forced, this returns early when the controls are already marked hidden.
     */
    public void hideControls(boolean force){
        if (!force && !controlsVisible) {
            return;
        }
        setTimeBarVisible(false);
        controls.select(R.id.app_video_top_box).hide();
        controls.select(R.id.controls).hide();
        controls.select(R.id.app_video_fullscreen).makeInvisible();
        controls.select(R.id.ll_seekbar_time).hide();
        controlsVisible = false;
        hideAllControls();
    }

    /**
     * Reached directly, through hideControls and hideOverlay, and from the delayed hide posted by
     * showControls.
     */
    public void hideAllControls(){
        controls.select(R.id.app_video_top_box).hide();
        controls.select(R.id.controls).hide();
        controls.select(R.id.ll_seekbar_time).hide();
        controlsVisible = false;
        // This clears the pending auto-hide; the delayed retry posted by updateState is on
        // retryHandler, so hiding the controls (or a volume drag) does not cancel it.
        controlsHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Reads the live player state and always moves focus to the button shown, whatever retainFocus
     * is.
     */
    private void updatePlayPauseButton() {
        if (mediaPlayer.isPlaying()) {
            controls.select(R.id.exo_play).hide();
            controls.select(R.id.exo_pause).show();
            controls.select(R.id.exo_pause).focus();
        } else {
            controls.select(R.id.exo_pause).hide();
            controls.select(R.id.exo_play).show();
            controls.select(R.id.exo_play).focus();
        }
    }

    @SuppressLint("InlinedApi")
    public void hideSystemUi(){
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LOW_PROFILE
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        videoSurface.setSystemUiVisibility(uiOptions);
    }

    /**
     * Shows the top bar, bottom controls and seek row, then schedules them to hide after timeout
     * ms.
     */
    public void showControls(int timeout){
        controls.select(R.id.app_video_top_box).show();
        controls.select(R.id.controls).show();
        controls.select(R.id.ll_seekbar_time).show();
        if (!timeLocked) {
            setTimeBarVisible(true);
        }

        if (!fullscreenLocked) {
            controls.select(R.id.app_video_fullscreen).show();
        }

        // The controls hide again timeout ms after being shown.
        controlsHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideAllControls();
            }
        }, timeout);

        updatePlayPauseButton();
    }

    /**
     * Applies one of six display modes using the decor view size. Modes 1 and 2 need a current
     * video track and return without a label when there is none. A mode outside 0 to 5 matches no
     * case and leaves the player unchanged.
     */
    public void applyAspectRatio(int mode, boolean showNotification) {
        final int screenWidth = activity.getWindow().getDecorView().getWidth();
        final int screenHeight = activity.getWindow().getDecorView().getHeight();
        final LinearLayout layout = activity.findViewById(R.id.ll_aspect_ratio);
        TextView textview = activity.findViewById(R.id.app_aspect_ratio_text);

        switch (mode) {
            case 0: // Best fit
                textview.setText("Best fit");
                mediaPlayer.setAspectRatio(null);
                mediaPlayer.setScale(0);
                break;
            case 1: // Fill
                final Media.VideoTrack videoTrack1 = mediaPlayer.getCurrentVideoTrack();
                if (videoTrack1 != null) {
                    final boolean videoSwapped = videoTrack1.orientation == Media.VideoTrack.Orientation.LeftBottom
                            || videoTrack1.orientation == Media.VideoTrack.Orientation.RightTop;
                    int videoWidth;
                    int videoHeight;
                    if (videoSwapped) {
                        videoWidth = videoTrack1.height;
                        videoHeight = videoTrack1.width;
                    } else {
                        videoWidth = videoTrack1.width;
                        videoHeight = videoTrack1.height;
                    }
                    // Applies the sample aspect ratio: 720 wide with a ratio of 16:15 becomes 768.
                    if (videoTrack1.sarNum != videoTrack1.sarDen) { // Correction anamorphic
                        videoWidth = videoWidth * videoTrack1.sarNum / videoTrack1.sarDen;
                    }

                    final float videoAR = (float) videoWidth / (float) videoHeight;
                    final float screenAR = (float) screenWidth / (float) screenHeight;
                    final float scale;
                    // Scales so the video covers the screen. A 1280x720 video (ratio 1.78) on a
                    // 1920x1200 screen (ratio 1.6) is wider, so the scale is 1200/720, about 1.67,
                    // giving 2133x1200 with the sides cropped.
                    if (videoAR <= screenAR) {
                        scale = (float) screenWidth / videoWidth;
                    } else {
                        scale = (float) screenHeight / videoHeight;
                    }
                    textview.setText("Fill");
                    mediaPlayer.setScale(scale);
                    mediaPlayer.setAspectRatio(null);
                    break;
                }
                return;
            case 2: // Fit screen
                final Media.VideoTrack videoTrack2 = mediaPlayer.getCurrentVideoTrack();
                if (videoTrack2 != null) {
                    final boolean videoSwapped = videoTrack2.orientation == Media.VideoTrack.Orientation.LeftBottom
                            || videoTrack2.orientation == Media.VideoTrack.Orientation.RightTop;
                    // Forces the screen's own ratio, for example "1920:1080", swapped for rotated
                    // tracks, so the video is stretched to fill the screen.
                    final String aspectRatio = (!videoSwapped ? screenWidth + ":" + screenHeight : screenHeight + ":" + screenWidth);
                    textview.setText("Fit Screen");
                    mediaPlayer.setScale(0);
                    mediaPlayer.setAspectRatio(aspectRatio);
                    break;
                }
                return;
            case 3: // 16:9
                textview.setText("16:9");
                mediaPlayer.setAspectRatio("16:9");
                mediaPlayer.setScale(0);
                break;
            case 4: // 4:3
                textview.setText("4:3");
                mediaPlayer.setAspectRatio("4:3");
                mediaPlayer.setScale(0);
                break;
            case 5: // Original
                textview.setText("Centre");
                mediaPlayer.setAspectRatio(null);
                // A scale of 1 shows the video at its native pixel size.
                mediaPlayer.setScale(1);
                break;
        }
        // Shows the mode label for 3000 ms. Earlier hide callbacks are removed, so quick repeated
        // changes restart the window.
        if (showNotification) {
            layout.setVisibility(View.VISIBLE);
            aspectHandler.removeCallbacksAndMessages(null);
            aspectHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    layout.setVisibility(View.GONE);
                }
            }, 3000);
        }
    }
    /**
     * On the main looper. The gesture message hides the volume, brightness and fast-forward boxes;
     * the overlay message runs an unforced hideControls.
     */
    private Handler overlayHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_ID_OVERLAY:
                    hideControls(false);
                    break;
                case MSG_ID_GESTURE_OVERLAY:
                    controls.select(R.id.app_video_volume_box).hide();
                    controls.select(R.id.app_video_brightness_box).hide();
                    controls.select(R.id.app_video_fastForward_box).hide();
                    break;
            }
        }
    };

    /**
     * Distinct message codes for overlayHandler, and the delay in milliseconds before the gesture
     * boxes hide.
     */
    private static final int MSG_ID_GESTURE_OVERLAY = 4;
    private static final int MSG_ID_OVERLAY = 2;
    private static final long OVERLAY_DELAY = 500L;

    /**
     * Surface 事件回调
     */
    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Log.d("LIBVLC_PLAYER", "SurfaceHolder.Callback -> surfaceCreated");
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // Keeps the video output's window size matched to the subtitle surface once a player
            // exists.
            if (mediaPlayer != null) {
                vout.setWindowSize(width, height);

                Log.d("LIBVLC_PLAYER", "SurfaceHolder.Callback: width: " + width + " height: " + height);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            Log.d("LIBVLC_PLAYER", "SurfaceHolder.Callback -> surfaceDestroyed");
        }
    };
    @Override
    public void onSurfacesCreated(IVLCVout ivlcVout) {

    }

    @Override
    public void onSurfacesDestroyed(IVLCVout ivlcVout) {

    }
    /**
     * Turns libVLC player events into updateState calls and track setup. It works on the outer
     * instance's fields directly; the owner is only held weakly.
     */
    private class PlayerEventHandler implements MediaPlayer.EventListener {
        private WeakReference<VlcVodPlayer> owner;

        PlayerEventHandler(VlcVodPlayer owner) {
            this.owner = new WeakReference<>(owner);
        }

        public void handleEvent(MediaPlayer.Event event) {
            VlcVodPlayer player = owner.get();
            switch(event.type) {
                case MediaPlayer.Event.Buffering:
                    updateState(stateBuffering);
                    break;
                // Outside a retry, the first audio and subtitle tracks whose id is not -1 (the
                // entry libVLC uses for disabling) are selected and their ids saved. During a
                // retry the saved audio and subtitle delays are restored instead.
                case MediaPlayer.Event.Playing:
                    updateState(statePlaying);
                    mediaPlayer.setVideoTrackEnabled(true);
                    mediaPlayer.setVideoTitleDisplay(1, 0);
                    if (!retrying){

                        MediaPlayer.TrackDescription[] audioTracks = mediaPlayer.getAudioTracks();
                        MediaPlayer.TrackDescription[] spuTracks = mediaPlayer.getSpuTracks();

                        if (audioTracks != null) {
                            for (MediaPlayer.TrackDescription track : audioTracks) {
                                if (track.id != -1) {
                                    mediaPlayer.setAudioTrack(track.id);
                                    audioPrefs = activity .getSharedPreferences("currentAudioTrack", Context.MODE_PRIVATE);
                                    audioEditor = audioPrefs.edit();
                                    audioEditor.putString("currentAudioTrack", String.valueOf(track.id));
                                    audioEditor.apply();

                                    break;
                                }
                            }
                        }
                        if (spuTracks != null) {
                            for (MediaPlayer.TrackDescription track : spuTracks) {
                                if (track.id != -1) {
                                    mediaPlayer.setSpuTrack(track.id);
                                    subtitlePrefs = activity .getSharedPreferences("currentSubtitleTrack", Context.MODE_PRIVATE);
                                    subtitleEditor = subtitlePrefs.edit();
                                    subtitleEditor.putString("currentSubtitleTrack", String.valueOf(track.id));
                                    subtitleEditor.apply();

                                    break;
                                }
                            }
                        }

                        VlcVodPlayer.audioTracks = mediaPlayer.getAudioTracks();
                        VlcVodPlayer.spuTracks = mediaPlayer.getSpuTracks();
                    }
                    else {
                        audioDelayPrefs = activity .getSharedPreferences("currentAudioTrackDelay", Context.MODE_PRIVATE);
                        String audioDelay = audioDelayPrefs.getString("currentAudioTrackDelay", "0");

                        // The saved delay string, default "0", is parsed as a long and passed to
                        // the player as is.
                        mediaPlayer.setAudioDelay(Long.parseLong(audioDelay));

                        subtitleDelayPrefs = activity .getSharedPreferences("currentSubtitleTrackDelay", Context.MODE_PRIVATE);
                        String subtitleDelay = subtitleDelayPrefs.getString("currentSubtitleTrackDelay", "0");

                        mediaPlayer.setSpuDelay(Long.parseLong(subtitleDelay));


                    }

                    break;
                // The media has finished: no retry, the play button shows again as when paused.
                case MediaPlayer.Event.EndReached:
                    updateState(statePaused);
                    break;
                case MediaPlayer.Event.EncounteredError:
                    updateState(stateError);
                    break;
                case MediaPlayer.Event.TimeChanged:
                    updateState(stateStopped);
                    break;
                case MediaPlayer.Event.PositionChanged:
                    // Only raises the flag and logs; the progress loop reads position directly.
                    positionChanged = true;
                    Log.d("NSTVlcPlayerVod", "position changed");
                    break;
                case MediaPlayer.Event.SeekableChanged:
                    Log.e("NSTVlcPlayerVod", "seekable changed");
                    break;
                default:
                    break;
            }

        }



        @Override
        public void onEvent(VLCEvent event) {
            // The cast holds because this listener is only registered with MediaPlayer instances.
            handleEvent((MediaPlayer.Event) event);
        }
    }


    /**
     * The Boolean is auto-unboxed, so a null argument throws a NullPointerException.
     */
    public void setRetainFocus(Boolean value) {
        retainFocus = value;
    }

    public void setTitle(CharSequence value){
        controls.select(R.id.app_video_title).setText(value);
    }

    public void setListIndex(int position) {
        listIndex = position;
    }


    /**
     * GONE, not INVISIBLE, so the hidden time labels and seek bar take no layout space.
     */
    public void setTimeBarVisible(boolean value){
        controls.select(R.id.app_video_currentTime).setVisibility(value ? View.VISIBLE : View.GONE);
        controls.select(R.id.app_video_endTime).setVisibility(value ? View.VISIBLE : View.GONE);
        controls.select(R.id.app_video_seekBar).setVisibility(value ? View.VISIBLE : View.GONE);
    }

    public int getListIndex() {
        return listIndex;
    }

    /**
     * Unlike the first-play selection, the chosen track is not saved to preferences.
     */
    public void setAudioTrack(int trackId) {
        mediaPlayer.setAudioTrack(trackId);
    }

    /**
     * Cycles 0 to 5 and back to 0: mode 5 becomes 6, which wraps to 0 (Best fit). The new mode is
     * saved before it is applied with its label shown.
     */
    public void cycleAspectRatio() {
        aspectRatioMode++;
        loginPrefs = activity.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        loginEditor = loginPrefs.edit();
        if (aspectRatioMode == 6) {
            aspectRatioMode = 0;
        }
        loginEditor.putInt("aspect_ratio", aspectRatioMode);
        loginEditor.apply();
        applyAspectRatio(aspectRatioMode, true);
    }

    /**
     * Makes the subtitle surface visible before switching the subtitle track.
     */
    public void setSubtitleTrack(int trackId) {
        subtitleSurface.setVisibility(View.VISIBLE);
        mediaPlayer.setSpuTrack(trackId);
    }

    /**
     * A repeat call is a no-op once libVlc is null. The progress loop and a pending retry are
     * removed, the player is stopped and its views detached, then the player and the library are
     * released.
     */
    public void releasePlayer() {
        if (libVlc == null)
            return;

        progressHandler.removeCallbacksAndMessages(null);
        retryHandler.removeCallbacksAndMessages(null);
        mediaPlayer.stop();
        final IVLCVout vout = mediaPlayer.getVLCVout();
        vout.removeCallback(this);
        vout.detachViews();
        mediaPlayer.release();
        libVlc.release();
        // Only libVlc is nulled, which is what makes a second call return early.
        libVlc = null;
    }

    /**
     * A fluent select-then-act helper: select looks up a view and every later call acts on it.
     * When the id is not found the view is null and each action is skipped.
     */
    class ControlsHelper {
        private final Activity activity;
        private View currentView;

        public ControlsHelper(Activity activity){
            this.activity = activity;
        }

        public ControlsHelper show(){
            if (currentView != null){
                currentView.setVisibility(View.VISIBLE);
            }

            return this;
        }

        public ControlsHelper select(int id){
            // Looks the view up again on every call; nothing is cached between selections.
            currentView = activity.findViewById(id);
            return this;
        }

        public ControlsHelper setText(CharSequence value){
            // Views that are not TextViews are left unchanged.
            if (currentView != null && currentView instanceof TextView){
                ((TextView)currentView).setText(value);
            }
            return this;
        }

        public ControlsHelper focus() {
            if (currentView != null) {
                currentView.requestFocus();
            }
            return this;
        }

        /**
         * The instanceof test also fails for null, so a missing view is skipped.
         */
        public ControlsHelper setIcon(int resId){
            if (currentView instanceof ImageView){
                ((ImageView)currentView).setImageResource(resId);
            }
            return this;
        }

        public ControlsHelper hide(){
            if (currentView != null){
                currentView.setVisibility(View.GONE);
            }

            return this;
        }

        public ControlsHelper setVisibility(int value){
            if (currentView != null){
                currentView.setVisibility(value);
            }

            return this;
        }

        /**
         * INVISIBLE keeps the view's layout space, unlike hide, which uses GONE.
         */
        public ControlsHelper makeInvisible(){
            if (currentView != null){
                currentView.setVisibility(View.INVISIBLE);
            }

            return this;
        }
    }
}
