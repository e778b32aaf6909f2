/*
 * Wraps a LibVLC media player around an activity's video and subtitle surfaces and drives the
 * on-screen playback controls. play() tears down any earlier instance, builds a new LibVLC and
 * MediaPlayer, attaches the surfaces and loads a URL built from a base, an id and an extension. It
 * then starts a once-per-second loop that restores saved positions and updates the seek bar and
 * time text. Player events arrive in VlcEventHandler and pass through applyState, which switches
 * the play/pause, loading and status views and, on error, schedules up to maxRetries replays that
 * resume from a time saved in SharedPreferences. Touch gestures on the video box change volume or
 * brightness, and taps show or hide the controls.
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

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

import com.cynorix.iptvsmarterstvbox.miscelleneious.common.ToastHelper;
import com.unloaded.android.R;

/**
 * Implements IVLCVout.Callback so the vout attached in play() can report surface creation and
 * destruction; both callbacks are empty here. The constructor creates plain Handlers, so it must
 * run on a thread that has a Looper, normally the UI thread.
 */
public class VlcPlayer2 implements IVLCVout.Callback {
    /**
     * Static, so every instance shares the last lists stored when a fresh, non-resumed playback
     * reached the Playing event.
     */
    public static MediaPlayer.TrackDescription[] audioTrackList;
    public static MediaPlayer.TrackDescription[] subtitleTrackList;
    public LibVLC libVlc;
    public MediaPlayer mediaPlayer = null;
    public IVLCVout vlcVout;
    /**
     * Created once with the object and handed to each new MediaPlayer that play() builds.
     */
    public MediaPlayer.EventListener eventListener = new VlcEventHandler(this);
    public boolean autoStart = true;
    /**
     * Incremented by each scheduled retry and reset to 0 by Playing and TimeChanged, so the limit
     * counts failures since playback last advanced.
     */
    public int retryCount = 0;
    /**
     * Set while retrying: it makes the progress loop seek back to the saved time and makes the
     * Playing event reapply saved delays instead of choosing default tracks. It is cleared once
     * retries run out.
     */
    public boolean resumeFromSaved = false;
    /**
     * When set, the next progress tick seeks to the saved "currentSeekTime", unless that value is
     * "0", and then clears the flag.
     */
    public boolean seekPending = false;
    /**
     * Ensures the saved resume time is applied only once per play() call; play() sets it back to
     * false.
     */
    public boolean seekApplied = false;
    public boolean positionChanged = false;
    /**
     * Stays false until the progress loop can work out a non-zero duration for the seek bar max;
     * play() sets it back to false.
     */
    public boolean durationSet = false;
    SharedPreferences loginPrefs;
    SharedPreferences.Editor loginPrefsEditor;

    private Activity activity;
    /**
     * Only stored and returned through the getter and setter; playback here does not read it.
     */
    private int trackIndex = 0;
    private boolean timeVisible = false;
    private boolean controlsShown;
    private boolean fullscreenButtonShown;
    /**
     * Passed to showControls, which uses its own fixed 5000 ms timer instead.
     */
    private int controlsHideDelay = 7000;
    private GestureDetector gestureDetector;
    private ViewHelper viewHelper;
    private View videoBox;
    private AudioManager audioManager;
    private int maxVolume;
    private Handler hideHandler;
    private Runnable hideRunnable;
    private SurfaceView videoSurface;
    private SurfaceHolder keepScreenHolder;
    private SurfaceHolder subtitleHolder;
    private TextView timeText;
    private SeekBar seekBar;
    private int screenWidth;
    private Handler progressHandler;
    private Runnable progressRunnable;
    private SharedPreferences subtitlePrefs, audioTrackPrefs, subtitleDelayPrefs, audioDelayPrefs;
    private SharedPreferences.Editor subtitlePrefsEditor, audioTrackPrefsEditor;
    private SurfaceView subtitleSurface;
    private int channelId;
    private String mediaUrl;
    private SharedPreferences seekTimePrefs;
    private SharedPreferences.Editor seekTimePrefsEditor;

