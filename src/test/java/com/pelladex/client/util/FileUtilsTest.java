/*
 * Pins how file names map to file types. Extensions match case-sensitively, so "MP3" and null are
 * unknown, while getNameAndExtension splits at the last dot and lowercases the extension, giving
 * "pdf" for "Report.v2.PDF" and null for a name that ends in a dot.
 */
package com.pelladex.client.util;

import com.pelladex.client.PelladexConstants.FileType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FileUtilsTest {

    @Test
    public void fileTypeDecidesHowATappedFileOpens() {
        assertEquals(FileType.AUDIO, FileUtils.getFileTypeFromExtension("mp3"));
        assertEquals(FileType.IMAGE, FileUtils.getFileTypeFromExtension("jpg"));
        assertEquals(FileType.VIDEO, FileUtils.getFileTypeFromExtension("mp4"));
        assertEquals(FileType.UNKNOWN, FileUtils.getFileTypeFromExtension("MP3"));
        assertEquals(FileType.UNKNOWN, FileUtils.getFileTypeFromExtension(null));
        assertEquals("pdf", FileUtils.getNameAndExtension("Report.v2.PDF")[1]);
        assertEquals(null, FileUtils.getNameAndExtension("notes.")[1]);
    }
}
