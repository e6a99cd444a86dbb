package com.jalletro.looknread.domain.interactor.imp;

import com.jalletro.looknread.domain.executor.Executor;
import com.jalletro.looknread.domain.executor.MainThread;
import com.jalletro.looknread.domain.interactor.GetBookmarkListInteractor;
import com.jalletro.looknread.domain.interactor.base.AbstractInteractor;
import com.jalletro.looknread.domain.model.Bookmark;
import com.jalletro.looknread.domain.repository.BookmarkRepository;

import java.util.List;

/**
 * Loads all bookmarks on the worker thread and hands them to the callback on the main thread.
 */
public class GetBookmarkListInteractorImpl extends AbstractInteractor implements GetBookmarkListInteractor {

    private final Callback mCallback;

    private final BookmarkRepository repository;

    public GetBookmarkListInteractorImpl(Executor threadExecutor, MainThread mainThread, Callback callback, BookmarkRepository repository
    ) {
        super(threadExecutor, mainThread);
        this.mCallback = callback;
        this.repository = repository;
    }

    @Override
    public void run() {
        // Newest first, as the repository sorts them.
        final List<Bookmark> bookmarks = repository.findAll();

        mMainThread.post(new Runnable() {
            @Override
            public void run() {
                mCallback.onBookmarkListLoaded(bookmarks);
            }
        });

    }

}
