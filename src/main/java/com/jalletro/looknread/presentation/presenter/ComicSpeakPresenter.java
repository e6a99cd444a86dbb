/*
 * Contract for a comic reading screen. The presenter parses and synthesizes a list of texts for a
 * chapter and page, can cancel that, and saves a Bookmark with a completed flag. View receives one
 * range list per text, progress with nested time lists and an average time, play/pause requests
 * and the outcomes.
 */
package com.jalletro.looknread.presentation.presenter;

import com.jalletro.looknread.domain.model.Bookmark;
import com.jalletro.looknread.presentation.ui.BaseView;

import java.util.List;

public interface ComicSpeakPresenter extends BasePresenter{

    void parseAndSynthesizeText(final List<String> texts, final Integer chapter, final Integer page);

    void cancelParseAndSynthesizeText();

    void saveBookmark(final Bookmark bookmark, final boolean completed);

    interface View extends BaseView{

        void onTextParsed(final List<String> texts, final List<List<Integer>> ranges);

        void onProgressUpdate(final Integer progress, final List<List<Integer>> times, final Integer averageTime);

        void playPauseSpeak(final boolean play);

        void onTextSynthesized();

        void onCancelParseAndSynthesizeText();

        void onBookmarkInserted(final Boolean inserted);

        void onTtsLanguageError();
    }
}
