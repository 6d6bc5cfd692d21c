/*
 * Reuses the whole download flow of DownloadTask, redirected to the image directory and the image
 * downloads table.
 */
package com.pelladex.client.service.download;

import com.pelladex.client.PelladexApplication;
import com.pelladex.client.PelladexConstants;
import com.pelladex.client.data.PelladexProviderContract;
import com.pelladex.rest.PelladexResponseCode;

/**
 * Downloads an image into the image cache (files/images/<nodeId>) with its image_downloads row.
 */
public class ImageDownloadTask extends DownloadTask {

    public ImageDownloadTask(PelladexApplication application, DownloadTask.Callback callback, long nodeId) {
        super(application, callback, nodeId);
    }

    @Override
    public PelladexResponseCode runWithResult() {
        return download(PelladexConstants.FilePaths.IMAGES, PelladexProviderContract.ImageDownloads.CONTENT_URI);
    }
}
