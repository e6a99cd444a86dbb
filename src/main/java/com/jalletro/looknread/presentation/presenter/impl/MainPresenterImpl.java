/*
 * Serves the main screen: parsing a comic file, clearing generated audio and watching phone call
 * state, each reported to a view. The two interactor tasks show progress before running. Their
 * callbacks hide progress before passing the result on. The phone-state watcher talks to the
 * Android TelephonyManager directly and needs the view to be an Activity.
 */
package com.jalletro.looknread.presentation.presenter.impl;

import android.app.Activity;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.jalletro.comicparser.model.Comic;
import com.jalletro.looknread.domain.executor.Executor;
import com.jalletro.looknread.domain.executor.MainThread;
import com.jalletro.looknread.domain.interactor.ClearGeneratedAudiosInteractor;
import com.jalletro.looknread.domain.interactor.ParseComicFileInteractor;
import com.jalletro.looknread.domain.interactor.imp.ClearGeneratedAudiosInteractorImpl;
import com.jalletro.looknread.domain.interactor.imp.ParseComicFileInteractorImpl;
import com.jalletro.looknread.domain.repository.BookmarkRepository;
import com.jalletro.looknread.presentation.presenter.AbstractPresenter;
import com.jalletro.looknread.presentation.presenter.MainPresenter;

public class MainPresenterImpl extends AbstractPresenter implements MainPresenter,
        ClearGeneratedAudiosInteractor.Callback,
        ParseComicFileInteractor.Callback {

    private final View mView;
    /**
     * Handed to both interactors this presenter starts.
     */
    private final BookmarkRepository repository;

    public MainPresenterImpl(Executor executor, MainThread mainThread, View mainView,
                             BookmarkRepository repository) {
        super(executor, mainThread);
        mView = mainView;
        this.repository = repository;
    }

    @Override
    public void resume() {

    }

    @Override
    public void pause() {

    }

    @Override
    public void stop() {

    }

    @Override
    public void destroy() {
    }

    @Override
    public void onError(String message) {

    }

    @Override
    public void startListenPhoneState() {
        // The cast throws ClassCastException unless the view is an Activity; the Activity is
        // needed to reach getSystemService.
        Activity activity = (Activity) mView;
        // The listener is registered with the TelephonyManager for call-state changes.
        PhoneStateListener phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                // Each call-state change is forwarded as the raw TelephonyManager int, such as
                // CALL_STATE_RINGING.
                mView.setPhoneState(state);
                super.onCallStateChanged(state, incomingNumber);
            }
        };
        TelephonyManager manager = (TelephonyManager) activity.getSystemService(Activity.TELEPHONY_SERVICE);
        // Each call to this method registers one more listener; nothing in this class unregisters
        // them.
        manager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    @Override
    public void clearGeneratedAudios() {
        mView.showProgress();
        // The result arrives in onGeneratedAudiosCleared as a Boolean that is passed to the view
        // unchanged.
        ClearGeneratedAudiosInteractor interactor =
                new ClearGeneratedAudiosInteractorImpl(mExecutor, mMainThread, this, repository);
        interactor.execute();
    }

    @Override
    public void onGeneratedAudiosCleared(Boolean cleared) {
        // Progress hides before the result goes to the view, the same order used in
        // onComicFileParsed.
        mView.hideProgress();
        mView.onGeneratedAudiosCleared(cleared);
    }

    @Override
    public void parseComicFile(String filePath, String fileName) {
        mView.showProgress();
        // Both path and name go to the interactor; the parsed Comic comes back in
        // onComicFileParsed together with a path.
        ParseComicFileInteractor interactor =
                new ParseComicFileInteractorImpl(mExecutor, mMainThread, this, repository, filePath, fileName);
        interactor.execute();
    }

    @Override
    public void onComicFileParsed(Comic comic, String path) {
        mView.hideProgress();
        mView.onComicFileParsed(comic, path);
    }
}
