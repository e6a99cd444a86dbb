/*
 * Exercises BookmarkRepositoryImpl on the storage that Host.start(true) prepares before each test:
 * progress and type sorting, path search, newest-first listing, file-name derivation, a refused
 * save, and wiping stored audio. Every write goes through save(), which waits 2 ms so the saved
 * dates differ and the asserted orders follow the saving order. names() drops the extension, so
 * expected orders read as bare names.
 */
package com.jalletro.looknread.storage;

import android.os.Environment;

import com.jalletro.looknread.Host;
import com.jalletro.looknread.domain.model.Bookmark;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BookmarkRepositoryImplTest {

    /**
     * A fresh repository is created for each test in setUp.
     */
    private BookmarkRepositoryImpl repository;

    @Before
    public void setUp() throws Exception {
        Host.start(true);
        repository = new BookmarkRepositoryImpl();
    }

    @Test
    public void progressOfTextAndComicOrdersTheProgressSort() throws Exception {
        // Only a stored bookmark gets its progress, so each is saved twice.
        for (int i = 0; i < 2; i++) {
            save(new Bookmark("/b/one-third.txt", 1, 3));
            // The current frame counts as read: frame index 2 of 10 is 30 %.
            save(new Bookmark("/b/comic.comic", 0, 2, 0, 0, 10));
            save(new Bookmark("/b/quarter.txt", 26, 100));
        }

        // true sorts ascending: quarter 26 %, comic 30 %, one-third 33 %; false reverses the
        // order.
        assertEquals("[quarter, comic, one-third]", names(repository.filterBy(FilterType.BY_PROGRESS, true)));
        assertEquals("[one-third, comic, quarter]", names(repository.filterBy(FilterType.BY_PROGRESS, false)));
    }

    @Test
    public void typeFilterKeepsTextsOrComicsByName() throws Exception {
        save(new Bookmark("/b/zebra.txt", 0, 10));
        save(new Bookmark("/b/ant.comic", 0, 0, 0, 0, 3));
        save(new Bookmark("/b/Bee.txt", 0, 10));

        // true keeps the texts and false keeps the comics, each list ordered by name.
        assertEquals("[Bee, zebra]", names(repository.filterBy(FilterType.BY_FILE_TYPE, true)));
        assertEquals("[ant]", names(repository.filterBy(FilterType.BY_FILE_TYPE, false)));
    }

    @Test
    public void searchIgnoresCaseOnTheWholePath() throws Exception {
        save(new Bookmark("/Books/Fox.txt", 0, 10));
        save(new Bookmark("/comics/owl.comic", 0, 0, 0, 0, 3));
        save(new Bookmark("/comics/fox.comic", 0, 0, 0, 0, 3));

        // The match can fall anywhere in the path and ignores case: "Comics/" matches the folder,
        // not the file names.
        assertEquals("[Fox, fox]", names(repository.searchBy("FOX")));
        assertEquals("[fox, owl]", names(repository.searchBy("Comics/")));
        assertTrue(repository.searchBy("fox.pdf").isEmpty());
    }

    @Test
    public void findAllListsTheLastSavedFirst() throws Exception {
        save(new Bookmark("/b/first.txt", 0, 10));
        save(new Bookmark("/b/second.txt", 0, 10));
        assertEquals("[second, first]", names(repository.findAll()));

        // Saving an existing path again updates its row and its date, which moves it to the front.
        save(new Bookmark("/b/first.txt", 5, 10));
        assertEquals("[first, second]", names(repository.findAll()));
        assertEquals(5, repository.findByPath("/b/first.txt").getTextPosition());
    }

    @Test
    public void aNameWithoutADotIsAllThatFollowsTheLastSlash() throws Exception {
        // The last dot lies in a folder or in the authority, or there is none.
        save(new Bookmark("/b/v1.0/readme", 0, 10));
        save(new Bookmark("content://com.android.providers.downloads.documents/document/42", 0, 10));
        save(new Bookmark("/b/notes", 0, 10));

        // names() is not used here: with no dot, lastIndexOf gives -1 and substring(0, -1) throws.
        List<String> names = new ArrayList<>();
        for (Bookmark bookmark : repository.filterBy(FilterType.ALPHABETICALLY, true)) {
            names.add(bookmark.getFileName());
        }
        assertEquals("[42, notes, readme]", names.toString());
    }

    @Test
    public void failedSaveLeavesNoRowAndKeepsTheStoredOne() throws Exception {
        save(new Bookmark("/b/comic.comic", 0, 1, 0, 0, 4));
        // Frame index 3 with a frame count of 0 is refused and returns false; the stored frame 1
        // and the single row remain.
        assertFalse(repository.insertOrUpdate(new Bookmark("/b/comic.comic", 0, 3, 0, 0, 0)));
        assertEquals(1, repository.findByPath("/b/comic.comic").getFrameIndex());
        assertEquals(1, repository.findAll().size());
    }

    @Test
    public void deleteAllPhysicallyRemovesTheAudioAndResetsTheSizes() throws Exception {
        // The audio folder is named after the text file and holds one wav file, matching the 5
        // bytes and single audio recorded on the bookmark.
        File audio = new File(Environment.getExternalStorageDirectory(), "Look&Read/audio");
        File fox = new File(audio, "fox.txt");
        fox.mkdirs();
        try (FileWriter out = new FileWriter(new File(fox, "0,0.wav"))) {
            out.write("audio");
        }
        Bookmark withAudio = new Bookmark("/b/fox.txt", 3, 10);
        withAudio.setDiskSize(5);
        withAudio.setCountAudios(1);
        withAudio.setTotalAudios(1);
        save(withAudio);
        save(new Bookmark("/b/owl.txt", 0, 10));

        // The folder is deleted, the audio figures go back to 0, and the reading position and both
        // rows are kept.
        assertTrue(repository.deleteAllPhysically());
        assertFalse(fox.exists());
        Bookmark reset = repository.findByPath("/b/fox.txt");
        assertEquals(0, reset.getDiskSize());
        assertEquals(0, reset.getCountAudios());
        assertEquals(0, reset.getTotalAudios());
        assertEquals(3, reset.getTextPosition());
        assertEquals(2, repository.findAll().size());
    }

    private void save(Bookmark bookmark) throws InterruptedException {
        // Dates are in milliseconds: one apart keeps the saving order.
        Thread.sleep(2);
        assertTrue(repository.insertOrUpdate(bookmark));
    }

    /**
     * Cuts each file name at its last dot, so a name without a dot would throw here.
     */
    private static String names(List<Bookmark> bookmarks) {
        List<String> names = new ArrayList<>();
        for (Bookmark bookmark : bookmarks) {
            String name = bookmark.getFileName();
            names.add(name.substring(0, name.lastIndexOf('.')));
        }
        return names.toString();
    }
}
