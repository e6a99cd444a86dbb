package com.jalletro.looknread.domain.interactor;

import com.jalletro.looknread.domain.model.Bookmark;

import java.util.List;

/**
 * Deletes several bookmarks and reports the list that remains.
 */
public interface DeleteBookmarkListInteractor {

    void execute();

    interface Callback {
        void onBookmarkListDeleted(final List<Bookmark> bookmarks);
    }
}
