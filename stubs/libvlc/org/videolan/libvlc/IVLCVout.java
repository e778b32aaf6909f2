// Stand-in for libVLC's IVLCVout. The real libVLC AAR is native Android code that cannot run on
// this JVM (Robolectric); this plain-Java class holds only what the app's code uses.
package org.videolan.libvlc;

import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

/**
 * A player's video output: keeps the video and subtitle views, the window size and the
 * callbacks. attachViews/detachViews call the callbacks at once, on the calling thread.
 */
public class IVLCVout {
    /** Told when the output's surfaces are attached or detached. */
    public interface Callback {
        void onSurfacesCreated(IVLCVout vlcVout);

        void onSurfacesDestroyed(IVLCVout vlcVout);
    }

    private final List<Callback> callbacks = new ArrayList<Callback>();
    private SurfaceView videoView;
    private SurfaceView subtitlesView;
    private int windowWidth = -1;
    private int windowHeight = -1;
    private boolean attached;

    IVLCVout() {
    }

    public void setVideoView(SurfaceView view) {
        videoView = view;
    }

    public void setSubtitlesView(SurfaceView view) {
        subtitlesView = view;
    }

    public void setWindowSize(int width, int height) {
        windowWidth = width;
        windowHeight = height;
    }

    public void addCallback(Callback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void removeCallback(Callback callback) {
        callbacks.remove(callback);
    }

    /**
     * Here a second attach just returns and no video view is required; real libVLC's attachViews
     * throws IllegalStateException when already attached or when no video view is set.
     */
    public void attachViews() {
        if (attached) {
            return;
        }
        attached = true;
        for (Callback c : new ArrayList<Callback>(callbacks)) {
            c.onSurfacesCreated(this);
        }
    }

    public void detachViews() {
        if (!attached) {
            return;
        }
        attached = false;
        for (Callback c : new ArrayList<Callback>(callbacks)) {
            c.onSurfacesDestroyed(this);
        }
    }

}
