// Stand-in for ExoPlayer v1's com.google.android.exoplayer.MediaCodecUtil (not served by any
// registry): only the type of its DecoderQueryException.
package com.google.android.exoplayer;

import java.io.IOException;

public final class MediaCodecUtil {

    public static class DecoderQueryException extends IOException {
    }
}
