/*
 * Reads the sample comic aloud through the comic screen under Robolectric and checks the frame
 * shown, the bubbles laid over it, the text sent to the engine, the playback buttons and the
 * bookmark saved at the end. Each test starts the app through start() or Host.start, keeps the
 * last TextToSpeech instance, and opens the comic by clicking its row in the bookmark list. Time
 * is moved with play(), which steps the main looper so highlights, frame loading and speech
 * advance in order. One test sets the SpeakFragmentTest.SYNTHESIS_PENDING system property, which
 * tearDown clears after every test so it cannot reach the next one.
 */
package com.jalletro.looknread.presentation.ui.fragment;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalletro.looknread.Host;
import com.jalletro.looknread.MainApp;
import com.jalletro.looknread.R;
import com.jalletro.looknread.domain.model.Bookmark;
import com.jalletro.looknread.presentation.ui.activity.HomeActivity;
import com.jalletro.looknread.presentation.ui.adaper.BookmarkAdapter;
import com.jalletro.looknread.presentation.ui.util.ComicView;
import com.jalletro.looknread.storage.BookmarkRepositoryImpl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ComicSpeakFragmentTest {

    /** The English bubbles of sample.comic: two frames of two bubbles on one 400x300 sheet. */
    private static final List<String> BUBBLES = Arrays.asList("Hello there.", "It is a sunny day.",
            "Let us go to the park.", "See you soon.");

    /**
     * Set by start() or by the one-frame test, which launches on its own after writing its file.
     */
    private HomeActivity home;
    /**
     * Used to read what the engine was asked to speak and whether it was stopped.
     */
    private TextToSpeech tts;

    private void start() throws Exception {
        Host.start(true);
        home = Host.launch();
        tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
    }

    @After
    public void tearDown() {
        // System properties live for the whole JVM, so one left set would change the tests that
        // follow.
        System.clearProperty(SpeakFragmentTest.SYNTHESIS_PENDING);
    }

    /** Clicks the row of the comic with this file name in the bookmark list. */
    private void openComic(String name) throws Exception {
        RecyclerView list = home.findViewById(R.id.recycler);
        List<Bookmark> rows = ((BookmarkAdapter) list.getAdapter()).getContents();
        // Clicks every matching row rather than stopping at the first.
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).getFilePath().endsWith("/" + name)) {
                list.findViewHolderForAdapterPosition(i).itemView.performClick();
            }
        }
        Host.settle();
        ComicView image = home.findViewById(R.id.image);
        // A measured image proves the comic screen replaced the list and was laid out.
        assertTrue(image.getMeasuredWidth() > 0 && image.getMeasuredHeight() > 0);
    }

    /** Lets the phone's clock run: the highlight moves and the frames load as time passes. */
    private static void play(long ms) throws Exception {
        // Steps of at most 250 ms, with a settle after each, let the work of one step post the
        // next before time moves on; play(600) runs as 250, 250, then 100.
        for (long t = 0; t < ms; t += 250) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(250, ms - t)));
            Host.settle();
        }
    }

    private void click(int id) throws Exception {
        home.findViewById(id).performClick();
        Host.settle();
    }

    /** The bubble layouts laid over the frame, each holding its text (and later its badge). */
    private List<ViewGroup> bubbles() {
        ViewGroup container = home.findViewById(R.id.comic_container);
        List<ViewGroup> layouts = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++) {
            // The image view shares the container with the bubbles; every other child is taken as
            // a bubble layout.
            if (!(container.getChildAt(i) instanceof ComicView)) {
                layouts.add((ViewGroup) container.getChildAt(i));
            }
        }
        return layouts;
    }

    private static String text(ViewGroup layout, int child) {
        return ((TextView) layout.getChildAt(child)).getText().toString();
    }

    private String lastSpoken() {
        return shadowOf(tts).getLastSpokenText();
    }

    private Bookmark bookmark() {
        // The sample comic bookmark is keyed by its path under Look&Read on external storage.
        File comic = new File(Environment.getExternalStorageDirectory(), "Look&Read/sample.comic");
        return new BookmarkRepositoryImpl().findByPath(comic.getPath());
    }

    @Test
    public void readsTheBubblesInOrderFrameByFrameThenCompletesTheBookmark() throws Exception {
        start();
        shadowOf(home).clickMenuItem(R.id.action_settings);
        Host.settle();
        // The highlight effect is what lays bubble text over the frame; without it the list of
        // bubbles stays empty.
        home.findViewById(R.id.rbt_highlight).performClick();
        shadowOf(home).clickMenuItem(R.id.action_bookmarks);
        Host.settle();
        openComic("sample.comic");

        ComicView image = home.findViewById(R.id.image);
        Bitmap frame = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // The first frame is the left half of the 400x300 sheet: 200 wide, full height.
        assertEquals(200, frame.getWidth());
        assertEquals(300, frame.getHeight());
        List<ViewGroup> bubbles = bubbles();
        assertEquals(2, bubbles.size());
        // each text lies on its bubble where the frame is drawn: at (10, 10) and (10, 200)
        float[] corners = {10, 10, 10, 200};
        // Maps the bubble corners from frame pixels to view coordinates, so the check holds
        // whatever scale the image view applies; a one-pixel tolerance absorbs rounding.
        image.getImageMatrix().mapPoints(corners);
        for (int i = 0; i < 2; i++) {
            assertEquals(corners[2 * i], bubbles.get(i).getLeft(), 1f);
            assertEquals(corners[2 * i + 1], bubbles.get(i).getTop(), 1f);
        }
        assertEquals(BUBBLES.get(0), text(bubbles.get(0), 0));
        assertEquals(BUBBLES.get(1), text(bubbles.get(1), 0));
        assertEquals(BUBBLES.get(0), lastSpoken());

        // The first bubble's highlight has run its estimated time: its badge shows that time.
        int ms = BUBBLES.get(0).length() * MainApp.getAverageTime();
        play(ms + 100);
        assertEquals(" " + ms + "ms", text(bubbles.get(0), 1));
        assertEquals(BUBBLES.get(1), lastSpoken());

        // Three seconds finish the second bubble and load the next frame, whose first bubble takes
        // the first layout.
        play(3000);
        assertEquals(BUBBLES.get(2), text(bubbles().get(0), 0));
        play(3000);
        assertEquals(BUBBLES, shadowOf(tts).getSpokenTextList());
        assertEquals(home.getString(R.string.comic_complete), ShadowToast.getTextOfLatestToast());

        // The bookmark is marked completed and the list shown only after this extra second.
        play(1100);
        assertTrue(bookmark().isCompleted());
        assertTrue(home.findViewById(R.id.recycler).isShown());
    }

    @Test
    public void buttonsMoveBetweenFramesAndBubblesAndStopSavesTheBookmark() throws Exception {
        start();
        openComic("sample.comic");
        // Without a reading effect no text is laid over the frame.
        assertTrue(bubbles().isEmpty());
        // Shares the SpeakFragmentTest check that the control bar fits on screen.
        SpeakFragmentTest.assertControlsFit(home.findViewById(R.id.btn_next));

        click(R.id.btn_previous);
        // Previous on the first frame goes nowhere and says the comic has just started.
        assertEquals(home.getString(R.string.comic_started), ShadowToast.getTextOfLatestToast());

        click(R.id.btn_next);
        // The next frame needs time to load before its first bubble is spoken.
        play(1400);
        assertEquals(BUBBLES.get(2), lastSpoken());

        // Forward while paused shows the next bubble unread, and play reads it from its start.
        click(R.id.btn_play_pause);
        click(R.id.btn_forward);
        SeekBar seekBar = home.findViewById(R.id.seek_bar);
        assertEquals(0, seekBar.getProgress());
        // The seek bar runs over the characters of the bubble: "See you soon." has 13, so 0 to 12.
        assertEquals(BUBBLES.get(3).length() - 1, seekBar.getMax());
        click(R.id.btn_play_pause);
        assertEquals(BUBBLES.get(3), lastSpoken());

        // One step back is the previous bubble of the same frame; the second crosses into the
        // first frame, which needs time to load before its last bubble is spoken.
        click(R.id.btn_backward);
        assertEquals(BUBBLES.get(2), lastSpoken());
        click(R.id.btn_backward);
        play(600);
        assertEquals(BUBBLES.get(1), lastSpoken());

        play(500);
        // The position reached inside the second bubble of the first frame, which stop must store
        // as is.
        int position = seekBar.getProgress();
        assertTrue(position > 0);
        click(R.id.btn_stop);
        Bookmark bookmark = bookmark();
        assertEquals(0, bookmark.getFrameIndex());
        assertEquals(1, bookmark.getTextIndex());
        assertEquals(position, bookmark.getTextPosition());
        assertFalse(bookmark.isCompleted());
        assertTrue(home.findViewById(R.id.recycler).isShown());
    }

    @Test
    public void aPauseResumesInTheBubbleAFrameReachedPausedWaitsForPlayAndLeavingStopsTheEngine() throws Exception {
        start();
        openComic("sample.comic");
        // Average time per character; 6.5 characters' worth ends inside the seventh character of
        // "Hello there.", so the seek bar stands at 6 after pausing.
        int ms = MainApp.getAverageTime();
        SeekBar seekBar = home.findViewById(R.id.seek_bar);
        play(6 * ms + ms / 2);
        click(R.id.btn_play_pause);
        assertEquals(6, seekBar.getProgress());
        // play reads on from "Hello |there." and the highlight moves on from there
        click(R.id.btn_play_pause);
        // Resuming speaks only the rest of the bubble from character 6 on.
        assertEquals("there.", lastSpoken());
        play(ms + ms / 2);
        assertEquals(7, seekBar.getProgress());
        play(6 * ms);
        assertEquals(BUBBLES.get(1), lastSpoken());

        // next frame while paused shows its first bubble unread, and play reads it and on
        click(R.id.btn_play_pause);
        // Next while paused loads the second frame but speaks nothing, so the last spoken text is
        // still the first frame's second bubble.
        click(R.id.btn_next);
        play(600);
        assertEquals(BUBBLES.get(1), lastSpoken());
        assertEquals(BUBBLES.get(2).length() - 1, seekBar.getMax());
        click(R.id.btn_play_pause);
        // Enough time for the first bubble of the second frame and a margin, after which the
        // second bubble is spoken.
        play(BUBBLES.get(2).length() * ms + 300);
        assertEquals(BUBBLES.get(3), lastSpoken());

        shadowOf(home).clickMenuItem(R.id.action_bookmarks);
        Host.settle();
        // Leaving for the list stops the engine and saves the second bubble of the second frame.
        assertTrue(shadowOf(tts).isStopped());
        assertEquals(1, bookmark().getFrameIndex());
        assertEquals(1, bookmark().getTextIndex());
    }

    @Test
    public void aCallWhileTheFrameIsPreparedPausesNothingAndTheReadingStarts() throws Exception {
        start();
        // Synthesize mode with synthesis marked as pending makes the frame wait for its audio
        // before reading.
        shadowOf(home).clickMenuItem(R.id.action_synthesize_mode);
        System.setProperty(SpeakFragmentTest.SYNTHESIS_PENDING, "true");
        openComic("sample.comic");
        SpeakFragmentTest.ring(home);
        // the engine finishes the frame's two bubbles
        for (int i = 0; i < 2; i++) {
            // One completion per bubble of the first frame, i = 0 and 1, ends the wait.
            shadowOf(tts).getUtteranceProgressListener().onDone("SYNTHESIZE_UTTERANCE_ID" + i + ",0");
        }
        Host.settle();
        // The call during the wait paused nothing: the first bubble is spoken once the audio is
        // ready.
        assertEquals(BUBBLES.get(0), lastSpoken());
    }

    @Test
    public void aComicOfOneFrameGetsThroughTheSplashAndIsRead() throws Exception {
        Host.start(true);
        // sample.comic without its second frame, in the folder and opened before
        File one = new File(Environment.getExternalStorageDirectory(), "Look&Read/one.comic");
        // The parent folder is Look&Read, which may not exist yet.
        one.getParentFile().mkdir();
        try (ZipInputStream in = new ZipInputStream(RuntimeEnvironment.getApplication().getAssets().open("default/sample.comic"));
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(one))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                byte[] bytes = in.readAllBytes();
                if (entry.getName().equals("comic.xml")) {
                    String xml = new String(bytes, StandardCharsets.UTF_8);
                    // Keeps the XML up to the second "<frame>" and everything after the last
                    // "</frame>", whose 8 characters are skipped, so only the first frame remains.
                    bytes = (xml.substring(0, xml.indexOf("<frame>", xml.indexOf("</frame>")))
                            + xml.substring(xml.lastIndexOf("</frame>") + 8)).getBytes(StandardCharsets.UTF_8);
                }
                // Every other entry is copied unchanged under the same name.
                out.putNextEntry(new ZipEntry(entry.getName()));
                out.write(bytes);
            }
        }
        assertTrue(new BookmarkRepositoryImpl().insertOrUpdate(new Bookmark(one.getPath(), 0, 0, 0, 0, 1)));
        home = Host.launch();
        tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // the splash counted its bubbles
        assertEquals(2, new BookmarkRepositoryImpl().findByPath(one.getPath()).getTotalAudios());

        openComic("one.comic");
        play(3000);
        // Only the two bubbles of the single frame are spoken before the comic counts as complete.
        assertEquals(BUBBLES.subList(0, 2), shadowOf(tts).getSpokenTextList());
        assertEquals(home.getString(R.string.comic_complete), ShadowToast.getTextOfLatestToast());
    }
}
