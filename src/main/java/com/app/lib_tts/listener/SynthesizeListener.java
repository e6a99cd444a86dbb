/*
 * Told when wav synthesis starts, and when it ends with duration, size and path.
 */
package com.app.lib_tts.listener;

public interface SynthesizeListener extends BaseListener {
    void onSynthesizeStart(String id, String chapter);

    void onSynthesizeFinish(String id, int duration, long size, boolean success, String audioPath);
}
