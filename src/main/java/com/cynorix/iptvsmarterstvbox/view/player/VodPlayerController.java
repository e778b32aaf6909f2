/*
 * Plays a video-on-demand stream through LibVLC on a SurfaceView, with a second surface for
 * subtitles, and drives the on-screen controls around it. startPlayer first releases any previous
 * player, then builds LibVLC and a MediaPlayer, attaches both surfaces, loads the URL made from a
 * base URL, a stream id and an extension, and starts a one-second loop that updates the seek bar
 * and the time text. Player events pass through PlayerEventHandler to onStateChanged, which
 * switches the play/pause buttons. On an error it schedules a rebuild, up to maxRetries times,
 * with the playback position saved in SharedPreferences so the progress loop can restore it.
 * Vertical drags on the video box change volume on the right half and brightness on the left, and
 * taps show or hide the controls. releasePlayer stops the loop and frees LibVLC, and startPlayer
 * calls it before each rebuild.
 */
package com.cynorix.iptvsmarterstvbox.view.player;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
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
 * Registered as the IVLCVout callback in startPlayer and removed again in releasePlayer; both
 * surface callbacks are empty, so the registration has no effect on playback.
 */
public class VodPlayerController implements IVLCVout.Callback{

    /**
     * Null until startPlayer runs. releasePlayer releases it but leaves the field pointing at the
     * released object, so code that must know whether a player is live tests libVlc instead.
     */
    public MediaPlayer mediaPlayer = null;
    public LibVLC libVlc;

    private SurfaceView videoView;
    /**
     * Display width in pixels, set in startPlayer. The gesture listener uses it to tell whether a
     * drag began on the right half of the screen. setAspectRatio declares its own local of the
     * same name from the decor view.
     */
    private int screenWidth;
    private SurfaceView subtitlesView;
    private SurfaceHolder subtitleHolder;
    private Activity activity;
    private Handler hideHandler;
    private Handler retryHandler;
    private Handler aspectHandler;
    private AudioManager audioManager;
    private int maxVolume;
    /**
     * Holds one current view at a time, so every chain must begin with findView; a later findView
     * anywhere replaces the view an earlier chain was working on.
     */
    private PlayerViewHelper controls;

    public IVLCVout vlcVout;
    /**
     * Created once with the controller and set on each new MediaPlayer in startPlayer, so the same
     * handler serves every rebuilt player.
     */
    public MediaPlayer.EventListener eventListener = new PlayerEventHandler(this);


    SharedPreferences loginPrefs;
    SharedPreferences.Editor loginPrefsEditor;

    private Handler startHandler;
    private Runnable startRunnable;

    private Handler progressHandler;
    private Runnable progressRunnable;
    private TextView timeText;
    public SeekBar seekBar;
    private int initialState= 0;
    public boolean autoPlay = true;
    private boolean timeVisible = false;
    private View videoBox;
    private GestureDetector gestureDetector;
    private boolean controlsShown;
    /**
     * Auto-hide delay used when pausing and when a tap shows the controls; 7000 ms keeps them up
     * for seven seconds.
     */
    private int controlsHideDelayMs = 7000;

    /**
     * State codes passed to onStateChanged. LibVLC Buffering events map to stateLoading and
     * TimeChanged events to stateStopped; currentState only records the last one.
     */
    private int stateError = -1;
    private int stateIdle = 0;
    private int stateLoading = 1;
    private int statePlaying = 2;
    private int statePaused = 3;
    private int stateBuffering = 4;
    private int stateStopped = 5;

    private int currentState = stateIdle;
    /**
     * Counts consecutive failed attempts. The retry runnable increments it, and the playing and
     * stopped states set it back to 0, so only errors with no playback in between add up.
     */
    public int retryCount = 0;
    private int maxRetries = 5;
    private String fileExtension;
    private String baseUrl;
    private int streamId;
    private SharedPreferences audioTrackPrefs;
    private SharedPreferences subtitlePrefs;
    private SharedPreferences subtitleDelayPrefs;
    private SharedPreferences audioDelayPrefs;
    private SharedPreferences seekPrefs;
    private SharedPreferences autoStartPrefs;
    private SharedPreferences.Editor audioEditor;
    private SharedPreferences.Editor subtitleEditor;
    private SharedPreferences.Editor seekEditor;
    /**
     * Set while a retry rebuild is pending or running. With seekRestored false, it lets the
     * progress loop seek back to the saved position once and then clears itself.
     */
    public boolean isRestarting = false;
    /**
     * Public one-shot request: on the next tick while playing, the progress loop seeks to the
     * saved position and then clears this flag.
     */
    public boolean restoreSeek = false;
    public boolean seekRestored = false;
    /**
     * -1 means no baseline yet. adjustBrightness reads the window brightness once per gesture, and
     * resetGestureState sets this back to -1 when the finger lifts.
     */
    private float screenBrightness = -1.0f;
    /**
     * Same sentinel scheme as screenBrightness, but for the music stream volume captured at the
     * start of a drag.
     */
    private int startVolume = -1;
    private long pendingSeekTime = -1;
    /**
     * Programme length in whole minutes, kept as text. The progress loop multiplies it by 60 to
     * set the seek bar maximum; while it is "" or "0" no maximum is applied.
     */
    private String durationMinutes;
    public boolean positionChanged = false;
    public boolean durationApplied=false;
    private int durationSeconds = 0;
    /**
     * Index into the six modes of setAspectRatio, 0 to 5. It starts at 3 (16:9) and is overwritten
     * from the "aspect_ratio" preference whenever media is loaded.
     */
    private int aspectRatioMode = 3;
    private boolean focusOnPlay;
    /**
     * No code in this class assigns it, so it stays false and showControls always shows the
     * fullscreen button.
     */
    private boolean fullscreenVisible;
    /**
     * Static, so they are shared by every controller. They are filled on the first Playing event
     * of a normal start; the Playing event of a retry rebuild does not refresh them.
     */
    public static MediaPlayer.TrackDescription[] audioTracks;
    public static MediaPlayer.TrackDescription[] spuTracks;
    /**
     * Only stores the views and creates the helper. The three Handlers use the calling thread's
     * Looper, so the controller must be built on a thread that has one. No player exists until
     * startPlayer is called.
     */
    public VodPlayerController(Activity activity, SurfaceView videoView, SurfaceHolder playerHolder, TextView timeText, SeekBar seekBar, SurfaceView subtitlesView) {

        this.videoView = videoView;
        this.playerHolder = playerHolder;
        this.timeText = timeText;
        this.seekBar = seekBar;
        this.activity = activity;
        this.subtitlesView = subtitlesView;
        this.hideHandler = new Handler();
        this.retryHandler = new Handler();
        this.aspectHandler = new Handler();
        this.controls = new PlayerViewHelper(activity);
      }

