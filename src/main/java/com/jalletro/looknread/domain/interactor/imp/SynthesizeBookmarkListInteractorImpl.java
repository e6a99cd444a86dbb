/*
 * Runs the single-bookmark pipeline over a list of bookmarks in order. Each bookmark's comic
 * frames or plain-text content become fragments, and each fragment gets an empty .wav file under
 * the TTS download directory and a SynthesizeInfo row with its path, key, position and text. The
 * isLast flag is true only for content of the final bookmark, so SynthInBackgroundService is
 * started at most once per run, after rows for all earlier bookmarks are written. Unlike the
 * single-bookmark path, a phrase whose TTS language cannot be set produces no files or rows, and
 * the service intent carries URI permission flags.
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

public class SynthesizeBookmarkListInteractorImpl extends AbstractInteractor implements SynthesizeBookmarkInteractor {
    private final SynthesizeBookmarkInteractor.Callback mCallback;
    private final SynthesizeInfoRepository infoRepository;
    /**
     * Processed in list order; an empty list does nothing beyond creating the app folder.
     */
    private final List<Bookmark> bookmarks;

    public SynthesizeBookmarkListInteractorImpl(Executor threadExecutor, MainThread mainThread, SynthesizeBookmarkInteractor.Callback callback, List<Bookmark> bookmarks) {
        super(threadExecutor, mainThread);
        mCallback = callback;
        this.bookmarks = bookmarks;
        infoRepository = new SynthesizeInfoRepositoryImpl();
    }

    @Override
    public void run() {
        // Creates the app-named folder at the root of external storage before any bookmark is
        // handled.
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath(),
                MainApp.getContext().getString(R.string.app_name));
        if (!file.exists()) {
            file.mkdir();
        }

        for (int k = 0; k < bookmarks.size(); k++) {
            final Bookmark bookmark = bookmarks.get(k);
            // Read again for each bookmark, so each bookmark uses whatever settings are current
            // when its turn comes.
            final Setting setting = MainApp.getSetting();
            String path = bookmark.getFilePath();
            String name = bookmark.getFileName();
            // Comic frames extend this key with sheet and frame; text files use the name as is.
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
                                    // Bubble texts of one frame, in order; an empty list still
                                    // reaches synthesize and can carry the isLast flag.
                                    List<String> text = new ArrayList<>();
                                    if (bubbles != null) {
                                        for (BubbleItem bubble : bubbles) {
                                            Text bubbleText = bubble.getText();
                                            String englishText = bubbleText.getEN().getText();
                                            String spanishText = bubbleText.getES().getText();
                                            text.add((useEnglish ? englishText : spanishText));
                                        }
                                    }
                                    // isLast needs all three to be last. For example, with 3
                                    // bookmarks only k = 2, its final sheet and that sheet's final
                                    // frame qualify, so earlier comics never start the service.
                                    synthesize(key + "/" + i + "/" + j, text, setting, ((k == (bookmarks.size() - 1)) && i == sheets.size() - 1 && j == frames.size() - 1));
                                }
                            }
                        }
                    }
                } else if (k == bookmarks.size() - 1) {
                    // A last comic the parser cannot read queues nothing, but still starts the
                    // service for the bookmarks before it.
                    synthesize(key, new ArrayList<String>(), setting, true);
                }
            } else {
                // The whole file is one phrase; the service starts only when this is the final
                // bookmark.
                String text = readFile(path);
                List<String> list = new ArrayList<>();
                list.add(text);
                synthesize(name, list, setting, (k == (bookmarks.size() - 1)));
            }
        }
    }

    /**
     * key is a bare name or "name/sheet/frame"; text holds the phrases to split. Each fragment not
     * yet on disk gets an empty placeholder file and a repository row. When isLast is true the
     * background service is started afterwards, even if nothing new was queued.
     */
    private void synthesize(String key, List<String> text, Setting setting, boolean isLast) {
        List<String> cleanTextList = TextParser.cleanText(text, setting.getUppercaseEnable());

        boolean[] finals = setting.getActiveSymbols();
        // Active-symbol flags are copied into an array one longer, whose last slot holds whether a
        // custom symbol is in use.
        boolean[] symbols = new boolean[finals.length + 1];

        for (int i = 0; i < finals.length; i++) {
            symbols[i] = finals[i];
        }
        symbols[symbols.length - 1] = setting.hasCustomSymbol();

        // Returns, per cleaned phrase at the same index, the offsets where fragments begin and
        // end.
        List<List<Integer>> rangesList = TextParser.parseText(MainApp.getContext(), cleanTextList, setting.getWordsEnable(), setting.getWords(), setting.getFinalSymbolsEnable(), symbols, setting.getCustomSymbol());

        for (int i = 0; i < rangesList.size(); i++) {
            String phrase = cleanTextList.get(i);

            // If the language cannot be set, the whole phrase is skipped: no files and no rows.
            if (MainApp.getTtsHelper().setLanguage(setting.getLanguage())) {
                // Cached phrases are dropped when the cached language or speed no longer matches
                // the setting.
                if (!MainApp.getCacheLanguage().equals(setting.getLanguage()) || !MainApp.getCacheSpeed().equals(setting.getSpeed())) {
                    MainApp.cleanCachePhrase();
                }

                // Rate and pitch are applied per phrase from the converted setting values.
                MainApp.getTtsHelper().setSpeechRate(setting.convertSpeed());
                MainApp.getTtsHelper().setPitch(setting.convertPitch());

                List<Integer> ranges = rangesList.get(i);
                // Each neighbouring pair of offsets is one fragment, e.g. [0, 8, 20] on a
                // 20-character phrase yields [0,8) and [8,20).
                for (int j = 0; j < (ranges.size() - 1); j++) {
                    int from = ranges.get(j);
                    int to = ranges.get(j + 1);
                    String toSynth = phrase.substring(from, to);

                    String[] keys = key.split("/");
                    String keyAux = keys[0];
                    // For "book/1/4" the folder is "book" and the prefix "1_4_"; fragment 2 of
                    // phrase 0 is then "1_4_0,2.wav". A bare key such as "notes.txt" gives
                    // "0,2.wav" in folder "notes.txt".
                    String suffixAux = keys.length == 1 ? "" : keys[1] + "_" + keys[2] + "_";
                    File file = new File(MainApp.getTtsHelper().getDownloadPath(), keyAux);
                    if (!file.exists()) {
                        file.mkdir();
                    }
                    File output = new File(file, suffixAux + i + "," + j + ".wav");
                    // The file's existence marks a fragment as already queued, so running the list
                    // again inserts no duplicate rows; if createNewFile throws, the row is
                    // inserted anyway.
                    if (!output.exists()) {
                        try {
                            output.createNewFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        infoRepository.insertOrUpdate(new SynthesizeInfo(output.getAbsolutePath(), key, i + "," + j, toSynth));
                    } else {
                        MainApp.log(output.getAbsolutePath() + " ALREADY EXISTS!!");
                    }
                }
            } else {
                mMainThread.post(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        }

        // The last call starts the background synthesis, also when its frame has no fragment.
        if (isLast) {
            Intent intent = new Intent(MainApp.getContext(), SynthInBackgroundService.class);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            MainApp.getContext().startService(intent);
        }
    }

    /**
     * Decodes the file with the guessed charset and rebuilds it line by line with "\n" endings,
     * adding one after the last line too. Errors, including those from the encoding probe, are
     * logged and the text read so far is returned, "" if nothing was read.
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
     * Buffers the entire file in memory, 16 KB per read, and runs ICU charset detection on it. A
     * match whose confidence (0 to 100) is above 50 supplies the name; a weaker or absent match
     * leaves ISO-8859-1. Failing to open or read the file throws IOException.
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
