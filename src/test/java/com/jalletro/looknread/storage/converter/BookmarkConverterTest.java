/*
 * Checks BookmarkConverter.getFileName on a bare path, a file Uri and a document content Uri,
 * after Host.start(true) has prepared the app. In the first two cases the name is the last path
 * segment.
 */
package com.jalletro.looknread.storage.converter;

import android.net.Uri;

import com.jalletro.looknread.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class BookmarkConverterTest {

    @Test
    public void fileNameIsTheLastSegmentOfAPathOrOfADocumentId() throws Exception {
        Host.start(true);
        assertEquals("fox.txt", BookmarkConverter.getFileName(Uri.parse("/storage/Look&Read/fox.txt")));
        // A file Uri built from a File gives the same name as the bare path does.
        assertEquals("fox.txt", BookmarkConverter.getFileName(Uri.fromFile(new java.io.File("/sdcard/Download/fox.txt"))));
        // No provider answers for this document: its id after "primary:" gives the name.
        assertEquals("owl.comic", BookmarkConverter.getFileName(Uri.parse(
                "content://com.android.externalstorage.documents/document/primary%3Aowl.comic")));
    }
}