    private SharedPreferences autoStartPrefs;
    private String mediaExtension;
    /**
     * Plain instance ints that applyState compares by value; -1 selects the error and retry path.
     */
    private int STATE_ERROR = -1;
    private int STATE_IDLE = 0;
    private int STATE_OPENING = 1;
    private int STATE_PLAYING = 2;
    private int STATE_PAUSED = 3;
    private int STATE_BUFFERING = 4;
    private int STATE_STOPPED = 5;
    private int state = STATE_IDLE;
    /**
     * When true, state changes move focus to the play or pause button that has just become
     * visible.
     */
    private boolean pauseOnReady;
    /**
     * Number of replays allowed before the error message is shown and the player is released.
     */
    private int maxRetries = 5;
    /**
     * These three handlers are bound to the Looper of the thread that constructs the object.
     */
    private Handler controlsHandler;
    private Handler retryHandler;
    private Handler aspectHandler;
    /**
     * Bound to the main looper. What 2 hides the controls without forcing; what 4 hides the
     * volume, brightness and fast-forward overlays, and resetGestureState sends it 500 ms after a
     * gesture ends.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 2:
                    hideControls(false);
                    break;
                case 4:
                    viewHelper.findView(R.id.app_video_volume_box).hide();
                    viewHelper.findView(R.id.app_video_brightness_box).hide();
                    viewHelper.findView(R.id.app_video_fastForward_box).hide();
                    break;
            }
        }
    };
    /**
     * -1 means no baseline has been captured for the current gesture; the first brightness change
     * reads the window's value.
     */
    private float brightnessLevel = -1f;
    /**
     * -1 means no baseline yet; the first volume change reads the stream's current volume and
     * later changes are counted from it.
     */
    private int volumeBase = -1;
    private long gestureStartTime = -1L;
    /**
     * Registered only on the subtitle surface's holder. When that surface changes size while a
     * player exists, the new width and height are forwarded to the vout window.
     */
    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder surfaceHolder) {
            Log.d("LIBVLC_PLAYER", "SurfaceHolder.Callback -> surfaceCreated");
        }

        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
            if (mediaPlayer != null) {
                vlcVout.setWindowSize(width, height);
                Log.d("LIBVLC_PLAYER", "SurfaceHolder.Callback: width: " + width + " height: " + height);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            Log.d("LIBVLC_PLAYER", "SurfaceHolder.Callback -> surfaceDestroyed");
        }
    };
    /**
     * Index 0..5 into the cases of setAspectRatio; the default 3 is 16:9, and playChannel replaces
     * it with the value saved under "aspect_ratio".
     */
    private int aspectRatioMode = 3;

    /**
     * Only stores the views and creates the helpers; no LibVLC or MediaPlayer exists until play()
     * is called.
     */
    public VlcPlayer2(Activity activity, SurfaceView videoSurface, SurfaceHolder keepScreenHolder, TextView timeText, SeekBar seekBar, SurfaceView subtitleSurface) {
        this.videoSurface = videoSurface;
        this.keepScreenHolder = keepScreenHolder;
        this.timeText = timeText;
        this.seekBar = seekBar;
        this.activity = activity;
        this.subtitleSurface = subtitleSurface;
        this.controlsHandler = new Handler();
        retryHandler = new Handler();
        aspectHandler = new Handler();
        viewHelper = new ViewHelper(this.activity);

    }

    @SuppressLint("InlinedApi")
    public void hideSystemUi() {
        // Requests immersive-sticky fullscreen: status and navigation bars are hidden, and a swipe
        // brings them back only for a moment.
        videoSurface.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * The delay argument is not read. timeVisible and fullscreenButtonShown are never assigned in
     * this class, so the time row and the fullscreen button are always shown.
     */
    public void showControls(int delay) {

        viewHelper.findView(R.id.app_video_top_box).show();
        viewHelper.findView(R.id.controls).show();
        viewHelper.findView(R.id.ll_seekbar_time).show();
        if (!timeVisible)
            setTimeDisplayVisible(true);
        if (!fullscreenButtonShown)
            viewHelper.findView(R.id.app_video_fullscreen).show();
        // Each call posts another hide timer. hideAllControls clears every pending one, so the
        // controls disappear 5000 ms after the earliest show that has not been cancelled.
        controlsHandler.postDelayed(new Runnable() {
            public void run() {
                hideAllControls();
            }
        }, 5000);

        // Brings the play/pause pair into line with the player's actual state and gives one of
        // them focus.
        updatePlayPauseButtons();

    }

    /**
     * Needs an existing mediaPlayer. Modes 1 and 2 return early, before the text and the overlay
     * are touched, while no video track is known yet; this is why the Playing event applies the
     * mode again. A mode outside 0..5 changes nothing but still shows the overlay with its old
     * text.
     */
    public void setAspectRatio(int mode, boolean showMsg) {
        // The window's decor size, not the surface size, is used as the screen size for modes 1
        // and 2.
        int sw = activity.getWindow().getDecorView().getWidth();
        int sh = activity.getWindow().getDecorView().getHeight();
        LinearLayout aspectLayout = this.activity.findViewById(R.id.ll_aspect_ratio);
        TextView aspectText = this.activity.findViewById(R.id.app_aspect_ratio_text);
        switch (mode) {
            case 0:
                aspectText.setText("Best fit");
                mediaPlayer.setAspectRatio(null);
                mediaPlayer.setScale(0);
                break;
            case 2:
                Media.VideoTrack vtrack = mediaPlayer.getCurrentVideoTrack();
                if (vtrack == null) return;
                final boolean videoSwapped = vtrack.orientation == Media.VideoTrack.Orientation.LeftBottom
                        || vtrack.orientation == Media.VideoTrack.Orientation.RightTop;
                aspectText.setText("Fit Screen");
                mediaPlayer.setScale(0);
                // Asks VLC to stretch the video to the screen's own ratio, for example
                // "1920:1080", with the two sides swapped for video rotated by 90 degrees.
                mediaPlayer.setAspectRatio(videoSwapped ? sh + ":" + sw : sw + ":" + sh);
                break;

            case 1:
                Media.VideoTrack videoTrack = mediaPlayer.getCurrentVideoTrack();
                if (videoTrack == null) return;
                final boolean videoSwapped2 = videoTrack.orientation == Media.VideoTrack.Orientation.LeftBottom
                        || videoTrack.orientation == Media.VideoTrack.Orientation.RightTop;
                int videoWidth;
                int videoHeight;
                // LeftBottom and RightTop mean the picture is rotated by 90 degrees, so its
                // displayed width is the coded height.
                if (videoSwapped2) {
                    videoWidth = videoTrack.height;
                    videoHeight = videoTrack.width;
                } else {
                    videoWidth = videoTrack.width;
                    videoHeight = videoTrack.height;
                }
                // apply the sample aspect ratio to the video width
                if (videoTrack.sarNum != videoTrack.sarDen) {
                    // Example: 720x576 with a SAR of 16:15 gives 720 * 16 / 15 = 768 as the
                    // displayed width, using integer division.
                    videoWidth = videoTrack.sarNum * videoWidth / videoTrack.sarDen;
                }
                // Scales along the side that leaves no gap. For a 1920x1080 screen (ratio 1.78)
                // and 1440x1080 video (ratio 1.33), 1.78 >= 1.33, so scale = 1920 / 1440 = 1.33;
                // the height grows to 1440 and the overflow is cropped.
                float scale = (float) sw / sh >= (float) videoWidth / videoHeight
                        ? (float) sw / videoWidth
                        : (float) sh / videoHeight;
                aspectText.setText("Fill");
                mediaPlayer.setScale(scale);
                mediaPlayer.setAspectRatio(null);
                break;

            case 3:
                aspectText.setText("16:9");
                mediaPlayer.setAspectRatio("16:9");
                mediaPlayer.setScale(0);
                break;
            case 4:
                aspectText.setText("4:3");
                mediaPlayer.setAspectRatio("4:3");
                mediaPlayer.setScale(0);
                break;
            case 5:
                mediaPlayer.setAspectRatio(null);
                // A scale of 1 draws the video at its native pixel size, centred, without fitting
                // it to the window.
                mediaPlayer.setScale(1);
                aspectText.setText("Centre");
                break;
        }
        if (showMsg) {
            aspectLayout.setVisibility(View.VISIBLE);
            // Cancels the previous fade-out, so the label stays for 3 s after the most recent
            // change.
            aspectHandler.removeCallbacksAndMessages(null);
            aspectHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    aspectLayout.setVisibility(View.GONE);
                }

            }, 3000);
        }
    }

    public void setPauseOnReady(Boolean pauseOnReady) {
        this.pauseOnReady = pauseOnReady;
    }

    public void setTitle(CharSequence title) {
        viewHelper.findView(R.id.app_video_title).setText(title);
    }

    /**
     * Calls release() first, so any earlier player, progress loop and pending retry are torn down;
     * this is what lets the retry path call play() again on the same object.
     */
    public void play(String url, int id, String extension, boolean pauseOnReady) {
        release();
        viewHelper.findView(R.id.sfView).show();
        try {
            channelId = id;
            mediaExtension = extension;
            mediaUrl = url;
            this.pauseOnReady = pauseOnReady;
            ArrayList<String> options = new ArrayList<String>();
            // RTSP over TCP, automatic reconnection for HTTP, a 2000 ms network cache and verbose
            // logging.
            options.add("--rtsp-tcp");
            options.add("--http-reconnect");
            options.add("--network-caching=2000");
            options.add("-vvv");
            libVlc = new LibVLC(activity, options);
            // Keeps the display awake for as long as this holder's surface is shown.
            keepScreenHolder.setKeepScreenOn(true);
            mediaPlayer = new MediaPlayer(libVlc);
            mediaPlayer.setEventListener(eventListener);
            subtitleHolder = subtitleSurface.getHolder();
            subtitleHolder.setFormat(PixelFormat.RGBA_8888);
            // Places the subtitle surface above the video surface. The later TRANSPARENT format is
            // the one in effect.
            this.subtitleSurface.setZOrderMediaOverlay(true);
            subtitleHolder.setFormat(PixelFormat.TRANSPARENT);
            subtitleHolder.addCallback(this.surfaceCallback);
            vlcVout = mediaPlayer.getVLCVout();
            vlcVout.setVideoView(videoSurface);
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Uses the surface's current laid-out size, which is 0x0 if layout has not happened
            // yet.
            vlcVout.setWindowSize(videoSurface.getWidth(), videoSurface.getHeight());
            Log.d("NSTVlcPlayerVod", "sheight: " + videoSurface.getHeight() + " swidth: " + videoSurface.getWidth());
            Log.d("NSTVlcPlayerVod", "sheightT: " + metrics.widthPixels + " swidthH: " + metrics.heightPixels);
            vlcVout.setSubtitlesView(this.subtitleSurface);
            // The callback is added before attachViews so the vout can report its surfaces to this
            // object.
            vlcVout.addCallback(this);
            vlcVout.attachViews();
            screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
            Log.d("NSTVlcPlayerVod", "swidthHHHH: " + screenWidth);
            audioManager = (AudioManager) this.activity.getSystemService(Context.AUDIO_SERVICE);
            // assert statements run only when assertions are enabled, so normally this line does
            // not check anything.
            assert audioManager != null;
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            gestureDetector = new GestureDetector(activity, new VlcGestureListener());
            setupTouchListener();
            // With an empty URL no media is loaded; the player exists but has nothing to play.
            if (!url.equals("")) {
                playChannel(url, id, extension);
                // The max stays 0 until the progress loop works out the duration, and a retry
                // restores the saved time again.
                seekBar.setMax(0);
                durationSet = false;
                seekApplied = false;
            }

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this.activity.getApplicationContext(), "Error creating player!", Toast.LENGTH_LONG).show();
            Log.d("NSTVlcPlayerVod", "Error creating player");
        }

        // A new handler and runnable are created on each play(); the old runnable was removed by
        // the release() at the top, before these fields were replaced.
        progressHandler = new Handler();
        progressRunnable = new Runnable() {
            @Override
            public void run() {

                if (mediaPlayer != null && mediaPlayer.isPlaying()) {

                    // 1. Restore resume position
                    if (!seekApplied && mediaPlayer.getTime() == 0 && resumeFromSaved) {
                        seekTimePrefs = activity.getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);
                        String savedTime = seekTimePrefs.getString("currentSeekTime", "0");
                        // The stored value comes from String.valueOf(long) in the retry path, so
                        // it parses as a millisecond time.
                        mediaPlayer.setTime(Long.parseLong(savedTime));
                        seekApplied = true;
                    }
                    // 2. Proper seekbar range
                    if (!durationSet) {

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // SeekBar.setMin exists only from API 26.
                            seekBar.setMin(0);
                        }
                        // Duration in whole seconds: elapsed ms divided by the 0..1 position
                        // fraction gives the total ms. For 30000 ms at position 0.25, 30000 / 0.25
                        // = 120000 ms, so the bar max becomes 120. While the position is 0, as on
                        // a live stream, the duration is taken as 0, which leaves durationSet false
                        // so the next tick tries again.
                        int duration = mediaPlayer.getPosition() > 0 ? (int) ((mediaPlayer.getTime() / mediaPlayer.getPosition())) / 1000 : 0;
                        if (duration != 0) {
                            seekBar.setMax(duration);
                            durationSet = true;
                        }
                    }

                    // 3. Pending seek request apply
                    if (seekPending) {
                        seekTimePrefs = activity.getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);
                        String savedSeekTime = seekTimePrefs.getString("currentSeekTime", "0");
                        if (!savedSeekTime.equals("0")) {
                            mediaPlayer.setTime(Long.parseLong(savedSeekTime));
                        }
                        seekPending = false;
                    }

                    // 4. UI update
                    long currentTime = mediaPlayer.getTime();
                    // Total length from the same time-over-fraction rule, kept in milliseconds for
                    // the label; it is 0 while the position is 0.
                    long totalTime = mediaPlayer.getPosition() > 0 ? (long) (currentTime / mediaPlayer.getPosition()) : 0;

                    // Example: 125500 ms gives 125500 / 60000 = 2 minutes and (125500 / 1000) % 60
                    // = 5 seconds, shown as "02:05".
                    int currentMinutes = (int) (currentTime / 60000);
                    int currentSeconds = (int) ((currentTime / 1000) % 60);

                    int totalMinutes = (int) (totalTime / 60000);
                    int totalSeconds = (int) ((totalTime / 1000) % 60);

                    String timeString = String.format("%02d:%02d / %02d:%02d", currentMinutes, currentSeconds, totalMinutes, totalSeconds);

                    // Progress is in whole seconds (2 * 60 + 5 = 125), the same unit as the max. A
                    // change made from code reaches the listener with fromUser false, so it does
                    // not seek.
                    seekBar.setProgress(currentMinutes * 60 + currentSeconds);
                    timeText.setText(timeString);
                }

                // The loop reposts itself every 1000 ms whether or not anything is playing, so
                // polling continues through pauses and errors until release() stops it.
                progressHandler.postDelayed(progressRunnable, 1000);
            }
        };
        // The first tick runs at once on the calling thread; later ticks run through
        // progressHandler.
        progressRunnable.run();


        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                Log.e("onStopTrackingTouch", "pos is : " + bar);
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                Log.e("onStartTrackingTouch", "pos is : " + bar);
            }

            @Override
            public void onProgressChanged(SeekBar bar, int pos, boolean fromUser) {
                Log.v("NEW POS", "pos is : " + pos);

                // Position 0 is ignored. While the max is still 0 the bar cannot leave 0, so no
                // division by a zero max happens.
                if (pos != 0) {
                    if (fromUser) {
                        // Converts the dragged second to a 0..1 fraction: 60 on a bar with max 120
                        // seeks to 0.5.
                        mediaPlayer.setPosition((float) pos / (float) seekBar.getMax());
                    }
                }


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
     * Passing force skips the controlsShown check. The fullscreen button is made INVISIBLE rather
     * than GONE, so it keeps its layout space.
     */
    public void hideControls(boolean force) {
        if (force || controlsShown) {
            setTimeDisplayVisible(false);
            viewHelper.findView(R.id.app_video_top_box).hide();
            viewHelper.findView(R.id.controls).hide();
            viewHelper.findView(R.id.app_video_fullscreen).makeInvisible();
            viewHelper.findView(R.id.ll_seekbar_time).hide();
            controlsShown = false;
            hideAllControls();
        }
    }

    /**
     * Besides hiding the three groups, it drops every pending hide timer queued by showControls.
     */
    public void hideAllControls() {
        viewHelper.findView(R.id.app_video_top_box).hide();
        viewHelper.findView(R.id.controls).hide();
        viewHelper.findView(R.id.ll_seekbar_time).hide();
        controlsShown = false;
        controlsHandler.removeCallbacksAndMessages(null);

    }

    public void setTrackIndex(int trackIndex) {
        this.trackIndex = trackIndex;
    }

    /**
     * The seek bar's visibility is switched here together with both time labels.
     */
    public void setTimeDisplayVisible(boolean visible) {
        viewHelper.findView(R.id.app_video_currentTime).setVisibility(visible ? View.VISIBLE : View.GONE);
        viewHelper.findView(R.id.app_video_endTime).setVisibility(visible ? View.VISIBLE : View.GONE);
        viewHelper.findView(R.id.app_video_seekBar).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public int getTrackIndex() {
        return this.trackIndex;
    }

    /**
     * Needs a live mediaPlayer; the id is one of the ids from getAudioTracks.
     */
    public void setAudioTrack(final int trackID) {
        mediaPlayer.setAudioTrack(trackID);
    }

    /**
     * Cycles 0..5 and wraps around: 5 becomes 6, which resets to 0. Example: from 3 (16:9) the
     * next mode is 4 (4:3). The mode is saved before it is applied, so the next playChannel loads
     * it.
     */
    public void toggleAspectRatio() {
        aspectRatioMode += 1;
        loginPrefs = activity.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        loginPrefsEditor = loginPrefs.edit();
        if (aspectRatioMode == 6) {
            aspectRatioMode = 0;
        }
        loginPrefsEditor.putInt("aspect_ratio", aspectRatioMode);
        loginPrefsEditor.apply();
        setAspectRatio(aspectRatioMode, true);
    }

    /**
     * Makes the subtitle surface visible before selecting the SPU track; an id of -1 is what this
     * class uses to switch subtitles off.
     */
    public void setSubtitleTrack(final int trackId) {
        subtitleSurface.setVisibility(View.VISIBLE);
        mediaPlayer.setSpuTrack(trackId);
    }

    /**
     * Hides the video container and shows the status text in its place.
     */
    public void showStatusMessage(String message) {
        viewHelper.findView(R.id.sfView).hide();
        viewHelper.findView(R.id.app_video_status).show();
        viewHelper.findView(R.id.app_video_status_text).setText(message);
    }

    /**
     * Builds the address by concatenation: base "…/movie/", id 42 and extension "mkv" give
     * "…/movie/42.mkv".
     */
    private void playChannel(String mediaUrl, int id, String extension) {
        if (libVlc != null) {
            Media media = new Media(libVlc, Uri.parse(mediaUrl + id + "." + extension));
            mediaPlayer.setMedia(media);
            // Gives up this method's hold on the Media once it has been handed to the player.
            media.release();
            loginPrefs = activity.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
            // Loads the saved aspect mode before playback starts; modes 1 and 2 take effect only
            // on the later Playing event.
            aspectRatioMode = loginPrefs.getInt("aspect_ratio", 3);
            setAspectRatio(aspectRatioMode, false);
            mediaPlayer.play();
        }
    }

    /**
     * percent is the share of the video height dragged since the gesture began, so it is added to
     * a fixed baseline rather than to the current volume.
     */
    private void adjustVolume(float percent) {
        if (volumeBase == -1) {
            volumeBase = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (volumeBase < 0)
                volumeBase = 0;
        }
        hideControls(true);
        // Example: max 15, baseline 6 and percent 0.2 give (int) 3.0 + 6 = 9, shown as 60%.
        // Downward drags give a negative percent and are clamped at 0.
        int volume = (int) (maxVolume * percent) + volumeBase;
        if (volume > maxVolume) {
            volume = maxVolume;
        } else if (volume < 0) {
            volume = 0;
        }
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        double progress = volume * 1d / maxVolume;
        int progressInPercent = (int) (progress * 100);
        String progressText = progressInPercent + "%";
        // Zero volume shows "off" and the muted icon instead of "0%".
        if (progressInPercent == 0) {
            progressText = "off";
        }
        viewHelper.findView(R.id.app_video_volume_icon).setImageResource(progressInPercent == 0 ? R.drawable.ic_volume_off_white_36dp : R.drawable.ic_volume_up_white_36dp);
        viewHelper.findView(R.id.app_video_brightness_box).hide();
        viewHelper.findView(R.id.app_video_volume_box).show();
        viewHelper.findView(R.id.app_video_volume).setText(progressText).show();
    }

    /**
     * Works like adjustVolume, with screenBrightness on a 0..1 scale. Example: baseline 0.5 and
     * percent 0.3 give 0.8, shown as "80%".
     */
    private void adjustBrightness(float percent) {
        if (brightnessLevel < 0) {
            WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
            brightnessLevel = lp.screenBrightness;
            // A negative window brightness means the window follows the system setting, so 0.5 is
            // used as the starting point.
            if (brightnessLevel <= 0) {
                brightnessLevel = 0.50f;
            } else if (brightnessLevel < 0.01f) {
                brightnessLevel = 0.01f;
            }
        }
        Log.d(this.getClass().getSimpleName(), "brightness:" + brightnessLevel + ",percent:" + percent);
        viewHelper.findView(R.id.app_video_volume_box).hide();
        viewHelper.findView(R.id.app_video_brightness_box).show();
        final WindowManager.LayoutParams lpa = activity.getWindow().getAttributes();
        lpa.screenBrightness = brightnessLevel + percent;
        if (lpa.screenBrightness > 1.0f) {
            lpa.screenBrightness = 1.0f;
        } else if (lpa.screenBrightness < 0.01f) {
            // The lower bound of 0.01 keeps the screen from going fully dark.
            lpa.screenBrightness = 0.01f;
        }
        viewHelper.findView(R.id.app_video_brightness).setText(((int) (lpa.screenBrightness * 100)) + "%");
        // The change applies only to this activity's window, not to the system brightness setting.
        activity.getWindow().setAttributes(lpa);

    }

    /**
     * Events go to the gesture detector first. ACTION_UP reaches the reset only when the detector
     * did not consume it, and returning false otherwise lets the box's normal click handling run.
     */
    private void setupTouchListener() {

        videoBox = activity.findViewById(R.id.app_video_box);
        videoBox.setClickable(true);
        videoBox.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event != null) {
                    if (gestureDetector.onTouchEvent(event))
                        return true;
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_UP:
                            resetGestureState();
                            break;
                    }
                }
                return false;

            }
        });

    }

    /**
     * Clears both baselines so the next gesture reads fresh values, and replaces any pending
     * overlay-hide with a new one 500 ms from now.
     */
    private void resetGestureState() {
        volumeBase = -1;
        brightnessLevel = -1f;
        if (gestureStartTime >= 0) {
        }
        uiHandler.removeMessages(4);
        uiHandler.sendEmptyMessageDelayed(4, 500);
    }

    @Override
    public void onSurfacesCreated(IVLCVout vlcVout) {
        // Do nothing
    }

    @Override
    public void onSurfacesDestroyed(IVLCVout vlcVout) {
        // Do nothing
    }

    /**
     * Stops the progress loop and a pending retry, and frees the player while a LibVLC instance
     * exists. Only libVlc is cleared; mediaPlayer keeps its released reference.
     */
    public void release() {
        // progressHandler is null until the first play(), so a release() before then skips this
        // step.
        if (progressHandler != null)
            progressHandler.removeCallbacks(progressRunnable);
        // Without this, a pending retry would call play() again after the player has been
        // released.
        retryHandler.removeCallbacksAndMessages(null);
        // The check uses libVlc because mediaPlayer is created right after it. The order is: stop,
        // unhook the vout callback and views, release the player, then release LibVLC.
        if (libVlc != null) {
            mediaPlayer.stop();
            final IVLCVout vout = mediaPlayer.getVLCVout();
            vout.removeCallback(this);
            vout.detachViews();
            mediaPlayer.release();
            libVlc.release();
            libVlc = null;
        }
    }

    /**
     * Clears the loading and status views and the controls before a retry or the final error
     * message.
     */
    private void resetOverlays() {
        viewHelper.findView(R.id.app_video_loading).hide();
        viewHelper.findView(R.id.app_video_status).hide();
        setTimeDisplayVisible(false);
        hideAllControls();
    }

    /**
     * Stores the new state and updates the views for it; the error state also chooses between
     * retrying and giving up.
     */
    private void applyState(int newState) {
        state = newState;
        if (state == STATE_ERROR) {
            // Copies the current playback arguments into effectively final locals so the delayed
            // retry runnable can use them.
            String fUrl = mediaUrl;
            int fId = channelId;
            String fExt = mediaExtension;
            boolean fPause = pauseOnReady;
            // The first error finds retryCount 0, so up to five replays run before a sixth
            // consecutive error lands here and stops playback for good.
            if (retryCount >= maxRetries) {
                resetOverlays();
                showStatusMessage(activity.getResources().getString(R.string.small_problem));
                release();
                resumeFromSaved = false;
            } else {
                resumeFromSaved = true;
                retryHandler.postDelayed(new Runnable() {
                    public void run() {
                        retryCount += 1;
                        resetOverlays();
                        // The time is read and saved before play() releases this player; the
                        // restarted loop seeks back to it because resumeFromSaved is true.
                        long currentTime = mediaPlayer.getTime();
                        seekTimePrefs = activity.getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);
                        seekTimePrefsEditor = seekTimePrefs.edit();
                        seekTimePrefsEditor.putString("currentSeekTime", String.valueOf(currentTime));
                        seekTimePrefsEditor.apply();
                        ToastHelper.showToast(activity, activity.getResources().getString(R.string.play_back_error) + " (" + retryCount + "/" + maxRetries + ")");
                        play(fUrl, fId, fExt, fPause);
                    }
                }, 3000);
            }
        } else if (state == STATE_OPENING) {
            // Reached from Buffering events, so the spinner appears whenever VLC buffers.
            viewHelper.findView(R.id.app_video_loading).show();
        } else if (state == STATE_PLAYING) {
            // Reaching Playing resets the retry budget.
            retryCount = 0;
            viewHelper.findView(R.id.exo_play).hide();
            viewHelper.findView(R.id.exo_pause).show();
            if (pauseOnReady) {
                viewHelper.findView(R.id.exo_pause).focus();
            }
            viewHelper.findView(R.id.app_video_loading).hide();
        } else if (state == STATE_STOPPED) {
            retryCount = 0;
            viewHelper.findView(R.id.exo_play).hide();
            viewHelper.findView(R.id.exo_pause).show();
            viewHelper.findView(R.id.app_video_loading).hide();
        } else if (state == STATE_PAUSED) {
            viewHelper.findView(R.id.exo_play).show();
            viewHelper.findView(R.id.exo_pause).hide();
            if (pauseOnReady) {
                viewHelper.findView(R.id.exo_play).focus();
            }
            showControls(controlsHideDelay);
        }
    }

    private void updatePlayPauseButtons() {
        // A released player (after the last retry) plays nothing and must not be asked.
        if (libVlc != null && mediaPlayer.isPlaying()) {
            viewHelper.findView(R.id.exo_play).hide();
            viewHelper.findView(R.id.exo_pause).show();
            viewHelper.findView(R.id.exo_pause).focus();
        } else {
            viewHelper.findView(R.id.exo_pause).hide();
            viewHelper.findView(R.id.exo_play).show();
            viewHelper.findView(R.id.exo_play).focus();
        }
    }

    /**
     * Fluent helper that holds the view found by the last findView call. Every operation does
     * nothing when that id is absent from the activity, and one shared instance means each chain
     * must finish before the next findView.
     */
    class ViewHelper {

        private View v;
        private final Activity activity;

        public ViewHelper(Activity activity) {

            this.activity = activity;
        }

        public ViewHelper show() {
            if (v != null)
                v.setVisibility(View.VISIBLE);
            return this;
        }

        public ViewHelper findView(int id) {
            this.v = activity.findViewById(id);
            return this;
        }

        /**
         * Text is set only when the held view is a TextView; other view types are left unchanged.
         */
        public ViewHelper setText(CharSequence text) {
            if (v != null && v instanceof TextView)
                ((TextView) v).setText(text);
            return this;
        }

        public ViewHelper focus() {
            if (v != null) {
                v.requestFocus();
            }
            return this;
        }

        /**
         * instanceof is false for null, so a missing view is skipped here as well.
         */
        public ViewHelper setImageResource(int imgId) {
            if (v instanceof ImageView) {
                ((ImageView) v).setImageResource(imgId);
            }
            return this;
        }

        public ViewHelper hide() {
            if (v != null)
                v.setVisibility(View.GONE);
            return this;
        }

        public ViewHelper setVisibility(int visibility) {
            if (v != null) {
                v.setVisibility(visibility);
            }
            return this;
        }

        public ViewHelper makeInvisible() {
            if (v != null) {
                v.setVisibility(View.INVISIBLE);
            }
            return this;
        }
    }

    /**
     * Turns LibVLC player events into applyState calls and, on the first Playing of a fresh start,
     * chooses the default audio and subtitle tracks.
     */
    private class VlcEventHandler implements MediaPlayer.EventListener {

        private WeakReference<VlcPlayer2> ownerRef;

        VlcEventHandler(VlcPlayer2 owner) {
            this.ownerRef = new WeakReference<>(owner);
        }

        @Override
        public void onEvent(org.videolan.libvlc.VLCEvent event) {
            // The listener is registered on a MediaPlayer, so the events it receives are
            // MediaPlayer.Event instances.
            handleEvent((MediaPlayer.Event) event);
        }

        public void handleEvent(MediaPlayer.Event event) {
            VlcPlayer2 owner = ownerRef.get();
            switch (event.type) {
                case MediaPlayer.Event.Buffering:
                    applyState(STATE_OPENING);
                    break;
                case MediaPlayer.Event.Playing:
                    applyState(STATE_PLAYING);
                    mediaPlayer.setVideoTrackEnabled(true);
                    mediaPlayer.setVideoTitleDisplay(1, 0);
                    // The video track is known now, so Fill and Fit Screen can apply the saved mode.
                    setAspectRatio(aspectRatioMode, false);
                    // On a resumed playback only the saved audio and subtitle delays are
                    // reapplied; track choices stay as VLC picks them.
                    if (resumeFromSaved) {
                        audioDelayPrefs = activity.getSharedPreferences("currentAudioTrackDelay", Context.MODE_PRIVATE);
                        String audioDelay = audioDelayPrefs.getString("currentAudioTrackDelay", "0");
                        // Delays are stored as strings and parsed with Long.parseLong.
                        mediaPlayer.setAudioDelay(Long.parseLong(audioDelay));
                        subtitleDelayPrefs = activity.getSharedPreferences("currentSubtitleTrackDelay", Context.MODE_PRIVATE);
                        String subtitleDelay = subtitleDelayPrefs.getString("currentSubtitleTrackDelay", "0");
                        mediaPlayer.setSpuDelay(Long.parseLong(subtitleDelay));
                    } else {
                        // On a fresh start the first track whose id is not -1 is selected and its
                        // id saved. -1 is the id this class uses to switch subtitles off.
                        MediaPlayer.TrackDescription[] audioTrackList = mediaPlayer.getAudioTracks();
                        MediaPlayer.TrackDescription[] subtitleTrackList = mediaPlayer.getSpuTracks();
                        if (audioTrackList != null) {
                            for (MediaPlayer.TrackDescription track : audioTrackList) {
                                if (track.id != -1) {
                                    mediaPlayer.setAudioTrack(track.id);
                                    audioTrackPrefs = activity.getSharedPreferences("currentAudioTrack", Context.MODE_PRIVATE);
                                    audioTrackPrefsEditor = audioTrackPrefs.edit();
                                    audioTrackPrefsEditor.putString("currentAudioTrack", String.valueOf(track.id));
                                    audioTrackPrefsEditor.apply();
                                    break; // Break after setting the first valid track
                                }
                            }

                        }

                        if (subtitleTrackList != null) {
                            autoStartPrefs = activity.getSharedPreferences("auto_start", Context.MODE_PRIVATE);
                            // The "subtitle_active" preference defaults to true; when it is false,
                            // subtitles are turned off and -1 is saved as the current track.
                            if (autoStartPrefs.getBoolean("subtitle_active", true)) {
                                for (MediaPlayer.TrackDescription track : subtitleTrackList) {
                                    if (track.id != -1) {
                                        mediaPlayer.setSpuTrack(track.id);
                                        subtitlePrefs = activity.getSharedPreferences("currentSubtitleTrack", Context.MODE_PRIVATE);
                                        subtitlePrefsEditor = subtitlePrefs.edit();
                                        subtitlePrefsEditor.putString("currentSubtitleTrack", String.valueOf(track.id));
                                        subtitlePrefsEditor.apply();
                                        break; // Break after setting the first valid track
                                    }
                                }
                            } else {
                                mediaPlayer.setSpuTrack(-1);
                                subtitlePrefs = activity.getSharedPreferences("currentSubtitleTrack", Context.MODE_PRIVATE);
                                subtitlePrefsEditor = subtitlePrefs.edit();
                                subtitlePrefsEditor.putString("currentSubtitleTrack", String.valueOf(-1));
                                subtitlePrefsEditor.apply();
                            }

                        }
                        // Published statically for other code that lists tracks, and only on this
                        // fresh-start path.
                        VlcPlayer2.audioTrackList = mediaPlayer.getAudioTracks();
                        VlcPlayer2.subtitleTrackList = mediaPlayer.getSpuTracks();
                    }
                    break;
                case MediaPlayer.Event.Stopped:
                    Log.d("NSTVlcPlayerVod", "stopped");
                    break;
                case MediaPlayer.Event.EndReached:
                    // The media has finished: no retry, the play button shows again.
                    applyState(STATE_PAUSED);
                    break;
                case MediaPlayer.Event.EncounteredError:
                    applyState(STATE_ERROR);
                    break;
                case MediaPlayer.Event.TimeChanged:
                    // Each time update counts as progress, which keeps the retry counter at 0
                    // while media is playing.
                    applyState(STATE_STOPPED);
                    break;
                case MediaPlayer.Event.PositionChanged:
                    // Only ever set to true in this class.
                    positionChanged = true;
                    Log.d("NSTVlcPlayerVod", "position changed");
                    break;
                case MediaPlayer.Event.SeekableChanged:
                    Log.e("NSTVlcPlayerVod", "seekable changed");
                    break;
                case MediaPlayer.Event.Vout:
                    Log.d("NSTVlcPlayerVod", "vout changed");
                    break;
                case MediaPlayer.Event.ESDeleted:
                    Log.d("NSTVlcPlayerVod", "ESDeleted");
                    break;
                case MediaPlayer.Event.ESSelected:
                    Log.d("NSTVlcPlayerVod", "ESSelected");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Vertical drags on the right half of the screen change volume and on the left half change
     * brightness. Single taps show or hide the controls, and double taps are consumed without any
     * action.
     */
    public class VlcGestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * These flags are fixed at the first scroll of each gesture and then kept until the next
         * onDown.
         */
        private boolean touchStarted;
        private boolean horizontalScroll;
        private boolean rightSide;

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Consumed with no action, so a double tap does not fall through to other handlers.
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Marks a new gesture so that the next scroll decides its direction and side again.
            touchStarted = true;
            return super.onDown(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (e1 == null || e2 == null) {
                // Boolean.parseBoolean(null) returns false, so a scroll with a missing event is
                // not consumed.
                return Boolean.parseBoolean(null);
            } else {
                float mOldX = e1.getX(), mOldY = e1.getY();
                // Distances are measured from the gesture's first event, so they add up over the
                // whole drag; upward movement gives a positive y.
                float y = mOldY - e2.getY();
                float x = mOldX - e2.getX();
                if (touchStarted) {
                    touchStarted = false;
                    // The direction comes from the first scroll step's deltas; horizontal drags
                    // are not handled here.
                    horizontalScroll = Math.abs(distanceX) >= Math.abs(distanceY);
                    // Touch X within the video box is compared with half the display width read in
                    // play().
                    rightSide = mOldX > screenWidth * 0.5f; // 0.5 is the right side
                }
                if (!horizontalScroll) {
                    // Example: a 200 px upward drag on a 1000 px tall surface gives 0.2.
                    float percent = y / videoSurface.getHeight();
                    if (rightSide) {
                        adjustVolume(percent);
                    } else {
                        adjustBrightness(percent);
                    }
                }

                return super.onScroll(e1, e2, distanceX, distanceY);
            }
        }

        /**
         * Shadows the outer hideControls for calls made inside this listener; hideAllControls at
         * the end resets controlsShown.
         */
        public void hideControls(boolean force) {
            if (force || controlsShown) {
                setTimeDisplayVisible(false);
                viewHelper.findView(R.id.app_video_top_box).hide();
                viewHelper.findView(R.id.controls).hide();
                viewHelper.findView(R.id.app_video_fullscreen).makeInvisible();
                viewHelper.findView(R.id.ll_seekbar_time).hide();
                hideAllControls();
            }
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Shows or hides the controls depending on whether the top box is visible, and returns
            // true so the tap is consumed.
            if (controlsShown) {
                hideControls(false);
            } else {
                AppBarLayout appBarLayout = activity.findViewById(R.id.appbar_toolbar);
                LinearLayout topControls = activity.findViewById(R.id.app_video_top_box);
                LinearLayout middleControls = activity.findViewById(R.id.controls);
                LinearLayout seekControls = activity.findViewById(R.id.ll_seekbar_time);
                if (topControls.getVisibility() == View.VISIBLE) {
                    topControls.setVisibility(View.GONE);
                    middleControls.setVisibility(View.GONE);
                    seekControls.setVisibility(View.GONE);
                } else {
                    showControls(controlsHideDelay);
                }
            }
            return true;
        }
    }

}
