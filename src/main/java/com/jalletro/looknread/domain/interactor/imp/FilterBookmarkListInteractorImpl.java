package com.jalletro.looknread.domain.interactor.imp;

import com.jalletro.looknread.domain.executor.Executor;
import com.jalletro.looknread.domain.executor.MainThread;
import com.jalletro.looknread.domain.interactor.FilterBookmarkListInteractor;
import com.jalletro.looknread.domain.interactor.base.AbstractInteractor;
import com.jalletro.looknread.domain.model.Bookmark;
import com.jalletro.looknread.domain.repository.BookmarkRepository;
import com.jalletro.looknread.storage.FilterType;

import java.util.List;

/**
 * Runs the bookmark filter on the worker thread and hands the results to the callback on the main
 * thread.
 */
public class FilterBookmarkListInteractorImpl extends AbstractInteractor implements FilterBookmarkListInteractor {

    private final Callback mCallback;

    private final BookmarkRepository repository;

    private final FilterType type;

    private final boolean asc;

    public FilterBookmarkListInteractorImpl(Executor threadExecutor, MainThread mainThread, Callback callback, BookmarkRepository repository, FilterType type, boolean asc
    ) {
        super(threadExecutor, mainThread);
        this.mCallback = callback;
        this.repository = repository;
        this.type = type;
        this.asc = asc;
    }

    @Override
    public void run() {
        // For BY_FILE_TYPE, asc picks the text bookmarks and otherwise the comics.
        final List<Bookmark> results = repository.filterBy(this.type, this.asc);

        mMainThread.post(new Runnable() {
            @Override
            public void run() {
                mCallback.onBookmarkListFiltered(results);
            }
        });

    }

}
