/*
 * Contract for the main screen: parse a comic file, clear generated audio and listen for phone
 * state. View receives the parsed Comic, play/pause requests, a cleared flag and an int phone
 * state.
 */
package com.jalletro.looknread.presentation.presenter;

import com.jalletro.comicparser.model.Comic;
import com.jalletro.looknread.presentation.ui.BaseView;

public interface MainPresenter extends BasePresenter{

    /**
     * The parsed Comic is reported through onComicFileParsed together with the given filePath.
     */
    void parseComicFile(final String filePath, final String fileName);

    void clearGeneratedAudios();

    void startListenPhoneState();

    interface View extends BaseView{
        void onComicFileParsed(final Comic comic, final String filePath);

        void playPauseSpeak(final boolean play);

        void onGeneratedAudiosCleared(final Boolean cleared);

        /**
         * The state is a plain int, and its meaning is not fixed here.
         */
        void setPhoneState(final int state);
    }
}
