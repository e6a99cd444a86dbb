/*
 * Turns one bookmark into queued speech fragments. run pulls the text out of the bookmark, either
 * the bubble texts of each comic frame or the whole plain-text file, and passes each piece to
 * synthesize under a key. synthesize splits the text into fragments, reserves an empty .wav file
 * per fragment under the TTS download directory, and stores a SynthesizeInfo row holding its path,
 * key, position and text. Only the call flagged as last starts SynthInBackgroundService, so it
 * starts at most once per run, after the earlier fragments are recorded. readFile and getEncoding
 * supply plain-text content, guessing its charset first.
 */
package com.jalletro.looknread.domain.interactor.imp;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.app.textparser.TextParser;
import com.jalletro.comicparser.ComicParser;
import com.jalletro.comicparser.model.BubbleItem;
import com.jalletro.comicparser.model.Comic;
import com.jalletro.comicparser.model.FrameItem;
import com.jalletro.comicparser.model.SheetItem;
import com.jalletro.comicparser.model.Text;
import com.jalletro.looknread.MainApp;
import com.jalletro.looknread.R;
import com.jalletro.looknread.domain.executor.Executor;
import com.jalletro.looknread.domain.executor.MainThread;
import com.jalletro.looknread.domain.interactor.SynthesizeBookmarkInteractor;
import com.jalletro.looknread.domain.interactor.base.AbstractInteractor;
import com.jalletro.looknread.domain.model.Bookmark;
import com.jalletro.looknread.domain.model.Setting;
import com.jalletro.looknread.domain.model.SynthesizeInfo;
import com.jalletro.looknread.domain.repository.SynthesizeInfoRepository;
import com.jalletro.looknread.storage.SynthesizeInfoRepositoryImpl;
import com.jalletro.looknread.threading.background.SynthInBackgroundService;
import com.ibm.icu.text.CharsetDetector;
import com.ibm.icu.text.CharsetMatch;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SynthesizeBookmarkInteractorImpl extends AbstractInteractor implements SynthesizeBookmarkInteractor {
    private final SynthesizeBookmarkInteractor.Callback mCallback;
    /**
     * Receives one row per newly reserved fragment file; it is built here from the concrete
     * storage class rather than passed in.
     */
    private final SynthesizeInfoRepository infoRepository;
    private final Bookmark bookmark;

    public SynthesizeBookmarkInteractorImpl(Executor threadExecutor, MainThread mainThread, SynthesizeBookmarkInteractor.Callback callback, Bookmark bookmark) {
        super(threadExecutor, mainThread);
        mCallback = callback;
        this.bookmark = bookmark;
        infoRepository = new SynthesizeInfoRepositoryImpl();
    }

    @Override
    public void run() {
        // Makes sure a folder named after the app exists at the root of external storage.
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath(),
                MainApp.getContext().getString(R.string.app_name));
        if (!file.exists()) {
            file.mkdir();
        }

        // The setting is read once, so the whole bookmark uses the language, speed and split
        // options current at this moment.
        final Setting setting = MainApp.getSetting();
        String path = bookmark.getFilePath();
        String name = bookmark.getFileName();
        String key = name;
        if (bookmark.getType() == Bookmark.COMIC_FILE_TYPE) {
            ComicParser parser = new ComicParser(MainApp.getContext());
            Comic comic = parser.parseComic(path, true);

            if (comic != null) {
                // Any language other than "en" selects the Spanish bubble text.
                boolean useEnglish = setting.getLanguage().equals("en");
                List<SheetItem> sheets = comic.getSheet();
                if (sheets != null) {
                    for (int i = 0; i < sheets.size(); i++) {
                        List<FrameItem> frames = sheets.get(i).getFrame();
                        if (frames != null) {
                            for (int j = 0; j < frames.size(); j++) {
                                List<BubbleItem> bubbles = frames.get(j).getBubble();
                                // One list per frame, holding each bubble's text in bubble order;
                                // a frame without bubbles still gets a synthesize call with an
                                // empty list.
                                List<String> text = new ArrayList<>();
                                if (bubbles != null) {
                                    for (BubbleItem bubble : bubbles) {
                                        Text bubbleText = bubble.getText();
                                        String englishText = bubbleText.getEN().getText();
                                        String spanishText = bubbleText.getES().getText();
                                        text.add((useEnglish ? englishText : spanishText));
                                    }
                                }
                                // The key encodes name, sheet and frame, e.g. "book/2/5" for frame
                                // 5 of sheet 2; isLast is true only for the last frame of the last
                                // sheet.
                                synthesize(key+"/"+i+"/"+j, text, setting, (i == sheets.size() - 1 && j == frames.size() - 1));
                            }
                        }
                    }
                }
            }
        } else {
            // Plain text goes through as a single phrase keyed by the file name alone, and this
            // single call always starts the service.
            String text = readFile(path);
            List<String> list = new ArrayList<>();
            list.add(text);
            synthesize(name, list, setting, true);
        }
    }

    /**
     * Splits text into fragments and reserves one output file and one database row per fragment
     * not already reserved. key is either a bare name or "name/sheet/frame"; isLast decides
     * whether the background service is started after the rows are written.
     */
    private void synthesize(String key, List<String> text, Setting setting, boolean isLast) {
        List<String> cleanTextList = TextParser.cleanText(text, setting.getUppercaseEnable());

        boolean[] finals = setting.getActiveSymbols();
        // One extra slot past the active symbols carries the custom-symbol flag, e.g. three
        // active-symbol flags become a four-element array with the custom flag at index 3.
        boolean[] symbols = new boolean[finals.length + 1];

        for (int i = 0; i < finals.length; i++) {
            symbols[i] = finals[i];
        }
        symbols[symbols.length - 1] = setting.hasCustomSymbol();

        // Yields one list of boundary offsets per cleaned phrase; index i here matches
        // cleanTextList index i.
        List<List<Integer>> rangesList = TextParser.parseText(MainApp.getContext(), cleanTextList, setting.getWordsEnable(), setting.getWords(), setting.getFinalSymbolsEnable(), symbols, setting.getCustomSymbol());

        for (int i = 0; i < rangesList.size(); i++) {
            String phrase = cleanTextList.get(i);

            if (!MainApp.getTtsHelper().setLanguage(setting.getLanguage())) {
                mMainThread.post(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }

            // A change of language or speed since the cached values clears the cached phrases.
            if (!MainApp.getCacheLanguage().equals(setting.getLanguage()) || !MainApp.getCacheSpeed().equals(setting.getSpeed())) {
                MainApp.cleanCachePhrase();
            }

            MainApp.getTtsHelper().setSpeechRate(setting.convertSpeed());
            MainApp.getTtsHelper().setPitch(setting.convertPitch());

            List<Integer> ranges = rangesList.get(i);
            // Consecutive offsets bound each fragment: offsets [0, 12, 30] give two fragments,
            // [0,12) and [12,30); a list with fewer than two offsets gives none.
            for (int j = 0; j < (ranges.size() - 1); j++) {
                int from = ranges.get(j);
                int to = ranges.get(j + 1);
                String toSynth = phrase.substring(from, to);

                String[] keys = key.split("/");
                String keyAux = keys[0];
                // "book/2/5" gives folder "book" and prefix "2_5_", so phrase 0 fragment 1 becomes
                // "2_5_0,1.wav"; a bare key gives no prefix and "0,1.wav".
                String suffixAux = keys.length == 1? "" : keys[1]+"_"+keys[2]+"_";
                File file = new File(MainApp.getTtsHelper().getDownloadPath(), keyAux);
                if (!file.exists()){
                    file.mkdir();
                }
                File output = new File(file, suffixAux + i + "," + j + ".wav");
                // An existing file marks the fragment as already queued, so a rerun adds no
                // duplicate row. When createNewFile throws, the row is still inserted.
                if (!output.exists()) {
                    try {
                        output.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    infoRepository.insertOrUpdate(new SynthesizeInfo(output.getAbsolutePath(), key, i+","+j, toSynth));
                } else {
                    MainApp.log(output.getAbsolutePath() + " ALREADY EXISTS!!");
                }
            }
        }

        // The last call starts the background synthesis, also when its frame has no fragment.
        if (isLast) {
            Intent intent = new Intent(MainApp.getContext(),SynthInBackgroundService.class);
            MainApp.getContext().startService(intent);
        }
    }

    /**
     * Returns the file content decoded with the guessed charset, each line followed by "\n", so
     * "a\r\nb" becomes "a\nb\n". On any failure, including a failed encoding probe, it logs and
     * returns what was read so far, possibly "".
     */
    private String readFile(String pathFile) {
        StringBuffer text = new StringBuffer();
        BufferedReader bufferedReader = null;
        InputStream inputStream = null;

        try {
            String encoding = getEncoding(pathFile);
            inputStream = new FileInputStream(new File(pathFile));
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream, encoding));

            String line;
            while ((line = bufferedReader.readLine()) != null) {
                text.append(line + "\n");
            }
            Log.e("TEXT: ", text.toString());
            bufferedReader.close();
            inputStream.close();

        } catch (Exception exception) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, exception);
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (Exception exception) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, exception);
            }
        }

        return text.toString();
    }

    /**
     * Reads the whole file into memory in 16 KB chunks and asks the ICU detector for the most
     * likely charset. The detected name is used only when its confidence, on ICU's 0 to 100 scale,
     * exceeds 50; otherwise ISO-8859-1 is returned. Failing to open or read the file throws
     * IOException to the caller.
     */
    private String getEncoding(String pathFile) throws IOException {
        String encoding = "ISO-8859-1";

        File file = new File(pathFile);
        Uri.fromFile(file);
        InputStream inputStream = new FileInputStream(file);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int nRead;
        byte[] data = new byte[16384];

        try {
            while ((nRead = inputStream.read(data, 0, data.length)) != -1) {
                buffer.write(data, 0, nRead);
            }
        } finally {
            inputStream.close();
        }

        buffer.flush();
        data = buffer.toByteArray();
        CharsetDetector detector = new CharsetDetector();
        detector.setText(data);
        CharsetMatch match = detector.detect();
        if (match != null && (match.getConfidence() > 50)) {
            encoding = match.getName();
        }

        return encoding;
    }
}
