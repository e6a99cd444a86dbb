package com.jalletro.looknread.domain.executor;

/**
 * The executor of the bookmark synthesis (MainApp.getThreadExecutor()): a single worker of its
 * own, so registering the phrases of many bookmarks never holds up the screens' interactors.
 */
public class OtherThreadExecutor extends ThreadExecutor {

    private static OtherThreadExecutor sOtherThreadExecutor;

    private OtherThreadExecutor() {
        super("synthesis");
    }

    public static synchronized OtherThreadExecutor getInstance() {
        if (sOtherThreadExecutor == null) {
            sOtherThreadExecutor = new OtherThreadExecutor();
        }
        return sOtherThreadExecutor;
    }
}
