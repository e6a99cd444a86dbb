package com.jalletro.looknread.domain.interactor.imp;

import com.jalletro.looknread.domain.executor.Executor;
import com.jalletro.looknread.domain.executor.MainThread;
import com.jalletro.looknread.domain.interactor.ClearBookmarksInteractor;
import com.jalletro.looknread.domain.interactor.base.AbstractInteractor;
import com.jalletro.looknread.domain.repository.BookmarkRepository;

/**
 * Deletes every bookmark and its audio on the worker thread, then tells the callback on the main
 * thread.
 */
public class ClearBookmarksInteractorImpl extends AbstractInteractor implements ClearBookmarksInteractor {

    private final Callback mCallback;

    private final BookmarkRepository repository;

    public ClearBookmarksInteractorImpl(Executor threadExecutor, MainThread mainThread, Callback callback, BookmarkRepository repository
    ) {
        super(threadExecutor, mainThread);
        this.mCallback = callback;
        this.repository = repository;
    }

    @Override
    public void run() {
        boolean cleared = repository.cleanAll();

        // The view empties its list on this call, so it is only told when the rows are gone.
        if (cleared) {
            mMainThread.post(new Runnable() {
                @Override
                public void run() {
                    mCallback.onBookmarkCleared();
                }
            });
        }

    }

}
