package com.jalletro.looknread;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import com.app.lib_tts.TtsHelper;
import com.jalletro.looknread.domain.executor.Executor;
import com.jalletro.looknread.domain.executor.OtherThreadExecutor;
import com.jalletro.looknread.domain.executor.ThreadExecutor;
import com.jalletro.looknread.domain.interactor.base.AbstractInteractor;
import com.jalletro.looknread.presentation.ui.activity.HomeActivity;
import com.jalletro.looknread.presentation.ui.activity.SplashActivity;
import com.karumi.dexter.Dexter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's part, which Robolectric leaves to the test: mounted storage, granted permissions, a
 * ready text-to-speech engine with English and Spanish, written audio files and their lengths.
 */
public final class Host {

    /** Milliseconds of audio per byte that the engine wrote. */
    public static final int MS_PER_BYTE = 60;

    private Host() {
    }

    /**
     * A fresh phone for each test: Robolectric keeps the app's statics between tests, so the
     * singletons made by the last start are dropped and the app is started again on this test's
     * storage.
     */
    public static Application start(boolean grantStorage) throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        if (grantStorage) {
            shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        }
        ShadowTextToSpeech.addLanguageAvailability(new Locale("en"));
        ShadowTextToSpeech.addLanguageAvailability(new Locale("es"));
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                File wav = new File(Uri.parse(ReflectionHelpers.<String>getField(dataSource, "dataSource")).getPath());
                return new ShadowMediaPlayer.MediaInfo((int) wav.length() * MS_PER_BYTE, 0);
            }
        });
        setStatic(TtsHelper.class, "ttsHelper", null);
        setStatic(Dexter.class, "instance", null);
        setStatic(MainApp.class, "synthesizeListener", null);
        setStatic(MainApp.class, "audioCacheQueue", null);
        setStatic(MainApp.class, "cancelSynthesize", false);
        setStatic(MainApp.class, "ttsSettingChanged", false);
        setStatic(HomeActivity.class, "instance", null);
        HomeActivity.DELETE_SYNTH = false;
        MainApp.cleanCachePreference();
        app.onCreate();
        engineReady();
        return app;
    }

    /** The engine answers its start and writes every file it is asked to synthesize. */
    public static void engineReady() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(tts).simulateSynthesizeToFileResult(TextToSpeech.SUCCESS);
    }

    /** Runs the splash as the launcher would and follows it into HomeActivity. */
    public static HomeActivity launch(Intent splashIntent) throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, splashIntent).setup().get();
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent home = shadowOf(splash).getNextStartedActivity();
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        settle();
        return activity;
    }

    public static HomeActivity launch() throws Exception {
        return launch(new Intent(Intent.ACTION_MAIN));
    }

    /** Lets the worker threads and the main looper run until neither has anything left. */
    public static void settle() throws Exception {
        for (int i = 0; i < 20; i++) {
            drain(ThreadExecutor.getInstance());
            drain(OtherThreadExecutor.getInstance());
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The executors run their work in order, so a marker that has run means all before it has. */
    private static void drain(Executor executor) throws InterruptedException {
        final CountDownLatch latch = new CountDownLatch(1);
        new AbstractInteractor(executor, null) {
            @Override
            public void run() {
                latch.countDown();
            }
        }.execute();
        latch.await(10, TimeUnit.SECONDS);
    }

    /** The result an activity finished with, handed back to the one that started it. */
    public static void returnResult(Activity from, Activity to) throws Exception {
        Intent started = shadowOf(to).getNextStartedActivity();
        shadowOf(to).receiveResult(started, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        settle();
    }

    public static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
