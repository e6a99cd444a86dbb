package com.jalletro.looknread.domain.interactor.imp;

import com.jalletro.looknread.domain.executor.Executor;
import com.jalletro.looknread.domain.executor.MainThread;
import com.jalletro.looknread.domain.interactor.DeleteBookmarkListInteractor;
import com.jalletro.looknread.domain.interactor.base.AbstractInteractor;
import com.jalletro.looknread.domain.model.Bookmark;
import com.jalletro.looknread.domain.repository.BookmarkRepository;

import java.util.List;

/**
 * Deletes each bookmark of the list by its path and hands the remaining bookmarks to the callback
 * on the main thread.
 */
public class DeleteBookmarkListInteractorImpl extends AbstractInteractor implements DeleteBookmarkListInteractor {

    private final Callback mCallback;

    private final BookmarkRepository repository;

    private final List<Bookmark> bookmarks;

    public DeleteBookmarkListInteractorImpl(Executor threadExecutor, MainThread mainThread, Callback callback, BookmarkRepository repository, List<Bookmark> bookmarks
    ) {
        super(threadExecutor, mainThread);
        this.mCallback = callback;
        this.repository = repository;
        this.bookmarks = bookmarks;
    }

    @Override
    public void run() {
        // A failed delete does not stop the others.
        for (Bookmark bookmark : bookmarks) {
            repository.delete(bookmark.getFilePath());
        }
        final List<Bookmark> remaining = repository.findAll();

        mMainThread.post(new Runnable() {
            @Override
            public void run() {
                mCallback.onBookmarkListDeleted(remaining);
            }
        });

    }

}
