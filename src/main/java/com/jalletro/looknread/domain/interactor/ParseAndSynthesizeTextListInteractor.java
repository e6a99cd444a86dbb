package com.jalletro.looknread.domain.interactor;

import java.util.List;

/**
 * Splits texts into phrases and measures (synthesize mode) or estimates the time of each phrase.
 */
public interface ParseAndSynthesizeTextListInteractor {

    void execute();

    interface Callback {
        void onTextParsed(final List<String> texts, final List<List<Integer>> ranges);

        /**
         * progress counts the phrases done so far; average is the mean milliseconds per character.
         */
        void onProgressUpdate(final Integer progress, final List<List<Integer>> times, final Integer average, final boolean showElapsedTime);

        void onTextSynthesized();

        void onTtsLanguageError();
    }
}
