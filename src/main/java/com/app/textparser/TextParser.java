/*
 * Prepares paragraphs for reading aloud. cleanText collapses repeated newlines and spaces.
 * parseText returns, for each paragraph, sorted character offsets at which to cut it. It first
 * joins the chosen final-symbol patterns into the static regex; divideTextBySymbols then cuts
 * after each match, and divideTextByWordQuantity may cut long segments further.
 */
package com.app.textparser;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class TextParser {

    private static final String[] deleteSymbols = {"\n", " "};
    private static String sbsRegex = "\n|\\. |, |:|;|! |\" |' |- |\\? |\\) ";//SBS_REGEX
    private static String sasRegex = " \u00A1| \u00BF| \"| \'| \\(| -";//SAS_REGEX
    private static String regex = "";
    /**
     * Refilled by each parseText call with one empty string per paragraph; getTexts returns it as
     * is.
     */
    private static List<String> texts;

    private TextParser() {
    }

    public static List<String> cleanText(List<String> texts, boolean isUpperCase) {
        // Edits the given list in place. Each replace halves runs, and the loop repeats until none
        // remain, so five spaces become one. toUpperCase uses the default locale.
        for (int i = 0; i < texts.size(); i++) {
            String paragraph = texts.get(i);
            for (String deleteSymbol : deleteSymbols)
                while (paragraph.contains(deleteSymbol + deleteSymbol))
                    paragraph = paragraph.replace(deleteSymbol + deleteSymbol, deleteSymbol);
            if (isUpperCase)
                paragraph = paragraph.toUpperCase();
            texts.set(i, paragraph);
        }
        return texts;
    }

    public static List<List<Integer>> parseText(Context context, List<String> texts, boolean isWordsQuantityRatio, int maxWordQuantity, boolean isFinalSymbolCheckeds, boolean[] finalSymbolsCheckeds, String customFinalSymbols) {
        regex = "";
        TextParser.texts = new ArrayList<>();
        List<List<Integer>> paragraphsSplitIndexes = new ArrayList<>();
        String[] symbolRegexes = context.getResources().getStringArray(R.array.final_symbols_regex_array);
        // customFinalSymbols becomes the last pattern, so finalSymbolsCheckeds needs one entry
        // more than the resource array for its last box to select it.
        symbolRegexes = Arrays.copyOf(symbolRegexes, symbolRegexes.length + 1);
        symbolRegexes[symbolRegexes.length - 1] = customFinalSymbols;
        ArrayList<Integer> splitIndexes;

        if (isFinalSymbolCheckeds)
            for (int i = 0; i < finalSymbolsCheckeds.length; i++) {
                if (finalSymbolsCheckeds[i]) {
                    // Checkbox i maps to symbolRegexes[i]. Built-in entries have every "A"
                    // removed, while the last checkbox's entry is the user's text, quoted so that
                    // it matches as written ("*" or "." are symbols, not patterns).
                    String symbolRegex = (i != finalSymbolsCheckeds.length - 1) ? symbolRegexes[i].replaceAll("A", "") : Pattern.quote(symbolRegexes[i]);
                    if (regex.length() > 0)
                        regex = regex + "|" + symbolRegex;
                    else
                        regex = regex + symbolRegex;
                }
            }

        for (int i = 0; i < texts.size(); i++) {
            String paragraph = texts.get(i);
            TextParser.texts.add("");
            try {
                // If the joined regex does not compile, each paragraph is logged and gets no
                // entry, so the result is shorter than texts.
                splitIndexes = divideTextBySymbols(i, paragraph);
                if (isWordsQuantityRatio)
                    splitIndexes = divideTextByWordQuantity(paragraph, splitIndexes, maxWordQuantity);
                paragraphsSplitIndexes.add(splitIndexes);
            } catch (PatternSyntaxException e) {
                Log.e(context.getClass().getName(), "parseText: ", e);
            }
        }
        return paragraphsSplitIndexes;
    }

    private static ArrayList<Integer> divideTextBySymbols(int pIndex, String paragraph) {
        int commaIndex1, commaIndex2;
        ArrayList<Integer> splitIndexes = new ArrayList<>();
        String text;
        boolean isRemoved;

        // With no box checked, regex is empty and a paragraph gets only the offsets 0 and its
        // length.
        if (!regex.isEmpty()) {
            Pattern p = Pattern.compile(regex);
            Matcher m = p.matcher(paragraph);
            // Each cut falls one character after the match start, so with ". " the period ends one
            // segment and the space opens the next: "Hi. Yo" gives 0, 3, 6.
            while (m.find())
                splitIndexes.add(m.start() + 1);
        }
        splitIndexes.add(0);
        splitIndexes.add(paragraph.length());
        Collections.sort(splitIndexes);

        // drop empty segments and segments made of a single space
        for (int i = 0; i < splitIndexes.size() - 1; ) {
            commaIndex1 = splitIndexes.get(i);
            commaIndex2 = splitIndexes.get(i + 1);
            text = paragraph.substring(commaIndex1, commaIndex2);
            isRemoved = false;
            // Removing index i merges the empty or one-space segment into the previous one. i
            // stays the same, so the new pair is checked next. An empty paragraph ends as just
            // [0].
            if (commaIndex1 == commaIndex2) {
                splitIndexes.remove(i);
                isRemoved = true;
            } else if (text.length() == 1)
                if (text.equals(" ")) {
                    splitIndexes.remove(i);
                    isRemoved = true;
                }

            if (!isRemoved)
                i++;
        }

        return splitIndexes;
    }

    private static ArrayList<Integer> divideTextByWordQuantity(String paragraph, ArrayList<Integer> splitIndexes, int maxWordQuantity) {
        int commaIndex1, commaIndex2;
        String text;
        Pattern p;
        Matcher m;

        for (int i = 0; i < splitIndexes.size() - 1; i++) {
            commaIndex1 = splitIndexes.get(i);
            commaIndex2 = splitIndexes.get(i + 1);
            text = paragraph.substring(commaIndex1, commaIndex2);
            if (text.substring(0, 1).equals(" "))
                text = text.substring(1);
            if (text.substring(text.length() - 1, text.length()).equals(" "))
                text = text.substring(0, text.length() - 1);
            // Words are counted between single spaces after trimming one space from each end. The
            // cut goes at the space after the maxWordQuantity-th word, and inserting it at i + 1
            // lets the next pass cut the remainder again. E.g. max 3 on "one two three four five"
            // at 0..23 inserts 13, leaving " four five".
            if (text.split(" ").length > maxWordQuantity) {
                p = Pattern.compile(" ");
                m = p.matcher(paragraph.substring(commaIndex1, commaIndex2));
                // With maxWordQuantity 0 or less the count never matches, so nothing is cut.
                int count = 0;
                while (m.find()) {
                    Integer index = m.start();
                    if (index != 0 && index != paragraph.substring(commaIndex1, commaIndex2).length())
                        if (++count == maxWordQuantity) {
                            splitIndexes.add(i + 1, commaIndex1 + index);
                            break;
                        }
                }
            }
        }
        return splitIndexes;
    }

    /**
     * Returns null until the first parseText call.
     */
    public static List<String> getTexts() {
        return texts;
    }
}
