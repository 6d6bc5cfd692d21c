/*
 * Runs a Retrofit call synchronously and retries it on I/O failure, and URL-encodes query values
 * as UTF-8, returning null if encoding fails.
 */
package com.pelladex.client.util;

import android.util.Log;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import retrofit2.Call;
import retrofit2.Response;

public class HttpUtils {

    public static <T> Response<T> executeHttpRequest(String logTag, Call<T> call) throws IOException, InterruptedException {
        int retryNumber = 0;
        int waitTime = 0;

        while(true) {
            try {
                return call.execute();

            } catch(IOException ex) {
                // Only the exact InterruptedIOException class becomes an InterruptedException;
                // subclasses such as SocketTimeoutException are retried like other I/O errors.
                if (ex.getClass().equals(InterruptedIOException.class)) {
                    throw new InterruptedException();
                }

                Log.d(logTag, String.format("Server communication failed! (Retry=%d)", retryNumber));
                // Allows four attempts in total, waiting 0, 1000 and 2000 milliseconds before the
                // second, third and fourth; the fourth failure is rethrown.
                if(retryNumber > 2) {
                    throw ex;
                }

                waitTime = retryNumber * 1000;
                Log.d(logTag, String.format("Next retry in %d seconds.", retryNumber));
                Thread.sleep(waitTime);

                // A Retrofit Call can be executed only once, so each retry runs a fresh clone.
                call = call.clone();
                retryNumber++;
            }
        }
    }

    public static String escapeQueryValue(String logTag, String queryValue) {
        String escapedQueryValue = null;

        try {
            escapedQueryValue = URLEncoder.encode(queryValue, "UTF-8");
        } catch(UnsupportedEncodingException ex) {
            Log.e(logTag, String.format("Encoding query value '%s' failed!", queryValue), ex);
        }

        return escapedQueryValue;
    }
}
