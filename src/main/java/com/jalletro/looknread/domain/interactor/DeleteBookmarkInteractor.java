package com.jalletro.looknread.domain.interactor;

import com.jalletro.looknread.domain.model.Bookmark;

import java.util.List;

/**
 * Deletes one bookmark and reports the list that remains.
 */
public interface DeleteBookmarkInteractor {

    void execute();

    interface Callback {
        void onBookmarkDeleted(final List<Bookmark> bookmarks);
    }
}
