// Stand-in for ExoPlayer v1's com.google.android.exoplayer.ExoPlaybackException (not served by
// any registry): the error a player reports, its cause telling what went wrong.
package com.google.android.exoplayer;

public final class ExoPlaybackException extends Exception {

    public ExoPlaybackException(Throwable cause) {
        super(cause);
    }
}
