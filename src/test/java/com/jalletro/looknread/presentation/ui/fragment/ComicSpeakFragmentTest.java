package com.jalletro.looknread.presentation.ui.fragment;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalletro.looknread.Host;
import com.jalletro.looknread.MainApp;
import com.jalletro.looknread.R;
import com.jalletro.looknread.domain.model.Bookmark;
import com.jalletro.looknread.presentation.ui.activity.HomeActivity;
import com.jalletro.looknread.presentation.ui.util.ComicView;
import com.jalletro.looknread.storage.BookmarkRepositoryImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ComicSpeakFragmentTest {

    /** The English bubbles of sample.comic: two frames of two bubbles on one 400x300 sheet. */
    private static final List<String> BUBBLES = Arrays.asList("Hello there.", "It is a sunny day.",
            "Let us go to the park.", "See you soon.");

    private HomeActivity home;
    private TextToSpeech tts;

    private void start() throws Exception {
        Host.start(true);
        home = Host.launch();
        tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
    }

    /** Clicks the comic's row in the bookmark list (the one with the comic icon). */
    private void openComic() throws Exception {
        RecyclerView list = home.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            Drawable icon = ((ImageView) row.findViewById(R.id.icon)).getDrawable();
            if (shadowOf(icon).getCreatedFromResId() == R.drawable.ic_bookmark_comic) {
                row.performClick();
            }
        }
        Host.settle();
        ComicView image = home.findViewById(R.id.image);
        assertTrue(image.getMeasuredWidth() > 0 && image.getMeasuredHeight() > 0);
    }

    /** Lets the phone's clock run: the highlight moves and the frames load as time passes. */
    private static void play(long ms) throws Exception {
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
        File comic = new File(Environment.getExternalStorageDirectory(), "Look&Read/sample.comic");
        return new BookmarkRepositoryImpl().findByPath(comic.getPath());
    }

    @Test
    public void readsTheBubblesInOrderFrameByFrameThenCompletesTheBookmark() throws Exception {
        start();
        shadowOf(home).clickMenuItem(R.id.action_settings);
        Host.settle();
        home.findViewById(R.id.rbt_highlight).performClick();
        shadowOf(home).clickMenuItem(R.id.action_bookmarks);
        Host.settle();
        openComic();

        Bitmap frame = ((BitmapDrawable) ((ComicView) home.findViewById(R.id.image)).getDrawable()).getBitmap();
        assertEquals(200, frame.getWidth());
        assertEquals(300, frame.getHeight());
        List<ViewGroup> bubbles = bubbles();
        assertEquals(2, bubbles.size());
        assertEquals(BUBBLES.get(0), text(bubbles.get(0), 0));
        assertEquals(BUBBLES.get(1), text(bubbles.get(1), 0));
        assertEquals(BUBBLES.get(0), lastSpoken());

        // The first bubble's highlight has run its estimated time: its badge shows that time.
        int ms = BUBBLES.get(0).length() * MainApp.getAverageTime();
        play(ms + 100);
        assertEquals(" " + ms + "ms", text(bubbles.get(0), 1));
        assertEquals(BUBBLES.get(1), lastSpoken());

        play(3000);
        assertEquals(BUBBLES.get(2), text(bubbles().get(0), 0));
        play(3000);
        assertEquals(BUBBLES, shadowOf(tts).getSpokenTextList());
        assertEquals(home.getString(R.string.comic_complete), ShadowToast.getTextOfLatestToast());

        play(1100);
        assertTrue(bookmark().isCompleted());
        assertTrue(home.findViewById(R.id.recycler).isShown());
    }

    @Test
    public void buttonsMoveBetweenFramesAndBubblesAndStopSavesTheBookmark() throws Exception {
        start();
        openComic();
        // Without a reading effect no text is laid over the frame.
        assertTrue(bubbles().isEmpty());

        click(R.id.btn_previous);
        assertEquals(home.getString(R.string.comic_started), ShadowToast.getTextOfLatestToast());

        click(R.id.btn_next);
        play(1400);
        assertEquals(BUBBLES.get(2), lastSpoken());

        // Forward while paused shows the next bubble unread, and play reads it from its start.
        click(R.id.btn_play_pause);
        click(R.id.btn_forward);
        SeekBar seekBar = home.findViewById(R.id.seek_bar);
        assertEquals(0, seekBar.getProgress());
        assertEquals(BUBBLES.get(3).length() - 1, seekBar.getMax());
        click(R.id.btn_play_pause);
        assertEquals(BUBBLES.get(3), lastSpoken());

        click(R.id.btn_backward);
        assertEquals(BUBBLES.get(2), lastSpoken());
        click(R.id.btn_backward);
        play(600);
        assertEquals(BUBBLES.get(1), lastSpoken());

        play(500);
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
}
