// Stand-in for libVLC's MediaPlayer. The real libVLC AAR is native Android code that cannot run on
// this JVM (Robolectric); this plain-Java class holds only what the app's code uses.
package org.videolan.libvlc;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plays nothing: play() only checks, once and on a background thread, that the media's location
 * can be opened (a local path or file:// URI names an existing file; an http(s) URL answers a GET
 * with 2xx), then posts Buffering and Playing (or EncounteredError) to the listener on the main
 * looper. Time runs on SystemClock.uptimeMillis() while playing. All state is used on the main
 * thread only; the background thread just reports whether the open succeeded.
 */
public class MediaPlayer {

    /** A player event; the type values are the ones the app's code compares with. */
    public static class Event extends VLCEvent {
        public static final int Buffering = 259;
        public static final int Playing = 260;
        public static final int Paused = 261;
        public static final int Stopped = 262;
        public static final int EndReached = 265;
        public static final int EncounteredError = 266;
        public static final int TimeChanged = 267;
        public static final int PositionChanged = 268;
        public static final int SeekableChanged = 269;
        public static final int Vout = 270;
        public static final int ESDeleted = 271;
        public static final int ESSelected = 272;

        protected Event(int type) {
            super(type);
        }
    }

    /** Receives the player's events on the main thread. */
    public interface EventListener {
        void onEvent(VLCEvent event);
    }

    /** An audio or subtitle track: id -1 is the entry that turns the track off. */
    public static class TrackDescription {
        public final int id;
        public final String name;

        public TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private static final int CONNECT_TIMEOUT_MS = 5000;

    private final IVLCVout vout = new IVLCVout();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private EventListener listener;
    private Media media;

    /** Bumped by every play/pause/stop/setMedia, so a late open result is dropped. */
    private int generation;
    private boolean opening;
    private boolean opened;
    private boolean playing;
    private boolean released;
    private long timeBase;      // time at startedAt (or the frozen time when not playing)
    private long startedAt;     // SystemClock.uptimeMillis() when the time last started running

    private long audioDelay;
    private long spuDelay;
    private float scale;
    private String aspectRatio;
    private int audioTrack = -1;
    private int spuTrack = -1;

