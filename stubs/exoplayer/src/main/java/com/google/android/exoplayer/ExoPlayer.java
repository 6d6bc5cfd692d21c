// Stand-in for ExoPlayer v1's com.google.android.exoplayer.ExoPlayer (not served by any
// registry): only the playback state constants PlayerService reads.
package com.google.android.exoplayer;

public interface ExoPlayer {

    int STATE_IDLE = 1;
    int STATE_PREPARING = 2;
    int STATE_BUFFERING = 3;
    int STATE_READY = 4;
    int STATE_ENDED = 5;
}
