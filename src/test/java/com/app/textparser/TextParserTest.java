package com.app.textparser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class TextParserTest {

    private static final String TEXT = "Hi, you: yes; no. Go! Why? So (it) \"is\" 'so' - and \u00a1ya and \u00bfeh";

    /** The phrases cut out of the text by the parser's boundaries. */
    private static List<String> phrases(String text, boolean words, int maxWords, boolean[] active, String custom) {
        List<Integer> ranges = TextParser.parseText(RuntimeEnvironment.getApplication(),
                Collections.singletonList(text), words, maxWords, true, active, custom).get(0);
        List<String> phrases = new ArrayList<>();
        for (int i = 0; i < ranges.size() - 1; i++) {
            phrases.add(text.substring(ranges.get(i), ranges.get(i + 1)));
        }
        return phrases;
    }

    /** Flags of the 13 symbols of final_symbols_regex_array (the given ones on), then the custom one. */
    private static boolean[] symbols(boolean custom, int... on) {
        boolean[] active = new boolean[14];
        for (int i : on) {
            active[i] = true;
        }
        active[13] = custom;
        return active;
    }

    @Test
    public void eachFinalSymbolSplitsAfterAClosingMarkAndBeforeAnOpeningOne() {
        assertEquals(Arrays.asList("Hi,", " you:", " yes;", " no.", " Go!", " Why?", " So ", "(it)",
                " \"is\"", " 'so'", " -", " and ", "\u00a1ya and ", "\u00bfeh"),
                phrases(TEXT, false, 0, symbols(false, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12), null));
        // only the period (0) and the question mark (5)
        assertEquals(Arrays.asList("Hi, you: yes; no.", " Go! Why?", " So (it) \"is\" 'so' - and \u00a1ya and \u00bfeh"),
                phrases(TEXT, false, 0, symbols(false, 0, 5), null));
    }

    @Test
    public void aCustomSymbolSplitsWhereItIsWritten() {
        assertEquals(Arrays.asList("one*", " two*", " three"), phrases("one* two* three", false, 0, symbols(true), "*"));
    }

    @Test
    public void theWordLimitCutsLongPhrasesAgainAndAgain() {
        assertEquals(Arrays.asList("a b", " c d", " e,", " f g"), phrases("a b c d e, f g", true, 2, symbols(false, 1), null));
    }

    @Test
    public void cleanUpCollapsesRepeatedSpacesAndLineEndsAndCanUppercase() {
        List<String> texts = new ArrayList<>(Arrays.asList("a  b\n\n\nc   d", "e  f"));
        assertEquals(Arrays.asList("A B\nC D", "E F"), TextParser.cleanText(texts, true));
    }
}
