/*
 * Drives the bookmark list screen of HomeActivity under Robolectric and checks what its rows show,
 * how search and the filter dialog change them, and how delete and synthesize act on the checked
 * rows. Each test starts the app with Host.start(true), which leaves a sample text and a sample
 * comic bookmarked, then launches HomeActivity. Extra text bookmarks are written straight to
 * BookmarkRepositoryImpl, so the list must be reloaded through the bookmarks menu item before they
 * show. Menu actions follow a two-tap pattern: the first tap shows the row check boxes, the second
 * acts on the checked rows through a confirm dialog. The private helpers wrap this pattern and
 * read rows back from the RecyclerView and its BookmarkAdapter.
 */
package com.jalletro.looknread.presentation.ui.fragment;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalletro.looknread.Host;
import com.jalletro.looknread.R;
import com.jalletro.looknread.domain.model.Bookmark;
import com.jalletro.looknread.presentation.ui.activity.HomeActivity;
import com.jalletro.looknread.presentation.ui.adaper.BookmarkAdapter;
import com.jalletro.looknread.storage.BookmarkRepositoryImpl;
import com.jalletro.looknread.storage.SynthesizeInfoRepositoryImpl;
import com.jalletro.looknread.threading.background.SynthInBackgroundService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BookmarkFragmentTest {

    /**
     * Two sentences of 25 and 26 characters plus the newline, 52 characters in all; the synthesize
     * tests expect one audio file per sentence.
     */
    private static final String FOX = "The fox ran to the river. She drank the cold water.\n";

    @Test
    public void listShowsNewestFirstWithProgressDateAndAudio() throws Exception {
        Host.start(true);
        HomeActivity home = Host.launch();
        // Position 52 / 4 = 13 of a total of 52 characters, which the row must show as 25%.
        String fox = addTextBookmark("fox.txt", FOX.length() / 4, FOX.length());
        reload(home);

        // The two sample bookmarks plus the fox just added.
        assertEquals(3, contents(home).size());
        assertEquals("fox | 25%  | Continue reading | No audio", describe(home, 0));
        // The expected date is formatted from the stored bookmark's own time, so the check does
        // not depend on when the test runs.
        String date = new SimpleDateFormat("dd/MM/yyyy", Locale.US)
                .format(new Date(new BookmarkRepositoryImpl().findByPath(fox).getDate()));
        assertEquals(date, ((TextView) row(home, 0).findViewById(R.id.date)).getText().toString());
        // A comic of one frame shows no progress; the sample text has no total yet: 0 %.
        assertEquals("sample |  | Start reading | No audio", describe(home, at(home, ".comic")));
        // The expected size is the sum of every audio file in the sample text's folder, which the
        // row shows in bytes.
        long size = 0;
        for (File wav : audio("sample.txt").listFiles()) {
            size += wav.length();
        }
        int text = at(home, "sample.txt");
        assertEquals("sample | 0%  | Start reading | " + size + " Byte(s)", describe(home, text));
        ImageView status = row(home, text).findViewById(R.id.icon_audios);
        // A text with audio gets the quality drawable as its status icon.
        assertEquals(R.drawable.ic_quality_sign, shadowOf(status.getDrawable()).getCreatedFromResId());

        // A '#' in the name: the name the row gets has no dot left, and the list still shows.
        addTextBookmark("fox #2.txt", 0, FOX.length());
        // Reload so the fourth bookmark, added after the last reload, reaches the adapter.
        reload(home);
        assertEquals(4, contents(home).size());
        // The name is passed as the failure message, so a mangled name shows in the report.
        assertTrue(name(home, 0), name(home, 0).startsWith("fox"));
    }

    @Test
    public void searchFollowsEachKeystrokeIgnoringCaseAndCancelRestoresTheList() throws Exception {
        Host.start(true);
        HomeActivity home = Host.launch();

        // The search item opens a dialog whose text field filters the list as it changes, without
        // pressing any button.
        shadowOf(home).clickMenuItem(R.id.action_search);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText edit = dialog.findViewById(R.id.edtSearch);
        // Upper case on purpose: "SAMPLE.C" must match only sample.comic, so matching ignores case
        // and uses the whole path, extension included.
        edit.setText("SAMPLE.C");
        Host.settle();
        assertEquals(1, list(home).getAdapter().getItemCount());
        assertTrue(contents(home).get(0).getFilePath().endsWith("sample.comic"));
        // "SAMPLE.Cx" matches nothing, so the list empties on this one keystroke.
        edit.append("x");
        Host.settle();
        assertEquals(0, list(home).getAdapter().getItemCount());

        // The negative button cancels the search, and both sample bookmarks come back.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.settle();
        assertEquals(2, list(home).getAdapter().getItemCount());
    }

    @Test
    public void filterDialogSortsByNameAndKeepsOneFileType() throws Exception {
        Host.start(true);
        HomeActivity home = Host.launch();
        addTextBookmark("fox.txt", 0, FOX.length());
        // Right after the reload, newest first puts the fox on top.
        reload(home);
        assertEquals("fox", name(home, 0));

        // Alphabetically, descending: the fox goes last.
        filter(home, 0, false);
        assertEquals("fox", name(home, 2));
        // Turning the filter off brings back the newest-first list.
        shadowOf(home).clickMenuItem(R.id.action_filter);
        Host.settle();
        assertEquals("fox", name(home, 0));

        // By file type, the box unchecked: the comics only.
        filter(home, 3, false);
        assertEquals(1, contents(home).size());
        assertTrue(contents(home).get(0).isComic());
    }

    @Test
    public void deleteAsksThenDeletesOneSeveralOrAllWithTheirAudio() throws Exception {
        Host.start(true);
        HomeActivity home = Host.launch();
        addTextBookmark("fox.txt", 0, FOX.length());
        addTextBookmark("owl.txt", 0, FOX.length());
        // After this reload the order is owl, fox, then the two samples.
        reload(home);

        // Nothing checked: the second tap asks nothing and only leaves select mode.
        shadowOf(home).clickMenuItem(R.id.action_delete);
        Host.settle();
        // The first tap has entered select mode, so each row shows its check box.
        assertEquals(View.VISIBLE, row(home, 0).findViewById(R.id.chb_select).getVisibility());
        // Clearing the recorded dialogs lets the next assertion prove that no dialog opened.
        ShadowDialog.reset();
        shadowOf(home).clickMenuItem(R.id.action_delete);
        Host.settle();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(View.GONE, row(home, 0).findViewById(R.id.chb_select).getVisibility());
        assertEquals(4, contents(home).size());

        // Deletes row 0, the owl, so the fox moves up to row 0.
        assertEquals("Delete bookmark", pick(home, R.id.action_delete, 0));
        assertEquals("fox", name(home, 0));
        // Deletes the fox and the comic at once; the plural title marks more than one row, and
        // only sample.txt is left.
        assertEquals("Delete bookmarks", pick(home, R.id.action_delete, 0, at(home, ".comic")));
        assertEquals(1, new BookmarkRepositoryImpl().findAll().size());

        // The audio folder of sample.txt exists before select all deletes it together with its
        // bookmark.
        File audio = audio("sample.txt");
        assertTrue(audio.exists());
        // Enter select mode, check every row, then delete; the title names all bookmarks.
        shadowOf(home).clickMenuItem(R.id.action_delete);
        shadowOf(home).clickMenuItem(R.id.action_select_all);
        shadowOf(home).clickMenuItem(R.id.action_delete);
        Host.settle();
        assertEquals("Delete all bookmarks", confirm());
        assertEquals(0, list(home).getAdapter().getItemCount());
        assertTrue(new BookmarkRepositoryImpl().findAll().isEmpty());
        assertFalse(audio.exists());
    }

    @Test
    public void deletingEveryRowOfASearchKeepsTheBookmarksItHides() throws Exception {
        Host.start(true);
        HomeActivity home = Host.launch();
        String fox = addTextBookmark("fox.txt", 0, FOX.length());

        shadowOf(home).clickMenuItem(R.id.action_search);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edtSearch)).setText("sample");
        Host.settle();
        // Dismissing the dialog, unlike its cancel button, keeps the search results on screen.
        ShadowDialog.getLatestDialog().dismiss();
        assertEquals(2, contents(home).size());

        // Deleting rows 0 and 1 of the search result must remove only those two bookmarks from
        // storage, not the fox the search hides.
        pick(home, R.id.action_delete, 0, 1);
        List<Bookmark> left = new BookmarkRepositoryImpl().findAll();
        assertEquals(1, left.size());
        assertEquals(fox, left.get(0).getFilePath());
    }

    @Test
    public void longClickAsksThenDeletesThatRow() throws Exception {
        Host.start(true);
        HomeActivity home = Host.launch();
        String first = contents(home).get(0).getFilePath();

        // A real press: down, held past the long-press timeout, up. It must not open the row.
        View row = row(home, 0);
        long down = SystemClock.uptimeMillis();
        // Coordinates 5, 5 fall inside the row, so the press goes to the row view itself.
        row.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Advancing the main looper past the long-press timeout lets the posted long-press check
        // fire before the finger is lifted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        row.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        Host.settle();
        // No activity was started, so the lifted finger did not count as a tap that opens the row.
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals(1, home.getActualFragment());
        // The long press opened a single-bookmark delete dialog; confirming it leaves one row of
        // two.
        assertEquals("Delete bookmark", confirm());
        assertEquals(1, list(home).getAdapter().getItemCount());
        assertNull(new BookmarkRepositoryImpl().findByPath(first));
    }

    @Test
    public void synthesizeStoresThePhrasesAndTheServiceWritesTheirAudio() throws Exception {
        Application app = Host.start(true);
        HomeActivity home = Host.launch();
        addTextBookmark("fox.txt", 0, FOX.length());
        reload(home);

        // Synthesizing the fox writes one audio file per sentence and one pending job per file
        // before the service runs.
        assertEquals("Synthesize bookmark", pick(home, R.id.action_synth, 0));

        File[] wavs = audio("fox.txt").listFiles();
        assertEquals(2, wavs.length);
        assertEquals(2, new SynthesizeInfoRepositoryImpl().countAll());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(SynthInBackgroundService.class.getName(), service.getComponent().getClassName());

        // The engine is asked for the audio on the service's own thread; the main one stays free.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        final UtteranceProgressListener engine = shadowOf(tts).getUtteranceProgressListener();
        // Wraps the engine's own listener so every callback still reaches it, while onStart also
        // checks the thread it is called on.
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String id) {
                assertNotSame(Looper.getMainLooper().getThread(), Thread.currentThread());
                engine.onStart(id);
            }

            @Override
            public void onDone(String id) {
                engine.onDone(id);
            }

            @Override
            public void onError(String id) {
                engine.onError(id);
            }
        });
        runService(service);
        // Every pending job is removed once its audio is written.
        assertEquals(0, new SynthesizeInfoRepositoryImpl().countAll());
        long size = 0;
        for (File wav : wavs) {
            assertTrue(wav.getName(), wav.length() > 0);
            size += wav.length();
        }
        // When done, the service starts HomeActivity again; building that activity from the same
        // intent shows the list with the new audio size.
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), back.getComponent().getClassName());
        HomeActivity again = Robolectric.buildActivity(HomeActivity.class, back).setup().get();
        Host.settle();
        assertEquals("fox | 0%  | Start reading | " + size + " Byte(s)", describe(again, 0));

        // A comic: each frame registers its own bubbles only, two and two.
        pick(again, R.id.action_synth, at(again, ".comic"));
        // The comic's two frames of two bubbles give four audio files.
        assertEquals(4, audio("sample.comic").list().length);
    }

    @Test
    public void synthesizingSeveralQueuesOnlyTheMissingAudioAndStartsTheServiceOnce() throws Exception {
        Application app = Host.start(true);
        HomeActivity home = Host.launch();
        addTextBookmark("fox.txt", 0, FOX.length());
        reload(home);

        // The fox, the sample text, whose audio the splash already wrote, and the comic's four
        // bubbles, each under its own frame.
        assertEquals("Synthesize all bookmarks", pick(home, R.id.action_synth, 0, at(home, "sample.txt"), at(home, ".comic")));

        // Six pending jobs: two fox sentences plus four comic bubbles; sample.txt adds none
        // because its audio already exists.
        assertEquals(6, new SynthesizeInfoRepositoryImpl().countAll());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(SynthInBackgroundService.class.getName(), service.getComponent().getClassName());
        // A second started service would show up here; there is none.
        assertNull(shadowOf(app).getNextStartedService());

        // A job the engine fails counts as done: the service still ends and brings the list back.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
                .simulateSynthesizeToFileResult(TextToSpeech.ERROR);
        runService(service);
        assertEquals(0, new SynthesizeInfoRepositoryImpl().countAll());
        assertEquals(HomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** Runs the started service, waits for the thread its jobs run on, then for the main looper. */
    private static void runService(Intent service) throws Exception {
        SynthInBackgroundService running = Robolectric.buildService(SynthInBackgroundService.class, service).create().startCommand(0, 1).get();
        ReflectionHelpers.<Thread>getField(running, "thread").join(10000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each bookmarked file has its own audio folder under Look&Read/audio, named after the file's
     * name.
     */
    private static File audio(String name) {
        return new File(Environment.getExternalStorageDirectory(), "Look&Read/audio/" + name);
    }

    // A text saved the way the reading screen saves it: its file, then its bookmark.
    private static String addTextBookmark(String name, int position, int total) throws Exception {
        // The file goes to the public downloads folder and its path becomes the bookmark's key.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name);
        try (FileWriter out = new FileWriter(file)) {
            out.write(FOX);
        }
        // A two-millisecond pause gives each added bookmark a later time than the last, so the
        // newest-first order between them is fixed.
        Thread.sleep(2);
        assertTrue(new BookmarkRepositoryImpl().insertOrUpdate(new Bookmark(file.getPath(), position, total)));
        return file.getPath();
    }

    /** The list screen shown again, as the bookmarks item shows it. */
    private static void reload(HomeActivity home) throws Exception {
        shadowOf(home).clickMenuItem(R.id.action_bookmarks);
        Host.settle();
    }

    /**
     * Opens the filter dialog, picks the spinner entry at this index, sets the order box and
     * confirms; settling after the selection lets the spinner's listener run before OK.
     */
    private static void filter(HomeActivity home, int type, boolean checked) throws Exception {
        shadowOf(home).clickMenuItem(R.id.action_filter);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        AdapterView<?> types = dialog.findViewById(R.id.spType);
        types.setSelection(type);
        Host.settle();
        ((CompoundButton) dialog.findViewById(R.id.chbAscDesc)).setChecked(checked);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
    }

    /** Two taps on the item around checking the rows, then OK; gives the dialog's title. */
    private static String pick(HomeActivity home, int item, int... rows) throws Exception {
        shadowOf(home).clickMenuItem(item);
        Host.settle();
        for (int i : rows) {
            ((CompoundButton) row(home, i).findViewById(R.id.chb_select)).setChecked(true);
        }
        shadowOf(home).clickMenuItem(item);
        Host.settle();
        return confirm();
    }

    /**
     * Reads the title of the latest dialog before pressing its positive button, since the click
     * dismisses it.
     */
    private static String confirm() throws Exception {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String title = ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        return title;
    }

    private static RecyclerView list(HomeActivity home) {
        return home.findViewById(R.id.recycler);
    }

    private static List<Bookmark> contents(HomeActivity home) {
        return ((BookmarkAdapter) list(home).getAdapter()).getContents();
    }

    /**
     * Index of the first row whose path ends with this text; with no match the loop runs past the
     * list and get throws IndexOutOfBoundsException.
     */
    private static int at(HomeActivity home, String end) {
        for (int i = 0; ; i++) {
            if (contents(home).get(i).getFilePath().endsWith(end)) {
                return i;
            }
        }
    }

    /**
     * Only rows that are laid out have a view holder, so the position must be on screen.
     */
    private static View row(HomeActivity home, int position) {
        return list(home).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String name(HomeActivity home, int position) {
        return ((TextView) row(home, position).findViewById(R.id.file_name)).getText().toString();
    }

    /**
     * Joins the row's name, percent, reading state and size with " | ", the format the list test
     * compares against.
     */
    private static String describe(HomeActivity home, int position) {
        View row = row(home, position);
        return name(home, position) + " | " + ((TextView) row.findViewById(R.id.percent)).getText()
                + " | " + ((TextView) row.findViewById(R.id.reading)).getText()
                + " | " + ((TextView) row.findViewById(R.id.size)).getText();
    }
}
