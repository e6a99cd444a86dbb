/*
 * Parses and synthesizes a single block of text, saves bookmarks, and relays the results to a
 * view. The text is wrapped as a one-element list and fed to ParseAndSynthesizeTextInteractorImpl,
 * the same class ComicSpeakPresenterImpl uses. The callbacks take the first element of each list
 * before the view sees it. The file name given at construction is used unchanged as the audio key,
 * with no chapter or page. Cancelling sets a flag in MainApp and notifies the view at once.
 */
package com.jalletro.looknread.presentation.presenter.impl;

import com.jalletro.looknread.MainApp;
import com.jalletro.looknread.R;
import com.jalletro.looknread.domain.executor.Executor;
import com.jalletro.looknread.domain.executor.MainThread;
import com.jalletro.looknread.domain.interactor.InsertOrUpdateBookmarkInteractor;
import com.jalletro.looknread.domain.interactor.ParseAndSynthesizeTextListInteractor;
import com.jalletro.looknread.domain.interactor.imp.InsertOrUpdateBookmarkInteractorImpl;
import com.jalletro.looknread.domain.interactor.imp.ParseAndSynthesizeTextInteractorImpl;
import com.jalletro.looknread.domain.model.Bookmark;
import com.jalletro.looknread.presentation.presenter.AbstractPresenter;
import com.jalletro.looknread.presentation.presenter.SpeakPresenter;
import com.jalletro.looknread.storage.BookmarkRepositoryImpl;

import java.util.ArrayList;
import java.util.List;

public class SpeakPresenterImpl extends AbstractPresenter implements SpeakPresenter,
        ParseAndSynthesizeTextListInteractor.Callback,
        InsertOrUpdateBookmarkInteractor.Callback {

    private final View mView;
    /**
     * Passed unchanged as the key for each synthesis.
     */
    private final String fileName;

    public SpeakPresenterImpl(Executor executor,
                              MainThread mainThread,
                              View mView,
                              String fileName) {
        super(executor, mainThread);
        this.mView = mView;
        this.fileName = fileName;
    }

    @Override
    public void resume() {

    }

    @Override
    public void pause() {

    }

    @Override
    public void stop() {

    }

    @Override
    public void destroy() {

    }

    @Override
    public void onError(String message) {

    }

    @Override
    public void parseAndSynthesizeText(String text) {
        mView.showProgress();
        // For example, text "Hello" becomes ["Hello"], so the results for it sit at index 0 in the
        // callbacks.
        List<String> pages = new ArrayList<>();
        pages.add(text);
        ParseAndSynthesizeTextListInteractor parseAndSynthesizeTextInteractor =
                new ParseAndSynthesizeTextInteractorImpl(mExecutor, mMainThread, this,
                        pages, MainApp.getSetting(), fileName);
        parseAndSynthesizeTextInteractor.execute();
    }

    @Override
    public void saveBookmark(Bookmark bookmark, boolean showMessage) {
        // A new repository is made for each save; showMessage comes back in onBookmarkInserted.
        InsertOrUpdateBookmarkInteractor insertOrUpdateBookmarkInteractor =
                new InsertOrUpdateBookmarkInteractorImpl(
                        mExecutor, mMainThread, this, new BookmarkRepositoryImpl(), bookmark,
                        showMessage);
        insertOrUpdateBookmarkInteractor.execute();
    }

    @Override
    public void cancelParseAndSynthesizeText() {
        MainApp.setCancelSynthesize(true);
        // The view is notified immediately, without waiting for the running interactor to stop.
        mView.onCancelParseAndSynthesizeText();
    }

    /**
     * Only the first text and its range list are used. If either list is empty, the view gets the
     * parse error string instead.
     */
    @Override
    public void onTextParsed(List<String> text, List<List<Integer>> ranges) {
        if (!text.isEmpty() && !ranges.isEmpty()) {
            mView.onTextParsed(text.get(0), ranges.get(0));
        } else {
            // The message text is read from the app's string resources through MainApp's context.
            mView.showError(MainApp.getContext().getString(R.string.error_text_parse_title));
        }
    }

    @Override
    public void onTextSynthesized() {
        mView.onTextSynthesized();
        // hideProgress follows onTextSynthesized, so progress is still visible while the view
        // handles the result.
        mView.hideProgress();
    }

    /**
     * Only the first time list goes to the view, matching the single page wrapped in
     * parseAndSynthesizeText; finished is passed on here, unlike in the comic presenter.
     */
    @Override
    public void onProgressUpdate(Integer progress, List<List<Integer>> times, Integer average, boolean finished) {
        // An empty times list drops the whole update, including the finished flag.
        if (!times.isEmpty())
            mView.onProgressUpdate(progress, times.get(0), average, finished);
    }

    @Override
    public void onTtsLanguageError() {
        // Progress is hidden before the view reports the language error.
        mView.hideProgress();
        mView.onTtsLanguageError();
    }

    @Override
    public void onBookmarkInserted(Boolean inserted, boolean showMessage) {
        // With showMessage false, the insert result is dropped.
        if (showMessage) {
            mView.onBookmarkInserted(inserted);
        }
    }
}
