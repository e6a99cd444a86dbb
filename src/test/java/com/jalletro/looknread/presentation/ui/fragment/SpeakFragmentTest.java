/*
 * Drives the reading screen end to end under Robolectric. Every test starts the app through
 * start(), opens sample.txt with openSample, and then checks the shadow text-to-speech engine, the
 * seek bar and the stored bookmark. openSample clicks the file's row in the bookmark list, runs
 * the file picker that the click started, and hands the picker's result back to the activity. Time
 * moves only when advance idles the main looper, so each cursor position follows from fixed
 * millisecond steps. tearDown clears the camera info and the synthesis switch, so neither carries
 * into the next test.
 */
package com.jalletro.looknread.presentation.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Environment;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.app.filepicker.FilePickerActivity;
import com.jalletro.looknread.Host;
import com.jalletro.looknread.R;
import com.jalletro.looknread.domain.model.Bookmark;
import com.jalletro.looknread.presentation.ui.activity.HomeActivity;
import com.jalletro.looknread.presentation.ui.adaper.BookmarkAdapter;
import com.jalletro.looknread.storage.BookmarkRepositoryImpl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SpeakFragmentTest {

    /** sample.txt split at the default final symbols. */
    private static final List<String> PHRASES = Arrays.asList("Once upon a time,",
            " a small fox lived in the forest.", " Every morning she ran to the river!",
            " Did she ever get tired?", " Never;", " she loved the water.\n");
    /** The engine's switch for a synthesis that has not finished yet. */
    static final String SYNTHESIS_PENDING = "robolectric.enableShadowTtsSynthesisToFileCallbackSuppression";

    /**
     * Set by start(); every test calls start before touching home or tts.
     */
    private HomeActivity home;
    /**
     * Taken after the launch, so it is the latest engine created by then; the shadow assertions
     * read what was queued on it.
     */
    private TextToSpeech tts;

    /**
     * Camera info and system properties are held outside the activity, so clearing them stops one
     * test's front camera or pending synthesis from reaching the next.
     */
    @After
    public void tearDown() {
        ShadowCamera.clearCameraInfo();
        System.clearProperty(SYNTHESIS_PENDING);
    }

    /**
     * Host.start runs before the launch, and tts is read only after the launch.
     */
    private void start() throws Exception {
        Host.start(true);
        home = Host.launch();
        tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
    }

    /** Clicks the text's row in the list and runs the picker it starts, as the phone would. */
    static SpeakFragment openSample(HomeActivity home) {
        RecyclerView list = home.findViewById(R.id.recycler);
        List<Bookmark> rows = ((BookmarkAdapter) list.getAdapter()).getContents();
        // The row is found by its file path, so the click does not depend on where the sample sits
        // in the list's order.
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).getFilePath().equals(samplePath())) {
                list.findViewHolderForAdapterPosition(i).itemView.performClick();
            }
        }
        // The click only records the picker's Intent in the shadow. The test builds
        // FilePickerActivity from that Intent itself, then returns the picker's result code and
        // data to home, as the system would.
        Intent started = shadowOf(home).getNextStartedActivity();
        Activity picker = Robolectric.buildActivity(FilePickerActivity.class, started).setup().get();
        shadowOf(home).receiveResult(started, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // Expects the speak screen in the container once the result is handled; the cast throws if
        // another screen is there.
        return (SpeakFragment) home.getFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * The same path is the bookmark's key, so openSample and savedPosition match on it.
     */
    static String samplePath() {
        return new File(Environment.getExternalStorageDirectory(), "Look&Read/sample.txt").getAbsolutePath();
    }

    private Fragment screen() {
        return home.getFragmentManager().findFragmentById(R.id.container);
    }

    private static int savedPosition() {
        return new BookmarkRepositoryImpl().findByPath(samplePath()).getTextPosition();
    }

    /**
     * Runs only the main-looper tasks that fall due within the span, so delayed steps such as
     * highlight ticks or the face-loss pause fire exactly when the test advances time.
     */
    private static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Whatever dialog was shown last; the cast expects the support AlertDialog.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Sends a down event and then an up event at (0, 0), so the button goes through its touch
     * handling rather than performClick.
     */
    private static void touch(View button) {
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /**
     * Gives the phone a ringing state with the incoming number "1", so the app sees a call
     * arriving.
     */
    static void ring(Activity home) {
        shadowOf(home.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING, "1");
    }

    /** The six buttons of the control row show whole, each wide enough for a finger. */
    static void assertControlsFit(View button) {
        ViewGroup row = (ViewGroup) button.getParent();
        assertEquals(6, row.getChildCount());
        for (int i = 0; i < row.getChildCount(); i++) {
            View child = row.getChildAt(i);
            assertTrue(child.getLeft() >= 0 && child.getRight() <= row.getWidth());
            assertTrue(child.getWidth() >= 40 * child.getResources().getDisplayMetrics().density);
        }
    }

    @Test
    public void readsTheTextAloudWithTheHighlightAndStopSavesTheBookmark() throws Exception {
        start();
        SpeakFragment speak = openSample(home);
        // The progress dialog shown while the text is prepared, taken before settle lets the
        // preparation finish.
        ProgressDialog processing = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(processing.isShowing());
        // a call while the text is prepared pauses nothing yet: the reading still starts
        ring(home);
        Host.settle();

        assertFalse(processing.isShowing());
        // The shadow records the speak calls in order, so this checks that all six phrases were
        // queued.
        assertEquals(PHRASES, shadowOf(tts).getSpokenTextList());
        assertControlsFit(speak.btnNext);
        // The durations badge is hidden outside synthesize mode; the synthesize test clicks it.
        assertEquals(View.GONE, speak.badgeDurations.getVisibility());
        // previous while reading lands on the last phrase's start (123 - 6 = 117): the engine
        // drops what it had queued and reads that phrase
        advance(500);
        speak.btnPrevious.performClick();
        assertEquals(TextToSpeech.QUEUE_FLUSH, shadowOf(tts).getQueueMode());
        // The engine here starts and ends every phrase at once, so the highlight runs the last
        // one (from 117) at the estimated 77 ms a character (speed 7, English): 7 in 550 ms.
        advance(550);
        // 550 ms at 77 ms a character covers 7 characters (7.1 cut down), so the highlight reaches
        // 117 + 7 = 124.
        assertEquals(124, speak.seekBar.getProgress());

        speak.btnStop.performClick();
        Host.settle();
        assertTrue(screen() instanceof BookmarkFragment);
        // saved at the space before the cursor ("she |loved")
        assertEquals(121, savedPosition());
    }

    @Test
    public void controlsMoveTheCursorAndLeavingSavesIt() throws Exception {
        start();
        SpeakFragment speak = openSample(home);
        Host.settle();
        advance(550);
        // Pausing stops the engine; the 2000 ms that follow show the cursor no longer moves.
        speak.btnPlayPause.performClick();
        assertTrue(shadowOf(tts).isStopped());
        advance(2000);
        assertEquals(124, speak.seekBar.getProgress());

        // next and previous jump 5 % of the last index 138; forward and backward one character
        speak.btnNext.performClick();
        // 5 % of 138 is 6.9, cut to 6: 124 + 6 = 130.
        assertEquals(130, speak.seekBar.getProgress());
        speak.btnPrevious.performClick();
        speak.btnPrevious.performClick();
        // Two jumps back: 130 - 6 - 6 = 118.
        assertEquals(118, speak.seekBar.getProgress());
        touch(speak.btnBackward);
        assertEquals(117, speak.seekBar.getProgress());
        touch(speak.btnForward);
        assertEquals(118, speak.seekBar.getProgress());
        // Moving the cursor while paused speaks nothing; only the first six phrases are on the
        // list.
        assertEquals(PHRASES.size(), shadowOf(tts).getSpokenTextList().size());

        speak.btnPlayPause.performClick();
        // Resuming at 118 gives the engine the text from that index to the end, so the space at
        // 117 is left out.
        assertEquals("she loved the water.\n", shadowOf(tts).getLastSpokenText());
        shadowOf(home).clickMenuItem(R.id.action_bookmarks);
        Host.settle();
        assertTrue(shadowOf(tts).isStopped());
        // Leaving through the menu stops the engine and saves 117, the space in front of "she",
        // just as 124 was saved as 121.
        assertEquals(117, savedPosition());
        // reopened there (117), read on and left again
        openSample(home);
        Host.settle();
        advance(550);
        shadowOf(home).clickMenuItem(R.id.action_bookmarks);
        Host.settle();
        assertEquals(121, savedPosition());

        // the system recreates a screen from its arguments alone, as after a rotation: it reads
        // the text from the start it was opened at
        int spoken = shadowOf(tts).getSpokenTextList().size();
        // Built from the first screen's arguments, which opened at 0, so the saved 121 plays no
        // part.
        Fragment restored = Fragment.instantiate(home, SpeakFragment.class.getName(), speak.getArguments());
        home.getFragmentManager().beginTransaction().replace(R.id.container, restored).commit();
        Host.settle();
        assertEquals(PHRASES, shadowOf(tts).getSpokenTextList().subList(spoken, spoken + PHRASES.size()));
    }

    @Test
    public void synthesizeModeTimesPhrasesByTheirAudioAndListsTheDurations() throws Exception {
        start();
        // The mode is switched before the text is opened, so this reading synthesizes audio.
        shadowOf(home).clickMenuItem(R.id.action_synthesize_mode);
        SpeakFragment speak = openSample(home);
        Host.settle();
        assertEquals(PHRASES, shadowOf(tts).getSpokenTextList());
        // The engine wrote each phrase and a line end, 60 ms a byte: the last phrase lasts
        // 23 * 60 = 1380 ms over its 22 characters, 8 of them in 505 ms.
        advance(505);
        // 1380 / 22 is about 62.7 ms a character, so 505 ms covers 8: 117 + 8 = 125.
        assertEquals(125, speak.seekBar.getProgress());

        speak.badgeDurations.performClick();
        Host.settle();
        ListView rows = home.findViewById(R.id.dialogplus_list);
        List<String> durations = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView duration = rows.getChildAt(i).findViewById(R.id.btvDuration);
            // List children without a duration view are skipped, so only phrase rows are
            // collected.
            if (duration != null) {
                durations.add(duration.getText().toString());
            }
        }
        // Each phrase lasts (its length + 1) * 60 ms, for example (17 + 1) * 60 = 1080 for the
        // first and (7 + 1) * 60 = 480 for " Never;".
        assertEquals(Arrays.asList("1s 80ms", "2s 40ms", "2s 220ms", "1s 500ms", "480ms", "1s 380ms"), durations);
    }

    @Test
    public void stopAsksBeforeSavingWhenAutoSaveIsOff() throws Exception {
        start();
        shadowOf(home).clickMenuItem(R.id.action_settings);
        ((SettingFragment) screen()).chbSaveBookmark.performClick();
        shadowOf(home).clickMenuItem(R.id.action_bookmarks);
        Host.settle();
        SpeakFragment speak = openSample(home);
        Host.settle();
        advance(550);

        speak.btnStop.performClick();
        assertEquals(home.getString(R.string.save_bookmark_message), message());
        // Until the question is answered the stored position stays 0.
        assertEquals(0, savedPosition());
        // Accepting saves the cursor's 121 and returns to the list.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        assertTrue(screen() instanceof BookmarkFragment);
        assertEquals(121, savedPosition());
    }

    @Test
    public void aLanguageTheEngineLacksShowsAnErrorThenTheList() throws Exception {
        start();
        // this phone's engine speaks English only
        ShadowTextToSpeech.reset();
        ShadowTextToSpeech.addLanguageAvailability(new Locale("en"));
        shadowOf(home).clickMenuItem(R.id.action_language_es);
        // Stored first so the test can show that the failed opening leaves it alone.
        new BookmarkRepositoryImpl().insertOrUpdate(new Bookmark(samplePath(), 121, 138)); // an earlier reading
        openSample(home);
        Host.settle();

        assertEquals(home.getString(R.string.language_error_message), message());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        assertTrue(screen() instanceof BookmarkFragment);
        // The error comes before any reading, so nothing is queued.
        assertTrue(shadowOf(tts).getSpokenTextList().isEmpty());
        assertEquals(121, savedPosition());
    }

    @Test
    public void cancelWhileSynthesizingReturnsToTheListAndLateAudioStartsNothing() throws Exception {
        start();
        shadowOf(home).clickMenuItem(R.id.action_synthesize_mode);
        // Holds back the synthesis callbacks, so the progress dialog stays up for the cancel.
        System.setProperty(SYNTHESIS_PENDING, "true");
        openSample(home);
        Host.settle();
        ProgressDialog processing = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(processing.isShowing());

        processing.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.settle();
        assertTrue(screen() instanceof BookmarkFragment);
        // the engine finishes the six phrases it was given
        for (int j = 0; j < PHRASES.size(); j++) {
            // Completion is sent late for the ids built from the prefix and each phrase index from
            // 0 to 5.
            shadowOf(tts).getUtteranceProgressListener().onDone("SYNTHESIZE_UTTERANCE_ID0," + j);
        }
        Host.settle();
        assertTrue(screen() instanceof BookmarkFragment);
        // The late callbacks neither reopen the reading screen nor queue speech.
        assertTrue(shadowOf(tts).getSpokenTextList().isEmpty());
    }

    @Test
    public void aFaceSeenStartsAPausedReadingAndALostFacePausesIt() throws Exception {
        // A front camera is registered for both the old Camera API (id 0) and camera2 (id "1");
        // the settings check below needs the face-detection options shown.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        CameraCharacteristics lens = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(lens).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        shadowOf((CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE))
                .addCamera("1", lens);
        start();
        shadowOf(home).clickMenuItem(R.id.action_settings);
        SettingFragment settings = (SettingFragment) screen();
        assertEquals(View.VISIBLE, settings.faceDetectionContainer.getVisibility());
        // Turns on both options: a face starts the reading and a lost face pauses it.
        settings.playWithFaceDetection.performClick();
        settings.pauseWithFaceDetection.performClick();
        Host.settle();
        shadowOf(home).clickMenuItem(R.id.action_bookmarks);
        Host.settle();
        SpeakFragment speak = openSample(home);
        Host.settle();
        // the device's camera under the fragment's FaceDetectionCamera, and its face listener
        Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(speak, "camera"), "camera");
        Camera.FaceDetectionListener detector = ReflectionHelpers.getField(camera, "mFaceListener");
        Camera.Face[] face = {new Camera.Face()};

        // A face seen and then lost at once; the pause is delayed and does not come with the loss.
        detector.onFaceDetection(face, camera);
        detector.onFaceDetection(new Camera.Face[0], camera);
        advance(499);
        assertFalse(shadowOf(tts).isStopped());
        // The pause lands exactly 500 ms after the loss: not at 499 ms, at 500.
        advance(1);
        assertTrue(shadowOf(tts).isStopped());
        int paused = speak.seekBar.getProgress();
        // While paused, the cursor stays where the pause left it.
        advance(2000);
        assertEquals(paused, speak.seekBar.getProgress());

        detector.onFaceDetection(face, camera);
        assertFalse(shadowOf(tts).isStopped());
        // The renewed face resumes at once with no looper advance, speaking the text from the
        // paused index to the end.
        assertEquals(String.join("", PHRASES).substring(paused), shadowOf(tts).getLastSpokenText());
    }
}
