/*
 * Reads audio tags with MediaMetadataRetriever, either from a cached download file or from a
 * stream URL with request headers. MyPlayer calls the stream variant on a worker thread and then
 * calls sendTags on the main thread. sendTags starts PlayerService with all four tags and
 * broadcasts a title that has text. Each call creates its own retriever and releases it in
 * finally, whatever the outcome.
 */
package com.pelladex.client.media;

import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.util.Map;

/**
 * Finds the tags (title, artist, album, picture) of the audio the player plays: those of a file
 * in the download cache at once, those of a stream beside the playing, which then reach
 * PlayerService as its META_DATA action and the browser's audio overlay as the META_DATA event.
 */
public class CacheWriter {

    private static final String LOG_TAG = CacheWriter.class.getSimpleName();

    private final Context mContext;

    public CacheWriter(Context context) {
        mContext = context;
    }

    /**
     * Returns the tags of the node's file in the download cache, or null if it is not cached or
     * cannot be read.
     */
    public MetaTags fetchTags(long nodeId) {
        // Cached downloads are named by node id: node 42 is downloads/42 under the app's files
        // directory.
        File file = new File(mContext.getFilesDir(), "downloads/" + nodeId);
        if (!file.exists()) {
            return null;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            return readTags(retriever);
        } catch (RuntimeException e) {
            Log.e(LOG_TAG, String.format("Tags of node '%d' could not be read.", nodeId));
            return null;
        } finally {
            releaseQuietly(retriever);
        }
    }

    /**
     * Returns the tags of a stream, or null if it has none or cannot be read. Blocks while the
     * stream is read.
     */
    public MetaTags fetchTags(Uri uri, Map<String, String> headers) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The headers come from ExtractorRendererBuilder.getHeaders and so carry the app's
            // User-Agent.
            retriever.setDataSource(uri.toString(), headers);
            MetaTags metaTags = readTags(retriever);
            // Unlike the cached variant, a stream with no tag at all yields null, so the caller
            // sends nothing.
            return metaTags.title != null || metaTags.artist != null || metaTags.album != null
                    || metaTags.picture != null ? metaTags : null;
        } catch (RuntimeException e) {
            Log.e(LOG_TAG, "Tags of stream could not be read.");
            return null;
        } finally {
            releaseQuietly(retriever);
        }
    }

    /**
     * Hands the tags to PlayerService and the title to the audio overlay.
     */
    public void sendTags(MetaTags metaTags) {
        Intent intent = new Intent(mContext, PlayerService.class);
        intent.setAction(PlayerService.EVENT_META_DATA);
        // All four extras are set even when their tag is null, so the service receives a null for
        // each missing tag.
        intent.putExtra(PlayerService.EXTRA_TITLE, metaTags.title);
        intent.putExtra(PlayerService.EXTRA_ARTIST, metaTags.artist);
        intent.putExtra(PlayerService.EXTRA_ALBUM, metaTags.album);
        intent.putExtra(PlayerService.EXTRA_PICTURE, metaTags.picture);
        mContext.startService(intent);

        // The broadcast carries only the title, and only when it has text. For example, a stream
        // tagged only with an artist starts the service but sends no broadcast.
        if (metaTags.title != null && !metaTags.title.isEmpty()) {
            Intent event = new Intent(PlayerService.EVENT_META_DATA);
            event.putExtra(PlayerService.EXTRA_TITLE, metaTags.title);
            mContext.sendBroadcast(event);
        }
    }

    private MetaTags readTags(MediaMetadataRetriever retriever) {
        MetaTags metaTags = new MetaTags();
        // extractMetadata returns null for a tag the media lacks, and MetaTags keeps it as null.
        metaTags.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        metaTags.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        metaTags.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        metaTags.picture = retriever.getEmbeddedPicture();
        return metaTags;
    }

    private void releaseQuietly(MediaMetadataRetriever retriever) {
        // A failing release is only logged, so it cannot hide the result or the exception of the
        // caller's try block.
        try {
            retriever.release();
        } catch (Exception e) {
            Log.e(LOG_TAG, "Retriever could not be released.");
        }
    }
}
