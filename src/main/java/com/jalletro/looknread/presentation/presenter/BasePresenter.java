/*
 * Lifecycle callbacks plus an error hook shared by the presenter interfaces here.
 */
package com.jalletro.looknread.presentation.presenter;

public interface BasePresenter {
    void resume();
    void pause();
    void stop();
    void destroy();
    void onError(final String message);
}
