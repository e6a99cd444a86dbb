/*
 * Contract for a plain-text reading screen, shaped like ComicSpeakPresenter but built around one
 * String. The presenter parses, synthesizes or cancels that String and saves a Bookmark with a
 * completed flag.
 */
package com.jalletro.looknread.presentation.presenter;

import com.jalletro.looknread.domain.model.Bookmark;
import com.jalletro.looknread.presentation.ui.BaseView;

import java.util.List;

public interface SpeakPresenter extends BasePresenter{

    void parseAndSynthesizeText(final String text);

    void cancelParseAndSynthesizeText();

    void saveBookmark(final Bookmark bookmark, final boolean completed);

    interface View extends BaseView{

        /**
         * Gets one String and one flat Integer range list, where the comic view gets a list of
         * texts and a list of range lists.
         */
        void onTextParsed(final String text, final List<Integer> ranges);

        /**
         * Unlike the comic view, this receives a single times list plus a first flag.
         */
        void onProgressUpdate(final Integer progress, final List<Integer> times, final Integer averageTime, final boolean first);

        void playPauseSpeak(final boolean play);

        void onTextSynthesized();

        void onCancelParseAndSynthesizeText();

        void onBookmarkInserted(final Boolean inserted);

        void onTtsLanguageError();
    }
}
