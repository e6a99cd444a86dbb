/*
 * Splits a list of texts into character ranges and finds a speech duration in milliseconds for
 * each range, either by having the TTS helper synthesize each range to a file or by multiplying
 * the range length by an average time per character. run cleans the texts, parses their ranges and
 * posts onTextParsed. It then fills timesList with one zero per range, counts the ranges into
 * total, and picks synthesize or fillTimes by the setting's mode. Both paths report through
 * notifyView, which raises the shared counter cont, posts progress with the running sum
 * averageTime divided by cont, and posts onTextSynthesized once cont reaches total. Synthesized
 * durations come back through listener, which decodes the "i,j" id to find the range.
 */
package com.jalletro.looknread.domain.interactor.imp;

import com.app.lib_tts.listener.SynthesizeListener;
import com.app.textparser.TextParser;
import com.jalletro.looknread.MainApp;
import com.jalletro.looknread.domain.executor.Executor;
import com.jalletro.looknread.domain.executor.MainThread;
import com.jalletro.looknread.domain.interactor.ParseAndSynthesizeTextListInteractor;
import com.jalletro.looknread.domain.interactor.base.AbstractInteractor;
import com.jalletro.looknread.domain.model.Setting;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is an implementation of {@link ParseAndSynthesizeTextListInteractor} that
 * parses the given texts into ranges and synthesizes or estimates the speech time of each range.
 */
public class ParseAndSynthesizeTextInteractorImpl extends AbstractInteractor implements ParseAndSynthesizeTextListInteractor {

    private final String fileName;
    /**
     * Lets onError report a failure only once per run; run sets it to true.
     */
    private boolean launchError;
    /**
     * Number of notifyView calls counted so far; it is compared with total to detect completion.
     */
    private int cont = 0;
    /**
     * Number of ranges over all texts; run adds to it without resetting it first.
     */
    private int total = 0;
    /**
     * Running sum of per-character times in milliseconds; notifyView divides it by cont to get the
     * average.
     */
    private Integer averageTime;
    private final Setting setting;
    /**
     * For each text, its boundary offsets; consecutive offsets delimit one range, so n offsets
     * give n-1 ranges.
     */
    private List<List<Integer>> rangesList;
    private List<List<Integer>> timesList;
    private List<String> texts;
    private final Callback mCallback;

    public ParseAndSynthesizeTextInteractorImpl(
            Executor threadExecutor,
            MainThread mainThread,
            Callback callback,
            List<String> texts,
            Setting setting,
            String fileName
    ) {
        super(threadExecutor, mainThread);
        this.mCallback = callback;
        this.texts = texts;
        this.setting = setting;
        this.fileName = fileName;
    }

    @Override
    public void run() {
        MainApp.setCancelSynthesize(false);

        texts = TextParser.cleanText(texts, setting.getUppercaseEnable());

        boolean[] activeSymbols = setting.getActiveSymbols();
        // One extra slot at the end holds the custom-symbol flag, e.g. three active flags give a
        // four-element array whose index 3 is hasCustomSymbol().
        boolean[] acSymbols = new boolean[activeSymbols.length + 1];
        for (int i = 0; i < activeSymbols.length; i++) {
            acSymbols[i] = activeSymbols[i];
        }
        acSymbols[activeSymbols.length] = setting.hasCustomSymbol();

        rangesList = TextParser.parseText(MainApp.getContext(), texts, setting.getWordsEnable(), setting.getWords(), setting.getFinalSymbolsEnable(), acSymbols, setting.getCustomSymbol());
        // Posted before any time is known so the view can show the ranges first; the callback gets
        // the cleaned texts, not the originals.
        mMainThread.post(new Runnable() {
            @Override
            public void run() {
                mCallback.onTextParsed(texts, rangesList);
            }
        });


        averageTime = 0;
        cont = 0;
        launchError = true;
        timesList = new ArrayList<>();
        // Offsets [0, 5, 12] for a text give two zero times and add 2 to total.
        for (int i = 0; i < rangesList.size(); i++) {
            timesList.add(new ArrayList<Integer>());
            for (int j = 0; j < rangesList.get(i).size() - 1; j++) {
                timesList.get(i).add(0);
                total++;
            }
        }

        if (setting.getMode() == Setting.SYNTHESIZE_MODE_VALUE)
            synthesize();
        else
            fillTimes();
    }

