/*
 * Pages through the image files of one folder, starting at the tapped one. onCreate reads the
 * folder once into parallel id and name lists. The pager adapter inflates a page per image, tags
 * it with the node id, and starts ImageDownloadService for images that are neither cached nor
 * failed. The service's finished and failed broadcasts reach mReceiver, which records failures and
 * redraws the matching page if it still exists. showImage then picks the bitmap, the error or the
 * spinner, using the cache and the failure map.
 */
package com.pelladex.client.activity.gallery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelladex.client.PelladexConstants;
import com.pelladex.client.R;
import com.pelladex.client.activity.applock.AppLockSecuredActivity;
import com.pelladex.client.data.PelladexProviderContract.ImageDownloads;
import com.pelladex.client.data.PelladexProviderContract.Nodes;
import com.pelladex.client.service.download.DownloadTask;
import com.pelladex.client.service.download.ImageDownloadService;
import com.pelladex.client.util.FileUtils;
import com.pelladex.rest.PelladexResponseCode;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Shows the images of a folder (extra "parent_id"), starting with the tapped one (extra
 * "node_id"); swiping shows the others. ImageDownloadService fetches each into the image cache.
 */
public class ImageViewerActivity extends AppLockSecuredActivity {

    /**
     * Index-aligned with mImageNames, so entry i of both is the same image, in name order; filled
     * only in onCreate, before the adapter is set.
     */
    private final ArrayList<Long> mImageIds = new ArrayList<>();
    private final ArrayList<String> mImageNames = new ArrayList<>();
    /**
     * Error per node id. A page with an entry shows the error, and instantiateItem does not
     * request that download again while this activity lives.
     */
    private final Map<Long, PelladexResponseCode> mFailedImages = new HashMap<>();

