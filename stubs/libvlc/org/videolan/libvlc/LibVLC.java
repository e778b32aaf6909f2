// Stand-in for libVLC's LibVLC. The real libVLC AAR is native Android code that cannot run on
// this JVM (Robolectric); this plain-Java class holds only what the app's code uses.
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The library instance: keeps the options it was created with until it is released. */
public class LibVLC {
    private final List<String> options;
    private boolean released;

    public LibVLC(Context context, ArrayList<String> options) {
        this.options = options == null ? Collections.<String>emptyList()
                : Collections.unmodifiableList(new ArrayList<String>(options));
    }

    public void release() {
        released = true;
    }

    /** Stand-in only, for tests: the options given to the constructor. */
    public List<String> getOptions() {
        return options;
    }

    /** Stand-in only, for tests: whether release() has been called. */
    public boolean isReleased() {
        return released;
    }
}
