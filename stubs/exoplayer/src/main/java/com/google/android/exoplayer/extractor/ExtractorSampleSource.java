// Stand-in for ExoPlayer v1's com.google.android.exoplayer.extractor.ExtractorSampleSource (not
// served by any registry): only its UnrecognizedInputFormatException, the error for media no
// extractor can read.
package com.google.android.exoplayer.extractor;

import java.io.IOException;

public final class ExtractorSampleSource {

    public static final class UnrecognizedInputFormatException extends IOException {

        public UnrecognizedInputFormatException(String message) {
            super(message);
        }
    }
}
