/*
 * Stores reading bookmarks in Realm keyed by file path and removes the synthesized audio kept for
 * each file on external storage. Every public method opens the default Realm instance into the
 * shared realm field, runs its query or transaction, converts rows to domain Bookmarks and closes
 * the instance before returning. Failures are logged and turn into false, null or an empty list
 * rather than exceptions. The physical cleanup chains findAll, deletePhysically and
 * insertOrUpdate, so a bookmark whose audio is removed is saved again with its audio counters
 * reset.
 */
package com.jalletro.looknread.storage;

import android.os.Environment;

import com.jalletro.looknread.MainApp;
import com.jalletro.looknread.domain.model.Bookmark;
import com.jalletro.looknread.domain.repository.BookmarkRepository;
import com.jalletro.looknread.storage.converter.BookmarkConverter;
import com.jalletro.looknread.storage.model.BookmarkDb;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Implementación del repositorio de marcadores.
 */
public class BookmarkRepositoryImpl implements BookmarkRepository {

    /**
     * Indexed by FilterType ordinal, so its order must match the enum's: ALPHABETICALLY maps to
     * fileName and BY_DATE to date, through BY_DISK_SIZE to diskSize. Adding a filter type means
     * adding a field here at the same position.
     */
    private static String[] FILTERABLE_FIELDS = new String[]{"fileName", "date",
            "progress", "type", "diskSize"};
    /**
     * Reassigned by each call, so it refers to an open instance only while that call runs.
     */
    private Realm realm;

    /**
     * Realm is initialised through MainApp before any getDefaultInstance call in this class.
     */
    public BookmarkRepositoryImpl() {
        MainApp.initRealm();
    }

    @Override
    public Boolean insertOrUpdate(Bookmark bookmark) {
        Boolean result = false;
        try {
            realm = Realm.getDefaultInstance();
            realm.beginTransaction();
            // Looks up an existing row by file path so each path is stored at most once, and the
            // whole read-modify-write runs in one transaction.
            BookmarkDb persistent = realm.where(BookmarkDb.class)
                    .equalTo("filePath", bookmark.getFilePath())
                    .findFirst();

            // Progress is only computed for already stored bookmarks; new ones start at 0.
            int progress = 0;
            if (persistent == null) {
                persistent = realm.createObject(BookmarkDb.class);
            } else if (bookmark.getType() == Bookmark.COMIC_FILE_TYPE) {
                // Integer percent read: a comic on frame index 4 of 10 gives (4 + 1) * 100 / 10 =
                // 50, and text at position 250 of 1000 gives 25. A total of 0 throws
                // ArithmeticException, which the catch turns into a cancelled transaction and a
                // false result.
                progress = (bookmark.getFrameIndex() + 1)
                        * 100 / bookmark.getTotal();
            } else {
                progress = bookmark.getTextPosition() * 100 / bookmark.getTotal();
            }

            persistent.setType(bookmark.getType());
            persistent.setTextPosition(bookmark.getTextPosition());
            persistent.setTextIndex(bookmark.getTextIndex());
            persistent.setFrameIndex(bookmark.getFrameIndex());
            persistent.setSheetIndex(bookmark.getSheetIndex());
            persistent.setFilePath(bookmark.getFilePath());
            persistent.setTotal(bookmark.getTotal());
            persistent.setCompleted(bookmark.isCompleted());
            persistent.setProgress(progress);
            persistent.setDiskSize(bookmark.getDiskSize());
            persistent.setTotalAudios(bookmark.getTotalAudios());
            persistent.setCountAudios(bookmark.getCountAudios());
            persistent.setOnSynth(bookmark.isOnSynth());
            // Every save stamps the current time, which findAll and the BY_DATE filter sort on, so
            // a resave from deleteListPhysically also moves the bookmark to the newest position.
            persistent.setDate(new Date().getTime());
            realm.commitTransaction();
            result = true;
            realm.close();
        } catch (Exception e) {
            MainApp.log(getClass().getName(), e);
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            realm.close();
        }
        return result;
    }

    @Override
    public List<Bookmark> findAll() {
        List<Bookmark> bookmarks = new ArrayList<>();
        try {
            realm = Realm.getDefaultInstance();
            // Newest first, by the timestamp written in insertOrUpdate.
            RealmResults<BookmarkDb> persistent = realm.where(BookmarkDb.class)
                    .findAll().sort("date", Sort.DESCENDING);
            bookmarks = BookmarkConverter.convertToDomainModelList(persistent);
            realm.close();
        } catch (Exception e) {
            MainApp.log(getClass().getName(), e);
            realm.close();
        }
        return bookmarks;
    }

    @Override
    public Bookmark findByPath(String path) {
        Bookmark bookmark = null;
        try {
            realm = Realm.getDefaultInstance();
            BookmarkDb persistent = realm
                    .where(BookmarkDb.class)
                    .equalTo("filePath", path)
                    .findFirst();
            if (persistent != null) {
                // The result stays null both when no row matches and when the query fails.
                bookmark = BookmarkConverter.convertToDomainModel(persistent);
            }
            realm.close();
        } catch (Exception e) {
            MainApp.log(getClass().getName(), e);
            realm.close();
        }
        return bookmark;
    }

