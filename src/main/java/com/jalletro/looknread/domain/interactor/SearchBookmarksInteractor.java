package com.jalletro.looknread.domain.interactor;

import com.jalletro.looknread.domain.model.Bookmark;

import java.util.List;

/**
 * Finds the bookmarks whose path holds the search text.
 */
public interface SearchBookmarksInteractor {

    void execute();

    interface Callback {
        void onBookmarksSearched(final List<Bookmark> bookmarks);
    }
}
