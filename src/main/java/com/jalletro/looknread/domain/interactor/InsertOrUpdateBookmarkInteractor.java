package com.jalletro.looknread.domain.interactor;

/**
 * Stores a bookmark. showMessage comes back with the result, so the caller knows whether to
 * tell the user.
 */
public interface InsertOrUpdateBookmarkInteractor {

    void execute();

    interface Callback {
        void onBookmarkInserted(final Boolean inserted, final boolean showMessage);
    }
}
