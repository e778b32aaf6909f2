/*
 * Plays a network stream with LibVLC inside an Activity and manages the overlay views, gestures
 * and automatic retries around it. initPlayer releases any earlier player, builds a new LibVLC and
 * MediaPlayer, attaches the video and subtitle surfaces, wires the touch gestures and starts the
 * URL built from the remembered url, stream id and suffix. PlayerEventListener turns libVLC events
 * into setPlaybackState calls, which update the play, pause and loading views and, on an error or
 * end of stream, reopen the same stream through initPlayer after 3 s, up to maxRetries times.
 * Overlay hiding runs on three Handlers plus uiHandler, all bound to the constructing thread's
 * Looper. Vertical drags change volume on the right half of the screen and brightness on the left.
 */
package com.cynorix.iptvsmarterstvbox.view.player;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.Uri;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.VLCEvent;

import com.cynorix.iptvsmarterstvbox.miscelleneious.common.ToastHelper;
import com.unloaded.android.R;

/**
 * Registered as the vout callback in initPlayer and removed in releasePlayer; both callback
 * methods are empty.
 */
public class VlcPlayer implements IVLCVout.Callback {
    /**
     * Stay null until a first Playing event that is not a retry fills them, so readers must allow
     * for null.
     */
    public static MediaPlayer.TrackDescription[] audioTrackDescriptions;
    public static MediaPlayer.TrackDescription[] subtitleTrackDescriptions;
    /**
     * A non-null value marks a live player; releasePlayer and playFile both test it, and
     * releasePlayer nulls it together with mediaPlayer.
     */
    public LibVLC libVlc;
    public MediaPlayer mediaPlayer = null;
    /**
     * Created once per VlcPlayer and set again on every new MediaPlayer that initPlayer builds.
     */
    public MediaPlayer.EventListener eventListener = new PlayerEventListener(this);
    /**
     * Taken from the player that initPlayer builds; releasePlayer does not clear it, so
     * surfaceChanged checks mediaPlayer before using it.
     */
    public IVLCVout vlcVout;
    /**
     * The "loginPrefs" file holds "aspect_ratio", which playFile reads and toggleAspectRatio
     * writes.
     */
    SharedPreferences loginPrefs;
    SharedPreferences.Editor loginPrefsEditor;
    private View touchView;
    private GestureDetector gestureDetector;
    private AudioManager audioManager;

    /**
     * hideControls(false) and onSingleTapUp read it; hideOverlay and hideControls clear it.
     */
    private boolean controlsVisible;
    /**
     * Counts retries since the last Playing or TimeChanged event; it is raised inside the delayed
     * retry, so it is only incremented when the retry actually runs.
     */
    public int retryCount = 0;
    /**
     * Set by setPlaybackState when a retry is scheduled, and cleared by the next Playing event or
     * when retries run out.
     */
    public boolean retrying = false;
    private SurfaceView videoSurface;
    private SurfaceHolder keepScreenHolder;
    private TextView infoText;
    /**
     * Measured in pixels by initPlayer; onScroll uses half of it to choose between volume and
     * brightness.
     */
    private int screenWidth;
    private SeekBar seekBar;
    private SurfaceView subtitlesSurface;
    private int listIndex = 0;
    public boolean released = true;
    private Activity activity;
    private ViewHelper viewHelper;
    private boolean fullscreenShown;
    /**
     * While true, showControls leaves the time views and seek bar as they are.
     */
    private boolean overlayLocked = false;
    /**
     * Each of these Handlers is bound to the constructing thread's Looper: overlayHandler carries
     * the 5 s auto-hide, retryHandler the delayed retries and aspectHandler the 3 s hide of the
     * aspect label.
     */
    private Handler overlayHandler;
    private Handler retryHandler;
    private Handler aspectHandler;
    private Handler hideHandler;
    private Runnable hideRunnable;
    /**
     * Milliseconds, passed to showControls from setPlaybackState and onSingleTapUp.
     */
    private int controlsHideDelay = 7000;

    // values for playbackState
    private int stateError = -1;
    private int stateIdle = 0;
    private int stateOpening = 1;
    private int statePlaying = 2;
    private int statePaused = 3;
    private int statePreparing = 4;
    private int stateStopped = 5;
    private int playbackState = stateIdle;
    /**
     * Index into setAspectRatio's modes: 0 best fit, 1 fill, 2 fit screen, 3 16:9, 4 4:3, 5
     * centre; playFile replaces the default 3 with the saved value.
     */
    private int aspectRatioMode = 3;

    // remember loaded content for retrying
    private String mediaUrl;
    private int streamId;
    private String mediaSuffix;
    /**
     * Set from initPlayer's pause argument or setPaused; setPlaybackState uses it only to decide
     * whether to move focus to the play or pause button.
     */
    private boolean paused;

