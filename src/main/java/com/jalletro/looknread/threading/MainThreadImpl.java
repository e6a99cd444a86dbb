package com.jalletro.looknread.threading;

import android.os.Handler;
import android.os.Looper;

import com.jalletro.looknread.domain.executor.MainThread;

/**
 * Posts to the main looper, so interactor results reach the views on the UI thread.
 */
public class MainThreadImpl implements MainThread {

    private static MainThread sMainThread;

    private final Handler mHandler;

    private MainThreadImpl() {
        mHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void post(Runnable runnable) {
        mHandler.post(runnable);
    }

    public static synchronized MainThread getInstance() {
        if (sMainThread == null) {
            sMainThread = new MainThreadImpl();
        }
        return sMainThread;
    }
}
