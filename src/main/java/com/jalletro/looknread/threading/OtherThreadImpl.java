package com.jalletro.looknread.threading;

import com.jalletro.looknread.domain.executor.MainThread;

/**
 * The MainThread of the bookmark synthesis (MainApp.getThread()). It runs what is posted at once
 * on the posting thread, which is the synthesis worker of OtherThreadExecutor, so the synthesis
 * never waits on the UI thread and stays usable after the screen that started it is gone. The
 * screen learns that the synthesis ended from SynthInBackgroundService's broadcast, not from here,
 * so nothing posted here may touch a view.
 */
public class OtherThreadImpl implements MainThread {

    private static MainThread sOtherThread;

    private OtherThreadImpl() {
    }

    @Override
    public void post(Runnable runnable) {
        runnable.run();
    }

    public static synchronized MainThread getInstance() {
        if (sOtherThread == null) {
            sOtherThread = new OtherThreadImpl();
        }
        return sOtherThread;
    }
}
