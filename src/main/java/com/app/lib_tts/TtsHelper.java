/*
 * Drives one Android TextToSpeech engine to speak text or to write it to a wav file under
 * downloadPath, and reports progress to the caller's listeners. Each request's utterance id is a
 * type prefix followed by the caller's id. The progress listener attached in onInit routes each
 * callback by that prefix and strips it to hand back the id. Synthesis leaves its folder and name
 * prefix in fields, so the done callback can rebuild the wav path.
 */
package com.app.lib_tts;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.app.lib_tts.listener.SpeakListener;
import com.app.lib_tts.listener.SynthesizeListener;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

public class TtsHelper implements TextToSpeech.OnInitListener {

    /**
     * The first call fixes the context and downloadPath. Later getInstance calls return this same
     * instance whatever arguments they pass, until close() drops it and the next call makes a new
     * one.
     */
    private static TtsHelper ttsHelper;
    private TextToSpeech tts = null;
    private final String downloadPath;
    private final Context context;
    /**
     * Each speakText or synthesizeTextToFile call replaces this listener, including for utterances
     * from earlier calls that are still queued.
     */
    private SpeakListener speakListener;
    private SynthesizeListener synthesizeListener;

    /**
     * Set by each synthesizeTextToFile call and read by the callbacks to rebuild the wav path, so
     * the callbacks use the folder and prefix of the latest call.
     */
    private String subFix;
    private String fileName;

    /**
     * The caller's id follows the prefix directly, so SPEAK_UTTERANCE_ID plus "7" comes back to
     * the listener as "7".
     */
    private static final String SPEAK_UTTERANCE_ID = "SPEAK_UTTERANCE_ID";
    private static final String SYNTHESIZE_UTTERANCE_ID = "SYNTHESIZE_UTTERANCE_ID";

    private TtsHelper(Context context, String downloadPath) {
        this.context = context;
        // Engine start-up is asynchronous; passing this makes the engine call onInit when it is
        // ready, and onInit attaches the progress listener.
        tts = new TextToSpeech(context, this);
        this.downloadPath = downloadPath;
    }

    public static TtsHelper getInstance(Context context, String downloadPath) {
        if (ttsHelper == null)
            ttsHelper = new TtsHelper(context, downloadPath);
        return ttsHelper;
    }

    public String getDownloadPath() {
        return downloadPath;
    }

