package com.jalletro.looknread.presentation.ui.activity;

import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.app.filepicker.FilePickerActivity;
import com.jalletro.looknread.Host;
import com.jalletro.looknread.MainApp;
import com.jalletro.looknread.R;
import com.jalletro.looknread.domain.model.Bookmark;
import com.jalletro.looknread.domain.model.Setting;
import com.jalletro.looknread.presentation.ui.fragment.ComicSpeakFragment;
import com.jalletro.looknread.storage.BookmarkRepositoryImpl;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    private static final String SAMPLE = "Once upon a time, a small fox lived in the forest.";

    @Test
    public void sharedTextIsWrittenToDownloadsShownAndReopenedFromItsBookmark() throws Exception {
        Host.start(true);
        HomeActivity home = Host.launch(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Shared words. Read them aloud."));
        returnFromPicker(home);

        File[] written = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles();
        assertEquals(1, written.length);
        assertTrue(written[0].getName().matches("Shared\\d+\\.txt"));
        assertReading(home, "Shared words.", 0);

        // stop saves the bookmark of the new file; the list shows it first and it opens again
        reading(home).findViewById(R.id.btn_stop).performClick();
        Host.settle();
        row(home, 0).performClick();
        returnFromPicker(home);
        assertReading(home, "Shared words.", 0);
    }

    @Test
    public void sharedFileOpensLikeAPickedOneAndAnotherTypeIsReported() throws Exception {
        Host.start(true);
        Uri doc = Uri.parse("content://other.app/files/tale.txt");
        shadowOf(MainApp.getContext().getContentResolver()).registerInputStream(doc,
                new ByteArrayInputStream("A shared tale. It ends here.".getBytes(StandardCharsets.UTF_8)));
        HomeActivity home = Host.launch(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, doc));
        returnFromPicker(home);
        assertReading(home, "A shared tale.", 0);

        // another type comes back as an error and is reported on the list
        Uri pdf = Uri.parse("content://other.app/files/tale.pdf");
        shadowOf(MainApp.getContext().getContentResolver()).registerInputStream(pdf, new ByteArrayInputStream(new byte[]{37, 80}));
        home = Host.launch(new Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, pdf));
        FilePickerActivity picker = returnFromPicker(home);
        assertEquals(FilePickerActivity.RESULT_ERROR, shadowOf(picker).getResultCode());
        assertEquals(home.getString(R.string.file_type_error), ShadowToast.getTextOfLatestToast());
        assertEquals(1, home.getActualFragment());
    }

    @Test
    public void bookmarksOpenAtTheirSavedPosition() throws Exception {
        Host.start(true);
        HomeActivity home = Host.launch();
        String path = new File(folder(), "sample.txt").getAbsolutePath();
        View row = row(home, path);
        new BookmarkRepositoryImpl().insertOrUpdate(new Bookmark(path, 18, 138));

        row.performClick();
        assertEquals(FilePickerActivity.OPEN_FILE_ACTION,
                shadowOf(home).peekNextStartedActivity().getIntExtra(FilePickerActivity.ACTION_PARAM, 0));
        returnFromPicker(home);
        assertReading(home, SAMPLE, 18);

        home.onBackPressed();
        Host.settle();
        row(home, new File(folder(), "sample.comic").getAbsolutePath()).performClick();
        Host.settle();
        assertEquals(3, home.getActualFragment());
        assertTrue(home.getFragmentManager().findFragmentById(R.id.container) instanceof ComicSpeakFragment);
    }

    @Test
    public void openFileWalksTheFoldersAndOpensAPickedText() throws Exception {
        Host.start(true);
        HomeActivity home = Host.launch();
        assertTrue(new File(folder(), "notes.pdf").createNewFile());
        shadowOf(home).clickMenuItem(R.id.action_open_file);
        Intent started = shadowOf(home).peekNextStartedActivity();
        assertEquals(FilePickerActivity.SELECT_FILE_ACTION, started.getIntExtra(FilePickerActivity.ACTION_PARAM, 0));
        FilePickerActivity picker = Robolectric.buildActivity(FilePickerActivity.class, started).setup().get();
        assertEquals(View.VISIBLE, picker.findViewById(R.id.sdcard_container).getVisibility());
        picker.findViewById(R.id.internal_container).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, picker.findViewById(R.id.storage_container).getVisibility());

        // the first row goes up a folder: up to the root, then down to the app's folder
        ListView list = picker.findViewById(R.id.file_chooser_list);
        for (String up : new String[]{"/storage/emulated", "/storage", "/"}) {
            assertEquals(up, paths(list).get(0));
            list.performItemClick(null, 0, 0);
        }
        String path = "";
        for (String part : folder().getAbsolutePath().substring(1).split("/")) {
            path += "/" + part;
            list.performItemClick(null, paths(list).indexOf(path), 0);
        }
        assertEquals(Arrays.asList(folder().getParent(), folder() + "/audio", folder() + "/sample.comic",
                folder() + "/sample.txt"), paths(list));

        list.performItemClick(null, paths(list).indexOf(folder() + "/sample.txt"), 0);
        Host.returnResult(picker, home);
        assertReading(home, SAMPLE, 0);
    }

    @Test
    public void aboutShowsTheVersionAndCopyright() throws Exception {
        Host.start(true);
        HomeActivity home = Host.launch();
        shadowOf(home).clickMenuItem(R.id.action_about);
        assertEquals("1.3.3", ((TextView) home.findViewById(R.id.app_version)).getText().toString());
        assertTrue(((TextView) home.findViewById(R.id.copyright)).getText().toString()
                .contains(String.valueOf(Calendar.getInstance().get(Calendar.YEAR))));
    }

    @Test
    public void clearingGeneratedAudioEmptiesEveryAudioFolder() throws Exception {
        Host.start(true);
        HomeActivity home = Host.launch();
        // the splash synthesized the text's phrases; the comic gets a bubble's audio here
        File audio = new File(folder(), "audio");
        assertTrue(new File(audio, "sample.comic").mkdir());
        Files.write(new File(audio, "sample.comic/0,0.wav").toPath(), new byte[100]);
        shadowOf(home).clickMenuItem(R.id.action_bookmarks);
        Host.settle();
        String none = home.getString(R.string.not_generated_audios);
        assertNotEquals(none, sizeShown(home, 0));
        assertNotEquals(none, sizeShown(home, 1));

        shadowOf(home).clickMenuItem(R.id.action_clear_audios);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();

        assertEquals(home.getString(R.string.generated_audios_cleared), ShadowToast.getTextOfLatestToast());
        assertEquals(0, audio.list().length);
        assertEquals(none, sizeShown(home, 0));
        assertEquals(none, sizeShown(home, 1));

        // a new start while the app runs makes the audio again, then opens the text shared to it
        home = Host.launch(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Shared."));
        assertEquals("Shared.", home.getIntent().getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(FilePickerActivity.CREATE_FILE_ACTION,
                shadowOf(home).peekNextStartedActivity().getIntExtra(FilePickerActivity.ACTION_PARAM, 0));
    }

    @Test
    public void modeAndLanguageAreStoredAndAModeChangeReparsesTheReading() throws Exception {
        Host.start(true);
        HomeActivity home = Host.launch();
        openSample(home);
        View badge = reading(home).findViewById(R.id.badge_durations);
        assertEquals(View.GONE, badge.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        View playPause = reading(home).findViewById(R.id.btn_play_pause);
        playPause.performClick();
        int paused = ((DiscreteSeekBar) reading(home).findViewById(R.id.seek_bar)).getProgress();

        shadowOf(home).clickMenuItem(R.id.action_synthesize_mode);
        shadowOf(home).clickMenuItem(R.id.action_language_es);
        Host.settle();
        // the reading screen parsed its text again and timed its phrases from their audio
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertFalse(MainApp.getTtsSettingChanged());
        // it reads on from where it was paused, and the first tap pauses it
        String text = ((TextView) reading(home).findViewById(R.id.progress_text_view)).getText().toString();
        assertEquals(text.substring(paused), shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        assertMoves(home, true);
        playPause.performClick();
        assertMoves(home, false);

        MainApp.setSetting(null);
        MainApp.readSettings();
        assertEquals(Setting.SYNTHESIZE_MODE_VALUE, MainApp.getModeSetting());
        assertEquals("es", MainApp.getSetting().getLanguage());
    }

    @Test
    public void aCallOrLeavingTheAppPausesTheReading() throws Exception {
        Host.start(true);
        HomeActivity home = Host.launch();
        openSample(home);
        assertMoves(home, true);

        shadowOf((TelephonyManager) home.getSystemService(TelephonyManager.class))
                .setCallState(TelephonyManager.CALL_STATE_RINGING, "1");
        assertMoves(home, false);

        reading(home).findViewById(R.id.btn_play_pause).performClick();
        Host.settle();
        assertMoves(home, true);
        MainApp.getSetting().setPauseInBackground(true);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
        assertMoves(home, false);
    }

    /** Whether the highlight moves on and the engine speaks while time passes. */
    private static void assertMoves(HomeActivity home, boolean moving) {
        DiscreteSeekBar seekBar = reading(home).findViewById(R.id.seek_bar);
        int before = seekBar.getProgress();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(moving, seekBar.getProgress() != before);
        assertEquals(!moving, shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isStopped());
    }

    private static File folder() {
        return new File(Environment.getExternalStorageDirectory(), "Look&Read");
    }

    private static View reading(HomeActivity home) {
        return ((Fragment) home.getFragmentManager().findFragmentById(R.id.container)).getView();
    }

    private static void assertReading(HomeActivity home, String start, int position) {
        assertEquals(2, home.getActualFragment());
        String text = ((TextView) reading(home).findViewById(R.id.progress_text_view)).getText().toString();
        assertTrue(text, text.startsWith(start));
        assertEquals(position, ((DiscreteSeekBar) reading(home).findViewById(R.id.seek_bar)).getProgress());
    }

    /** The row of the bookmark list that shows this file: the list is newest first. */
    private static View row(HomeActivity home, String path) {
        List<Bookmark> shown = new BookmarkRepositoryImpl().findAll();
        for (int i = 0; i < shown.size(); i++) {
            if (path.equals(shown.get(i).getFilePath())) {
                return row(home, i);
            }
        }
        throw new AssertionError("no row " + path);
    }

    private static String sizeShown(HomeActivity home, int position) {
        return ((TextView) row(home, position).findViewById(R.id.size)).getText().toString();
    }

    private static View row(HomeActivity home, int position) {
        RecyclerView list = home.findViewById(R.id.recycler);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static List<String> paths(ListView list) {
        List<String> paths = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            paths.add(((File) list.getItemAtPosition(i)).getPath());
        }
        return paths;
    }

    private static void openSample(HomeActivity home) throws Exception {
        row(home, new File(folder(), "sample.txt").getAbsolutePath()).performClick();
        returnFromPicker(home);
    }

    /** Runs the picker that the screen started and hands its result back. */
    private static FilePickerActivity returnFromPicker(HomeActivity home) throws Exception {
        Intent started = shadowOf(home).peekNextStartedActivity();
        FilePickerActivity picker = Robolectric.buildActivity(FilePickerActivity.class, started).setup().get();
        Host.returnResult(picker, home);
        return picker;
    }
}
