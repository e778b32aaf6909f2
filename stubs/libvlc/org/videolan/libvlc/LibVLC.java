// Stand-in for libVLC's LibVLC. The real libVLC AAR is native Android code that cannot run on
// this JVM (Robolectric); this plain-Java class holds only what the app's code uses.
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;

/** The library instance. Nothing is decoded here, so the options have nothing to act on. */
public class LibVLC {

    public LibVLC(Context context, ArrayList<String> options) {
    }

    /**
     * Empty here, while libVLC's release frees its native instance.
     */
    public void release() {
    }
}
