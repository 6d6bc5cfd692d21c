/*
 * Checks that the image viewer pages through the images of a folder. A folder holding two images
 * and a song is seeded, and the viewer is opened on the second image. The pager size, the toolbar
 * title and the loaded drawables are checked before and after moving to the first page.
 */
package com.pelladex.client.activity.gallery;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

import com.pelladex.client.R;
import com.pelladex.client.media.MediaTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ImageViewerActivityTest extends MediaTestBase {

    private boolean shows(ViewPager pager, long nodeId) {
        // Pages are tagged with their node id. A page counts as shown only once its image view
        // holds a drawable, which may arrive later, hence runUntil.
        View page = pager.findViewWithTag(nodeId);
        return page != null
                && ((ImageView) page.findViewById(R.id.image_viewer_image)).getDrawable() != null;
    }

    @Test
    public void showsTappedImageAndSwipesToTheFoldersOther() throws Exception {
        start("one.png", "two.png", "song.mp3");
        Intent intent = new Intent(mApp, ImageViewerActivity.class)
                .putExtra("parent_id", mFolderId)
                .putExtra("node_id", id("two.png"));
        ImageViewerActivity activity =
                Robolectric.buildActivity(ImageViewerActivity.class, intent).setup().get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager_images);
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);

        // Only the two images become pages, with the mp3 left out. The title is the file name
        // without its extension.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("two", toolbar.getTitle().toString());
        runUntil(() -> shows(pager, id("two.png")));

        // Position 0 holds one.png, the first image in the folder's order.
        pager.setCurrentItem(0);
        assertEquals("one", toolbar.getTitle().toString());
        runUntil(() -> shows(pager, id("one.png")));
    }
}
