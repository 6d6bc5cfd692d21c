// Stand-in for ExoPlayer v1's com.google.android.exoplayer.upstream.HttpDataSource (not served by
// any registry): only its InvalidResponseCodeException with the HTTP response code.
package com.google.android.exoplayer.upstream;

import java.io.IOException;

public interface HttpDataSource {

    class InvalidResponseCodeException extends IOException {

        public final int responseCode;

        public InvalidResponseCodeException(int responseCode) {
            super("Response code: " + responseCode);
            this.responseCode = responseCode;
        }
    }
}
