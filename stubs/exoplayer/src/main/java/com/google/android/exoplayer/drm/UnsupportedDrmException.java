// Stand-in for ExoPlayer v1's com.google.android.exoplayer.drm.UnsupportedDrmException (not
// served by any registry): only the type.
package com.google.android.exoplayer.drm;

public final class UnsupportedDrmException extends Exception {
}
