package com.jalletro.looknread.threading.background;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.app.lib_tts.TtsHelper;
import com.app.lib_tts.listener.SynthesizeListener;
import com.jalletro.looknread.MainApp;
import com.jalletro.looknread.domain.model.SynthesizeInfo;
import com.jalletro.looknread.domain.repository.SynthesizeInfoRepository;
import com.jalletro.looknread.storage.SynthesizeInfoRepositoryImpl;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Started, unbound service. It synthesizes every queued SynthesizeInfo to a file, clears the
 * stored queue, broadcasts completion and stops itself.
 */
public class SynthInBackgroundService extends Service {
    private static final long INTERVAL = TimeUnit.MILLISECONDS.toMillis(0);

    private Thread thread = null;
    private Context context = null;
    private boolean running = false;
    /**
     * Allows only one synthesis at a time. It is cleared when a job is issued and set again in
     * onSynthesizeFinish or onError, on the engine's thread.
     */
    private volatile boolean idleSynth = true;

    private SynthesizeInfoRepository repository;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        MainApp.log("Starting service 'SynthInBackgroundService'");

        this.running = true;
        this.context = this;

        repository = new SynthesizeInfoRepositoryImpl();
        // Snapshot taken once, so jobs stored after this point are not handled in this run.
        final List<SynthesizeInfo> synthInfos = repository.findAll();

        // The jobs run on the service's own thread, so the main thread stays free while they last.
        // A start while they run adds no second loop.
        if (thread == null || !thread.isAlive()) {
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    //started synthesizing
                    while (!synthInfos.isEmpty()) {
                        TtsHelper ttsHelper = MainApp.getTtsHelper();

                        // The helper may not exist yet, in which case the loop tries again on its
                        // next pass. idleSynth is read before the list, as the engine's thread
                        // removes the finished job before it sets idleSynth.
                        if (ttsHelper != null && idleSynth && !synthInfos.isEmpty()) {
                            SynthesizeInfo synthInfo = synthInfos.get(0);
                            idleSynth = false;

                            ttsHelper.synthesizeTextToFile(synthInfo.getFileName(), synthInfo.getSynthId(), synthInfo.getText(), new SynthesizeListener() {
                                @Override
                                public void onSynthesizeStart(String id, String chapter) {
                                    MainApp.log("STARTED: " + id + " --> " + chapter);
                                }

                                @Override
                                public void onSynthesizeFinish(String id, int duration, long size, boolean success, String audioPath) {
                                    MainApp.log("FINISHED: " + id + " --> " + audioPath + " ---> " + size);

                                    // The head is always the job just issued, because only one
                                    // runs at a time. The loop ends once every entry has been
                                    // removed here or in onError.
                                    synthInfos.remove(0);
                                    idleSynth = true;
                                }

                                @Override
                                public void onError(String id, String msg) {
                                    MainApp.log("FAILED: " + id + " --> " + msg);

                                    // A failed job counts as done, so the loop goes on.
                                    synthInfos.remove(0);
                                    idleSynth = true;
                                }
                            });

                        }
                    }

                    // Deletes all stored jobs once the in-memory queue is empty.
                    repository.cleanAll();

                    // Crea el Intent y establece la acción SYNTH_COMPLETED_ACTION
                    Intent localIntent = new Intent();
                    localIntent.setAction(SynthInBackgroundReceiver.SYNTH_COMPLETED_ACTION);

                    // Enviamos nuestro mensaje a cualquiera que lo escuche
                    sendBroadcast(localIntent);

                    stopSelf();
                }
            });
            thread.start();
        }

        // Si el sistema operativo necesita destruir el servicio antes de que finalice el trabajo, no debería ser
        // reiniciado automáticamente.

        return START_NOT_STICKY;
    }

}
