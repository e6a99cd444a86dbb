package com.jalletro.looknread.domain.executor;

import com.jalletro.looknread.domain.interactor.base.AbstractInteractor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The app-wide pool for the screens' interactors. It has a single worker, so interactors run one
 * at a time in the order they were executed: a presenter shares one repository between its
 * interactors, and the repository keeps its open Realm in a field, so two of them must not run at
 * once; it also keeps the search results of fast keystrokes in order. The worker is a daemon
 * thread, so it never keeps the process alive by itself.
 */
public class ThreadExecutor implements Executor {

    private static ThreadExecutor sThreadExecutor;

    private final ExecutorService mThreadPoolExecutor;

    protected ThreadExecutor(final String threadName) {
        mThreadPoolExecutor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, threadName);
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    @Override
    public void execute(final AbstractInteractor interactor) {
        mThreadPoolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                interactor.run();
            }
        });
    }

    public static synchronized ThreadExecutor getInstance() {
        if (sThreadExecutor == null) {
            sThreadExecutor = new ThreadExecutor("interactor");
        }
        return sThreadExecutor;
    }
}
