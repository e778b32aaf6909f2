// Stand-in for libVLC's VLCEvent. The real libVLC AAR is native Android code that cannot run on
// this JVM (Robolectric); this plain-Java class holds only what the app's code uses.
package org.videolan.libvlc;

/** An event from the player; {@link #type} is one of the MediaPlayer.Event constants. */
public class VLCEvent {
    public final int type;

    /**
     * Keeps only the type, while libVLC's events also carry argument values.
     */
    protected VLCEvent(int type) {
        this.type = type;
    }
}
