// Stand-in for libVLC's Media. The real libVLC AAR is native Android code that cannot run on
// this JVM (Robolectric); this plain-Java class holds only what the app's code uses.
package org.videolan.libvlc;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * A media location (a URL or a local path). Nothing here decodes video, so what a real decoder
 * would find in the media (length, video track, audio and subtitle tracks) is whatever a run or a
 * test declares for the location with {@link #declare}.
 */
public class Media {
    private final String location;
    private boolean released;

    /**
     * Like the path constructor below, this keeps only the location, while libVLC's constructors
     * create a native media object from it.
     */
    public Media(LibVLC libVLC, Uri uri) {
        this.location = uri.toString();
    }

    public Media(LibVLC libVLC, String path) {
        this.location = path;
    }

    /** Stand-in only: the location as given (the Uri's string form, or the path). */
    public String getLocation() {
        return location;
    }

    /** Drops the caller's hold on the media; a player it was set on keeps its own. */
    public void release() {
        // Only a flag is set here, while libVLC's release drops a reference to the native media.
        released = true;
    }

    /** Stand-in only, for tests: whether release was called. */
    public boolean isReleased() {
        return released;
    }

    /** The video track of a media: its size, sample aspect ratio and orientation. */
    public static class VideoTrack {
        /** Orientation values. */
        public static final class Orientation {
            /**
             * Just two of libVLC's orientation values are defined here.
             */
            public static final int LeftBottom = 5;
            public static final int RightTop = 6;

            private Orientation() {
            }
        }

        public final int width;
        public final int height;
        public final int sarNum;
        public final int sarDen;
        public final int orientation;

        public VideoTrack(int width, int height, int sarNum, int sarDen, int orientation) {
            this.width = width;
            this.height = height;
            this.sarNum = sarNum;
            this.sarDen = sarDen;
            this.orientation = orientation;
        }
    }

    // ---- stand-in only: what a run or a test declares for a location ----

    static final class Declared {
        final long lengthMs;
        final VideoTrack video;
        final MediaPlayer.TrackDescription[] audio;
        final MediaPlayer.TrackDescription[] spu;

        Declared(long lengthMs, VideoTrack video, MediaPlayer.TrackDescription[] audio,
                 MediaPlayer.TrackDescription[] spu) {
            this.lengthMs = lengthMs;
            this.video = video;
            this.audio = audio;
            this.spu = spu;
        }
    }

    private static final Map<String, Declared> DECLARED = new HashMap<String, Declared>();

    /**
     * Stand-in only. Declares what the media at {@code location} (the path or URL exactly as the
     * app hands it to Media) contains: its length in ms (0 or less: unknown), its video track
     * (null: none) and its audio and subtitle track lists (null: none). Undeclared locations have
     * an unknown length, no video track and no tracks.
     */
    public static void declare(String location, long lengthMs, VideoTrack video,
                               MediaPlayer.TrackDescription[] audio,
                               MediaPlayer.TrackDescription[] spu) {
        synchronized (DECLARED) {
            DECLARED.put(location, new Declared(lengthMs, video, audio, spu));
        }
    }

    /** Stand-in only. Forgets every declaration. */
    public static void clearDeclarations() {
        synchronized (DECLARED) {
            DECLARED.clear();
        }
    }

    static Declared declared(String location) {
        synchronized (DECLARED) {
            Declared d = DECLARED.get(location);
            return d != null ? d : new Declared(-1, null, null, null);
        }
    }
}
