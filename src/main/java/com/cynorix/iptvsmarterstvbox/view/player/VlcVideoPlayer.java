/*
 * Plays a network stream through LibVLC into a video SurfaceView, with a transparent subtitle
 * surface layered above it, and drives the hosting activity's playback overlay. startPlayer
 * releases any earlier player, builds a new LibVLC and MediaPlayer, attaches the surfaces,
 * installs touch gestures and starts the address that playUrl builds. Player events pass through
 * PlayerEventListener into onStateChanged. That method updates the play, pause, loading and status
 * views, and after an error it restarts the same address with startPlayer, up to maxRetries times.
 * Vertical swipes change the music volume or the window brightness, and shown controls hide again
 * after a delay.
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
import org.videolan.libvlc.VLCEvent;

import com.cynorix.iptvsmarterstvbox.miscelleneious.common.ToastHelper;
import com.unloaded.android.R;

/**
 * Registered as a video-output callback in startPlayer and removed again in releasePlayer; both of
 * its surface callbacks have empty bodies.
 */
public class VlcVideoPlayer implements IVLCVout.Callback {
    /**
     * A new instance is created by each startPlayer call. releasePlayer releases it but does not
     * clear this field.
     */
    public MediaPlayer mediaPlayer = null;
    /** Null while no player can be used: before the first start, and once releasePlayer ran. */
    public LibVLC libVlc;
    public IVLCVout vlcVout;
    /**
     * One listener instance is shared by every MediaPlayer that startPlayer creates.
     */
    public MediaPlayer.EventListener eventListener = new PlayerEventListener(this);
    public boolean ready = true;
    /**
     * These are static, so they hold the track lists from the most recent Playing event that was
     * not a retry, across all instances.
     */
    public static MediaPlayer.TrackDescription[] audioTracks;
    public static MediaPlayer.TrackDescription[] spuTracks;


    private Activity activity;
    private Runnable initRunnable;
    private Handler initHandler;
    /**
     * This is the number of milliseconds the controls stay up when showControls is called from a
     * tap or from a paused or ended state.
     */
    private int controlsDelay = 7000;
    /**
     * These are the integer codes that onStateChanged branches on; currentState keeps the last
     * code passed in.
     */
    private int stateError = -1;
    private int stateIdle = 0;
    private int stateBuffering = 1;
    private int statePlaying = 2;
    private int statePaused = 3;
    private int stateEnded = 4;
    private int stateStopped = 5;
    private int currentState = stateIdle;
    /**
     * This value comes from startPlayer and is carried into each retry. When it is true, the shown
     * play or pause button takes focus on a state change.
     */
    private boolean paused;



    /**
     * It is incremented just before each restart and cleared on Playing and on time updates. With
     * maxRetries at 5, the sixth consecutive error gives up instead of retrying.
     */
    public int retryCount = 0;
    private int maxRetries = 5;
    /**
     * Set when an error schedules a retry, and cleared only when retries run out. While it is
     * true, Playing re-applies the saved delays instead of choosing tracks.
     */
    public boolean retrying = false;


    private boolean seekBarVisible = false;
    /**
     * hideControls and hideControlsNow clear this flag. hideControls(false) acts only while the
     * flag is true.
     */
    private boolean controlsVisible;
    private boolean fullscreenVisible;

    private View videoBox;

    private SurfaceView subtitlesSurface;
    private SurfaceHolder subtitlesHolder;
    private Handler controlsHandler;
    private Handler retryHandler;
    private Handler aspectHandler;

    /**
     * The caller stores and reads this value; playback does not use it.
     */
    private int listIndex = 0;

    private AudioManager audioManager;
    public boolean initialized = false;

    /**
     * Runs on the main looper. Message 2 hides the controls, and message 4 hides the volume,
     * brightness and fast-forward boxes; onGestureEnd posts message 4 500 ms after a finger lifts.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    hideControls(false);
                    break;
                case 4:
                    viewChain.findView(R.id.app_video_volume_box).hide();
                    viewChain.findView(R.id.app_video_brightness_box).hide();
                    viewChain.findView(R.id.app_video_fastForward_box).hide();
                    break;
            }
        }
    };
    /**
     * A value of -1 means no baseline has been captured for the current swipe. onGestureEnd resets
     * both this and startVolume, so each swipe measures from the value in effect when it began.
     */
    private float brightness = -1.0f;
    private int startVolume = -1;
    private long seekTime = -1;
    private GestureDetector gestureDetector;
    public boolean endReached = false;

    /**
     * The mode runs from 0 to 5 as handled by setAspectRatio, and 3 (16:9) is the default. playUrl
     * reloads it from "aspect_ratio" in loginPrefs.
     */
    private int aspectRatioMode = 3;

