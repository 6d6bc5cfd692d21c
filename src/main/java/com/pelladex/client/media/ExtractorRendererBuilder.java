/*
 * Holds the source of one MyPlayer and feeds it into MediaPlayer: a local path for cached files, a
 * URL plus headers for streams. MyPlayer also reads its context, URI and headers to fetch stream
 * tags through CacheWriter.
 */
package com.pelladex.client.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import com.pelladex.client.PelladexConstants;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Names what a MyPlayer plays: a file of the download cache (a Uri without scheme, node id -1)
 * or the download-token URL of a node, fetched with the app's User-Agent.
 */
public class ExtractorRendererBuilder {

    private final Context mContext;
    private final String mUserAgent;
    private final Uri mUri;
    private final Map<String, String> mHeaders;
    private final long mNodeId;
    private final PelladexConstants.FileType mType;

    /**
     * @param headers further request headers of a stream, or null
     * @param nodeId  the streamed node, or -1 for a file of the download cache
     */
    public ExtractorRendererBuilder(Context context, String userAgent, Uri uri,
                                    Map<String, String> headers, long nodeId,
                                    PelladexConstants.FileType type) {
        mContext = context;
        mUserAgent = userAgent;
        mUri = uri;
        mHeaders = headers;
        mNodeId = nodeId;
        mType = type;
    }

    /**
     * Hands the media to the player.
     */
    void buildRenderers(MediaPlayer player) throws IOException {
        // A Uri without a scheme is a plain file path, such as one into the download cache, and is
        // passed on as is. Anything else is opened as a URL with headers.
        if (mUri.getScheme() == null) {
            player.setDataSource(mUri.getPath());
        } else {
            player.setDataSource(mContext, mUri, getHeaders());
        }
    }

    Context getContext() {
        return mContext;
    }

    Uri getUri() {
        return mUri;
    }

    Map<String, String> getHeaders() {
        // Each call builds a new map, so callers never share or change mHeaders. User-Agent is put
        // last and replaces any User-Agent passed in.
        Map<String, String> headers = new HashMap<>();
        if (mHeaders != null) {
            headers.putAll(mHeaders);
        }
        headers.put("User-Agent", mUserAgent);
        return headers;
    }

    boolean isAudioStream() {
        // Cached files (node id -1) and non-audio types are excluded, so MyPlayer fetches tags
        // only for streamed audio.
        return mNodeId != -1 && mType == PelladexConstants.FileType.AUDIO;
    }
}