    private void fillTimes() {
        // In estimation mode no audio is produced; each range's time is its length times this
        // per-character value.
        Integer milliSecondForOneChar = MainApp.getAverageTime();
        for (int i = 0; i < rangesList.size(); i++) {

            if (MainApp.getTtsHelper().setLanguage(setting.getLanguage())) {
                // Cached phrase durations belong to one language and speed, so the cache is
                // cleared when either differs from the cached values.
                if (!MainApp.getCacheLanguage().equals(setting.getLanguage()) || !MainApp.getCacheSpeed().equals(setting.getSpeed()))
                    MainApp.cleanCachePhrase();

                MainApp.getTtsHelper().setSpeechRate(setting.convertSpeed());
                MainApp.getTtsHelper().setPitch(setting.convertPitch());
                for (int j = 0; j < rangesList.get(i).size() - 1; j++) {
                    // Offsets 5 and 12 give a range of 7; with 60 ms per character the time is 420
                    // and averageTime grows by 420 / 7 = 60.
                    Integer range = rangesList.get(i).get(j + 1) - rangesList.get(i).get(j);
                    Integer time = range * milliSecondForOneChar;
                    timesList.get(i).set(j, time);
                    averageTime += time / range;
                }
            } else {
                mMainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        mCallback.onTtsLanguageError();
                    }
                });
            }
        }
        // Set one below total so that the increment in notifyView reaches total and
        // onTextSynthesized is posted once, after the times of every text are filled.
        cont = total - 1;
        notifyView(rangesList, timesList, averageTime, true);
    }

    private void synthesize() {
        for (int i = 0; i < rangesList.size(); i++) {

            // Ranges index into the cleaned text at the same position i.
            String text = texts.get(i);

            if (!MainApp.getTtsHelper().setLanguage(setting.getLanguage()))
                mMainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        mCallback.onTtsLanguageError();
                    }
                });
            else {
                if (!MainApp.getCacheLanguage().equals(setting.getLanguage()) || !MainApp.getCacheSpeed().equals(setting.getSpeed()))
                    MainApp.cleanCachePhrase();

                MainApp.getTtsHelper().setSpeechRate(setting.convertSpeed());
                MainApp.getTtsHelper().setPitch(setting.convertPitch());
                for (int j = 0; j < rangesList.get(i).size() - 1; j++) {

                    int ini = rangesList.get(i).get(j);
                    int fin = rangesList.get(i).get(j + 1);
                    String toSynth = text.substring(ini, fin);
                    Integer cache = null;
                    // The cache key joins the range index and the phrase, e.g. "2-->Hello.", so
                    // the same phrase at another index is cached separately.
                    if (MainApp.getCachePhrase().containsKey(j + "-->" + toSynth))
                        cache = MainApp.getCachePhrase().get(j + "-->" + toSynth);

                    // A cache hit is reported at once on this thread. A miss starts synthesis with
                    // id "i,j", and its result arrives later in listener.
                    if (cache != null) {
                        timesList.get(i).set(j, cache);
                        averageTime += cache / (fin - ini);
                        notifyView(rangesList, timesList, averageTime, true);
                    } else
                        MainApp.getTtsHelper().synthesizeTextToFile(fileName, i + "," + j, toSynth, listener);
                }
            }

        }
    }

    /**
     * Shared by every synthesis request of this run; requests are told apart only by their "i,j"
     * id.
     */
    private SynthesizeListener listener = new SynthesizeListener() {

        @Override
        public void onSynthesizeStart(String id, String chapter) {
        }

        @Override
        public void onSynthesizeFinish(String id, int duration, long size, boolean success, String audioPath) {
            // An id of "1,3" selects text 1 and its range 3, i.e. offsets 3 and 4 of that text's
            // list.
            String[] ids = id.split(",");
            Integer i = Integer.parseInt(ids[0]);
            Integer j = Integer.parseInt(ids[1]);
            List<Integer> ranges = rangesList.get(i);
            int ini = ranges.get(j);
            int fin = ranges.get(j + 1);
            // A 900 ms result for a 9-character range adds 100 to the per-character sum.
            averageTime += duration / (fin - ini);
            String phrase = texts.get(i).substring(ini, fin);
            timesList.get(i).set(j, duration);
            // Stores the duration under the same index-and-phrase key that synthesize looks up, so
            // later runs can skip this range.
            MainApp.getCachePhrase().put(j + "-->" + phrase, duration);
            // The synthesis success flag is passed on as showElapsedTime.
            notifyView(rangesList, timesList, averageTime, success);
        }

        @Override
        public void onError(String id, String msg) {
            // Only the first error is reported. The null ranges make notifyView post
            // onTtsLanguageError, and that call still counts one step of progress.
            if (launchError) {
                launchError = false;
                notifyView(null, null, 0, true);
            }
        }
    };

    /**
     * Does nothing once the cancel flag is set, so cont stops rising and onTextSynthesized is not
     * posted after a cancel.
     */
    private void notifyView(final List<List<Integer>> rangeList, final List<List<Integer>> times, final Integer averageTime, final boolean showElapsedTime) {
        if (!MainApp.getCancelSynthesize()) {
            if (rangeList == null) {
                mMainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mCallback.onTtsLanguageError();
                        } catch (Exception e) {
                            MainApp.log(getClass().getName(), e);
                        }
                    }
                });
            }

            cont++;
            // The count of this call, as later calls may raise cont before the post runs.
            final int count = cont;

            mMainThread.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The average is the sum over the calls counted so far, e.g. a sum of 300
                        // after 3 calls gives 100 ms per character.
                        mCallback.onProgressUpdate(count, times, averageTime / count, showElapsedTime);
                    } catch (Exception e) {
                        MainApp.log(getClass().getName(), e);
                    }
                }
            });

            // Each call whose count is at least total posts onTextSynthesized.
            if (cont >= total)
                mMainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mCallback.onTextSynthesized();
                        } catch (Exception e) {
                            MainApp.log(getClass().getName(), e);
                        }
                    }
                });
        }
    }

}