    private int maxVolume;
    /**
     * startPlayer sets this to the display width in pixels; onScroll splits the screen at half of
     * it to choose between volume and brightness.
     */
    private int screenWidth;
    private ViewChain viewChain;
    private SurfaceView videoSurface;
    private SurfaceHolder screenHolder;
    private TextView statusText;
    private SeekBar seekBar;
    /**
     * These are the parts of the last address passed to startPlayer; onStateChanged copies them so
     * that a retry replays the same stream.
     */
    private int mediaStreamId;
    private String mediaSuffix;
    private String mediaUrl;
    private SharedPreferences subtitlePrefs;
    private SharedPreferences audioTrackPrefs;
    private SharedPreferences subtitleDelayPrefs;
    private SharedPreferences audioDelayPrefs;
    private SharedPreferences seekTimePrefs;
    private SharedPreferences autoStartPrefs;
    private SharedPreferences.Editor subtitleEditor;
    private SharedPreferences.Editor audioTrackEditor;
    private SharedPreferences.Editor seekTimeEditor;

    SharedPreferences loginPrefs;
    SharedPreferences.Editor loginEditor;

    /**
     * Only the views are stored here, and nothing plays until startPlayer. The no-argument
     * Handlers bind to the calling thread's looper, so construction needs a thread that has one,
     * such as the UI thread.
     */
    public VlcVideoPlayer(Activity activity, SurfaceView videoView, SurfaceHolder mholder, TextView statusText, SeekBar seekBar, SurfaceView subtitlesSurface) {
        this.videoSurface = videoView;
        this.screenHolder = mholder;
        this.statusText = statusText;
        this.seekBar = seekBar;
        this.activity = activity;
        this.subtitlesSurface = subtitlesSurface;

        controlsHandler = new Handler();
        retryHandler = new Handler();
        aspectHandler = new Handler();
        viewChain = new ViewChain(activity);

    }

    /**
     * Maps each libVLC player event to a state code for onStateChanged; the Playing event also
     * selects tracks or restores delays.
     */
    private class PlayerEventListener implements MediaPlayer.EventListener {
        private WeakReference<VlcVideoPlayer> outerRef;

        PlayerEventListener(VlcVideoPlayer outerRef) {
            this.outerRef = new WeakReference<>(outerRef);
        }