    private Toolbar mToolbar;
    private ViewPager mPager;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 0 when the extra is missing.
            long nodeId = intent.getLongExtra(ImageDownloadService.EXTRA_NODE_ID, 0);
            if (ImageDownloadService.EVENT_FAILED.equals(intent.getAction())) {
                mFailedImages.put(nodeId, PelladexResponseCode.getErrorCode(
                        intent.getIntExtra(ImageDownloadService.EXTRA_ERROR_CODE, 0)));
            }
            // Pages carry their node id as a Long tag, which findViewWithTag matches by equals.
            // Pages the pager has already destroyed are not found; they are drawn afresh from the
            // cache and this map when rebuilt.
            View page = mPager.findViewWithTag(nodeId);
            if (page != null) {
                showImage(page, nodeId);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setTitle(R.string.activity_title_image_viewer);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        long parentId = getIntent().getLongExtra("parent_id", 0);
        long nodeId = getIntent().getLongExtra("node_id", 0);
        loadImages(parentId);

        mPager = (ViewPager) findViewById(R.id.pager_images);
        mPager.setAdapter(new ImagePagerAdapter());
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateTitle(position);
            }
        });
        // indexOf gives -1 when the tapped node is not among the loaded images, and the pager then
        // starts at the first page.
        int position = Math.max(0, mImageIds.indexOf(nodeId));
        mPager.setCurrentItem(position, false);
        // Needed for the start page, because the listener does not fire when the current item does
        // not change, as when position is 0.
        updateTitle(position);

        IntentFilter filter = new IntentFilter();
        filter.addAction(ImageDownloadService.EVENT_FINISHED);
        filter.addAction(ImageDownloadService.EVENT_FAILED);
        // Registered from onCreate to onDestroy, so downloads that end while the activity is in
        // the background still update their pages.
        registerReceiver(mReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void loadImages(long parentId) {
        Cursor cursor = getContentResolver().query(Nodes.CONTENT_URI, Nodes.PROJECTION_BASIC,
                "parent_id = ? AND type = ?", new String[]{Long.toString(parentId), "file"},
                "name ASC");
        // The extension in column 3 decides what counts as an image; column 0 is the id and column
        // 2 the shown name, and "name ASC" sets the page order.
        while (cursor != null && cursor.moveToNext()) {
            if (FileUtils.getFileTypeFromExtension(cursor.getString(3))
                    == PelladexConstants.FileType.IMAGE) {
                mImageIds.add(cursor.getLong(0));
                mImageNames.add(cursor.getString(2));
            }
        }
        if (cursor != null) cursor.close();
    }

    private void updateTitle(int position) {
        // Guards an empty folder: with no images, position 0 fails the test and the toolbar keeps
        // its title. For the third of 7 images the subtitle is built from 3 and 7.
        if (position < mImageIds.size()) {
            mToolbar.setTitle(mImageNames.get(position));
            mToolbar.setSubtitle(getString(R.string.image_viewer_count, position + 1,
                    mImageIds.size()));
        }
    }

    /**
     * Shows the cached image, the error of its download, or the spinner while it downloads.
     */
    private void showImage(View page, long nodeId) {
        ImageView imageView = (ImageView) page.findViewById(R.id.image_viewer_image);
        View progress = page.findViewById(R.id.progress_image);
        TextView errorView = (TextView) page.findViewById(R.id.text_image_error);

        // Decoded only when cached, and a cached image wins over a recorded error.
        Bitmap bitmap = isImageCached(nodeId) ? decodeImage(nodeId) : null;
        PelladexResponseCode errorCode = mFailedImages.get(nodeId);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            imageView.setImageDrawable(null);
        }
        // Exactly one state shows: with a bitmap, spinner and error are hidden; with no bitmap and
        // no error the spinner shows; with no bitmap but an error the error text shows.
        progress.setVisibility(bitmap == null && errorCode == null ? View.VISIBLE : View.GONE);
        errorView.setVisibility(bitmap == null && errorCode != null ? View.VISIBLE : View.GONE);
        if (bitmap == null && errorCode != null) {
            errorView.setText(errorCode.getTextResId());
        }
    }

    private boolean isImageCached(long nodeId) {
        return DownloadTask.isCached(this, ImageDownloads.buildUri(nodeId), getImageFile(nodeId));
    }

    /**
     * Cache file named by the node id, inside the images folder of the app's private files
     * directory.
     */
    private File getImageFile(long nodeId) {
        return new File(getFilesDir(), PelladexConstants.FilePaths.IMAGES + "/" + nodeId);
    }

    /**
     * Decodes the image scaled down to about the screen's size.
     */
    private Bitmap decodeImage(long nodeId) {
        String path = getImageFile(nodeId).getAbsolutePath();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This first pass fills only outWidth and outHeight, without allocating pixels.
        BitmapFactory.decodeFile(path, options);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int maxSize = Math.max(metrics.widthPixels, metrics.heightPixels);
        options.inSampleSize = 1;
        // Doubles the sample size while halving once more would still leave the longer side at
        // least the screen's longer side. Example: a 4000x3000 image on a 1080x1920 screen gives
        // maxSize 1920; 4000/2 = 2000 passes and 4000/4 = 1000 fails, so inSampleSize is 2 and the
        // bitmap is 2000x1500. Images already smaller keep a sample size of 1.
        while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= maxSize) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    private class ImagePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mImageIds.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key object.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            long nodeId = mImageIds.get(position);
            View page = getLayoutInflater().inflate(R.layout.item_image_viewer, container, false);
            page.setTag(nodeId);
            container.addView(page);
            // A download is requested whenever a page is built for an image that is neither cached
            // nor failed; until it ends, showImage shows the spinner.
            if (!isImageCached(nodeId) && !mFailedImages.containsKey(nodeId)) {
                Intent intent = new Intent(ImageViewerActivity.this, ImageDownloadService.class);
                intent.setAction(ImageDownloadService.ACTION_DOWNLOAD);
                intent.putExtra(ImageDownloadService.EXTRA_NODE_ID, nodeId);
                startService(intent);
            }
            showImage(page, nodeId);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