    /**
     * -1 means no brightness drag is in progress; adjustBrightness reads the window value on the
     * first scroll and scheduleHideOverlays sets -1 again when the finger lifts.
     */
    private float brightness = -1;
    private int maxVolume;
    /**
     * With 5, the error text is shown on the error that follows the fifth failed retry.
     */
    private int maxRetries = 5;
    /**
     * -1 works like brightness: no drag in progress, so the next adjustVolume reads the current
     * stream volume as its base.
     */
    private int startVolume = -1;

    private long pendingSeek = -1;

    /**
     * Each of these points to a preferences file named after the single key it stores; the event
     * listener looks them up again each time it uses them.
     */
    private SharedPreferences subtitleDelayPrefs;
    private SharedPreferences audioDelayPrefs;
    private SharedPreferences audioTrackPrefs;
    private SharedPreferences.Editor audioEditor;
    private SharedPreferences subtitlePrefs;
    private SharedPreferences autoStartPrefs;
    private SharedPreferences.Editor subtitleEditor;

    /**
     * Holder of the subtitle surface; initPlayer sets its format and adds surfaceCallback every
     * time it builds a player.
     */
    private SurfaceHolder surfaceHolder;
    /**
     * Only surfaceChanged does work: it passes the new size to the current vout while a player
     * exists; the other two just log.
     */
    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceChanged(SurfaceHolder surfaceholder, int format, int width, int height){
            if (mediaPlayer != null) {
                vlcVout.setWindowSize(width, height);
                Log.d("LIBVLC_PLAYER", "SurfaceHolder.Callback: width: " + width + " height: " + height);
            }
        }
        @Override
        public void surfaceCreated(SurfaceHolder surfaceholder){
            Log.d("LIBVLC_PLAYER", "SurfaceHolder.Callback -> surfaceCreated");
        }
        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceholder){
            Log.d("LIBVLC_PLAYER", "SurfaceHolder.Callback -> surfaceDestroyed");
        }
    };

    // hides the gesture boxes or the controls on request
    private Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Message 4 hides the volume, brightness and fast-forward boxes (scheduleHideOverlays
            // sends it 500 ms after a finger lifts); message 2 hides the controls if
            // controlsVisible is set.
            switch (msg.what) {
                case 4: {
                    viewHelper.findView(R.id.app_video_volume_box).hide();
                    viewHelper.findView(R.id.app_video_brightness_box).hide();
                    viewHelper.findView(R.id.app_video_fastForward_box).hide();
                    break;
                }
                case 2: {
                    hideControls(false);
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Holds one looked-up view at a time: findView replaces it, so every chain must begin with
     * findView, and each setter does nothing when the id is not found in the activity.
     */
    class ViewHelper {
        private final Activity activity;
        private View view;

        public ViewHelper(Activity activity) {
            this.activity = activity;
        }

        public ViewHelper show() {
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }
            return this;
        }

        public ViewHelper findView(int id) {
            view = activity.findViewById(id);
            return this;
        }

        public ViewHelper setText(CharSequence text) {
            if (view != null && view instanceof TextView) {
                ((TextView) view).setText(text);
            }
            return this;
        }

        public ViewHelper requestFocus() {
            if (view != null) {
                view.requestFocus();
            }
            return this;
        }

        public ViewHelper setImageRes(int res) {
            // Only acts when the current view is an ImageView; any other view, or none, is left
            // alone.
            if (view instanceof ImageView) {
                ((ImageView) view).setImageResource(res);
            }
            return this;
        }

        public ViewHelper hide() {
            if (view != null) {
                view.setVisibility(View.GONE);
            }
            return this;
        }

        public ViewHelper setVisibility(int visibility) {
            if (view != null) {
                view.setVisibility(visibility);
            }
            return this;
        }

        public ViewHelper makeInvisible() {
            if (view != null) {
                view.setVisibility(View.INVISIBLE);
            }
            return this;
        }
    }

    /**
     * Only stores the views and creates the Handlers; no LibVLC objects exist until initPlayer
     * runs.
     */
    public VlcPlayer(Activity activity, SurfaceView videoSurface, SurfaceHolder keepScreenHolder, TextView infoText, SeekBar seekBar, SurfaceView subtitlesSurface) {
        this.videoSurface = videoSurface;
        this.keepScreenHolder = keepScreenHolder;
        this.infoText = infoText;
        this.seekBar = seekBar;
        this.activity = activity;
        this.subtitlesSurface = subtitlesSurface;
        overlayHandler = new Handler();
        retryHandler = new Handler();
        aspectHandler = new Handler();
        viewHelper = new ViewHelper(this.activity);

    }

    /**
     * The top box, controls and seek time row appear only while ll_layout_to_hide_1 is GONE, but
     * the channel list and categories are shown in every case and the channel list takes focus.
     */
    public void showControls(int timeout) {
        Log.e("jdfhdghfjhfjk", "hvjkhkfjdgjfdvgl");

        if (activity.findViewById(R.id.ll_layout_to_hide_1).getVisibility() == View.GONE) {
            viewHelper.findView(R.id.app_video_top_box).show();
            viewHelper.findView(R.id.controls).show();
            viewHelper.findView(R.id.ll_seekbar_time).show();
        }

        if (!overlayLocked) {
            setTimeVisible(true);
        }

        if (!fullscreenShown) {
            viewHelper.findView(R.id.app_video_fullscreen).show();
        }

        ListView lv_ch = activity.findViewById(R.id.lv_ch);
        EditText et_search = activity.findViewById(R.id.et_search);
        LinearLayout ll_c = activity.findViewById(R.id.ll_categories_view);
        lv_ch.setVisibility(View.VISIBLE);
        lv_ch.setFocusable(true);
        lv_ch.requestFocus();
        ll_c.setVisibility(View.VISIBLE);

        // Earlier pending auto-hides are not removed here; the first one to fire runs hideOverlay,
        // which clears the rest from overlayHandler.
        overlayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideOverlay();
            }
        }, 5000);

        // Without a player (none yet, or released) the play button is shown.
        updatePlayPauseButtons();
    }

    /**
     * Needs a non-null mediaPlayer, since every mode from 0 to 5 calls it; modes 1 and 2 return
     * early when no video track is known, leaving both the picture and the label unchanged.
     */
    public void setAspectRatio(int aspectRatioMode, boolean showViewText) {
        int width = activity.getWindow().getDecorView().getWidth();
        int height = activity.getWindow().getDecorView().getHeight();
        float localAr = (float) width / height;
        boolean video_rotated;
        final LinearLayout aspectLayout = activity.findViewById(R.id.ll_aspect_ratio);
        final TextView aspectText = activity.findViewById(R.id.app_aspect_ratio_text);
        switch (aspectRatioMode) {
            case 0:
                // Best fit
                aspectText.setText("Best fit");
                mediaPlayer.setAspectRatio(null);
                mediaPlayer.setScale(0);
                break;
            case 1:
                // Fill
                Media.VideoTrack cur_video_track = mediaPlayer.getCurrentVideoTrack();
                if (cur_video_track != null) {
                    // A track rotated by a quarter turn is measured with width and height swapped.
                    video_rotated = cur_video_track.orientation == Media.VideoTrack.Orientation.LeftBottom || cur_video_track.orientation == Media.VideoTrack.Orientation.RightTop;
                    int w = cur_video_track.width;
                    int h = cur_video_track.height;
                    int dw = video_rotated ? h : w;
                    int dh = video_rotated ? w : h;
                    // Converts the stored width to display pixels with integer arithmetic; 720x576
                    // with a sample ratio of 16:15 gives dw = 720 * 16 / 15 = 768.
                    if (cur_video_track.sarNum != cur_video_track.sarDen) {
                        dw = dw * cur_video_track.sarNum / cur_video_track.sarDen;
                    }
                    float vid_ar = (float) dw / (float) dh;
                    float scale = 1;
                    // Scales so that the screen is covered and the overflow is cropped; on a
                    // 1920x1080 window (1.78) a 768x576 video (1.33) gets scale 1920 / 768 = 2.5,
                    // which fills the width and makes the height 1440.
                    if (localAr >= vid_ar) {
                        scale = (float) width / (float) dw;
                    } else {
                        scale = (float) height / (float) dh;
                    }
                    aspectText.setText("Fill");
                    mediaPlayer.setScale(scale);
                    mediaPlayer.setAspectRatio(null);
                } else {
                    return;
                }
                break;
            case 2:
                // Fit Screen
                cur_video_track = mediaPlayer.getCurrentVideoTrack();
                if (cur_video_track != null) {
                    video_rotated = cur_video_track.orientation == Media.VideoTrack.Orientation.LeftBottom || cur_video_track.orientation == Media.VideoTrack.Orientation.RightTop;
                    String ar;
                    // Forces the video to the window's own shape, for example "1920:1080", swapped
                    // for a rotated track; scale 0 lets libVLC fit the result to the window.
                    if (video_rotated) {
                        ar = height + ":" + width;
                    } else {
                        ar = width + ":" + height;
                    }
                    aspectText.setText("Fit Screen");
                    mediaPlayer.setScale(0);
                    mediaPlayer.setAspectRatio(ar);
                } else {
                    return;
                }
                break;
            case 3:
                // 16:9
                aspectText.setText("16:9");
                mediaPlayer.setAspectRatio("16:9");
                mediaPlayer.setScale(0);
                break;
            case 4:
                // 4:3
                aspectText.setText("4:3");
                mediaPlayer.setAspectRatio("4:3");
                mediaPlayer.setScale(0);
                break;
            case 5:
                // centre
                aspectText.setText("Centre");
                // Scale 1 shows the video at its native pixel size, centred, without scaling.
                mediaPlayer.setAspectRatio(null);
                mediaPlayer.setScale(1);
                break;
            default:
                break;
        }

        // Removing earlier callbacks first means each toggle restarts the 3 s before the label
        // hides.
        if (showViewText) {
            aspectLayout.setVisibility(View.VISIBLE);
            aspectHandler.removeCallbacksAndMessages(null);

            aspectHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    aspectLayout.setVisibility(View.GONE);
                }
            }, 3000);
        }
    }

    /**
     * Only stores the flag; the player itself is not paused or resumed here.
     */
    public void setPaused(Boolean paused) {
        this.paused = paused;
    }

    public void setTitle(CharSequence title) {
        viewHelper.findView(R.id.app_video_title).setText(title);
    }

    /**
     * Tears down any existing player first, so calling this again is how a retry reopens the
     * stream; an exception anywhere in setup, including a null url reaching equals, is caught and
     * reported with a toast.
     */
    public void initPlayer(String url, int streamId, String fileType, boolean pause) {
        releasePlayer();
        viewHelper.findView(R.id.sfView).show();
        try {
            // Remember the parameters used for future retries
            this.streamId = streamId;
            mediaSuffix = fileType;
            mediaUrl = url;
            paused = pause;
            ArrayList<String> options = new ArrayList<>();
            // RTSP over TCP, automatic HTTP reconnects and a 2000 ms network cache for the new
            // LibVLC instance.
            options.add("--rtsp-tcp");
            options.add("--http-reconnect");
            options.add("--network-caching=2000");
            libVlc = new LibVLC(activity, options);
            keepScreenHolder.setKeepScreenOn(true);
            mediaPlayer = new MediaPlayer(libVlc);
            mediaPlayer.setEventListener(eventListener);
            surfaceHolder = subtitlesSurface.getHolder();
            surfaceHolder.setFormat(PixelFormat.RGBA_8888);
            // Puts the subtitle surface above the video surface, and the translucent format lets
            // the video show through around the text.
            subtitlesSurface.setZOrderMediaOverlay(true);
            surfaceHolder.setFormat(PixelFormat.TRANSLUCENT);
            surfaceHolder.addCallback(surfaceCallback);

            vlcVout = mediaPlayer.getVLCVout();

            vlcVout.setVideoView(videoSurface);
            DisplayMetrics metrics = new DisplayMetrics();

            activity.getWindowManager().getDefaultDisplay()
                    .getMetrics(metrics);
            // Uses the surface's current size, which is 0x0 if it has not been laid out yet.
            vlcVout.setWindowSize(videoSurface.getWidth(), videoSurface.getHeight());
            Log.d("NSTVlcPlayer", "sheight: " + videoSurface.getHeight() + " swidth: " + videoSurface.getWidth());
            Log.d("NSTVlcPlayer", "sheightT: " + metrics.widthPixels + " swidthH: " + metrics.heightPixels);

            vlcVout.setSubtitlesView(subtitlesSurface);


            vlcVout.addCallback(this);

            // Attached only after the video view, window size and subtitle view are set;
            // releasePlayer detaches them again.
            vlcVout.attachViews();

            screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
            Log.d("NSTVlcPlayer", "swidthHHHH: " + screenWidth);
            audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            assert audioManager != null;
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

            gestureDetector = new GestureDetector(activity, new GestureHandler());
            setupTouchListener();

            // An empty url builds the player and gestures but plays nothing.
            if (!url.equals("")) {
                playFile(url, streamId, fileType);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(activity.getApplicationContext(), "Error creating player!", Toast.LENGTH_LONG).show();
            Log.d("NSTVlcPlayer", "Error creating player");
        }


        hideHandler = new Handler();
        hideRunnable = new Runnable() {
            @Override
            public void run() {
            }
        };

        hideHandler.postDelayed(hideRunnable, 3000);
    }

    /**
     * Does nothing without a LibVLC instance, so it must run after initPlayer has built one.
     */
    private void playFile(String mediaUrl, int streamId, String mediaSuffix) {
        if (libVlc != null) {
            // The stream id is appended to the path: url "a/", stream id 42 and suffix "ts" give
            // "a/42.ts".
            Media media = new Media(libVlc,
                    Uri.parse(mediaUrl + streamId + "." + mediaSuffix));
            mediaPlayer.setMedia(media);
            // setMedia holds its own reference to the media, so the local one is released at once.
            media.release();
            loginPrefs = activity.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
            // The saved mode is applied before play starts, without showing the label; modes 1 and
            // 2 change nothing while no video track is known.
            aspectRatioMode = loginPrefs.getInt("aspect_ratio", 3);
            setAspectRatio(aspectRatioMode, false);
            mediaPlayer.play();
        }
    }

    /**
     * adjustVolume calls this with force true to clear the controls while the volume box is shown;
     * with false it acts only if controlsVisible is set.
     */
    public void hideControls(boolean force) {
        if (force || controlsVisible) {
            setTimeVisible(false);

            viewHelper.findView(R.id.app_video_top_box).hide();
            viewHelper.findView(R.id.controls).hide();
            // The fullscreen button is made invisible, keeping its layout space, while the other
            // views are removed with GONE.
            viewHelper.findView(R.id.app_video_fullscreen).makeInvisible();
            viewHelper.findView(R.id.ll_seekbar_time).hide();


            controlsVisible = false;


            hideOverlay();
        }
    }

    /**
     * Immersive sticky flags on the video surface: status and navigation bars stay hidden, and an
     * edge swipe brings them back only for a moment.
     */
    @SuppressLint("InlinedApi")
    public void hideSystemUi() {
        int flags = View.SYSTEM_UI_FLAG_LOW_PROFILE
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        videoSurface.setSystemUiVisibility(flags);
    }

    /**
     * Gestures are handled only while ll_layout_to_hide_1 is not visible; returning false lets the
     * clickable view keep its normal touch handling.
     */
    private void setupTouchListener() {
        touchView = activity.findViewById(R.id.app_video_box);
        touchView.setClickable(true);
        touchView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {
                LinearLayout llHideViews = activity.findViewById(R.id.ll_layout_to_hide_1);
                if (llHideViews.getVisibility() != View.VISIBLE && event != null) {
                    // A tap is consumed here because onSingleTapUp returns true, so only a lift
                    // that ends a drag reaches scheduleHideOverlays below.
                    if (gestureDetector.onTouchEvent(event)) {
                        return true;
                    }
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_UP:
                            // hide overlays
                            scheduleHideOverlays();
                            break;
                        default:
                            break;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Resetting both start values makes the next drag read fresh volume and brightness, and
     * replacing message 4 hides the gesture boxes 500 ms after the last lift.
     */
    private void scheduleHideOverlays() {
        startVolume = -1;
        brightness = -1;
        if (pendingSeek >= 0) {
        }
        uiHandler.removeMessages(4);
        uiHandler.sendEmptyMessageDelayed(4, 500);
    }

    /**
     * The increment is the share of the surface height dragged since the drag began, applied to
     * the volume captured at its start; with maxVolume 15, start 5 and 0.4, change is 6, volume 11
     * and the label reads 73%.
     */
    private void adjustVolume(float percentageIncrement) {
        if (startVolume == -1) {
            startVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (startVolume < 0)
                startVolume = 0;
        }
        //
        hideControls(true);
        //
        int change = (int) (maxVolume * percentageIncrement);
        int volume = change + startVolume;
        if (volume > maxVolume) {
            volume = maxVolume;
        } else if (volume < 0) {
            volume = 0;
        }
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        // Change both text and image
        int volumePercent = (int) (1.0 * volume / maxVolume * 100);
        String volLevel = volumePercent + "%";
        if (volumePercent == 0)
            volLevel = "off";

        viewHelper.findView(R.id.app_video_volume_icon).setImageRes(volumePercent == 0 ? R.drawable.ic_volume_off_white_36dp : R.drawable.ic_volume_up_white_36dp);
        viewHelper.findView(R.id.app_video_brightness_box).hide();
        viewHelper.findView(R.id.app_video_volume_box).show();
        viewHelper.findView(R.id.app_video_volume).setText(volLevel).show();
    }

    /**
     * A window brightness of 0 or less, including -1 for the system default, starts the drag at
     * 0.5, and small positive values are raised to 0.01; dragging up 30% from 0.5 gives 0.8, shown
     * as 80%.
     */
    private void adjustBrightness(float percentageIncrement) {
        if (brightness < 0) {
            brightness = activity.getWindow().getAttributes().screenBrightness;
            if (brightness <= 0.00f)
                brightness = 0.50f;
            else if (brightness < 0.01f)
                brightness = 0.01f;
        }

        Log.d(this.getClass().getSimpleName(), "brightness:" + brightness + ",percent:" + percentageIncrement);

        viewHelper.findView(R.id.app_video_volume_box).hide();
        viewHelper.findView(R.id.app_video_brightness_box).show();
        WindowManager.LayoutParams lpa = activity.getWindow().getAttributes();
        lpa.screenBrightness = brightness + percentageIncrement;
        // Keeps the window brightness between 0.01 and 1.0.
        if (lpa.screenBrightness > 1.0f)
            lpa.screenBrightness = 1.0f;
        else if (lpa.screenBrightness < 0.01f)
            lpa.screenBrightness = 0.01f;
        viewHelper.findView(R.id.app_video_brightness).setText((int) (lpa.screenBrightness * 100) + "%");
        activity.getWindow().setAttributes(lpa);
    }

    /**
     * Hides the loading and status views, the time views and the overlay; used before each retry
     * and before the final error text.
     */
    private void resetPlaybackUi() {
        viewHelper.findView(R.id.app_video_loading).hide();


        viewHelper.findView(R.id.app_video_status).hide();
        setTimeVisible(false);
        hideOverlay();

    }

    /**
     * Hides sfView, which initPlayer shows again when a new player is built.
     */
    public void showStatusText(String text) {
        viewHelper.findView(R.id.sfView).hide();
        viewHelper.findView(R.id.app_video_status).show();
        viewHelper.findView(R.id.app_video_status_text).setText(text);
    }

    public int getListIndex() {
        return listIndex;
    }

    public void setListIndex(int position) {
        listIndex = position;
    }

    public void setTimeVisible(boolean visible) {
        viewHelper.findView(R.id.app_video_currentTime).setVisibility(visible ? View.VISIBLE : View.GONE);
        viewHelper.findView(R.id.app_video_endTime).setVisibility(visible ? View.VISIBLE : View.GONE);
        viewHelper.findView(R.id.app_video_seekBar).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows one of the two buttons, by whether a player exists and is playing, and gives it focus.
     */
    private void updatePlayPauseButtons() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            viewHelper.findView(R.id.exo_play).hide();
            viewHelper.findView(R.id.exo_pause).show();
            viewHelper.findView(R.id.exo_pause).requestFocus();
        } else {
            viewHelper.findView(R.id.exo_pause).hide();
            viewHelper.findView(R.id.exo_play).show();
            viewHelper.findView(R.id.exo_play).requestFocus();
        }
    }

    /**
     * On error the current url, stream id, suffix and pause flag are copied first, so the delayed
     * retry reopens the stream that failed; with retryCount 0 the retry runs after 3 s, toasts
     * "(1/5)" and calls initPlayer.
     */
    private void setPlaybackState(int state) {
        playbackState = state;

        if (state == stateError) {
            final String retryUrl = mediaUrl;
            final int retryStreamId = streamId;
            final String retrySuffix = mediaSuffix;
            final boolean retryPaused = paused;

            // Retries have run out: the error text replaces the video and the player is released.
            if (retryCount >= maxRetries) {
                // show error.
                resetPlaybackUi();
                showStatusText(activity.getResources().getString(R.string.small_problem));
                releasePlayer();
                retrying = false;
            } else {
                // retrying makes the next Playing event restore the saved delays instead of
                // autoselecting tracks; that event clears it again.
                retrying = true;
                // retry after a short delay, on a handler that hiding the controls does not clear
                retryHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        retryCount++;
                        resetPlaybackUi();
                        ToastHelper.showToast(activity, activity.getResources().getString(R.string.play_back_error) + " (" + retryCount + "/" + maxRetries + ")");
                        initPlayer(retryUrl, retryStreamId, retrySuffix, retryPaused);
                    }
                }, 3000);
            }
        } else if (state == stateOpening) {

            viewHelper.findView(R.id.app_video_loading).show();
        } else if (state == statePlaying) {
            // A stream that reaches playing resets the retry counter, so later failures get a full
            // set of retries again.
            retryCount = 0;

            viewHelper.findView(R.id.exo_play).hide();
            viewHelper.findView(R.id.exo_pause).show();
            // Focus is moved to the pause button only when the paused flag is set.
            if (paused)
                viewHelper.findView(R.id.exo_pause).requestFocus();

            viewHelper.findView(R.id.app_video_loading).hide();

        } else if (state == stateStopped) {
            // TimeChanged arrives repeatedly during playback, so this also resets the retry count
            // and keeps the pause button shown.
            retryCount = 0;
            viewHelper.findView(R.id.exo_play).hide();
            viewHelper.findView(R.id.exo_pause).show();
            viewHelper.findView(R.id.app_video_loading).hide();
        } else if (state == statePaused) {
            viewHelper.findView(R.id.exo_play).show();
            viewHelper.findView(R.id.exo_pause).hide();
            if (paused)
                viewHelper.findView(R.id.exo_play).requestFocus();
            showControls(controlsHideDelay);
        }
    }

    public Boolean isPaused() {
        return paused;
    }

    /**
     * Needs a live mediaPlayer; the id is one of those listed in audioTrackDescriptions.
     */
    public void setAudioTrack(int trackSelected) {
        mediaPlayer.setAudioTrack(trackSelected);
    }

    /**
     * The subtitle surface is made visible before the track changes; id -1 switches subtitles off,
     * as the event listener does.
     */
    public void setSubtitleTrack(int trackSelected) {
        subtitlesSurface.setVisibility(View.VISIBLE);
        mediaPlayer.setSpuTrack(trackSelected);
    }

    public void cancelHide() {
        // Also cancels a scheduled retry: the screen calls this before it opens another stream.
        if (overlayHandler != null) {
            overlayHandler.removeCallbacksAndMessages(null);
            retryHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Hides only the top box, controls and seek time row; the fullscreen button and the channel
     * list are left as they are.
     */
    public void hideOverlay() {
        viewHelper.findView(R.id.app_video_top_box).hide();
        viewHelper.findView(R.id.controls).hide();
        viewHelper.findView(R.id.ll_seekbar_time).hide();


        controlsVisible = false;
        // Clears every callback on overlayHandler, such as the 5 s auto-hide from showControls; a
        // pending retry is on retryHandler and stays.
        overlayHandler.removeCallbacksAndMessages(null);
    }

    // release the player when finished with it
    public void releasePlayer() {
        // Only acts while a LibVLC exists and nulls it and the player afterwards, so repeated
        // calls are harmless and nothing uses the released player.
        if (libVlc != null) {
            // Stops first, then removes the callback and detaches the views, then releases the
            // player before the LibVLC instance it was created from.
            mediaPlayer.stop();
            IVLCVout vout = mediaPlayer.getVLCVout();
            vout.removeCallback(this);
            vout.detachViews();
            mediaPlayer.release();
            libVlc.release();

            libVlc = null;
            mediaPlayer = null;
        }
    }

    /**
     * Cycles modes 0 to 5 and wraps 6 back to 0, so 5 goes to 0; the mode is saved before
     * setAspectRatio runs, so modes 1 and 2 are stored even when they cannot be applied yet.
     */
    public void toggleAspectRatio() {
        aspectRatioMode = aspectRatioMode + 1;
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
     * Required by IVLCVout.Callback; both are left empty.
     */
    @Override
    public void onSurfacesCreated(IVLCVout vout) {
    }

    @Override
    public void onSurfacesDestroyed(IVLCVout vout) {
    }

    /**
     * Sorts each drag into horizontal, which does nothing, or vertical, which changes volume or
     * brightness, and toggles the overlays on a single tap.
     */
    public class GestureHandler extends GestureDetector.SimpleOnGestureListener {

        /**
         * startedOnRight and horizontalScroll are decided once per gesture, on the first scroll
         * after onDown.
         */
        private boolean startedOnRight;
        private boolean horizontalScroll;
        private boolean downSeen;

        /**
         * Inside this class, onSingleTapUp's call to hideControls reaches this method rather than
         * the outer one; hideOverlay clears controlsVisible.
         */
        public void hideControls(boolean force) {
            if (force || controlsVisible) {
                setTimeVisible(false);

                viewHelper.findView(R.id.app_video_top_box).hide();
                viewHelper.findView(R.id.controls).hide();
                viewHelper.findView(R.id.app_video_fullscreen).makeInvisible();
                viewHelper.findView(R.id.ll_seekbar_time).hide();

                hideOverlay();
            }
        }

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            return true;
        }

        @Override
        public boolean onDown(MotionEvent event) {
            // Marks a new gesture so that the next onScroll records its direction and side.
            downSeen = true;
            return super.onDown(event);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (e1 == null || e2 == null) {
                // Boolean.parseBoolean(null) is false, so a scroll without both events is not
                // consumed.
                return Boolean.parseBoolean(null);
            }
            float mOldX = e1.getX(), mOldY = e1.getY();
            // Distances run from the down point, so they are totals rather than per-step; a finger
            // moving from 800 up to 500 gives y = 300, and on a 1000 px surface that is 0.3.
            float y = mOldY - e2.getY();
            float x = mOldX - e2.getX();
            if (downSeen) {
                // Decided from the first scroll step only: if it was at least as wide as it was
                // tall, the rest of the drag does nothing.
                horizontalScroll = Math.abs(distanceX) >= Math.abs(distanceY);
                if (mOldX > screenWidth * 0.5f) {
                    startedOnRight = true;
                } else {
                    startedOnRight = false;
                }
                downSeen = false;
            }
            if (!horizontalScroll) {
                // calculate percentage to change
                float percent = y / videoSurface.getHeight();
                if (startedOnRight) {
                    adjustVolume(percent);
                } else {
                    adjustBrightness(percent);
                }
            }
            // The superclass returns false, so drag moves are never consumed and the lift still
            // reaches scheduleHideOverlays.
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {

            if (controlsVisible) {
                hideControls(false);
            } else {
                ListView lv_ch = activity.findViewById(R.id.lv_ch);
                EditText et_search = activity.findViewById(R.id.et_search);
                LinearLayout ll_c = activity.findViewById(R.id.ll_categories_view);
                AppBarLayout abl = activity.findViewById(R.id.appbar_toolbar);
                LinearLayout topBox = activity.findViewById(R.id.app_video_top_box);
                LinearLayout controls = activity.findViewById(R.id.controls);
                LinearLayout seekbarTime = activity.findViewById(R.id.ll_seekbar_time);


                LinearLayout llHideViews = activity.findViewById(R.id.ll_layout_to_hide_1);
                // Toggles on the top box's real visibility, not on controlsVisible, and does
                // nothing while ll_layout_to_hide_1 is visible.
                if (llHideViews.getVisibility() != View.VISIBLE) {
                    if (topBox.getVisibility() == View.VISIBLE) {
                        topBox.setVisibility(View.GONE);
                        controls.setVisibility(View.GONE);
                        seekbarTime.setVisibility(View.GONE);
                    } else {
                        showControls(controlsHideDelay);
                    }
                }
            }
            // Consuming the tap stops the touch listener before it schedules the gesture-box hide.
            return true;
        }
    }

    /**
     * Holds its VlcPlayer only through a weak reference, but calls the outer instance's methods
     * directly.
     */
    private class PlayerEventListener implements MediaPlayer.EventListener {
        private WeakReference<VlcPlayer> playerRef;

        PlayerEventListener(VlcPlayer player) {
            playerRef = new WeakReference<VlcPlayer>(player);
        }

        @Override
        public void onEvent(VLCEvent event) {
            handleEvent((MediaPlayer.Event) event);
        }

        public void handleEvent(MediaPlayer.Event event) {
            final VlcPlayer player = playerRef.get();
            // Buffering maps to stateOpening, Playing to statePlaying, EndReached and
            // EncounteredError to stateError, and TimeChanged to stateStopped; others are ignored.
            switch (event.type) {
                case MediaPlayer.Event.Buffering:
                    setPlaybackState(stateOpening);
                    break;
                case MediaPlayer.Event.Playing:
                    setPlaybackState(statePlaying);
                    mediaPlayer.setVideoTrackEnabled(true);
                    mediaPlayer.setVideoTitleDisplay(1, 0);
                    if (!retrying) {
                        // autoselect audio and subs
                        MediaPlayer.TrackDescription[] audioTracks = mediaPlayer.getAudioTracks();
                        MediaPlayer.TrackDescription[] spuTracks = mediaPlayer.getSpuTracks();
                        if (audioTracks != null) {
                            for (MediaPlayer.TrackDescription audioTrack : audioTracks) {
                                if (audioTrack.id != -1) {
                                    mediaPlayer.setAudioTrack(audioTrack.id);
                                    audioTrackPrefs = activity.getSharedPreferences("currentAudioTrack",
                                            Context.MODE_PRIVATE);
                                    audioEditor = audioTrackPrefs.edit();
                                    audioEditor.putString("currentAudioTrack", String.valueOf(audioTrack.id));
                                    audioEditor.apply();
                                    break;
                                }
                            }
                        }

                        if (spuTracks != null) {
                            autoStartPrefs = activity.getSharedPreferences("auto_start", Context.MODE_PRIVATE);
                            // A missing "subtitle_active" value counts as true, so the first real
                            // subtitle track is enabled unless the user turned subtitles off;
                            // otherwise -1 turns them off and "-1" is stored.
                            if (autoStartPrefs.getBoolean("subtitle_active", true)) {
                                for (MediaPlayer.TrackDescription spuTrack : spuTracks) {
                                    if (spuTrack.id != -1) {
                                        mediaPlayer.setSpuTrack(spuTrack.id);
                                        subtitlePrefs = activity.getSharedPreferences("currentSubtitleTrack",
                                                Context.MODE_PRIVATE);
                                        subtitleEditor = subtitlePrefs.edit();
                                        subtitleEditor.putString("currentSubtitleTrack", String.valueOf(spuTrack.id));
                                        subtitleEditor.apply();
                                        break;
                                    }
                                }
                            } else {
                                mediaPlayer.setSpuTrack(-1);
                                subtitlePrefs = activity.getSharedPreferences("currentSubtitleTrack",
                                        Context.MODE_PRIVATE);
                                subtitleEditor = subtitlePrefs.edit();
                                subtitleEditor.putString("currentSubtitleTrack", String.valueOf(-1));
                                subtitleEditor.apply();
                            }
                        }
                        // Static, so the track lists are shared by every player instance and
                        // refreshed on each start that is not a retry.
                        audioTrackDescriptions = mediaPlayer.getAudioTracks();
                        subtitleTrackDescriptions = mediaPlayer.getSpuTracks();
                    } else {
                        // restore the saved delays after a retry
                        audioDelayPrefs = activity.getSharedPreferences("currentAudioTrackDelay", Context.MODE_PRIVATE);
                        // Delays are stored as strings and default to "0", which means no delay;
                        // libVLC takes them in microseconds.
                        String currentAudioDelay = audioDelayPrefs.getString("currentAudioTrackDelay", "0");
                        mediaPlayer.setAudioDelay(Long.parseLong(currentAudioDelay));

                        subtitleDelayPrefs = activity.getSharedPreferences("currentSubtitleTrackDelay", Context.MODE_PRIVATE);
                        String currentSubtitleDelay = subtitleDelayPrefs.getString("currentSubtitleTrackDelay", "0");
                        mediaPlayer.setSpuDelay(Long.parseLong(currentSubtitleDelay));
                        // Cleared here, so only the first Playing event after a retry restores the
                        // delays; later ones autoselect tracks again.
                        retrying = false;
                    }
                    break;
                // A stream that ends is reopened in the same way as one that fails, up to
                // maxRetries times.
                case MediaPlayer.Event.EndReached:
                case MediaPlayer.Event.EncounteredError:
                    setPlaybackState(stateError);
                    break;
                case MediaPlayer.Event.TimeChanged:
                    setPlaybackState(stateStopped);
                    break;
                default:
                    break;
            }
        }
    }
}