        public void handleEvent(MediaPlayer.Event event) {
            VlcVideoPlayer outerVlcPlayer = outerRef.get();
            switch (event.type) {
                // The end of the stream is not an error: the play button shows again, and nothing
                // is retried.
                case MediaPlayer.Event.EndReached:
                    onStateChanged(stateEnded);
                    break;
                // An error takes the retry path in onStateChanged.
                case MediaPlayer.Event.EncounteredError:
                    onStateChanged(stateError);
                    break;

                case MediaPlayer.Event.Buffering:
                    onStateChanged(stateBuffering);
                    break;
                // Video output and the aspect mode are applied again here, because the video track
                // becomes known only now.
                case MediaPlayer.Event.Playing:
                    onStateChanged(statePlaying);


                    mediaPlayer.setVideoTrackEnabled(true);
                    mediaPlayer.setVideoTitleDisplay(1, 0);
                    setAspectRatio(aspectRatioMode, false);

                    // On a restart, the tracks are not chosen again. Only the delays stored as
                    // strings are parsed and applied, with "0" as the default; a stored value that
                    // is not a decimal long makes parseLong throw.
                    if (retrying) {
                        audioDelayPrefs = activity.getSharedPreferences("currentAudioTrackDelay", Context.MODE_PRIVATE);
                        mediaPlayer.setAudioDelay(Long.parseLong(audioDelayPrefs.getString("currentAudioTrackDelay", "0")));
                        subtitleDelayPrefs = activity.getSharedPreferences("currentSubtitleTrackDelay", Context.MODE_PRIVATE);
                        mediaPlayer.setSpuDelay(Long.parseLong(subtitleDelayPrefs.getString("currentSubtitleTrackDelay", "0")));
                    } else {
                        // On the first playback, the first track whose id is not -1 is chosen, and
                        // its id is saved. Id -1 is the same value used below to switch subtitles
                        // off.
                        MediaPlayer.TrackDescription[] audioTracks = mediaPlayer.getAudioTracks();
                        MediaPlayer.TrackDescription[] subtitleTracks = mediaPlayer.getSpuTracks();
                        if (audioTracks != null) {
                            for (MediaPlayer.TrackDescription description : audioTracks) {
                                if (description.id != -1) {
                                    mediaPlayer.setAudioTrack(description.id);
                                    audioTrackPrefs = activity.getSharedPreferences("currentAudioTrack", Context.MODE_PRIVATE);
                                    audioTrackEditor = audioTrackPrefs.edit();
                                    audioTrackEditor.putString("currentAudioTrack", String.valueOf(description.id));
                                    audioTrackEditor.apply();
                                    break;
                                }
                            }
                        }

                        // Subtitles are considered only if the player reports a list. The
                        // "subtitle_active" flag in auto_start, true by default, decides between
                        // the first real track and -1, and the choice is saved in either case.
                        if (subtitleTracks != null) {
                            autoStartPrefs = activity.getSharedPreferences("auto_start", Context.MODE_PRIVATE);
                            if (autoStartPrefs.getBoolean("subtitle_active", true)) {
                                for (MediaPlayer.TrackDescription description : subtitleTracks) {
                                    if (description.id != -1) {
                                        mediaPlayer.setSpuTrack(description.id);
                                        subtitlePrefs = activity.getSharedPreferences("currentSubtitleTrack", Context.MODE_PRIVATE);
                                        subtitleEditor = subtitlePrefs.edit();
                                        subtitleEditor.putString("currentSubtitleTrack", String.valueOf(description.id));
                                        subtitleEditor.apply();
                                        break;
                                    }
                                }
                            } else {
                                mediaPlayer.setSpuTrack(-1);
                                subtitlePrefs = activity.getSharedPreferences("currentSubtitleTrack", Context.MODE_PRIVATE);
                                subtitleEditor = subtitlePrefs.edit();
                                subtitleEditor.putString("currentSubtitleTrack", String.valueOf(-1));
                                subtitleEditor.apply();
                            }
                        }

                        // These static arrays are refreshed only after a non-retry selection.
                        VlcVideoPlayer.audioTracks = mediaPlayer.getAudioTracks();
                        VlcVideoPlayer.spuTracks = mediaPlayer.getSpuTracks();
                    }
                    break;

                // Time updates go to the stateStopped branch, which, like Playing, clears
                // retryCount, shows the pause button and hides the spinner.
                case MediaPlayer.Event.TimeChanged:
                    onStateChanged(stateStopped);
                    break;

                // Any position update sets this flag, and nothing in this class clears it.
                case MediaPlayer.Event.PositionChanged:
                    endReached = true;
                    break;
            }
        }

        @Override
        public void onEvent(VLCEvent vlcEvent) {
            handleEvent((MediaPlayer.Event) vlcEvent);
        }
    }

    /**
     * Inside this listener, calls to hideControls resolve to its own method below, not to the
     * outer one.
     */
    public class PlayerGestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * The swipe direction and screen side are fixed on the first scroll step after each
         * touch-down and are kept for the rest of that gesture.
         */
        private boolean isHorizontal;
        private boolean isRightSide;
        private boolean downPending;

        /**
         * Unlike the outer method, this one does not clear controlsVisible itself and relies on
         * hideControlsNow to do so.
         */
        public void hideControls(boolean force) {
            if (force || controlsVisible) {
                setSeekBarVisible(false);
                viewChain.findView(R.id.app_video_top_box).hide();
                viewChain.findView(R.id.controls).hide();

                viewChain.findView(R.id.app_video_fullscreen).makeInvisible();
                viewChain.findView(R.id.ll_seekbar_time).hide();
                hideControlsNow();
            }
        }

        /**
         * Returning true consumes double taps, so they do nothing.
         */
        @Override
        public boolean onDoubleTap(MotionEvent e) {

            return true;
        }

        /**
         * Makes the next onScroll decide direction and side once for this gesture.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            downPending = true;
            return super.onDown(e);
        }
        /**
         * When the flag says the controls are hidden, the actual visibility of the top box decides
         * the action. If the box is visible, the three layouts are hidden directly; otherwise
         * showControls shows them for controlsDelay.
         */
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (controlsVisible) {
                hideControls(false);

            } else {
                AppBarLayout toolbar = activity.findViewById(R.id.appbar_toolbar);
                LinearLayout topBox = activity.findViewById(R.id.app_video_top_box);
                LinearLayout controls = activity.findViewById(R.id.controls);
                LinearLayout seekBarTimeLayout = activity.findViewById(R.id.ll_seekbar_time);
                if (topBox.getVisibility() == View.VISIBLE) {
                    topBox.setVisibility(View.GONE);
                    controls.setVisibility(View.GONE);
                    seekBarTimeLayout.setVisibility(View.GONE);
                } else {
                    showControls(controlsDelay);

                }
            }

