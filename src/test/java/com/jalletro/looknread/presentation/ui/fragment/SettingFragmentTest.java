/*
 * Changes settings on the SettingFragment screen under Robolectric and checks that they are stored
 * in MainApp's setting, survive a fresh MainApp.readSettings, and shape the next reading.
 * openSettings launches HomeActivity, opens the settings item and keeps the fragment so the tests
 * can touch its views directly. The dialog helpers read and press the latest AlertDialog, and tap
 * sends a touch to a seek bar where a given value lies. The last test adds a front camera and
 * denies the camera permission to drive the face detection switches.
 */
package com.jalletro.looknread.presentation.ui.fragment;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalletro.looknread.Host;
import com.jalletro.looknread.MainApp;
import com.jalletro.looknread.R;
import com.jalletro.looknread.domain.model.Setting;
import com.jalletro.looknread.presentation.ui.activity.HomeActivity;
import com.karumi.dexter.DexterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest {

    private HomeActivity home;
    private SettingFragment settings;

    private void openSettings() throws Exception {
        home = Host.launch();
        shadowOf(home).clickMenuItem(R.id.action_settings);
        Host.settle();
        // The fragment is found in the container after settling, so its view fields are already
        // bound.
        settings = (SettingFragment) home.getFragmentManager().findFragmentById(R.id.container);
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static void click(int button) {
        dialog().getButton(button).performClick();
        // Idling the main looper runs what the click posted, such as a follow-up error dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tap on the bar at the place of the value, as a finger would. */
    private static void tap(SeekBar bar, int value) {
        // Width of the track without padding; the x for a value is its share of the min-to-max
        // range across that track, so the midpoint value lands at the track's middle.
        int width = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        float x = bar.getPaddingLeft() + width * (value - bar.getMin()) / (float) (bar.getMax() - bar.getMin());
        // Down and up at the same point make a tap that sets the bar to that value.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 1, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 1, 0));
    }

    @Test
    public void changesAreStoredAndTheNextReadingUsesThem() throws Exception {
        Host.start(true);
        openSettings();
        // this phone has no front camera
        assertEquals(View.GONE, settings.faceDetectionContainer.getVisibility());
        // the effect first: the changes after it must keep it
        home.findViewById(R.id.rbt_highlight).performClick();
        settings.chbUppercase.performClick();
        settings.chbWords.performClick();
        Host.settle();
        // Caps a spoken piece at three words.
        tap(settings.seekBarMaxWord, 3);

        // Reloading from the preferences proves the changes were written, not only held in memory.
        MainApp.readSettings(); // what the next start reads from the preferences
        Setting stored = MainApp.getSetting();
        assertTrue(stored.getUppercaseEnable());
        assertTrue(stored.getWordsEnable());
        assertEquals(3, (int) stored.getWords());
        assertEquals(Setting.ReadingEffect.HIGHLIGHT, stored.getReadingEffect());

        shadowOf(home).clickMenuItem(R.id.action_bookmarks);
        Host.settle();
        SpeakFragmentTest.openSample(home);
        Host.settle();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The sample text comes out upper-cased and split into pieces of at most three words, with
        // the highlight effect still in place.
        assertEquals(Arrays.asList("ONCE UPON A", " TIME,", " A SMALL FOX", " LIVED IN THE", " FOREST."),
                shadowOf(tts).getSpokenTextList().subList(0, 5));
    }

    @Test
    public void theChosenSpeedReachesTheEngineInTheNextReading() throws Exception {
        Host.start(true);
        openSettings();
        // the mode chosen in the menu outlives a change on this screen
        shadowOf(home).clickMenuItem(R.id.action_synthesize_mode);
        // Changing the speed must not reset the mode chosen just before from the menu.
        tap(settings.seekBarVelocity, 20);
        // the new speed marks the speech setting as changed
        assertTrue(MainApp.getTtsSettingChanged());
        MainApp.readSettings();
        assertEquals(20, (int) MainApp.getSetting().getSpeed());
        assertEquals(Setting.SYNTHESIZE_MODE_VALUE, MainApp.getSetting().getMode());

        shadowOf(home).clickMenuItem(R.id.action_bookmarks);
        Host.settle();
        SpeakFragmentTest.openSample(home);
        Host.settle();
        // The framework keeps the speech rate (x100) among the engine's parameters: the phrases
        // are synthesized at speed 20.
        Bundle engine = ReflectionHelpers.getField(ShadowTextToSpeech.getLastTextToSpeechInstance(), "mParams");
        // So speed 20 is asserted as 200.
        assertEquals(200, engine.getInt("rate"));
    }

    @Test
    @Config(qualifiers = "h1000dp") // the dialog's list shows all 13 symbols at once
    public void finalSymbolsNeedOneChoiceAndTheChoiceIsStored() throws Exception {
        Host.start(true);
        openSettings();
        // Opens the multi-choice dialog of the 13 final symbols, which start all chosen.
        settings.finalSymbolsContainer.performClick();
        Host.settle();
        ListView items = dialog().getListView();
        for (int i = 0; i < 13; i++) {
            // A click toggles each item, so after the loop none is chosen.
            items.performItemClick(null, i, i);
        }
        click(DialogInterface.BUTTON_POSITIVE);
        // OK with nothing chosen brings an error dialog instead of storing the empty choice.
        assertEquals(home.getString(R.string.symbols_error_message), message());
        click(DialogInterface.BUTTON_POSITIVE);
        boolean[] all = new boolean[13];
        Arrays.fill(all, true);
        // Pressing OK on the error keeps the previous setting, all 13 still chosen.
        assertArrayEquals(all, MainApp.getSetting().getActiveSymbols());

        settings.finalSymbolsContainer.performClick();
        Host.settle();
        items = dialog().getListView();
        // Unchecking items 1 to 12 leaves only item 0, the period.
        for (int i = 1; i < 13; i++) {
            items.performItemClick(null, i, i);
        }
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(". ", settings.tvFinalSymbols.getText().toString());
        MainApp.readSettings();
        boolean[] period = new boolean[13];
        period[0] = true;
        assertArrayEquals(period, MainApp.getSetting().getActiveSymbols());
    }

    @Test
    public void aBlankCustomSymbolWarnsAndAGivenOneIsStored() throws Exception {
        Host.start(true);
        openSettings();
        settings.chbFinalSymbolsAdd.performClick();
        assertEquals(View.VISIBLE, settings.finalSymbolsAddContainer.getVisibility());
        settings.finalSymbolsAddContainer.performClick();
        ((EditText) dialog().findViewById(R.id.edt_symbol_add)).setText("  ");
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(home.getString(R.string.symbols_add_error_message), message());
        click(DialogInterface.BUTTON_POSITIVE);
        assertFalse(MainApp.getSetting().hasCustomSymbol());
        // the box stays ticked; the next change must not store a blank symbol
        settings.chbUppercase.performClick();
        // The unrelated change rewrites the setting, and a blank symbol must not be stored with
        // it.
        assertFalse(MainApp.getSetting().hasCustomSymbol());

        settings.finalSymbolsAddContainer.performClick();
        ((EditText) dialog().findViewById(R.id.edt_symbol_add)).setText(" / ");
        click(DialogInterface.BUTTON_POSITIVE);
        // The given symbol is trimmed of its spaces before it is shown and stored.
        assertEquals("/", settings.tvFinalSymbolsAdd.getText().toString());
        MainApp.readSettings();
        assertTrue(MainApp.getSetting().hasCustomSymbol());
        assertEquals("/", MainApp.getSetting().getCustomSymbol());
    }

    @Test
    public void faceSwitchesShowWithAFrontCameraAndARefusedCameraTurnsThemOff() throws Exception {
        CameraCharacteristics lens = ShadowCameraCharacteristics.newCameraCharacteristics();
        // A camera with a front lens makes the face detection switches show.
        shadowOf(lens).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        shadowOf((CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE))
                .addCamera("1", lens);
        Host.start(true);
        // The permission is denied before the screen opens, so turning on the switch must ask for
        // it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        openSettings();
        assertEquals(View.VISIBLE, settings.faceDetectionContainer.getVisibility());

        settings.playWithFaceDetection.performClick();
        // The permission request runs in a DexterActivity, built here from the intent the click
        // started.
        DexterActivity dexter = Robolectric.buildActivity(DexterActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        // Request code 42 is only a value for the denied result.
        dexter.onRequestPermissionsResult(42, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        Host.settle();
        // A refused camera turns the switch back off and stores it as off.
        assertFalse(settings.playWithFaceDetection.isChecked());
        MainApp.readSettings();
        assertFalse(MainApp.getSetting().getPlayWithFaceDetection());
    }
}
