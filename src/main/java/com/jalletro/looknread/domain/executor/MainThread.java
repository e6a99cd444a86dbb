package com.jalletro.looknread.domain.executor;

/**
 * The thread that interactors hand their results to, so callbacks can touch what that thread
 * owns (the views, for the main thread).
 */
public interface MainThread {

    void post(final Runnable runnable);
}
