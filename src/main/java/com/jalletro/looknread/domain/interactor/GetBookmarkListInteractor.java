package com.jalletro.looknread.domain.interactor;

import com.jalletro.looknread.domain.model.Bookmark;

import java.util.List;

/**
 * Loads every bookmark, newest first.
 */
public interface GetBookmarkListInteractor {

    void execute();

    interface Callback {
        void onBookmarkListLoaded(final List<Bookmark> bookmarks);
    }
}
