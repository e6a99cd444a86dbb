/*
 * Turns stored bookmark records into domain Bookmark objects, copying every stored field except
 * progress and the stored fileName. The list method maps each record, in result order, through
 * convertToDomainModel. That method derives the display name itself by parsing the stored path as
 * a Uri and passing it to getFileName. For content URIs, getFileName asks the content resolver of
 * MainApp's context for the display name. If that fails or gives nothing, it trims the Uri path
 * instead.
 */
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

public class BookmarkConverter {

    private BookmarkConverter() { }

    /**
     * An empty result gives an empty list, and each entry is a new Bookmark built from its record.
     */
    public static List<Bookmark> convertToDomainModelList(RealmResults<BookmarkDb> results) {
        List<Bookmark> list = new ArrayList<>();

        for(BookmarkDb bookmarkDb: results) {
            list.add(BookmarkConverter.convertToDomainModel(bookmarkDb));
        }

        return list;
    }

    public static Bookmark convertToDomainModel(BookmarkDb bookmarkDb) {
        Bookmark bookmark = new Bookmark();

        bookmark.setType(bookmarkDb.getType());
        bookmark.setTextPosition(bookmarkDb.getTextPosition());
        bookmark.setTextIndex(bookmarkDb.getTextIndex());
        bookmark.setFrameIndex(bookmarkDb.getFrameIndex());
        bookmark.setSheetIndex(bookmarkDb.getSheetIndex());
        bookmark.setFilePath(bookmarkDb.getFilePath());
        bookmark.setTotal(bookmarkDb.getTotal());
        bookmark.setDate(bookmarkDb.getDate());
        bookmark.setCompleted(bookmarkDb.isCompleted());
        bookmark.setDiskSize(bookmarkDb.getDiskSize());
        bookmark.setTotalAudios(bookmarkDb.getTotalAudios());
        bookmark.setCountAudios(bookmarkDb.getCountAudios());
        bookmark.setOnSynth(bookmarkDb.isOnSynth());

        // The name comes from the Uri, not from BookmarkDb.getFileName, so it can keep an
        // extension that the stored name drops.
        Uri fileUri = Uri.parse(bookmarkDb.getFilePath());
        bookmark.setFileName(getFileName(fileUri));

        return bookmark;
    }

    public static String getFileName(Uri uri) {
        String result = null;

        // Only content URIs go to the resolver; any other scheme goes straight to the path
        // fallback below.
        if("content".equals(uri.getScheme())) {
            Cursor cursor = null;

            try {
                // The permission call exists only from KitKat on; if no persistable grant was
                // offered it throws, the query is skipped and the fallback is used.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    MainApp.getContext().getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }

                cursor = MainApp.getContext().getContentResolver().query(uri, null, null, null, null);
                // An empty cursor makes moveToFirst false and leaves result null.
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    result = cursor.getString(index);
                }
            } catch(Exception ex) {
                MainApp.log(BookmarkConverter.class.getName(), ex);
            } finally {
                // Closing in finally releases the cursor even when the query or read throws.
                if(cursor != null) {
                    cursor.close();
                }
            }
        }

        // Keeps what follows the last '/' and then the last ':'; for example
        // "/document/primary:novel.pdf" gives "primary:novel.pdf", then "novel.pdf".
        if(result == null) {
            result = uri.getPath();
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
