package com.jalletro.looknread.storage.converter;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;

import com.jalletro.looknread.MainApp;
import com.jalletro.looknread.domain.model.Bookmark;
import com.jalletro.looknread.storage.model.BookmarkDb;

import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers that turn stored bookmark rows into domain Bookmarks. The class cannot be
 * instantiated.
 */
public class BookmarkConverter {

    private BookmarkConverter() { }

    /**
     * Returns a new list in the same order as the query results. Empty results give an empty list.
     */
    public static List<Bookmark> convertToDomainModelList(RealmResults<BookmarkDb> objects) {
        List<Bookmark> list = new ArrayList<>();

        for(BookmarkDb object: objects) {
            list.add(BookmarkConverter.convertToDomainModel(object));
        }

        return list;
    }

    public static Bookmark convertToDomainModel(BookmarkDb object) {
        Bookmark bookmark = new Bookmark();

        bookmark.setType(object.getType());
        bookmark.setTextPosition(object.getTextPosition());
        bookmark.setTextIndex(object.getTextIndex());
        bookmark.setFrameIndex(object.getFrameIndex());
        bookmark.setSheetIndex(object.getSheetIndex());
        bookmark.setFilePath(object.getFilePath());
        bookmark.setTotal(object.getTotal());
        bookmark.setDate(object.getDate());
        bookmark.setCompleted(object.isCompleted());
        bookmark.setDiskSize(object.getDiskSize());
        bookmark.setTotalAudios(object.getTotalAudios());
        bookmark.setCountAudios(object.getCountAudios());
        bookmark.setOnSynth(object.isOnSynth());

        // The file name is worked out again from the stored path, not copied from the row's own
        // fileName.
        Uri fileUri = Uri.parse(object.getFilePath());
        bookmark.setFileName(getFileName(fileUri));

        return bookmark;
    }

    /**
     * For content URIs this asks the provider for its display name. For other schemes, or when
     * that yields nothing, it uses the last path segment.
     */
    public static String getFileName(Uri uri) {
        String result = null;

        if("content".equals(uri.getScheme())) {
            Cursor cursor = null;

            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // If this call throws, the query below is skipped as well, and the path-based
                    // fallback is used.
                    MainApp.getContext().getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }

                cursor = MainApp.getContext().getContentResolver().query(uri, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    result = cursor.getString(index);
                }
            } catch(Exception ex) {
                // Any failure is logged and swallowed, leaving result null for the fallback below.
                MainApp.log(BookmarkConverter.class.getName(), ex);
            } finally {
                if(cursor != null) {
                    cursor.close();
                }
            }
        }

        if(result == null) {
            result = uri.getPath();
            // Example: "/document/primary:novel.pdf" becomes "primary:novel.pdf" after the '/'
            // cut, then "novel.pdf" after the ':' cut.
            int index = result.lastIndexOf('/');

            if (index != -1) {
                result = result.substring(index + 1);
            }

            index = result.lastIndexOf(':');

            if (index != -1) {
                result = result.substring(index + 1);
            }
        }

        return result;
    }
}
