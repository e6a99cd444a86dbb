/*
 * Error callback shared by the speak and synthesize listeners, carrying request id and message.
 */
package com.app.lib_tts.listener;

public interface BaseListener {
    void onError(String id, String msg);
}
