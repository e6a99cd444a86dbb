package com.jalletro.looknread.domain.interactor;

/**
 * Parses the text and comic files of a folder and synthesizes their missing phrase audio.
 */
public interface ParseFileListInteractor {

    void execute();

    interface Callback {
        /**
         * Receives the reading mode setting once the folder is done.
         */
        void onFileListParsed(final Integer mode);

        void onFileStartedSynth(final String fileName);

        void onFileFinishedSynth(final String path, final long size);
    }
}