    @Override
    public Boolean delete(final String filePath) {
        Boolean result = false;
        realm = Realm.getDefaultInstance();
        try {
            realm.beginTransaction();
            // Deletes every row with this path; if none match, it still commits and returns true.
            RealmResults<BookmarkDb> results = realm.where(BookmarkDb.class)
                    .equalTo("filePath", filePath)
                    .findAll();
            results.deleteAllFromRealm();
            realm.commitTransaction();
            realm.close();
            result = true;
        } catch (Exception e) {
            MainApp.log(getClass().getName(), e);
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            realm.close();
        }
        return result;
    }

    @Override
    public Boolean cleanAll() {
        Boolean result = false;
        realm = Realm.getDefaultInstance();
        try {
            realm.beginTransaction();
            // The list is read before the rows go, because deleting the audio afterwards needs
            // each file path.
            List<Bookmark> bookmarks = findAll();
            realm.delete(BookmarkDb.class);
            realm.commitTransaction();
            realm.close();
            result = true;
            // Passes false because the rows no longer exist, and resaving them through
            // insertOrUpdate would recreate them; result is already true, so a failed audio
            // deletion does not change the return value.
            deleteListPhysically(bookmarks, false);
        } catch (Exception e) {
            MainApp.log(getClass().getName(), e);
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            realm.close();
        }
        return result;
    }

    @Override
    public Boolean deleteAllPhysically() {
        List<Bookmark> bookmarks = findAll();
        return deleteListPhysically(bookmarks, true);
    }

    @Override
    public List<Bookmark> filterBy(FilterType filterType, boolean asc) {
        List<Bookmark> bookmarks = new ArrayList<>();
        try {
            realm = Realm.getDefaultInstance();
            RealmResults<BookmarkDb> persistent;
            String property = FILTERABLE_FIELDS[filterType.ordinal()];
            RealmQuery<BookmarkDb> queryBookmark = realm.where(BookmarkDb.class);
            // Filters other than BY_FILE_TYPE sort the whole table on the mapped field.
            if (filterType != FilterType.BY_FILE_TYPE) {
                persistent = queryBookmark.findAllSorted(property,
                    asc ? Sort.ASCENDING : Sort.DESCENDING);
            } else {
                // For BY_FILE_TYPE the asc flag picks the type instead of the order: true keeps
                // text bookmarks and false keeps comics, both sorted by file name ascending.
                persistent = queryBookmark
                    .equalTo(property, asc ? Bookmark.TXT_FILE_TYPE : Bookmark.COMIC_FILE_TYPE)
                    .findAllSorted(FILTERABLE_FIELDS[0]);
            }
            bookmarks = BookmarkConverter.convertToDomainModelList(persistent);
            realm.close();
        } catch (Exception e) {
            MainApp.log(getClass().getName(), e);
            realm.close();
        }
        return bookmarks;
    }

    @Override
    public List<Bookmark> searchBy(String keyword) {
        List<Bookmark> bookmarks = new ArrayList<>();
        try {
            realm = Realm.getDefaultInstance();
            // Case-insensitive substring match anywhere in the path, including directory names,
            // with results sorted by path.
            RealmResults<BookmarkDb> persistent = realm.where(BookmarkDb.class)
                    .contains("filePath", keyword, Case.INSENSITIVE)
                    .findAllSorted("filePath");
            bookmarks = BookmarkConverter.convertToDomainModelList(persistent);
            realm.close();
        } catch (Exception e) {
            MainApp.log(getClass().getName(), e);
            realm.close();
        }
        return bookmarks;
    }

    private boolean deletePhysically(String filePath) {
        String fileName = new File(filePath).getName();
        File externalMainDir = new File(
            Environment.getExternalStorageDirectory()
                .getAbsolutePath(), "Look&Read");
        File audioDir = new File(externalMainDir, "audio");
        if (audioDir.exists()) {
            File currAudioDir = new File(audioDir, fileName);
            if (currAudioDir.exists()) {
                File[] files = currAudioDir.listFiles();
                if (files != null && files.length > 0) {
                    boolean success = true;
                    //Remove all files.
                    for (File audioFile : files) {
                        // The non-short-circuit & keeps deleting the remaining files after one
                        // fails.
                        success = success & audioFile.delete();
                    }
                    //Remove directory when it is empty.
                    return success && currAudioDir.delete();
                }
            }
        }
        return true;
    }

    private boolean deleteListPhysically(List<Bookmark> bookmarks, boolean
        clearBookmarks) {
        boolean result = true;
        for (Bookmark bookmark : bookmarks) {
            // Audio is deleted for every bookmark, and each one whose audio was removed is reset,
            // even after an earlier one failed.
            boolean deleted = deletePhysically(
                bookmark.getFilePath());
            result = result & deleted;
            if (deleted && clearBookmarks) {
                bookmark.setDiskSize(0);
                bookmark.setCountAudios(0);
                bookmark.setTotalAudios(0);
                insertOrUpdate(bookmark);
            }
        }
        return result;
    }

}
