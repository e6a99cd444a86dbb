package com.jalletro.looknread.domain.interactor;

import com.jalletro.looknread.domain.model.Bookmark;

import java.util.List;

/**
 * Sorts the bookmarks by a field, or keeps one file type.
 */
public interface FilterBookmarkListInteractor {

    void execute();

    interface Callback {
        void onBookmarkListFiltered(final List<Bookmark> bookmarks);
    }
}
