package com.jalletro.looknread.domain.interactor;

/**
 * Deletes every bookmark together with its generated audio.
 */
public interface ClearBookmarksInteractor {

    void execute();

    interface Callback {
        void onBookmarkCleared();
    }
}
