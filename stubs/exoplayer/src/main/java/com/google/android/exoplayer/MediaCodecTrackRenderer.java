// Stand-in for ExoPlayer v1's com.google.android.exoplayer.MediaCodecTrackRenderer (not served
// by any registry): only its DecoderInitializationException with the fields PlayerService reads.
package com.google.android.exoplayer;

public abstract class MediaCodecTrackRenderer {

    public static class DecoderInitializationException extends Exception {

        /**
         * The name of the decoder that failed to initialize, or null if no decoder was found.
         */
        public final String decoderName;
        public final boolean secureDecoderRequired;

        public DecoderInitializationException(String decoderName, boolean secureDecoderRequired,
                                              Throwable cause) {
            super(cause);
            this.decoderName = decoderName;
            this.secureDecoderRequired = secureDecoderRequired;
        }
    }
}