    public void onInit(int status) {
        // On ERROR no listener is attached, so no start, done or error callback reaches the
        // caller.
        if (status != TextToSpeech.ERROR)
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {
                    processStartUtteranceId(utteranceId);
                }

                @Override
                public void onDone(String utteranceId) {
                    processDoneUtteranceId(utteranceId);
                }

                @Override
                public void onError(String utteranceId) {
                    processErrorUtteranceId(utteranceId);
                }
            });
    }

    private void processStartUtteranceId(String utteranceId) {
        if (utteranceId.startsWith(SPEAK_UTTERANCE_ID)) {
            String id = utteranceId.replace(SPEAK_UTTERANCE_ID, "");
            if (speakListener != null)
                speakListener.onSpeakStart(id);
        } else if (utteranceId.startsWith(SYNTHESIZE_UTTERANCE_ID)) {
            String id = utteranceId.replace(SYNTHESIZE_UTTERANCE_ID, "");

            File downloadFolder = new File(downloadPath, fileName);
            String filePath = subFix + id + ".wav";
            File wavFile = new File(downloadFolder, filePath);

            // The chapter is fileName cut before its last dot, e.g. "Book.txt" gives "Book".
            if (synthesizeListener != null)
                synthesizeListener.onSynthesizeStart(id, fileName.substring(0, fileName.lastIndexOf(".")));
        }
    }

    private void processDoneUtteranceId(String utteranceId) {
        if (utteranceId.startsWith(SPEAK_UTTERANCE_ID)) {
            String id = utteranceId.replace(SPEAK_UTTERANCE_ID, "");
            if (speakListener != null)
                speakListener.onSpeakFinish(id);
        } else if (utteranceId.startsWith(SYNTHESIZE_UTTERANCE_ID)) {
            String id = utteranceId.replace(SYNTHESIZE_UTTERANCE_ID, "");

            File downloadFolder = new File(downloadPath, fileName);
            String filePath = subFix + id + ".wav";
            File wavFile = new File(downloadFolder, filePath);

            // create returns null when the file cannot be opened as audio, and the duration then
            // falls back to 0. Otherwise the duration is in milliseconds, and the player is
            // released at once because it is used only for measuring.
            MediaPlayer mp = MediaPlayer.create(context, Uri.fromFile(wavFile));
            int duration = mp == null ? 0 : mp.getDuration();
            if (mp != null)
                mp.release();

            // length() is 0 for a missing file. success is always true on this path; failures
            // arrive through processErrorUtteranceId.
            long fileSizeInBytes = wavFile.length();
            if (synthesizeListener != null)
                synthesizeListener.onSynthesizeFinish(id, duration, fileSizeInBytes, true, wavFile.getAbsolutePath());
        }
    }

    private void processErrorUtteranceId(String utteranceId) {
        if (utteranceId.startsWith(SPEAK_UTTERANCE_ID)) {
            String id = utteranceId.replace(SPEAK_UTTERANCE_ID, "");
            // Speech failures and synthesis failures both report the same tts_speak_error text.
            if (speakListener != null)
                speakListener.onError(id, context.getString(R.string.tts_speak_error));
        } else if (utteranceId.startsWith(SYNTHESIZE_UTTERANCE_ID)) {
            String id = utteranceId.replace(SYNTHESIZE_UTTERANCE_ID, "");
            if (synthesizeListener != null)
                synthesizeListener.onError(id, context.getString(R.string.tts_speak_error));
        }
    }

    /**
     * queueMode is QUEUE_FLUSH or QUEUE_ADD. Both branches send the same prefixed id, the only
     * link the callbacks have to this request; API 21 and later take it as an argument, older
     * engines take it in the params map.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void speakText(String id, String text, int queueMode, SpeakListener speakListener) {
        this.speakListener = speakListener;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            tts.speak(text, queueMode, null, SPEAK_UTTERANCE_ID + id);
        else {
            HashMap<String, String> params = new HashMap<>();
            params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, SPEAK_UTTERANCE_ID + id);
            //noinspection deprecation
            tts.speak(text, queueMode, params);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void synthesizeTextToFile(String textPath, String name, String text, SynthesizeListener synthesizeListener) {
        this.synthesizeListener = synthesizeListener;
        // textPath is "<folder>" or "<folder>/<a>/<b>"; the extra parts prefix the wav file name
        String[] textPathArray = textPath.split("/");
        fileName = textPathArray[0];
        // E.g. textPath "Books/3/7" with name "12" gives downloadPath/Books/3_7_12.wav and
        // utterance id SYNTHESIZE_UTTERANCE_ID12. A textPath with exactly one slash has no third
        // part and throws ArrayIndexOutOfBoundsException.
        subFix = textPathArray.length == 1 ? "" : textPathArray[1] + "_" + textPathArray[2] + "_";
        File downloadFolder = new File(downloadPath, fileName);
        // mkdir creates only this last level, so downloadPath must already exist.
        if (!downloadFolder.exists())
            downloadFolder.mkdir();
        String filePath = subFix + name + ".wav";
        File wavFile = new File(downloadFolder, filePath);
        try {
            // Creates an empty file if none exists; an IOException is only printed, and synthesis
            // still goes ahead.
            wavFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            tts.synthesizeToFile(text, null, wavFile, SYNTHESIZE_UTTERANCE_ID + name);
        else {
            HashMap<String, String> params = new HashMap<>();
            params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, SYNTHESIZE_UTTERANCE_ID + name);
            //noinspection deprecation
            tts.synthesizeToFile(text, params, wavFile.getPath());
        }
    }

    public Boolean setLanguage(String language) {
        boolean langDisp = false;
        if (tts != null) {
            // new Locale takes a language code such as "es". LANG_AVAILABLE and the country and
            // variant levels above it return true; the negative LANG_MISSING_DATA and
            // LANG_NOT_SUPPORTED return false.
            int result = tts.setLanguage(new Locale(language));
            if (result >= TextToSpeech.LANG_AVAILABLE) langDisp = true;
        }
        return langDisp;
    }

    public void setPitch(float pitch) {
        if (tts != null)
            tts.setPitch(pitch);
    }

    public void setSpeechRate(float speechRate) {
        if (tts != null)
            tts.setSpeechRate(speechRate);
    }

    public void stopSpeak() {
        if (tts != null)
            tts.stop();
    }

    public boolean isSpeaking() {
        boolean speaking = false;
        if (tts != null)
            speaking = tts.isSpeaking();
        return speaking;
    }

    public void close() {
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        ttsHelper = null;
    }
}
