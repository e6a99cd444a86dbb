/*
 * Runs text parsing and speech synthesis for one comic page, saves bookmarks, and relays the
 * interactor results to a view. Each page gets an audio key built from the file name fixed at
 * construction plus the chapter and page numbers. Results come back through this presenter's
 * callback methods, which forward them to the view. Progress is hidden when synthesis completes or
 * the TTS language fails. Cancelling sets a flag in MainApp and notifies the view at once.
 */
package com.jalletro.looknread.presentation.presenter.impl;

import com.jalletro.looknread.MainApp;
import com.jalletro.looknread.domain.executor.Executor;
import com.jalletro.looknread.domain.executor.MainThread;
import com.jalletro.looknread.domain.interactor.InsertOrUpdateBookmarkInteractor;
import com.jalletro.looknread.domain.interactor.ParseAndSynthesizeTextListInteractor;
import com.jalletro.looknread.domain.interactor.imp.InsertOrUpdateBookmarkInteractorImpl;
import com.jalletro.looknread.domain.interactor.imp.ParseAndSynthesizeTextInteractorImpl;
import com.jalletro.looknread.domain.model.Bookmark;
import com.jalletro.looknread.presentation.presenter.AbstractPresenter;
import com.jalletro.looknread.presentation.presenter.ComicSpeakPresenter;
import com.jalletro.looknread.storage.BookmarkRepositoryImpl;

import java.util.List;

public class ComicSpeakPresenterImpl extends AbstractPresenter implements ComicSpeakPresenter,
        ParseAndSynthesizeTextListInteractor.Callback,
        InsertOrUpdateBookmarkInteractor.Callback {

    private final View mView;
    /**
     * Root of every key built in parseAndSynthesizeText.
     */
    private final String fileName;

    public ComicSpeakPresenterImpl(Executor executor,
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
    public void parseAndSynthesizeText(List<String> text, Integer chapter, Integer page) {
        mView.showProgress();
        // The key is fileName/chapter/page; for example, fileName "comic", chapter 2 and page 5
        // give "comic/2/5". A null chapter or page appears as the text "null". The setting is read
        // from MainApp at call time.
        ParseAndSynthesizeTextListInteractor parseAndSynthesizeTextInteractor =
                new ParseAndSynthesizeTextInteractorImpl(mExecutor, mMainThread, this,
                        text, MainApp.getSetting(), fileName + "/" + chapter + "/" + page);
        parseAndSynthesizeTextInteractor.execute();
    }

    @Override
    public void saveBookmark(Bookmark bookmark, boolean showMessage) {
        // A new BookmarkRepositoryImpl is created for each save rather than held by the presenter;
        // showMessage travels through the interactor and back into onBookmarkInserted.
        InsertOrUpdateBookmarkInteractor insertOrUpdateBookmarkInteractor =
                new InsertOrUpdateBookmarkInteractorImpl(
                        mExecutor, mMainThread, this, new BookmarkRepositoryImpl(), bookmark,
                        showMessage);
        insertOrUpdateBookmarkInteractor.execute();
    }

    @Override
    public void cancelParseAndSynthesizeText() {
        MainApp.setCancelSynthesize(true);
        // The view is told of the cancel immediately, without waiting for the running interactor
        // to stop.
        mView.onCancelParseAndSynthesizeText();
    }

    @Override
    public void onTextParsed(List<String> text, List<List<Integer>> ranges) {
        // Unlike SpeakPresenterImpl, this passes the whole list of texts and ranges to the view.
        mView.onTextParsed(text, ranges);
    }

    @Override
    public void onTextSynthesized() {
        mView.onTextSynthesized();
        // hideProgress runs after onTextSynthesized, so the view handles the result while progress
        // is still showing.
        mView.hideProgress();
    }

    /**
     * All time lists go to the view, but the finished flag is not passed on.
     */
    @Override
    public void onProgressUpdate(Integer progress, List<List<Integer>> times, Integer average, boolean finished) {
        mView.onProgressUpdate(progress, times, average);
    }

    @Override
    public void onTtsLanguageError() {
        // Progress is hidden before the view reports the language error.
        mView.hideProgress();
        mView.onTtsLanguageError();
    }

    @Override
    public void onBookmarkInserted(Boolean inserted, boolean showMessage) {
        // With showMessage false, the insert result is discarded without reaching the view.
        if (showMessage) {
            mView.onBookmarkInserted(inserted);
        }
    }
}
