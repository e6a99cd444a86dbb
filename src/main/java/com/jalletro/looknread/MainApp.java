/*
 * Application subclass that keeps process-wide state in static fields: the user's Setting, screen
 * and text sizes, the TTS helper, thread executors, and the phrase and audio caches. onCreate
 * stores the application context, builds the TTS helper over an audio folder in external storage,
 * initializes Realm and the preferences library, and then loads or creates the Setting. Each
 * setting change is written back as one object under SETTING_PARAM. Static helpers that read
 * setting or context assume onCreate has already run, since both start null.
 */
package com.jalletro.looknread;

import android.app.Application;
import android.content.Context;
import android.content.res.AssetManager;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.app.lib_tts.TtsHelper;
import com.app.lib_tts.listener.SynthesizeListener;
import com.jalletro.looknread.domain.executor.Executor;
import com.jalletro.looknread.domain.executor.MainThread;
import com.jalletro.looknread.domain.executor.OtherThreadExecutor;
import com.jalletro.looknread.domain.interactor.ParseFileListInteractor;
import com.jalletro.looknread.domain.model.Bookmark;
import com.jalletro.looknread.domain.model.Setting;
import com.jalletro.looknread.presentation.model.AudioCacheObject;
import com.jalletro.looknread.storage.BookmarkRepositoryImpl;
import com.jalletro.looknread.threading.OtherThreadImpl;
import com.kingfisher.easy_sharedpreference_library.SharedPreferencesManager;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MainApp extends Application {

    private static final String TAG = "[MY_DEBUG]";
    /**
     * The whole Setting object is stored under this single key, and cleanCachePreference's clear
     * removes it along with everything else.
     */
    private static final String SETTING_PARAM = "SETTING_PARAM";
    /**
     * This is a single shared instance. The update methods mutate it in place and then persist it,
     * so references obtained from getSetting see those changes.
     */
    private static Setting setting;
    /**
     * setModeSetting raises this flag, and nothing in this class lowers it again.
     */
    private static Boolean ttsSettingChanged = false;
    /**
     * These Integer fields stay null until their setters run, so unboxing them to int before then
     * throws NullPointerException.
     */
    private static Integer screeHeight;
    private static Integer screenWidth;
    private static Integer textSize;
    private static Context context;
    private static TtsHelper ttsHelper;
    private static Executor threadExecutor;
    private static MainThread thread;
    private static Boolean cancelSynthesize = false;
    /**
     * These are the phrase cache and its matching speed and language. cleanCachePreference puts
     * back -1 and the empty string, while cleanCachePhrase stamps both from the current Setting.
     */
    private static Map<String, Integer> cachePhrase = new HashMap<>();
    private static Integer cacheSpeed = -1;
    private static String cacheLanguage = "";
    /**
     * Created on the first getAudioCacheQueue call. processAudioCacheQueue reads the field
     * directly, so it checks for null itself.
     */
    private static Queue<AudioCacheObject> audioCacheQueue;
    private static SynthesizeListener synthesizeListener;

    /**
     * Fetches the executor singleton on first use and keeps it for later calls; getThread does the
     * same for the main-thread handle.
     */
    public static Executor getThreadExecutor() {
        if (threadExecutor == null) {
            threadExecutor = OtherThreadExecutor.getInstance();
        }
        return threadExecutor;
    }

    public static MainThread getThread() {
        if (thread == null) {
            thread = OtherThreadImpl.getInstance();
        }
        return thread;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // This must come first, because the later steps and readSettings (through hasFrontCamera)
        // read the static context.
        setContext(getApplicationContext());


        // The audio folder is <external storage>/<app_name>/audio. Only its path is passed to
        // TtsHelper; the folder is not created here.
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), context.getString(R.string.app_name) + File.separator + "audio");
        setTtsHelper(TtsHelper.getInstance(getContext(), file.getAbsolutePath()));
        Realm.init(getContext());
        // This must run before readSettings, which calls SharedPreferencesManager.getInstance().
        SharedPreferencesManager.init(this, true);

        readSettings();
    }

    public static Boolean getCancelSynthesize() {
        return cancelSynthesize;
    }

    public static void setCancelSynthesize(Boolean cancelSynthesize) {
        MainApp.cancelSynthesize = cancelSynthesize;
    }

    public static Map<String, Integer> getCachePhrase() {
        return cachePhrase;
    }

    public static void setCachePhrase(Map<String, Integer> cachePhrase) {
        MainApp.cachePhrase = cachePhrase;
    }

    public static Integer getCacheSpeed() {
        return cacheSpeed;
    }

    public static void setCacheSpeed(Integer speed) {
        cacheSpeed = speed;
    }

    public static String getCacheLanguage() {
        return cacheLanguage;
    }

    public static void setCacheLanguage(String language) {
        cacheLanguage = language;
    }

    public static Setting getSetting() {
        return setting;
    }

    public static void setSetting(Setting setting) {
        MainApp.setting = setting;
    }

    public static Boolean getTtsSettingChanged() {
        return ttsSettingChanged;
    }

    public static void setTtsSettingChanged(Boolean ttsSettingChanged) {
        MainApp.ttsSettingChanged = ttsSettingChanged;
    }

    public static Integer getScreenWidth() {
        return screenWidth;
    }

    public static void setScreenWidth(Integer screenWidth) {
        MainApp.screenWidth = screenWidth;
    }

    public static Integer getScreeHeight() {
        return screeHeight;
    }

    public static void setScreeHeight(Integer screeHeight) {
        MainApp.screeHeight = screeHeight;
    }

    public static Integer getTextSize() {
        return textSize;
    }

    public static void setTextSize(Integer textSize) {
        MainApp.textSize = textSize;
    }

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context context) {
        MainApp.context = context;
    }

    public static TtsHelper getTtsHelper() {
        return ttsHelper;
    }

    public static void setTtsHelper(TtsHelper helper) {
        ttsHelper = helper;
    }

    /**
     * Reports whether any camera faces the front. It uses CameraManager on Lollipop and later and
     * the older Camera API below that, and both loops scan every camera without breaking early.
     */
    private static boolean hasFrontCamera() {
        boolean result = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CameraManager cManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            try {
                for (final String cameraId : cManager.getCameraIdList()) {
                    CameraCharacteristics characteristics = cManager.getCameraCharacteristics(cameraId);
                    Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);

                    if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) {
                        result = true;
                    }
                }
            } catch (Exception e) {
                // A camera2 failure is logged and the result so far is returned, so a front camera
                // found before the exception still counts.
                log(MainApp.class.getName(), e);
            }

        } else {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            for (int camNo = 0; camNo < Camera.getNumberOfCameras(); camNo++) {
                Camera.getCameraInfo(camNo, cameraInfo);
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Uses schema version 1 with deleteRealmIfMigrationNeeded, so a schema mismatch deletes the
     * stored database instead of migrating it. onCreate calls only Realm.init, so this
     * configuration takes effect only once something calls initRealm.
     */
    public static void initRealm() {
        Realm.setDefaultConfiguration(new RealmConfiguration.Builder()
                .deleteRealmIfMigrationNeeded()
                .schemaVersion(1)
                .name("Look&Read")
                .build());
    }

    /**
     * When no stored Setting comes back, it builds Setting(true), sets face-detection visibility
     * from hasFrontCamera and saves it at once. The camera check therefore runs only while nothing
     * is stored.
     */
    public static void readSettings() {
        setting = SharedPreferencesManager.getInstance().getValue(SETTING_PARAM, Setting.class);

        if (setting == null) {
            setting = new Setting(true);
            setting.setFaceDetetctionVisible(hasFrontCamera());
            saveSettingInPreference();
        }
    }

    public static void log(String message) {
        if (message != null) {
            Log.e(TAG, message);
        }
    }

    /**
     * Logs at SEVERE with no message text, so the exception alone carries the details.
     */
    public static void log(String nameSpace, Exception exc) {
        Logger.getLogger(nameSpace).log(Level.SEVERE, null, exc);
    }

    public static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Copies the reading fields one by one onto the shared setting and then saves it. Language and
     * face-detection visibility are not copied, so they keep their current values. Passing the
     * shared instance itself, as setModeSetting does, makes every copy a no-op, and the call only
     * saves.
     */
    public static void updateReadingSettings(Setting newReadingSetting) {
        setting.setSpeed(newReadingSetting.getSpeed());
        setting.setPitch(newReadingSetting.getPitch());
        setting.setMode(newReadingSetting.getMode());
        setting.setWordsEnable(newReadingSetting.getWordsEnable());
        setting.setWords(newReadingSetting.getWords());
        setting.setFinalSymbolsEnable(newReadingSetting.getFinalSymbolsEnable());
        setting.setActiveSymbols(newReadingSetting.getActiveSymbols());
        setting.setUppercaseEnable(newReadingSetting.getUppercaseEnable());
        setting.setSaveBookmarkEnable(newReadingSetting.getSaveBookmarkEnable());
        setting.setPlayWithFaceDetection(newReadingSetting.getPlayWithFaceDetection());
        setting.setPauseWithFaceDetection(newReadingSetting.getPauseWithFaceDetection());
        setting.setHasCustomSymbol(newReadingSetting.hasCustomSymbol());
        setting.setCustomSymbol(newReadingSetting.getCustomSymbol());
        setting.setPauseInBackground(newReadingSetting.getPauseInBackground());
        setting.setReadingEffect(newReadingSetting.getReadingEffect());

        //save modification in the shared preferences
        saveSettingInPreference();
    }

    public static void updateLanguageSetting(String code) {
        setting.setLanguage(code);
        //save modification in the shared preferences
        saveSettingInPreference();
    }

    /**
     * The key is removed before writing, so the stored value is always replaced by the full
     * current Setting.
     */
    private static void saveSettingInPreference() {
        SharedPreferencesManager.getInstance().remove(SETTING_PARAM);
        SharedPreferencesManager.getInstance().putValue(SETTING_PARAM, setting);
    }

    /**
     * Resets the in-memory phrase cache and wipes every stored preference, including the saved
     * Setting. The in-memory setting field is left as it is, so defaults are rebuilt only the next
     * time readSettings runs.
     */
    public static void cleanCachePreference() {
        cacheLanguage = "";
        cacheSpeed = -1;
        cachePhrase = new HashMap<>();
        SharedPreferencesManager.getInstance().clear();
    }

    /**
     * Empties the phrase map but, unlike cleanCachePreference, takes language and speed from the
     * current Setting and leaves stored preferences alone.
     */
    public static void cleanCachePhrase() {
        cachePhrase = new HashMap<>();
        cacheLanguage = setting.getLanguage();
        cacheSpeed = setting.getSpeed();
    }

    /**
     * Starts from 61, or 60 for "en". At or below speed 10 it adds round((10 - speed) * 5.7), and
     * above 10 it subtracts round((speed - 10) * 1.3). For example, speed 8 gives 61 + round(11.4)
     * = 72, speed 20 gives 61 - 13 = 48, and speed 10 gives 61.
     */
    public static Integer getAverageTime() {
        //base value per language, adjusted by the reading speed
        Integer value = 61;
        if ("en".equals(setting.getLanguage())) {
            value = 60;
        }

        // The integer speed becomes a Float by way of its string form.
        Float speed = Float.parseFloat(setting.getSpeed().toString());

        if (speed <= 10f) {
            Float delta = (10f - speed) * 5.7f;
            value += Math.round(delta);
        } else {
            Float delta = (speed - 10f) * 1.3f;
            value -= Math.round(delta);
        }
        return value;
    }

    /**
     * Copies each file in the assets' default folder into <external storage>/<app_name>, skipping
     * files already there. It registers a bookmark for each .txt or .comic path the repository
     * does not yet hold. It returns that folder, or null on any IOException; in that case the
     * remaining files are skipped and the ones already copied stay.
     */
    public static File copyDefaultFilesFromAssets() {
        AssetManager assetManager = context.getAssets();

        String[] files;
        try {
            files = assetManager.list("default");

            //this is the folder containing the initial files
            File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), context.getString(R.string.app_name));

            if (!folder.exists()) {
                folder.mkdir();
            }

            if (files != null && files.length > 0) {
                //each file is copied only if not already present
                for (String fileName : files) {

                    File target = new File(folder, fileName);
                    // Existing files are never overwritten, so changes to a copied file survive
                    // later runs.
                    if (!target.exists()) {
                        InputStream is = assetManager.open("default/" + fileName);

                        String targetLocalCacheFile = target.getAbsolutePath();
                        Log.e(fileName, targetLocalCacheFile);

                        OutputStream os = null;
                        try {
                            os = new FileOutputStream(targetLocalCacheFile);
                            // Copies in 1 KB chunks until read returns no more bytes. The finally
                            // block closes both streams even when a read or write fails.
                            byte[] buffer = new byte[1024];
                            int length;
                            while ((length = is.read(buffer)) > 0) {
                                os.write(buffer, 0, length);
                            }

                            os.flush();
                        } finally {
                            if (os != null)
                                os.close();
                            is.close();
                        }
                    }

                    String uriValue = Uri.fromFile(target).toString();

                    // Only .txt and .comic files get a bookmark. Other assets are copied but not
                    // registered. Both start with a total of 1, as the repository divides by it.
                    Bookmark bookmark = null;
                    if (fileName.endsWith(".txt")) {
                        bookmark = new Bookmark(target.getAbsolutePath(), 0, 1);
                    } else if (fileName.endsWith(".comic")) {
                        bookmark = new Bookmark(target.getAbsolutePath(), 0, 0, 0, 0, 1);
                    }

                    if (bookmark != null) {
                        BookmarkRepositoryImpl repository = new BookmarkRepositoryImpl();
                        // This lookup stops a re-run from overwriting an existing bookmark for the
                        // same path with the zeroed one.
                        if (repository.findByPath(target.getAbsolutePath()) == null) {
                            repository.insertOrUpdate(bookmark);
                        }
                    }
                    MainApp.log(context.getClass().getName() + " -->> " + uriValue);
                }
            }
            return folder;
        } catch (IOException e) {
            MainApp.log(context.getClass().getName(), e);
            return null;
        }
    }

    /**
     * Lazily creates an ArrayDeque, which rejects null elements, so a null AudioCacheObject cannot
     * be queued.
     */
    public static Queue<AudioCacheObject> getAudioCacheQueue() {
        if (audioCacheQueue == null) {
            audioCacheQueue = new ArrayDeque<>();
        }
        return audioCacheQueue;
    }

    /**
     * Handles only the head of the queue. peek() leaves the item in place, so removing it is up to
     * the caller. Each call stores the listener it is handed, so the splash that queued the audio
     * is the one called back. An empty queue or a missing TTS helper reports straight back with
     * the current mode.
     */
    public static void processAudioCacheQueue(ParseFileListInteractor.Callback callback, SynthesizeListener listener) {
        synthesizeListener = listener;
        if (audioCacheQueue != null && !audioCacheQueue.isEmpty()) {
            AudioCacheObject audioCacheObject = audioCacheQueue.peek();
            if (ttsHelper != null) {
                // The callback is not invoked on this path; completion is reported only through
                // the listener.
                ttsHelper.synthesizeTextToFile(audioCacheObject.getFileName(), audioCacheObject.getId(), audioCacheObject.getText(), synthesizeListener);
            } else {
                callback.onFileListParsed(getModeSetting());
            }
        } else {
            callback.onFileListParsed(getModeSetting());
        }
    }

    /**
     * Takes the shared Setting itself, so setMode already changes the live object.
     * updateReadingSettings then just persists it, and the flag records that TTS-related settings
     * changed.
     */
    public static void setModeSetting(int mode) {
        Setting setting = MainApp.getSetting();
        setting.setMode(mode);
        MainApp.updateReadingSettings(setting);
        MainApp.setTtsSettingChanged(true);
    }

    /**
     * Requires readSettings to have loaded the shared Setting, since it is dereferenced directly.
     */
    public static Integer getModeSetting() {
        return MainApp.getSetting().getMode();
    }
}
