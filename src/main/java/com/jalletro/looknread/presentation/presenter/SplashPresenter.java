package com.jalletro.looknread.presentation.presenter;

import com.jalletro.looknread.presentation.ui.BaseView;

import java.io.File;

public interface SplashPresenter extends BasePresenter{

    /**
     * Scans from root, calling updateProgress per file and onFileListParsed with the reading mode.
     */
    void parseFileList(final File root);

    interface View extends BaseView{

        void onFileListParsed(final Integer mode);

        void updateProgress(final String file);
    }
}