    /**
     * percent is the signed share of the view height dragged since the gesture began. Example:
     * baseline 0.5 and a 30% upward drag give 0.8, shown as "80%". A 70% downward drag gives -0.2,
     * clamped to 0.01, shown as "1%".
     */
    private void adjustBrightness(float percent) {
        if (screenBrightness < 0) {
            screenBrightness = activity.getWindow().getAttributes().screenBrightness;
            // A window value of 0 or below, including the -1 that means no override, falls back to
            // mid brightness. Positive values under 0.01 are raised to 0.01 so the screen never
            // goes fully dark.
            if (screenBrightness <= 0.0f) screenBrightness = 0.5f;
            else if (screenBrightness < 0.01f) screenBrightness = 0.01f;
        }
        Log.d(this.getClass().getSimpleName(), "brightness:" + screenBrightness + ",percent:" + percent);
        controls.findView(R.id.app_video_volume_box).hide();
        controls.findView(R.id.app_video_brightness_box).show();
        WindowManager.LayoutParams lpa = activity.getWindow().getAttributes();
        lpa.screenBrightness = screenBrightness + percent;
        if (lpa.screenBrightness > 1.0f) lpa.screenBrightness = 1.0f;
        else if (lpa.screenBrightness < 0.01f) lpa.screenBrightness = 0.01f;
        controls.findView(R.id.app_video_brightness).setText((int) (lpa.screenBrightness * 100) + "%");
        activity.getWindow().setAttributes(lpa);
    }

    /**
     * Hides the video surface view and shows a text message in its place. startPlayer shows the
     * surface view again on the next start.
     */
    private void showStatus(String text) {
        controls.findView(R.id.sfView).hide();
        controls.findView(R.id.app_video_status).show();
        controls.findView(R.id.app_video_status_text).setText(text);

    }
    /**
     * The URL is plain concatenation with no separator added before the id: a base ending in a
     * slash, id 42 and extension "mkv" give base + "42.mkv". Nothing happens when no LibVLC
     * instance exists.
     */
    private void playMedia(String streamUrl, int streamId, String extension) {
        if (libVlc != null) {
            Media vlcMedia = new Media(libVlc, Uri.parse(streamUrl + streamId + "." + extension));
            mediaPlayer.setMedia(vlcMedia);
            // The player keeps its own reference to the media, so the local reference is released
            // straight after setMedia.
            vlcMedia.release();
            loginPrefs = activity.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
            aspectRatioMode= loginPrefs.getInt("aspect_ratio", 3);
            // Applied before play(). Modes 1 and 2 need a current video track and return without
            // changing anything if none exists yet.
            setAspectRatio(aspectRatioMode,false);
           mediaPlayer.play();
        }
    }


    /**
     * Same one-baseline-per-gesture scheme as brightness. Example: maxVolume 15, startVolume 5 and
     * a 20% upward drag give (int)3.0 + 5 = 8, shown as "53%". A 50% downward drag gives (int)-7.5
     * + 5 = -2, clamped to 0, which shows "off" and the muted icon.
     */
    private void adjustVolume(float percent) {
        if (startVolume == -1) {
            startVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (startVolume < 0) startVolume = 0;
        }

        // Forced, so the controls are cleared even when controlsShown is already false.
        hideControls(true);


        int index = (int) (percent * maxVolume) + startVolume;
        if (index > maxVolume) index = maxVolume;
        else if (index < 0) index = 0;

        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, index, 0);

        int percentage = (int) (index * 1.0 / maxVolume * 100);
        String volumeText = percentage + "%";
        if (percentage == 0) volumeText = "off";

