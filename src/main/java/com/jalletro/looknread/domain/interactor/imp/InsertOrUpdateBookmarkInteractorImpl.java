package com.jalletro.looknread.domain.interactor.imp;

import com.jalletro.looknread.domain.executor.Executor;
import com.jalletro.looknread.domain.executor.MainThread;
import com.jalletro.looknread.domain.interactor.InsertOrUpdateBookmarkInteractor;
import com.jalletro.looknread.domain.interactor.base.AbstractInteractor;
import com.jalletro.looknread.domain.model.Bookmark;
import com.jalletro.looknread.domain.repository.BookmarkRepository;

/**
 * Stores the bookmark on the worker thread and hands the result, with showMessage, to the callback
 * on the main thread.
 */
public class InsertOrUpdateBookmarkInteractorImpl extends AbstractInteractor implements InsertOrUpdateBookmarkInteractor {

    private final Callback mCallback;

    private final BookmarkRepository repository;

    private final Bookmark bookmark;

    private final boolean showMessage;

    public InsertOrUpdateBookmarkInteractorImpl(Executor threadExecutor, MainThread mainThread, Callback callback, BookmarkRepository repository, Bookmark bookmark, boolean showMessage
    ) {
        super(threadExecutor, mainThread);
        this.mCallback = callback;
        this.repository = repository;
        this.bookmark = bookmark;
        this.showMessage = showMessage;
    }

    @Override
    public void run() {
        final Boolean inserted = repository.insertOrUpdate(this.bookmark);

        mMainThread.post(new Runnable() {
            @Override
            public void run() {
                mCallback.onBookmarkInserted(inserted, showMessage);
            }
        });

    }

}
