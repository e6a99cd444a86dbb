package com.jalletro.looknread.domain.interactor.base;

import com.jalletro.looknread.domain.executor.Executor;
import com.jalletro.looknread.domain.executor.MainThread;

/**
 * Base of every interactor: execute() hands it to its executor, which calls run() off the main
 * thread; run() posts the results to the callback through mMainThread.
 */
public abstract class AbstractInteractor {

    protected final Executor mThreadExecutor;
    protected final MainThread mMainThread;

    public AbstractInteractor(Executor threadExecutor, MainThread mainThread) {
        mThreadExecutor = threadExecutor;
        mMainThread = mainThread;
    }

    /**
     * The work itself. It runs on the executor's thread, never call it directly from the UI.
     */
    public abstract void run();

    public void execute() {
        mThreadExecutor.execute(this);
    }
}
