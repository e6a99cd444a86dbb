/*
 * Base class that keeps the Executor and MainThread passed at construction in protected final
 * fields for subclasses to share. Neither argument is checked for null.
 */
package com.jalletro.looknread.presentation.presenter;

import com.jalletro.looknread.domain.executor.Executor;
import com.jalletro.looknread.domain.executor.MainThread;

public abstract class AbstractPresenter {
    protected final Executor mExecutor;
    protected final MainThread mMainThread;

    public AbstractPresenter(final Executor executor, final MainThread mainThread) {
        mExecutor = executor;
        mMainThread = mainThread;
    }
}
