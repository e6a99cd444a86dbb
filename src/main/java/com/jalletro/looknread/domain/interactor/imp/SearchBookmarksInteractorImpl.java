/*
 * Runs the repository's searchBy with the given search string on the worker thread, then posts the
 * resulting bookmark list to onBookmarksSearched on the main thread. The list is passed on as the
 * repository returns it, so the callback must handle whatever comes back, including an empty list.
 */
package com.jalletro.looknread.domain.interactor.imp;

import com.jalletro.looknread.domain.executor.Executor;
import com.jalletro.looknread.domain.executor.MainThread;
import com.jalletro.looknread.domain.interactor.SearchBookmarksInteractor;
import com.jalletro.looknread.domain.interactor.base.AbstractInteractor;
import com.jalletro.looknread.domain.model.Bookmark;
import com.jalletro.looknread.domain.repository.BookmarkRepository;

import java.util.List;

public class SearchBookmarksInteractorImpl extends AbstractInteractor implements SearchBookmarksInteractor {

    private final Callback mCallback;

    private final BookmarkRepository repository;

    /**
     * Passed to searchBy unchanged, with no trimming or case change.
     */
    private final String search;

    public SearchBookmarksInteractorImpl(Executor threadExecutor, MainThread mainThread, Callback callback, BookmarkRepository repository, String search
    ) {
        super(threadExecutor, mainThread);
        this.mCallback = callback;
        this.repository = repository;
        this.search = search;
    }

    @Override
    public void run() {
        // Declared final so the posted runnable can capture it.
        final List<Bookmark> results = repository.searchBy(this.search);

        mMainThread.post(new Runnable() {
            @Override
            public void run() {
                mCallback.onBookmarksSearched(results);
            }
        });

    }

}