        controls.findView(R.id.app_video_volume_icon).setImage(percentage == 0 ? R.drawable.ic_volume_off_white_36dp : R.drawable.ic_volume_up_white_36dp);
        controls.findView(R.id.app_video_brightness_box).hide();
        controls.findView(R.id.app_video_volume_box).show();
        controls.findView(R.id.app_video_volume).setText(volumeText).show();
    }


    /**
     * Records the state, then updates the UI for it. Error is the only state that triggers a
     * rebuild or gives up.
     */
    private void onStateChanged(int state) {
        currentState = state;
        if (state == stateError) {
            // The current start arguments are captured in finals so the delayed retry can restart
            // the same stream.
            final String url = baseUrl;
            final int id = streamId;
            final String ext = fileExtension;
            final boolean focus = focusOnPlay;

            // Example with maxRetries 5: errors seen at counts 0 to 4 each schedule a retry, shown
            // as "(1/5)" to "(5/5)". The next error finds a count of 5, releases the player and
            // shows the error status instead.
            if (retryCount >= maxRetries) {
                resetOverlay();
                showStatus(activity.getResources().getString(R.string.small_problem));
                releasePlayer();
                isRestarting = false;

            } else {
                isRestarting = true;
                seekRestored = false;

                // The retry has its own handler, so hiding the controls (hideControlsNow clears
                // hideHandler) does not drop it; releasePlayer cancels it.
                retryHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        retryCount++;
                        resetOverlay();
                        // The position in milliseconds is saved as a string before the player is
                        // rebuilt. Because isRestarting is true and seekRestored was cleared, the
                        // progress loop seeks back to it once the new player is playing at time 0.
                        long currentTime = mediaPlayer.getTime();
                        seekPrefs = activity.getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);
                        seekEditor = seekPrefs.edit();
                        seekEditor.putString("currentSeekTime",String.valueOf(currentTime));
                        seekEditor.apply();
                        ToastHelper.showToast(activity, activity.getResources().getString(R.string.play_back_error) +"(" + retryCount + "/" + maxRetries +")");
                        // startPlayer begins with releasePlayer, which clears retryHandler; this
                        // runnable is already running, so only later retries are affected.
                        startPlayer(url, id, ext,focus,durationMinutes);
                    }
                }, 3000); // 3-second delay before retry
            }
        } else if (state == stateLoading) {
            controls.findView(R.id.app_video_loading).show();
        } else if (state == statePlaying) {
            // Playback has resumed, so earlier failures no longer count toward the retry limit.
            retryCount = 0;
            controls.findView(R.id.exo_play).hide();
            controls.findView(R.id.exo_pause).show();
            if(focusOnPlay)
            controls.findView(R.id.exo_pause).focus();
            controls.findView(R.id.app_video_loading).hide();
        } else if (state == stateStopped) {
            // Reached on every TimeChanged event, so while time advances the retry count stays 0
            // and any loading spinner from a Buffering event is hidden.
            retryCount = 0;
            controls.findView(R.id.exo_play).hide();
            controls.findView(R.id.exo_pause).show();
            controls.findView(R.id.app_video_loading).hide();
        } else if (state == statePaused) {
            controls.findView(R.id.exo_play).show();
            controls.findView(R.id.exo_pause).hide();
            if(focusOnPlay)
            controls.findView(R.id.exo_play).focus();
            // A pause, or the end of the programme, brings the controls up with the usual
            // auto-hide.
            showControls(controlsHideDelayMs);

        }
    }


    /**
     * Installed again on every startPlayer call, replacing the earlier listener. Events go to the
     * gesture detector first; when it does not consume them, a finger lift resets the gesture
     * baselines.
     */
    private void setupTouchListener() {
        videoBox = activity.findViewById(R.id.app_video_box);

        videoBox.setClickable(true);
        videoBox.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent != null) {
                    if (gestureDetector.onTouchEvent(motionEvent)) {
                        return true;
                    }
                    // ACTION_MASK masks out the pointer index.
                    switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_UP:
                            resetGestureState();
                            break;
                    }
                }
                // Returning false lets the clickable video box handle the event itself, so it
                // keeps receiving the rest of the gesture.
                return false;
            }
        });


    }
    /**
     * Clears both baselines so the next drag reads the window brightness and the system volume
     * again.
     */
    private void resetGestureState() {
        screenBrightness = -1;
        startVolume = -1;

        if (pendingSeekTime >= 0) {

        }

        // Removing message 4 first restarts the 500 ms delay, so the volume, brightness and
        // fast-forward boxes hide half a second after the last finger lift.
        overlayHandler.removeMessages(4);
        overlayHandler.sendEmptyMessageDelayed(4, 500);
    }

    /**
     * Puts the overlay back to a plain state before a retry or before the final error status: no
     * spinner, no status text, no progress views, no controls, and no pending auto-hide.
     */
    private void resetOverlay() {
        controls.findView(R.id.app_video_loading).hide();
        controls.findView(R.id.app_video_status).hide();
        setProgressVisible(false);
        hideControlsNow();

    }


    /**
     * Set in the constructor; startPlayer only uses it to keep the screen on during playback.
     */
    private SurfaceHolder playerHolder;

    /**
     * Updates the play/pause button icon based on the current player state.
     * If the player is playing, shows the pause button; otherwise (also once released), shows
     * the play button.
     */
    private void updatePlayPauseButton() {
        if (libVlc != null && mediaPlayer.isPlaying()) {
            // Show pause button when player is playing
            controls.findView(R.id.exo_play).hide();          // Hide play button
            controls.findView(R.id.exo_pause).show();        // Show pause button
            // Unlike onStateChanged, this moves focus without checking focusOnPlay, so every
            // showControls call puts focus on the visible button.
            controls.findView(R.id.exo_pause).focus();        // Set focus on pause button
        } else {
            // Show play button when player is paused or stopped
            controls.findView(R.id.exo_pause).hide();         // Hide pause button
            controls.findView(R.id.exo_play).show();         // Show play button
            controls.findView(R.id.exo_play).focus();         // Set focus on play button
        }
    }

    /**
     * Hides system UI elements (navigation bar, status bar, etc.) for immersive fullscreen mode.
     * Uses bitwise flags to set UI visibility options.
     */
    @SuppressLint("InlinedApi")
    public void hideSystemUi() {
        // Combine UI visibility flags for hiding navigation and status bars
        videoView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LOW_PROFILE
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE              // Keep layout stable
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION     // Hide navigation bar
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION             // Hide navigation bar
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);            // Sticky immersive mode
    }

    /**
     * Handler instance for managing UI updates on the main thread.
     */
    private Handler overlayHandler = new Handler(Looper.getMainLooper()) {
        /**
         * Handles incoming messages to the handler.
         *
         * @param msg The message to handle.
         */
        @Override
        public void handleMessage(Message msg) {
            // Code 4 is sent by resetGestureState; code 2 asks for hideControls(false), which does
            // nothing unless controlsShown is set.
            switch (msg.what) {
                case 4: { // Message code for hiding control elements
                    // Hide volume, brightness, and fast-forward controls after a delay
                    controls.findView(R.id.app_video_volume_box).hide();
                    controls.findView(R.id.app_video_brightness_box).hide();
                    controls.findView(R.id.app_video_fastForward_box).hide();
                }
                break;
                case 2: { // Message code for hiding the overall control bar
                    hideControls(false); // Hide controls if they are shown
                }
                break;
                default:
                    break;
            }
        }
    };

    /**
     * Shows the top box, the control row and the seek/time row. The progress views are shown
     * unless timeVisible is set, and the fullscreen button unless fullscreenVisible is set.
     */
    public void showControls(int ms) {
        Log.e("jdfhdghfjhfjk","hvjkhkfjdgjfdvgl");
        controls.findView(R.id.app_video_top_box).show();
        controls.findView(R.id.controls).show();
        controls.findView(R.id.ll_seekbar_time).show();
        if (!timeVisible) setProgressVisible(true);
        if (!fullscreenVisible) controls.findView(R.id.app_video_fullscreen).show();


        // The controls hide ms after being shown; an earlier pending hide is dropped first.
        hideHandler.removeCallbacksAndMessages(null);
        hideHandler.postDelayed(new Runnable() { // Post a delayed runnable to hide controls after ms
            @Override
            public void run() {
                hideControlsNow(); // Hide all controls immediately once the delay has passed
            }
        }, ms);


        // The buttons are synced with the real player state, since it may have changed while the
        // controls were hidden.
        updatePlayPauseButton();
    }

    /**
     * Applies one of six display modes and, when showLay is true, shows the mode name for three
     * seconds. The screen size comes from the decor view and is 0 before layout. A scale of 0 lets
     * LibVLC fit the video to the surface.
     */
    public void setAspectRatio(int mode,boolean showLay) {
        int screenWidth = activity.getWindow().getDecorView().getWidth();
        int screenHeight = activity.getWindow().getDecorView().getHeight();
        LinearLayout ll_aspectRatio = activity.findViewById(R.id.ll_aspect_ratio);
        TextView txt_aspectRatio = activity.findViewById(R.id.app_aspect_ratio_text);

        switch (mode) {
            case 0: // Best
                txt_aspectRatio.setText("Best fit");
                mediaPlayer.setAspectRatio(null); // Reset Aspect Ratio
                mediaPlayer.setScale(0);
                break;

            case 1: // Fill
                final Media.VideoTrack videoTrack = mediaPlayer.getCurrentVideoTrack();
                // With no current video track the method returns early, which also skips showing
                // the label.
                if (videoTrack != null) {
                    // Tracks rotated by 90 degrees have their width and height swapped before the
                    // aspect is compared.
                    final boolean videoSwapped = videoTrack.orientation == Media.VideoTrack.Orientation.LeftBottom ||
                            videoTrack.orientation == Media.VideoTrack.Orientation.RightTop;
                    int videoWidth;
                    int videoHeight;

                    if (videoSwapped) {
                        videoWidth = videoTrack.height;
                        videoHeight = videoTrack.width;
                    } else {
                        videoWidth = videoTrack.width;
                        videoHeight = videoTrack.height;
                    }
                    // The stored width is corrected by the sample aspect ratio in integer
                    // arithmetic. Example: 720x576 with sar 16/15 gives 720 * 16 / 15 = 768.
                    if (videoTrack.sarNum != videoTrack.sarDen)
                        videoWidth = videoWidth * videoTrack.sarNum / videoTrack.sarDen;

                    float videoAspect = (float) videoWidth / (float) videoHeight;
                    float screenAspect = (float) screenWidth / (float) screenHeight;
                    float scale;
                    // Example: a 1920x1080 video (aspect 1.78) on a 2340x1080 screen (aspect
                    // 2.17). The screen is wider, so scale = 2340 / 1920 = 1.21875; the width
                    // fills and the top and bottom are cropped.
                    if (screenAspect >= videoAspect) {
                        // Screen is wider than the video, scale to the screen width
                        scale = (float) screenWidth / (float) videoWidth;

                    } else {
                        // Screen is taller than the video, scale to the screen height
                        scale = (float) screenHeight / (float) videoHeight;

                    }
                    txt_aspectRatio.setText("Fill");
                    mediaPlayer.setScale(scale);
                    mediaPlayer.setAspectRatio(null);
                } else {
                    return;
                }
                break;

            case 2: // Fit Screen
                Media.VideoTrack fitScreenTrack = mediaPlayer.getCurrentVideoTrack();
                if(fitScreenTrack != null){
                    final boolean fitVideoSwapped = fitScreenTrack.orientation == Media.VideoTrack.Orientation.LeftBottom ||
                            fitScreenTrack.orientation == Media.VideoTrack.Orientation.RightTop;
                    txt_aspectRatio.setText("Fit Screen");
                    mediaPlayer.setScale(0);
                    // The screen size itself becomes the forced aspect ratio, for example
                    // "2340:1080", or "1080:2340" when the track is rotated.
                    mediaPlayer.setAspectRatio(!fitVideoSwapped ? "" + screenWidth + ":" + screenHeight :
                            "" + screenHeight + ":" + screenWidth);
                } else {
                    return;
                }
                break;

            case 3: // 16:9
                txt_aspectRatio.setText("16:9");
                mediaPlayer.setAspectRatio("16:9");
                mediaPlayer.setScale(0);
                break;

            case 4: // 4:3
                txt_aspectRatio.setText("4:3");
                mediaPlayer.setAspectRatio("4:3");
                mediaPlayer.setScale(0);
                break;

            case 5: // Centre
                txt_aspectRatio.setText("Centre");
                mediaPlayer.setAspectRatio(null);
                // A scale of 1 shows the video at its native pixel size, centred.
                mediaPlayer.setScale(1);
                break; // Centre
        }
        // Removing earlier callbacks first means that pressing repeatedly keeps the label up until
        // three seconds after the last press. A mode outside 0 to 5 changes nothing but still
        // shows the label.
        if(showLay) {
            ll_aspectRatio.setVisibility(View.VISIBLE);
            aspectHandler.removeCallbacksAndMessages(null);
            aspectHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ll_aspectRatio.setVisibility(View.GONE);
                }
            }, 3000);
        }
    }

    /**
     * The argument is unboxed, so passing null throws. startPlayer overwrites the value with its
     * own argument.
     */
    public void setFocusOnPlay(Boolean focusPlay)
    {
        focusOnPlay = focusPlay;
    }

    public void setTitle(CharSequence title) {
        controls.findView(R.id.app_video_title).setText(title);
    }


    /**
     * The arguments are stored in fields so that a retry can call this method again with the same
     * values. Everything from building LibVLC to loading the media sits in one try block; the
     * progress loop and the seek bar listener are set up even if that block fails.
     */
    public void startPlayer(String streamUrl, int streamId, String extension,boolean focusOnPlay, String durationMinutes) {
        // Frees any previous player, pending retry and progress loop before new ones are created.
        releasePlayer();
        controls.findView(R.id.sfView).show();
        try {

             this.streamId = streamId;
             this.fileExtension = extension;
             this.baseUrl = streamUrl;
             this.focusOnPlay = focusOnPlay;
             this.durationMinutes = durationMinutes;
            final ArrayList<String> opts = new ArrayList<String>();
            // RTSP over TCP, automatic HTTP reconnection, and a 2000 ms network cache.
            opts.add("--rtsp-tcp");
            opts.add("--http-reconnect");
            opts.add("--network-caching=2000");



            libVlc = new LibVLC(activity,opts);
            playerHolder.setKeepScreenOn(true);

            mediaPlayer = new MediaPlayer(libVlc);
            mediaPlayer.setEventListener(eventListener);

            subtitleHolder = subtitlesView.getHolder();
            subtitleHolder.setFormat(PixelFormat.RGBA_8888);
            // Places the subtitle surface above the video surface.
            subtitlesView.setZOrderMediaOverlay(true);
            // The format is set twice; the later TRANSLUCENT value is the one in effect, so the
            // subtitle surface is transparent where nothing is drawn.
            subtitleHolder.setFormat(PixelFormat.TRANSLUCENT);

            // When the subtitle surface changes size, surfaceCallback passes its new width and
            // height to the LibVLC window.
            subtitleHolder.addCallback(surfaceCallback);

            vlcVout = mediaPlayer.getVLCVout();

            vlcVout.setVideoView(videoView);


            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

            // Uses the view's current size, which is 0 if it has not been laid out yet;
            // surfaceCallback corrects it on the next size change.
            vlcVout.setWindowSize(videoView.getWidth(), videoView.getHeight());

            Log.d("NSTVlcPlayerVod","sheight: " + videoView.getHeight() + " swidth: " + videoView.getWidth());

            Log.d("NSTVlcPlayerVod","sheightT: " + metrics.widthPixels + " swidthH: " + metrics.heightPixels);


            vlcVout.setSubtitlesView(subtitlesView);
            vlcVout.addCallback(this);
            // Attached after both views and the callback are set; releasePlayer detaches in the
            // reverse order.
            vlcVout.attachViews();



            screenWidth = activity.getResources().getDisplayMetrics().widthPixels;


            Log.d("NSTVlcPlayerVod","swidthHHHH: " + screenWidth);


            audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            assert audioManager != null;
            // Upper bound used by adjustVolume for both the index clamp and the percentage.
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);


            gestureDetector = new GestureDetector(activity, new PlayerGestureListener());
            setupTouchListener();

            // A null URL throws here and ends up in the catch below. With a non-empty URL, the
            // seek bar maximum is reset to 0 for the new media.
            if (!streamUrl.equals("")) {
                playMedia(streamUrl, streamId, extension);

                // The bar stays at 0 until the progress loop applies the duration again.
                seekBar.setMax(0);
                durationApplied = false;

            }

        } catch (Exception e) {
            // A failure is only logged and reported in a toast; the code after the catch still
            // runs.
            e.printStackTrace();
            Toast.makeText(activity.getApplicationContext(),"Error creating player!", Toast.LENGTH_LONG).show();
            Log.d("NSTVlcPlayerVod","Error creating player");
        }

        // A new Handler and runnable are made on each call; releasePlayer has already removed the
        // previous loop.
        progressHandler = new Handler();
        progressRunnable = new Runnable() {
            @Override
            public void run() {

                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) {
                        // This runs at most once per restart. It waits until playback has actually
                        // begun and the time still reads 0, because setTime on a player that is
                        // not yet playing may not take effect. A stored value of "0" means there
                        // is no position to restore. The restart ends here.
                        if (!seekRestored && mediaPlayer.getTime() == 0 && isRestarting) {
                            seekPrefs = activity.getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);
                            String currentTime = seekPrefs.getString("currentSeekTime", "0");
                            if (!currentTime.equals("0")) {
                                mediaPlayer.setTime(Long.parseLong(currentTime));
                            }
                            seekRestored = true;
                            isRestarting = false;
                        }
                        // The duration is applied once per start. Example: durationMinutes "90"
                        // gives 5400 seconds as the seek bar maximum. While it is "" or "0",
                        // durationApplied stays false, the check repeats each tick and the maximum
                        // stays 0.
                        if (!durationApplied)
                        {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                seekBar.setMin(0);
                            }
                            if ((!VodPlayerController.this.durationMinutes.equals(""))&&(!VodPlayerController.this.durationMinutes.equals("0"))) {

                                durationSeconds = Integer.parseInt(VodPlayerController.this.durationMinutes) * 60;
                                if (durationSeconds != 0) {
                                    seekBar.setMax(durationSeconds);
                                }
                                durationApplied = true;
                        }
                        }

                        // Unlike the restart path, this seeks on the first playing tick without
                        // waiting for the time to read 0.
                        if (restoreSeek) {
                            seekPrefs = activity.getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);
                            String currentTime = seekPrefs.getString("currentSeekTime", "0");
                            if (!currentTime.equals("0")) {
                                mediaPlayer.setTime(Long.parseLong(currentTime));
                            }
                            restoreSeek = false;
                        }

                        // Example: a position of 125500 ms and a duration of 5400 s give "02:05 /
                        // 90:00", and the seek bar progress becomes 125.
                        long currentPosition = mediaPlayer.getTime();
                        // The product is computed as an int before it is widened to long.
                        long maxDuration = durationSeconds * 1000;

                        int currentMinutes = (int) (currentPosition / (1000 * 60));
                        int currentSeconds = (int) ((currentPosition / 1000) % 60);

                        int maxMinutes = (int) (maxDuration / (1000 * 60));
                        int maxSeconds = (int) ((maxDuration / 1000) % 60);

                        String timeString = String.format("%02d:%02d / %02d:%02d", currentMinutes, currentSeconds, maxMinutes, maxSeconds);

                        // Progress is set in whole seconds to match the maximum, which is also in
                        // seconds.
                        seekBar.setProgress((currentMinutes * 60) + currentSeconds);
                        timeText.setText(timeString);
                    }
                }

                // The loop reschedules itself every second, whether or not a player exists or is
                // playing, until releasePlayer removes it. It is started right away by the direct
                // run() call below.
                progressHandler.postDelayed(progressRunnable, 1000);
            }
        };
        progressRunnable.run();
        // Progress set by the loop arrives with fromUser false, so it never seeks. A user drag
        // seeks by fraction: progress 2700 of 5400 gives position 0.5. A progress of 0 is ignored.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(progress!=0)
                {
                    if (fromUser) {
                        mediaPlayer.setPosition((float) progress / seekBar.getMax());
                    }
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        startHandler = new Handler();
        startRunnable = new Runnable() {
            @Override
            public void run() {
            }
        };
        startHandler.postDelayed(startRunnable, 3000);

    }

    /**
     * Does nothing unless forced or controlsShown is set. The fullscreen button becomes INVISIBLE
     * rather than GONE, so it keeps its space in the layout, and hideControlsNow then cancels any
     * pending auto-hide.
     */
    public void hideControls(boolean force) {
        if (force || controlsShown) { // Only act when forced or when the controls are shown
            setProgressVisible(false); // Hide the progress bar
            controls.findView(R.id.app_video_top_box).hide(); // Hide the top section of the video player
            controls.findView(R.id.controls).hide(); // Hide the playback controls
            controls.findView(R.id.app_video_fullscreen).makeInvisible(); // Make the fullscreen button invisible
            controls.findView(R.id.ll_seekbar_time).hide(); // Hide the seek bar and time display
            controlsShown = false; // Set the flag to indicate controls are hidden
            hideControlsNow(); // Call a method to perform any additional UI cleanup if needed
        }


    }


    /**
     * Attached to the subtitle surface's holder in startPlayer. Only a size change has an effect:
     * it passes the new size to the LibVLC window while a player exists.
     */
    private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Log.d("LIBVLC_PLAYER", "SurfaceHolder.Callback -> surfaceCreated");
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            if (mediaPlayer != null) {
                vlcVout.setWindowSize(width, height);
                Log.d("LIBVLC_PLAYER", "SurfaceHolder.Callback: width: "+width+" height: "+height);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            Log.d("LIBVLC_PLAYER", "SurfaceHolder.Callback -> surfaceDestroyed");
        }

    };

    /**
     * This also cancels everything pending on hideHandler, that is the auto-hide of showControls.
     */
    public void hideControlsNow() {
        controls.findView(R.id.app_video_top_box).hide(); // Hide the top section of the video player
        controls.findView(R.id.controls).hide(); // Hide the playback controls
        controls.findView(R.id.ll_seekbar_time).hide(); // Hide the seek bar and time display
        controlsShown = false; // Update the flag to indicate controls are now hidden
        hideHandler.removeCallbacksAndMessages(null); // Remove all pending callbacks and messages of the hide handler
    }

    /**
     * Required by IVLCVout.Callback; nothing is done when LibVLC reports its surfaces created or
     * destroyed.
     */
    @Override
    public void onSurfacesCreated(IVLCVout ivlcVout) {

    }

    @Override
    public void onSurfacesDestroyed(IVLCVout ivlcVout) {

    }

    /**
     * Needs a player built by startPlayer. Unlike the automatic choice made on the Playing event,
     * this does not save the id to preferences.
     */
    public void setAudioTrack(int trackId) {
        mediaPlayer.setAudioTrack(trackId);
    }

    /**
     * Uses GONE, so hidden progress views take no space in the layout.
     */
    public void setProgressVisible(boolean isVisible) {
        controls.findView(R.id.app_video_currentTime).setVisibility(isVisible ? View.VISIBLE : View.GONE);
        controls.findView(R.id.app_video_endTime).setVisibility(isVisible ? View.VISIBLE : View.GONE);
        controls.findView(R.id.app_video_seekBar).setVisibility(isVisible ? View.VISIBLE : View.GONE);

    }

    /**
     * The direction and screen half are fixed at the first onScroll after onDown, and the whole
     * drag keeps them.
     */
    public class PlayerGestureListener extends GestureDetector.SimpleOnGestureListener {
        private boolean isBeginScroll; // Flag to indicate if a gesture scroll has started.
        private boolean isRightScroll; // Flag set when the scroll starts on the right half of the screen.
        private boolean isHorizontalScroll; // Flag to indicate if the scroll is horizontal.

        /**
         * Same steps as hideControls, repeated here for the tap handler.
         */
        public void hideOverlay(boolean force) {
            if (force || controlsShown) {
                setProgressVisible(false);
                controls.findView(R.id.app_video_top_box).hide();
                controls.findView(R.id.controls).hide();
                controls.findView(R.id.app_video_fullscreen).makeInvisible();
                controls.findView(R.id.ll_seekbar_time).hide();
                hideControlsNow();
            }
        }

        /**
         * Only vertical drags do anything. Example: on a 1000 px tall view, a drag 200 px upward
         * gives percent 0.2 on the half chosen when the drag began. Horizontal drags only reach
         * the superclass.
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

            // Calculate the change in Y and X coordinates between two MotionEvents.
            float deltaY = 0, deltaX = 0;

            if (e1 != null && e2 != null) {
                float mOldX = e1.getX(), mOldY = e1.getY();
                // e1 is the down event of the gesture, so the delta is the total drag so
                // far and is positive when moving up. It is applied to the baseline captured once
                // per gesture, so repeated onScroll calls do not accumulate.
                deltaY = mOldY - e2.getY();
                deltaX = mOldX - e2.getX();
                if (isBeginScroll) { // Begin of sliding
                    // Determine if it's a horizontal scroll by comparing absolute X and Y distances.
                    isHorizontalScroll = Math.abs(distanceX) >= Math.abs(distanceY);
                    // Determine from the X-coordinate whether the scroll starts on the right half.
                    isRightScroll = mOldX > screenWidth * 0.5f;
                    // Reset the flag for the next scroll.
                    isBeginScroll = false;

                }


                // If the scroll is not horizontal:
                if (!isHorizontalScroll) {
                    // Normalize vertical change based on video view height.
                    final float percent = deltaY / videoView.getHeight();

                    // Right half adjusts volume; left half adjusts brightness.

                        if (isRightScroll)
                            adjustVolume(percent);
                        else
                            adjustBrightness(percent);

                }
                return super.onScroll(e1, e2, distanceX, distanceY);
            }
            // Without both events there is no drag to measure.
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent motionEvent) {
            // Double taps are consumed without any action.
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Marks the start of a new gesture so the next onScroll picks a direction and screen
            // half.
            isBeginScroll = true;
            return super.onDown(e);
        }



        /**
         * When controlsShown is not set, the tap decides from the top box's visibility: visible
         * hides the three rows at once, and hidden calls showControls with its auto-hide.
         */
        @Override
        public boolean onSingleTapUp(MotionEvent motionEvent) { // Handles the event when a single tap is released.

            if (controlsShown) {
                hideOverlay(false);
            } else {
                AppBarLayout actionBar = activity.findViewById(R.id.appbar_toolbar);
                LinearLayout topLayout = activity.findViewById(R.id.app_video_top_box);
                LinearLayout playPauseFullScreen = activity.findViewById(R.id.controls);
                LinearLayout ll_time = activity.findViewById(R.id.ll_seekbar_time);
                boolean isShown = topLayout.getVisibility() == View.VISIBLE;
                if (isShown) {
                    topLayout.setVisibility(View.GONE);
                    playPauseFullScreen.setVisibility(View.GONE);
                    ll_time.setVisibility(View.GONE);
                } else {
                    showControls(controlsHideDelayMs);
                }
            }
            return true;
        }
    }

    /**
     * Moves to the next mode, wrapping 5 to 0 (Best fit). The new mode is saved to "aspect_ratio"
     * before it is applied, so the next media load starts in this mode.
     */
    public void cycleAspectRatio() {
        aspectRatioMode++;
        loginPrefs = activity.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        loginPrefsEditor = loginPrefs.edit();
        if(aspectRatioMode ==  6)
            aspectRatioMode = 0;
        loginPrefsEditor.putInt("aspect_ratio",aspectRatioMode);
        loginPrefsEditor.apply();
        setAspectRatio(aspectRatioMode,true);
    }

    /**
     * Makes the subtitle surface visible, even when the index is -1 (the value used below to turn
     * subtitles off). The choice is not saved.
     */
    public void setSubtitleTrack(int index) {
        subtitlesView.setVisibility(View.VISIBLE);
        mediaPlayer.setSpuTrack(index);
    }

    /**
     * A fluent helper over findViewById. Each method checks for null, so an id missing from the
     * current layout makes the whole chain do nothing.
     */
    class PlayerViewHelper {

        private View view;
        private final Activity activity;

        public PlayerViewHelper(Activity activity) {
            this.activity = activity;
        }

        public PlayerViewHelper show() {
            if (view != null) {

                view.setVisibility(View.VISIBLE);
            }
            return this;
        }

        /**
         * Replaces the stored view, which is why every chain in the controller starts here.
         */
        public PlayerViewHelper findView(int id) {
            view = activity.findViewById(id);
            return this;
        }



        public PlayerViewHelper setText(CharSequence text) {
            if (view != null && view instanceof TextView)
                ((TextView) view).setText(text);
            return this;
        }

        public PlayerViewHelper focus() {
            if (view != null)
                view.requestFocus();
            return this;
        }

        public PlayerViewHelper setImage(int res) {
            // The instanceof test also rejects null, so no separate null check is needed.
            if (view instanceof ImageView)
                ((ImageView) view).setImageResource(res);
            return this;
        }

        public PlayerViewHelper hide() {

            if (view != null)
                view.setVisibility(View.GONE);
            return this;
        }

        public PlayerViewHelper setVisibility(int visibility) {

            if (view != null)
                view.setVisibility(visibility);
            return this;
        }

        public PlayerViewHelper makeInvisible() {

            if (view != null)
                view.setVisibility(View.INVISIBLE);
            return this;
        }

    }



    /**
     * Turns LibVLC player events into controller states and, on Playing, into track and delay
     * setup.
     */
    private class PlayerEventHandler implements MediaPlayer.EventListener {
        private WeakReference<VodPlayerController> owner;

        PlayerEventHandler(VodPlayerController owner) {
            this.owner = new WeakReference<VodPlayerController>(owner);
        }


        public void handleEvent(MediaPlayer.Event event) {

            VodPlayerController player = owner.get();
            switch (event.type) {
                case MediaPlayer.Event.Buffering:
                    onStateChanged(stateLoading);
                    break;
                case MediaPlayer.Event.Playing:
                    onStateChanged(statePlaying);
                   long currentPosition = mediaPlayer.getTime();
                    // Makes sure the video track is enabled each time playback starts, including
                    // after a retry.
                    mediaPlayer.setVideoTrackEnabled(true);
                    mediaPlayer.setVideoTitleDisplay(1, 0);
                    // On a normal start, the first real audio track is selected and its id saved.
                    // Subtitles follow the "subtitle_active" preference, which defaults to on:
                    // either the first real subtitle track is chosen, or -1 turns them off, and
                    // the choice is saved. On a retry rebuild, the saved audio and subtitle delays
                    // are applied again instead.
                    if(!isRestarting) {
                        MediaPlayer.TrackDescription[] audioTracks = mediaPlayer.getAudioTracks();
                        MediaPlayer.TrackDescription[] spuTracks = mediaPlayer.getSpuTracks();
                        if(audioTracks != null) {
                            for (MediaPlayer.TrackDescription track : audioTracks) {
                                // Entries with id -1 are skipped, since -1 is the id LibVLC uses
                                // to switch a track off; setSpuTrack(-1) below relies on the same
                                // value.
                                if(track.id != -1) {
                                    mediaPlayer.setAudioTrack(track.id);
                                    audioTrackPrefs = activity.getSharedPreferences("currentAudioTrack", Context.MODE_PRIVATE);
                                    audioEditor = audioTrackPrefs.edit();
                                    audioEditor.putString("currentAudioTrack", String.valueOf(track.id));
                                    audioEditor.apply();
                                    break;
                                }
                            }
                        }
                        if (spuTracks != null) {
                           autoStartPrefs = activity.getSharedPreferences("auto_start", Context.MODE_PRIVATE);
                           boolean isSubtitleActive = autoStartPrefs.getBoolean("subtitle_active",true);
                           if (isSubtitleActive) {
                               for (MediaPlayer.TrackDescription subTrack : spuTracks) {
                                   if(subTrack.id != -1) {
                                       mediaPlayer.setSpuTrack(subTrack.id);
                                       subtitlePrefs = activity.getSharedPreferences("currentSubtitleTrack", Context.MODE_PRIVATE);
                                       subtitleEditor = subtitlePrefs.edit();
                                       subtitleEditor.putString("currentSubtitleTrack", String.valueOf(subTrack.id));
                                       subtitleEditor.apply();
                                       break;
                                   }
                               }
                           }
                           else {
                               mediaPlayer.setSpuTrack(-1);
                               subtitlePrefs = activity.getSharedPreferences("currentSubtitleTrack", Context.MODE_PRIVATE);
                               subtitleEditor = subtitlePrefs.edit();
                               subtitleEditor.putString("currentSubtitleTrack", String.valueOf(-1));
                               subtitleEditor.apply();
                           }
                       }
                       VodPlayerController.audioTracks = mediaPlayer.getAudioTracks();
                       VodPlayerController.spuTracks = mediaPlayer.getSpuTracks();}else {
                       audioDelayPrefs = activity.getSharedPreferences("currentAudioTrackDelay", Context.MODE_PRIVATE);
                       String audiodelay = audioDelayPrefs.getString("currentAudioTrackDelay", "0");
                       // Delays are stored as decimal strings, default "0", and passed to LibVLC
                       // in microseconds; text that is not a valid number throws on parse.
                       mediaPlayer.setAudioDelay(Long.parseLong(audiodelay));
                       subtitleDelayPrefs = activity.getSharedPreferences("currentSubtitleTrackDelay", Context.MODE_PRIVATE);
                       String subDelay = subtitleDelayPrefs.getString("currentSubtitleTrackDelay", "0");
                       mediaPlayer.setSpuDelay(Long.parseLong(subDelay));

                   }
                    break;
                case MediaPlayer.Event.EndReached:
                    long currentTime = mediaPlayer.getTime();
                    // The programme has finished: no retry, the play button shows as when paused.
                    onStateChanged(statePaused);
                    break;
                // Leads to the retry or give-up path in onStateChanged.
                case MediaPlayer.Event.EncounteredError:
                    onStateChanged(stateError);
                    break;
                // Fires repeatedly during playback; each time it hides the spinner and resets the
                // retry count through the stopped state.
                case MediaPlayer.Event.TimeChanged:
                    onStateChanged(stateStopped);
                    break;
                case MediaPlayer.Event.PositionChanged:
                    positionChanged = true;
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onEvent(VLCEvent event) {

            // This listener is only registered on a MediaPlayer, so the cast matches the events it
            // receives.
            handleEvent((MediaPlayer.Event) event);
        }
    }


    /**
     * A pending retry and the progress loop are removed first. A null libVlc marks a released
     * player, so repeated calls do nothing. The vout callback is removed and the views are
     * detached before the media player and LibVLC are released.
     */
    public void releasePlayer() {
        retryHandler.removeCallbacksAndMessages(null);
        if (progressHandler != null) progressHandler.removeCallbacks(progressRunnable);
        if (libVlc == null)
            return;
        // Playback is stopped before the views are detached and the objects released.
        mediaPlayer.stop();


        final IVLCVout vlcVout = mediaPlayer.getVLCVout();

        vlcVout.removeCallback(this);
        vlcVout.detachViews();
        mediaPlayer.release();
        libVlc.release();
        // mediaPlayer is left pointing at the released object, so this null is the marker that the
        // guard above and updatePlayPauseButton rely on.
        libVlc = null;

    }
}
