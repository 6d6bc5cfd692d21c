/*
 * Callbacks PlayerService makes on a bound listener. They may arrive off the UI thread, so
 * implementations switch threads before touching views.
 */
package com.pelladex.client.media;

import android.graphics.Bitmap;

import com.pelladex.rest.PelladexResponseCode;

/**
 * Receives PlayerService's changes while bound to it.
 */
public interface AudioPlayerListener {

    void onUpdateController();

    void onDownloadProgress(int percent);

    void onMediaChanged(String title, String artistAlbum, Bitmap cover);

    void onError(PelladexResponseCode errorCode);

    void onDownloadCanceled();

    void onReceivedInfo(String title, String artistAlbum, Bitmap cover);
}
