package com.jalletro.looknread.domain.interactor;

import com.jalletro.looknread.domain.model.Bookmark;

import java.util.List;

/**
 * Registers the phrases of one bookmark (or a list) for synthesis and starts the background service.
 */
public interface SynthesizeBookmarkInteractor {

    void execute();

    interface Callback {
        void onBookmarkSynthesized(final String fileName);

        void onBookmarkListSynthesized(final List<Bookmark> bookmarks);
    }
}
