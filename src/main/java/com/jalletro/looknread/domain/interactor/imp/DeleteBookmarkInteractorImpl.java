package com.jalletro.looknread.domain.interactor.imp;

import com.jalletro.looknread.domain.executor.Executor;
import com.jalletro.looknread.domain.executor.MainThread;
import com.jalletro.looknread.domain.interactor.DeleteBookmarkInteractor;
import com.jalletro.looknread.domain.interactor.base.AbstractInteractor;
import com.jalletro.looknread.domain.model.Bookmark;
import com.jalletro.looknread.domain.repository.BookmarkRepository;

import java.util.List;

/**
 * Deletes one bookmark by its path and hands the remaining bookmarks to the callback on the main
 * thread.
 */
public class DeleteBookmarkInteractorImpl extends AbstractInteractor implements DeleteBookmarkInteractor {

    private final Callback mCallback;

    private final BookmarkRepository repository;

    private final Bookmark bookmark;

    public DeleteBookmarkInteractorImpl(Executor threadExecutor, MainThread mainThread, Callback callback, BookmarkRepository repository, Bookmark bookmark
    ) {
        super(threadExecutor, mainThread);
        this.mCallback = callback;
        this.repository = repository;
        this.bookmark = bookmark;
    }

    @Override
    public void run() {
        repository.delete(bookmark.getFilePath());
        // The list is read again, so the view shows what is stored now even if the delete failed.
        final List<Bookmark> bookmarks = repository.findAll();

        mMainThread.post(new Runnable() {
            @Override
            public void run() {
                mCallback.onBookmarkDeleted(bookmarks);
            }
        });

    }

}
