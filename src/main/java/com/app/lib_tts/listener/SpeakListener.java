/*
 * Told when the utterance for a caller's id starts and when it finishes.
 */
package com.app.lib_tts.listener;

public interface SpeakListener extends BaseListener {
    void onSpeakStart(String id);

    void onSpeakFinish(String id);
}