            return true;
        }
        // Vertical scroll adjusts volume on the right half and brightness on the left half
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // y is measured from the start of the gesture, not per step, and is positive for an
            // upward move. For example, a 300 px upward drag on a 1000 px surface gives 0.3, and
            // that offset applies to the baseline captured once. Horizontal gestures are
            // classified but have no effect.
            if (e1 == null || e2 == null) return false;
            float mOldX = e1.getX();
            float y = (e1.getY() - e2.getY());
            float x = mOldX - e2.getX();
            if (downPending) {
                isHorizontal = Math.abs(distanceX) >= Math.abs(distanceY);
                isRightSide = mOldX > (screenWidth * 0.5f);
                downPending = false;
            }
            if (!isHorizontal) {
                float scrollPercentage = (y) / videoSurface.getHeight();
                if (isRightSide) {// Right Screen for Volume
                    adjustVolume(scrollPercentage);
                } else {
                    // Left Screen for Brightness
                    adjustBrightness(scrollPercentage);
                }
            }
            return super.onScroll(e1, e2, distanceX, distanceY);
        }
    }

    /**
     * The baseline is read once per swipe. A window value of 0 or below, such as the -1 of "no
     * override", becomes 0.5. The result is the baseline plus percent, clamped to 0.01–1. For
     * example, 0.5 + 0.3 shows "80%", and 0.5 − 0.7 clamps to 0.01 and shows "1%".
     */
    private void adjustBrightness(float percent) {
        if (brightness < 0) {
            brightness = activity.getWindow().getAttributes().screenBrightness;
            if (brightness <= 0) {
                brightness = 0.50f;
            } else if (brightness < 0.01f) {
                brightness = 0.01f;
            }
        }
        Log.d(this.getClass().getSimpleName(), "brightness:" + brightness + ",percent:" + percent);
        // Only one indicator box is visible at a time; adjustVolume does the reverse.
        viewChain.findView(R.id.app_video_volume_box).hide();
        viewChain.findView(R.id.app_video_brightness_box).show();
        WindowManager.LayoutParams lpa = activity.getWindow().getAttributes();
        lpa.screenBrightness = brightness + (percent);
        if (lpa.screenBrightness > 1.0f) {
            lpa.screenBrightness = 1.0f;
        } else if (lpa.screenBrightness < 0.01f) {
            lpa.screenBrightness = 0.01f;
        }
        viewChain.findView(R.id.app_video_brightness).setText(((int) (lpa.screenBrightness * 100)) + "%");
        activity.getWindow().setAttributes(lpa);
    }

    /**
     * Hides the sfView view behind the message; startPlayer shows sfView again.
     */
    private void showStatusText(String text) {
        viewChain.findView(R.id.sfView).hide();
        viewChain.findView(R.id.app_video_status).show();
        viewChain.findView(R.id.app_video_status_text).setText(text);
    }

    /**
     * The address is prefix + number + "." + suffix. For example, "…/" with 42 and "mkv" gives
     * "…/42.mkv". startPlayer passes its streamId argument as this number.
     */
    private void playUrl(String urlPrefix, int streamId, String suffix) {
        if (libVlc != null) {
            // The player keeps its own reference to the media, so the local Media is released
            // right after setMedia.
            Media mediaObject = new Media(libVlc, Uri.parse(urlPrefix + streamId + "." + suffix));
            mediaPlayer.setMedia(mediaObject);
            mediaObject.release();

            loginPrefs = activity.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
            aspectRatioMode = loginPrefs.getInt("aspect_ratio", 3);
            // This is applied before play(), and again on Playing, since modes 1 and 2 return
            // without change while no video track is reported.
            setAspectRatio(aspectRatioMode, false);
            mediaPlayer.play();
        }
    }

    /**
     * The music-stream volume is captured once per swipe, and the change is percent × maxVolume
     * steps, truncated. For example, with a maximum of 15 and a start of 6, a swipe of 0.3 gives 4
     * + 6 = 10, which shows "66%". A swipe of −0.5 gives −7 + 6 = −1, which clamps to 0 and shows
     * "off" with the muted icon.
     */
    private void adjustVolume(float percent) {
        if (startVolume == -1) {
            startVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (startVolume < 0) startVolume = 0;
        }

        // The controls are forced hidden so that they do not cover the volume box.
        hideControls(true);
        int index = (int) (percent * maxVolume) + startVolume;
        if (index > maxVolume) {
            index = maxVolume;
        } else if (index < 0) {
            index = 0;
        }
        // Flag 0 changes the volume without showing the system volume panel.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, index, 0);
        int volumePercent = (int) ((index * 1.0 / maxVolume) * 100);
        String text = volumePercent + "%";
        if (volumePercent == 0) {
            text = "off";
        }
        viewChain.findView(R.id.app_video_volume_icon).setImageResource(volumePercent == 0 ? R.drawable.ic_volume_off_white_36dp : R.drawable.ic_volume_up_white_36dp);
        viewChain.findView(R.id.app_video_brightness_box).hide();
        viewChain.findView(R.id.app_video_volume_box).show();
        viewChain.findView(R.id.app_video_volume).setText(text).show();
    }

    /**
     * Every state records currentState. Only error, buffering, playing, time (stopped), paused and
     * ended have view effects here.
     */
    private void onStateChanged(int newState) {
        currentState = newState;
        if (newState == stateError) {
            // The address parts and the paused flag are copied into finals for the delayed
            // runnable.
            final String url = mediaUrl;
            final int streamId = mediaStreamId;
            final String suffix = mediaSuffix;
            final boolean pause = paused;
            // When retries are exhausted, the overlay is cleared, the problem message is shown,
            // and the player is released, which also drops any retry still waiting.
            if (retryCount >= maxRetries) {
                hideOverlay();
                showStatusText(activity.getResources().getString(R.string.small_problem));
                releasePlayer();
                retrying = false;
            }else {
                retrying = true;
                // The retry has its own handler, so hiding the controls while it waits does not
                // cancel it; releasePlayer does.
                retryHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The counter is incremented before the toast, so the first retry reads
                        // "(1/5)". The position is read from the old player before startPlayer
                        // releases it and is stored as a string under "currentSeekTime".
                        retryCount++;
                        hideOverlay();

                        long seekToTime = mediaPlayer.getTime();
                        seekTimePrefs = activity.getSharedPreferences("currentSeekTime", Context.MODE_PRIVATE);
                        seekTimeEditor = seekTimePrefs.edit();
                        seekTimeEditor.putString("currentSeekTime", String.valueOf(seekToTime));
                        seekTimeEditor.apply();
                        ToastHelper.showToast(activity,activity.getResources().getString(R.string.play_back_error) + "(" + retryCount + "/" + maxRetries + ")");
                        startPlayer(url, streamId, suffix, pause);
                    }
                }, 3000);
            }
        } else if (newState == stateBuffering) {
            // The spinner stays up until a Playing event or a time update hides it.
            viewChain.findView(R.id.app_video_loading).show();
        } else if (newState == statePlaying) {
            // Successful playback gives a later failure the full five retries again.
            retryCount = 0;

            viewChain.findView(R.id.exo_play).hide();
            viewChain.findView(R.id.exo_pause).show();
            if (paused) {
                viewChain.findView(R.id.exo_pause).requestFocus();
            }
            viewChain.findView(R.id.app_video_loading).hide();
        } else if (newState == stateStopped) {
            retryCount = 0;
            viewChain.findView(R.id.exo_play).hide();
            viewChain.findView(R.id.exo_pause).show();
            viewChain.findView(R.id.app_video_loading).hide();
        } else if (newState == statePaused || newState == stateEnded) {
            viewChain.findView(R.id.exo_play).show();
            viewChain.findView(R.id.exo_pause).hide();
            if (paused) {
               viewChain.findView(R.id.exo_play).requestFocus();
            }
            showControls(controlsDelay);
        }
    }

    /**
     * startPlayer calls this each time, replacing the touch listener on app_video_box.
     */
    private void setupGestures() {
        videoBox = activity.findViewById(R.id.app_video_box);
        videoBox.setClickable(true);
        videoBox.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event != null) {
                    // Events go to the gesture detector first; only an up event it does not
                    // consume reaches onGestureEnd.
                    if (gestureDetector.onTouchEvent(event)) return true;
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_UP:
                            onGestureEnd();
                    }
                }
                return false;
            }
        });
    }

    /**
     * Clears the volume and brightness baselines. The pending message 4 is removed before a new
     * one is posted, so the indicator boxes hide 500 ms after the last lift.
     */
    private void onGestureEnd() {
        startVolume = -1;
        brightness = -1;
        if (seekTime >= 0) {
        }
        uiHandler.removeMessages(4);
        uiHandler.sendEmptyMessageDelayed(4, 500);
    }

    /**
     * Clears the spinner, the status box, the seek bar and the main controls; it is used before a
     * retry and before giving up.
     */
    private void hideOverlay() {
        viewChain.findView(R.id.app_video_loading).hide();
        viewChain.findView(R.id.app_video_status).hide();
        setSeekBarVisible(false);
        hideControlsNow();
    }

    /**
     * Reads the live player state and moves focus to whichever of the two buttons is shown.
     */
    private void updatePlayPauseButton() {
        if (mediaPlayer.isPlaying()) {
            viewChain.findView(R.id.exo_play).hide();
            viewChain.findView(R.id.exo_pause).show();
            viewChain.findView(R.id.exo_pause).requestFocus();
        } else {
            viewChain.findView(R.id.exo_pause).hide();
            viewChain.findView(R.id.exo_play).show();
            viewChain.findView(R.id.exo_play).requestFocus();
        }
    }

    @SuppressLint("InlinedApi")
    public void hideSystemUi() {
        // Immersive sticky mode lets the system bars appear briefly on an edge swipe and hide
        // again by themselves.
        videoSurface.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LOW_PROFILE
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        );
    }

    /**
     * Shows the top box, the controls, the time row, the seek-bar views and the fullscreen button,
     * and syncs the play or pause button.
     */
    public void showControls(int timeout) {
        Log.e("jdfhdghfjhfjk","hvjkhkfjdgjfdvgl");
        viewChain.findView(R.id.app_video_top_box).show();
        viewChain.findView(R.id.controls).show();
        viewChain.findView(R.id.ll_seekbar_time).show();
        if (!seekBarVisible) {
            setSeekBarVisible(true);
        }
        if (!fullscreenVisible) {
           viewChain.findView(R.id.app_video_fullscreen).show();
        }
        // Hides the controls timeout ms after they are last shown; an earlier hide is dropped.
        controlsHandler.removeCallbacksAndMessages(null);
        controlsHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideControlsNow();
            }
        }, timeout);
        updatePlayPauseButton();
    }

    /**
     * The size comes from the window's decor view, which is 0 × 0 before layout. Scale 0 lets
     * libVLC fit the video to the surface. A type outside 0–5 changes nothing, but the overlay
     * still shows its previous text.
     */
    public void setAspectRatio(int type, boolean overlay) {
        int videoWidth, videoHeight;
        int screenWidth = activity.getWindow().getDecorView().getWidth();
        int screenHeight = activity.getWindow().getDecorView().getHeight();
        LinearLayout overlayLayout = activity.findViewById(R.id.ll_aspect_ratio);
        TextView overlayText = activity.findViewById(R.id.app_aspect_ratio_text);

        Media.VideoTrack vt;
        switch (type) {
            case 0:
                // BEST FIT
                overlayText.setText("Best fit");
                mediaPlayer.setAspectRatio(null);
                mediaPlayer.setScale(0);
                break;
            case 1:
                // FILL SCREEN
                vt = mediaPlayer.getCurrentVideoTrack();
                if (vt != null) {
                    // For a track stored rotated by 90 degrees, width and height are swapped
                    // before any ratio is computed.
                    boolean videoSwapped = vt.orientation == Media.VideoTrack.Orientation.LeftBottom || vt.orientation == Media.VideoTrack.Orientation.RightTop;
                    videoWidth = vt.width;
                    videoHeight = vt.height;
                    float newWidth;
                    if (videoSwapped) {
                        newWidth = videoHeight;
                        videoHeight = videoWidth;
                        videoWidth = (int) newWidth;
                    }
                    if (vt.sarNum != vt.sarDen) {
                        // Applies the sample aspect ratio with integer arithmetic. For example, a
                        // width of 720 with a ratio of 16:15 becomes 768.
                        newWidth = videoWidth * vt.sarNum / vt.sarDen;
                        videoWidth = (int) newWidth;
                    }
                    // The scale is chosen so that the video covers the screen. For a 1920 × 1080
                    // screen and a 768 × 576 video, the screen ratio of 1.78 is at least 1.33, so
                    // the scale is 1920/768 = 2.5, and the 1440 px height is cropped to 1080.
                    float scale = ((float) screenWidth / screenHeight >= (float) videoWidth / videoHeight) ? (float) screenWidth / videoWidth : (float) screenHeight / videoHeight;
                    overlayText.setText("Fill");
                    mediaPlayer.setScale(scale);
                    mediaPlayer.setAspectRatio(null);
                } else {
                    return;
                }
                break;
            case 2:
                // FIT SCREEN
                vt = mediaPlayer.getCurrentVideoTrack();
                if (vt != null) {
                    int videoRotation = vt.orientation == Media.VideoTrack.Orientation.LeftBottom || vt.orientation == Media.VideoTrack.Orientation.RightTop ? 90 : 0;
                    overlayText.setText("Fit Screen");
                    mediaPlayer.setScale(0);
                    // The screen's own ratio is forced on the video, swapped for rotated tracks,
                    // so the picture is stretched to fill the screen without cropping.
                    mediaPlayer.setAspectRatio(videoRotation == 0 ? screenWidth + ":" + screenHeight : screenHeight + ":" + screenWidth);
                } else {
                    return;
                }
                break;
            case 3:
                overlayText.setText("16:9");
                mediaPlayer.setAspectRatio("16:9");
                mediaPlayer.setScale(0);
                break;

            case 4:
                overlayText.setText("4:3");
                mediaPlayer.setAspectRatio("4:3");
                mediaPlayer.setScale(0);
                break;

            case 5:
                overlayText.setText("Centre");
                mediaPlayer.setAspectRatio(null);
                // Scale 1 shows the video at its native pixel size.
                mediaPlayer.setScale(1);
        }
        // Each call restarts the 3-second hide, so repeated toggles keep the label up.
        if (overlay) {
            overlayLayout.setVisibility(View.VISIBLE);
            aspectHandler.removeCallbacksAndMessages(null);
            aspectHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    overlayLayout.setVisibility(View.GONE);
                }
            }, 3000);
        }
    }

    /**
     * Only the stored flag changes; playback is not paused here.
     */
    public void setPaused(Boolean value) {
        paused = value;
    }

    public void setTitle(CharSequence value) {
        viewChain.findView(R.id.app_video_title).setText(value);
    }

    /**
     * Any earlier player is torn down before the new one is built, and the address parts are
     * recorded for retries. An empty url sets the player up without playing. A null url throws
     * inside the try and ends in the error toast.
     */
    public void startPlayer(String url, int streamId, String suffix, boolean paused) {
        releasePlayer();
        viewChain.findView(R.id.sfView).show();

        try {
            mediaStreamId = streamId;
            mediaSuffix = suffix;
            mediaUrl = url;

            this.paused = paused;

            ArrayList<String> options = new ArrayList<>();
            // RTSP is carried over TCP, HTTP streams reconnect, and 2000 ms of network caching is
            // used.
            options.add("--rtsp-tcp");
            options.add("--http-reconnect");
            options.add("--network-caching=2000");

            libVlc = new LibVLC(activity, options);
            screenHolder.setKeepScreenOn(true);

            mediaPlayer = new MediaPlayer(libVlc);
            mediaPlayer.setEventListener(eventListener);

            subtitlesHolder = subtitlesSurface.getHolder();
            // The TRANSPARENT format set afterwards is the one that remains. The media-overlay
            // z-order keeps the subtitle surface above the video surface.
            subtitlesHolder.setFormat(PixelFormat.RGBA_8888);
            subtitlesSurface.setZOrderMediaOverlay(true);
            subtitlesHolder.setFormat(PixelFormat.TRANSPARENT);
            // The size callback is registered on the subtitle surface's holder, so later window
            // sizes follow that surface's changes.
            subtitlesHolder.addCallback(surfaceCallback);

            vlcVout = mediaPlayer.getVLCVout();
            vlcVout.setVideoView(videoSurface);

            DisplayMetrics screen = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(screen);

            // The size is read now and may be 0 if the surface has not been laid out yet;
            // surfaceChanged sends the real size later.
            vlcVout.setWindowSize(videoSurface.getWidth(), videoSurface.getHeight());
            Log.d("NSTVlcPlayerVod", "sheight: " + videoSurface.getHeight() + " swidth: " + videoSurface.getWidth());
            Log.d("NSTVlcPlayerVod", "sheightT: " + screen.widthPixels + " swidthH: " + screen.heightPixels);
            vlcVout.setSubtitlesView(subtitlesSurface);
            vlcVout.addCallback(this);
            vlcVout.attachViews();

            screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
            Log.d("NSTVlcPlayerVod", "swidthHHHH: " + screenWidth);

            audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            assert audioManager != null;
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

            gestureDetector = new GestureDetector(activity, new PlayerGestureListener());
            setupGestures();

            if (!url.equals("")) {
                playUrl(url, streamId, suffix);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            Toast.makeText(activity.getApplicationContext(), "Error creating player!", Toast.LENGTH_LONG).show();
            Log.d("NSTVlcPlayerVod", "Error creating player");
        }

        initHandler = new Handler();
        initRunnable = new Runnable() {
            @Override
            public void run() {
            }
        };

        initHandler.postDelayed(initRunnable, 3000);

    }

    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Log.d("LIBVLC_PLAYER", "SurfaceHolder.Callback -> surfaceCreated");
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // Updates the window size only once a player exists; this uses the vout of the latest
            // startPlayer call.
            if (mediaPlayer != null) {
                vlcVout.setWindowSize(width, height);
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
     * force bypasses the visibility flag; adjustVolume uses this so that the controls hide even
     * when the flag is false.
     */
    public void hideControls(boolean force) {
        if (force || controlsVisible) {
            setSeekBarVisible(false);
            viewChain.findView(R.id.app_video_top_box).hide();
            viewChain.findView(R.id.controls).hide();
            viewChain.findView(R.id.app_video_fullscreen).makeInvisible();
            viewChain.findView(R.id.ll_seekbar_time).hide();
            controlsVisible = false;
            hideControlsNow();
        }
    }

    /**
     * Cancels the auto-hide posted by showControls. It leaves the seek-bar views and the
     * fullscreen button as they are, which is what separates it from hideControls.
     */
    public void hideControlsNow() {
        viewChain.findView(R.id.app_video_top_box).hide();
        viewChain.findView(R.id.controls).hide();
        viewChain.findView(R.id.ll_seekbar_time).hide();
        controlsVisible = false;
        controlsHandler.removeCallbacksAndMessages(null);
    }

    public void setListIndex(int value) {
        listIndex = value;
    }

    public void setSeekBarVisible(boolean value) {
        viewChain.findView(R.id.app_video_currentTime).setVisibility(value ? View.VISIBLE : View.GONE);
        viewChain.findView(R.id.app_video_endTime).setVisibility(value ? View.VISIBLE : View.GONE);
        viewChain.findView(R.id.app_video_seekBar).setVisibility(value ? View.VISIBLE : View.GONE);
    }

    public int getListIndex() {
        return listIndex;
    }

    /**
     * Unlike automatic selection on Playing, a manual choice is not saved to preferences.
     */
    public void setAudioTrack(int track) {
        mediaPlayer.setAudioTrack(track);
    }

    public void toggleAspectRatio() {
        // Cycles through 0 to 5, wrapping from 5 back to 0. The mode is saved before it is
        // applied, and the overlay label is shown.
        aspectRatioMode += 1;
        loginPrefs = activity.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE);
        loginEditor = loginPrefs.edit();
        if (aspectRatioMode == 6) { // reset mode
            aspectRatioMode = 0;
        }

        loginEditor.putInt("aspect_ratio", aspectRatioMode);
        loginEditor.apply();
        setAspectRatio(aspectRatioMode, true);
    }

    public void setSubtitleTrack(int track) {
        // The subtitle surface is made visible even when the track is -1.
        subtitlesSurface.setVisibility(View.VISIBLE);
        mediaPlayer.setSpuTrack(track);
    }

    /**
     * Calling this again is a no-op once libVlc is null. A waiting retry is dropped, and the
     * player is stopped before the views are detached and the player and LibVLC are released.
     */
    public void releasePlayer() {
        if (libVlc == null)
            return;
        retryHandler.removeCallbacksAndMessages(null);
        mediaPlayer.stop();
        IVLCVout vout = mediaPlayer.getVLCVout();
        vout.removeCallback(this);
        vout.detachViews();
        mediaPlayer.release();
        libVlc.release();
        // Only libVlc is cleared; mediaPlayer and vlcVout still refer to the released objects.
        libVlc = null;
    }

    /**
     * Acts as a single cursor: findView replaces the current view, and every other call acts on
     * that view. Calls on a null view do nothing, so a missing id turns the rest of the chain into
     * no-ops.
     */
    class ViewChain {
        private View view;
        private final Activity activity;

        public ViewChain(Activity activity) {
            this.activity = activity;
        }

        public ViewChain show() {
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }

            return this;
        }

        public ViewChain findView(int id) {
            view = activity.findViewById(id);

            return this;
        }

        /**
         * Text is applied only to a TextView; on any other view the call is ignored.
         */
        public ViewChain setText(CharSequence text) {
            if (view != null && view instanceof TextView) {
                ((TextView) view).setText(text);
            }

            return this;
        }

        public ViewChain requestFocus() {
            if (view != null) {
                view.requestFocus();
            }

            return this;
        }

        /**
         * The image is set only on an ImageView.
         */
        public ViewChain setImageResource(int resId) {
            if (view instanceof ImageView) {
                ((ImageView) view).setImageResource(resId);
            }

            return this;
        }

        public ViewChain hide() {
            if (view != null) {
                view.setVisibility(View.GONE);
            }

            return this;
        }

        public ViewChain setVisibility(int visibility) {
            if (view != null) {
                view.setVisibility(visibility);
            }
            return this;
        }

        /**
         * Unlike hide, this keeps the view's layout space.
         */
        public ViewChain makeInvisible() {
            if (view != null) {
                view.setVisibility(View.INVISIBLE);
            }

            return this;
        }
    }
}
