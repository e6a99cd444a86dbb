package com.app.lib_tts;

import android.os.Looper;
import android.speech.tts.TextToSpeech;

import com.app.lib_tts.listener.SpeakListener;
import com.app.lib_tts.listener.SynthesizeListener;
import com.jalletro.looknread.Host;
import com.jalletro.looknread.MainApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TtsHelperTest {

    private final List<String> events = new ArrayList<>();

    @Test
    public void spokenUtterancesReachTheSpeakListenerUnderTheCallersId() throws Exception {
        Host.start(true);
        TtsHelper tts = MainApp.getTtsHelper();
        SpeakListener listener = new SpeakListener() {
            public void onSpeakStart(String id) {
                events.add("start " + id);
            }

            public void onSpeakFinish(String id) {
                events.add("finish " + id);
            }

            public void onError(String id, String msg) {
                events.add("error " + id);
            }
        };
        tts.speakText("3", "Hello there.", TextToSpeech.QUEUE_FLUSH, listener);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[start 3, finish 3]", events.toString());

        // after close, getInstance gives a helper with a running engine again
        tts.close();
        tts = TtsHelper.getInstance(MainApp.getContext(), tts.getDownloadPath());
        Host.engineReady();
        tts.speakText("4", "Hello again.", TextToSpeech.QUEUE_FLUSH, listener);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[start 3, finish 3, start 4, finish 4]", events.toString());
        assertFalse(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown());
    }

    @Test
    public void synthesisWritesTheWavUnderItsFolderAndReportsLengthAndSize() throws Exception {
        Host.start(true);
        TtsHelper tts = MainApp.getTtsHelper();
        new File(tts.getDownloadPath()).mkdirs();
        final List<String> paths = new ArrayList<>();
        tts.synthesizeTextToFile("book.comic/2/5", "7", "Hello there.", new SynthesizeListener() {
            public void onSynthesizeStart(String id, String chapter) {
                events.add("start " + id + " " + chapter);
            }

            public void onSynthesizeFinish(String id, int duration, long size, boolean success, String audioPath) {
                events.add("finish " + id + " " + duration + " " + size);
                paths.add(audioPath);
            }

            public void onError(String id, String msg) {
                events.add("error " + id);
            }
        });
        File wav = new File(tts.getDownloadPath(), "book.comic/2_5_7.wav");
        assertTrue(wav.exists());
        long size = wav.length();
        assertEquals("[start 7 book, finish 7 " + size * Host.MS_PER_BYTE + " " + size + "]", events.toString());
        assertEquals(wav.getAbsolutePath(), paths.get(0));
    }

    @Test
    public void aLanguageTheEngineLacksIsRefused() throws Exception {
        Host.start(true);
        assertTrue(MainApp.getTtsHelper().setLanguage("es"));
        assertFalse(MainApp.getTtsHelper().setLanguage("fr"));
    }
}
