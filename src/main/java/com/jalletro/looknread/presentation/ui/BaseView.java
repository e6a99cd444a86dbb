package com.jalletro.looknread.presentation.ui;

/**
 * Callbacks a presenter uses to report errors and progress to its screen.
 */
public interface BaseView {
    /**
     * Se muestra si hay un error de algún tipo.
     * @param message Mensaje de error a mostrar
     */
    void showError(String message);

    /**
     * Se ejecuta cuando el progreso comienza.
     */
    void showProgress();

    /**
     * Se ejecuta cuando el progreso termina.
     */
    void hideProgress();

}
