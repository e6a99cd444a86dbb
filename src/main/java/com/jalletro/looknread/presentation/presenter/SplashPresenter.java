package com.jalletro.looknread.presentation.presenter;

import com.jalletro.looknread.presentation.ui.BaseView;

import java.io.File;

public interface SplashPresenter extends BasePresenter{

    /**
     * Scans from root, calling updateProgress per file and onFileListParsed with the count.
     */
    void parseFileList(final File root);

    interface View extends BaseView{

        void onFileListParsed(final Integer size);

        void updateProgress(final String file);
    }
}
