package com.jalletro.looknread.domain.interactor;

import com.jalletro.comicparser.model.Comic;

/**
 * Parses a comic file and stores its bookmark.
 */
public interface ParseComicFileInteractor {

    void execute();

    interface Callback {
        void onComicFileParsed(final Comic comic, final String path);
    }
}
