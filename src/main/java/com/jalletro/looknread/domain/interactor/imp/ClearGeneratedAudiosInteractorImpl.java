package com.jalletro.looknread.domain.interactor.imp;

import com.jalletro.looknread.domain.executor.Executor;
import com.jalletro.looknread.domain.executor.MainThread;
import com.jalletro.looknread.domain.interactor.ClearGeneratedAudiosInteractor;
import com.jalletro.looknread.domain.interactor.base.AbstractInteractor;
import com.jalletro.looknread.domain.repository.BookmarkRepository;

/**
 * Deletes the audio folder of every bookmark on the worker thread, keeping the bookmarks, and hands
 * the result to the callback on the main thread.
 */
public class ClearGeneratedAudiosInteractorImpl extends AbstractInteractor implements ClearGeneratedAudiosInteractor {

    private final Callback mCallback;

    private final BookmarkRepository repository;

    public ClearGeneratedAudiosInteractorImpl(Executor threadExecutor, MainThread mainThread, Callback callback, BookmarkRepository repository
    ) {
        super(threadExecutor, mainThread);
        this.mCallback = callback;
        this.repository = repository;
    }

    @Override
    public void run() {
        // The repository also resets the audio size and counts of each bookmark it cleared.
        final Boolean cleared = repository.deleteAllPhysically();

        mMainThread.post(new Runnable() {
            @Override
            public void run() {
                mCallback.onGeneratedAudiosCleared(cleared);
            }
        });

    }

}
