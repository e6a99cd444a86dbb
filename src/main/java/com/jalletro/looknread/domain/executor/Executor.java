package com.jalletro.looknread.domain.executor;

import com.jalletro.looknread.domain.interactor.base.AbstractInteractor;

/**
 * Runs interactors away from the main thread.
 */
public interface Executor {

    /**
     * Queues the interactor; its run() is called later on one of the executor's threads.
     */
    void execute(final AbstractInteractor interactor);
}