    /**
     * The LibVLC argument is ignored here, while libVLC's MediaPlayer creates a native player on
     * that instance.
     */
    public MediaPlayer(LibVLC libVLC) {
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    public void setMedia(Media media) {
        generation++;
        this.media = media;
        opening = false;
        opened = false;
        playing = false;
        timeBase = 0;
    }

    /** Stand-in only, for tests: the media last set. */
    public Media getMedia() {
        return media;
    }

    public void play() {
        if (media == null || playing || opening) {
            return;
        }
        opening = true;
        final int gen = ++generation;
        final String location = media.getLocation();
        Thread opener = new Thread(new Runnable() {
            @Override
            public void run() {
                // One reachability check stands in for libVLC opening and decoding the media, so
                // any reachable file or URL plays here, whatever its bytes hold.
                if (canOpen(location)) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (gen == generation) {
                                // Buffering is posted once with no percentage, whereas libVLC's
                                // Buffering events carry a fill level that getBuffering reads.
                                deliver(Event.Buffering);
                            }
                        }
                    });
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (gen != generation) {
                                return;
                            }
                            opening = false;
                            opened = true;
                            long length = getLength();
                            if (length > 0 && timeBase >= length) {
                                timeBase = 0;
                            }
                            playing = true;
                            startedAt = SystemClock.uptimeMillis();
                            deliver(Event.Playing);
                        }
                    });
                } else {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (gen != generation) {
                                return;
                            }
                            opening = false;
                            playing = false;
                            deliver(Event.EncounteredError);
                        }
                    });
                }
            }
        }, "libvlc-stand-in-open");
        opener.setDaemon(true);
        opener.start();
    }

    public void pause() {
        if (!playing && !opening) {
            return;
        }
        if (playing) {
            timeBase = currentTime();
            if (!playing) {
                return; // the end was just reached: EndReached is posted instead
            }
        }
        generation++;
        opening = false;
        playing = false;
        post(Event.Paused);
    }

    public void stop() {
        generation++;
        opening = false;
        opened = false;
        playing = false;
        timeBase = 0;
        post(Event.Stopped);
    }

    /** Stops and frees the player, as libVLC's release does: no event reaches the listener after it. */
    public void release() {
        generation++;
        opening = false;
        playing = false;
        listener = null;
        released = true;
    }

    /** Stand-in only, for tests: whether release was called. */
    public boolean isReleased() {
        return released;
    }

    public boolean isPlaying() {
        return playing;
    }

    /** Time in ms; while playing it follows SystemClock.uptimeMillis(). */
    public long getTime() {
        return currentTime();
    }

    public void setTime(long time) {
        if (time < 0) {
            time = 0;
        }
        long length = getLength();
        if (length > 0 && time > length) {
            time = length;
        }
        timeBase = time;
        startedAt = SystemClock.uptimeMillis();
    }

    /** time / length, or 0 while the length is unknown. */
    public float getPosition() {
        long length = getLength();
        long time = currentTime();
        return length > 0 ? (float) time / (float) length : 0f;
    }

    /** Moves the time to position * length; ignored while the length is unknown. */
    public void setPosition(float position) {
        long length = getLength();
        if (length > 0) {
            setTime((long) (position * length));
        }
    }

    /** Stand-in only, for tests: the declared length in ms, -1 when unknown. */
    public long getLength() {
        if (media == null) {
            return -1;
        }
        long length = Media.declared(media.getLocation()).lengthMs;
        return length > 0 ? length : -1;
    }

    /** The declared video track once the media is open, else null. */
    public Media.VideoTrack getCurrentVideoTrack() {
        return opened ? Media.declared(media.getLocation()).video : null;
    }

    /** The declared audio tracks once the media is open, else null. */
    public TrackDescription[] getAudioTracks() {
        return opened ? Media.declared(media.getLocation()).audio : null;
    }

    /** The declared subtitle tracks once the media is open, else null. */
    public TrackDescription[] getSpuTracks() {
        return opened ? Media.declared(media.getLocation()).spu : null;
    }

    /**
     * Only the id is stored, with no check against the declared tracks, while libVLC's
     * setAudioTrack returns whether the track was selected.
     */
    public void setAudioTrack(int id) {
        audioTrack = id;
    }

    /** Stand-in only, for tests: the selected audio track id (-1 before any). */
    public int getAudioTrack() {
        return audioTrack;
    }

    /**
     * The id is stored as given, with the same missing check and missing boolean result as
     * setAudioTrack.
     */
    public void setSpuTrack(int id) {
        spuTrack = id;
    }

    /** Stand-in only, for tests: the selected subtitle track id (-1 before any / off). */
    public int getSpuTrack() {
        return spuTrack;
    }

    /**
     * Only stored, and nothing is delayed, while libVLC's setAudioDelay shifts the audio and
     * returns whether it could.
     */
    public void setAudioDelay(long delay) {
        audioDelay = delay;
    }

    public long getAudioDelay() {
        return audioDelay;
    }

    public void setSpuDelay(long delay) {
        spuDelay = delay;
    }

    public long getSpuDelay() {
        return spuDelay;
    }

    /**
     * Only stored, while libVLC scales the drawn video, with 0 meaning fit to the surface.
     */
    public void setScale(float scale) {
        this.scale = scale;
    }

    /** Stand-in only, for tests. */
    public float getScale() {
        return scale;
    }

    /**
     * Only stored, while libVLC applies this ratio to the drawn video.
     */
    public void setAspectRatio(String aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    /** Stand-in only, for tests (null: the source's own ratio). */
    public String getAspectRatio() {
        return aspectRatio;
    }

    /** Nothing is drawn here, so the video track and the title display have no effect. */
    public void setVideoTrackEnabled(boolean enabled) {
    }

    public void setVideoTitleDisplay(int position, int timeout) {
    }

    // ---- internals ----

    /** The current time; reaching a declared length stops the clock and posts EndReached. */
    private long currentTime() {
        if (!playing) {
            return timeBase;
        }
        // Time here is uptime elapsed since startedAt, not decoded media time as in libVLC, and no
        // TimeChanged or PositionChanged events are ever posted.
        long time = timeBase + (SystemClock.uptimeMillis() - startedAt);
        long length = getLength();
        if (length > 0 && time >= length) {
            generation++;
            playing = false;
            timeBase = length;
            // EndReached comes only when getTime, getPosition or pause reads the clock past the
            // declared length, whereas libVLC posts it by itself when playback ends.
            post(Event.EndReached);
            return length;
        }
        return time;
    }

    private void post(final int type) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                deliver(type);
            }
        });
    }

    private void deliver(int type) {
        EventListener l = listener;
        if (l != null) {
            l.onEvent(new Event(type));
        }
    }

    /** Opens the location once: an existing local file, or an http(s) URL answering 2xx. */
    private static boolean canOpen(String location) {
        if (location == null || location.isEmpty()) {
            return false;
        }
        String lower = location.toLowerCase(java.util.Locale.ROOT);
        if (lower.startsWith("http://") || lower.startsWith("https://")) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(location).openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
                connection.setReadTimeout(CONNECT_TIMEOUT_MS);
                int code = connection.getResponseCode();
                return code >= 200 && code < 300;
            } catch (Exception e) {
                return false;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        String path;
        if (lower.startsWith("file:")) {
            path = Uri.parse(location).getPath();
        } else if (lower.matches("^[a-z][a-z0-9+.-]*:.*")) {
            return false; // another scheme (rtsp, content, ...): nothing here can open it
        } else {
            path = location;
        }
        return path != null && new File(path).isFile();
    }
}
