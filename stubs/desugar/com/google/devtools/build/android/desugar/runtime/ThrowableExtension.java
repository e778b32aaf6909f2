// Stand-in for the desugar runtime's ThrowableExtension (added to apps by Android's desugaring
// tool, not available as a library here); only what the app's code calls.
package com.google.devtools.build.android.desugar.runtime;

public final class ThrowableExtension {
    private ThrowableExtension() {
    }

    public static void printStackTrace(Throwable t) {
        t.printStackTrace();
    }
}
