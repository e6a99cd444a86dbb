package com.app.filepicker;

/**
 * Thrown by FileChooser.Builder.build() when external storage is not mounted.
 */
public class ExternalStorageNotAvailableException extends Exception {

    public ExternalStorageNotAvailableException(String message) {
        super(message);
    }
}
