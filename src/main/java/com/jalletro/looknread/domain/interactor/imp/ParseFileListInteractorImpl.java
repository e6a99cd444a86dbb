/*
 * Scans a folder for .txt and .comic files, cleans and parses their text into ranges, and adds one
 * AudioCacheObject to the shared MainApp audio queue for each range whose wav file is not yet on
 * disk. Comic files are parsed and handed to Utils. In synthesize mode, the bubble texts of each
 * frame, in English when the language is "en" and in Spanish otherwise, form one unit keyed
 * "file/sheet/frame". Text files are read whole using a detected charset. When the last unit has
 * been queued, processing starts with a listener that polls the head and restarts processing after
 * each finish or error.
 */
package com.jalletro.looknread.domain.interactor.imp;

import android.net.Uri;
import android.util.Log;

import com.app.lib_tts.listener.SynthesizeListener;
import com.app.textparser.TextParser;
import com.jalletro.comicparser.ComicParser;
import com.jalletro.comicparser.model.BubbleItem;
import com.jalletro.comicparser.model.Comic;
import com.jalletro.comicparser.model.FrameItem;
import com.jalletro.comicparser.model.SheetItem;
import com.jalletro.comicparser.model.Text;
import com.jalletro.looknread.MainApp;
import com.jalletro.looknread.domain.executor.Executor;
import com.jalletro.looknread.domain.executor.MainThread;
import com.jalletro.looknread.domain.interactor.ParseFileListInteractor;
import com.jalletro.looknread.domain.interactor.base.AbstractInteractor;
import com.jalletro.looknread.domain.model.Setting;
import com.jalletro.looknread.presentation.model.AudioCacheObject;
import com.jalletro.looknread.presentation.ui.listener.FileProcessListener;
import com.jalletro.looknread.presentation.ui.util.Utils;
import com.ibm.icu.text.CharsetDetector;
import com.ibm.icu.text.CharsetMatch;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Queue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is an implementation of {@link ParseFileListInteractor} that
 * reads the text and comic files of a folder and queues the synthesis of their audio.
 */
public class ParseFileListInteractorImpl extends AbstractInteractor implements ParseFileListInteractor {

    private final File parentFolder;
    private final Callback mCallback;
    private FileProcessListener fileProcessListener;

    public ParseFileListInteractorImpl(
            Executor threadExecutor,
            MainThread mainThread,
            Callback callback,
            File parentFolder,
            FileProcessListener fileProcessListener
    ) {
        super(threadExecutor, mainThread);
        this.mCallback = callback;
        this.parentFolder = parentFolder;
        this.fileProcessListener = fileProcessListener;
    }

    @Override
    public void run() {
        // Matching ignores case, so "Story.TXT" is accepted; directories are rejected whatever
        // their name.
        File[] files = parentFolder.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                String path = pathname.getName().toLowerCase();
                return pathname.isFile() && (path.endsWith(".txt") || path.endsWith(".comic"));
            }
        });

        // listFiles returns null when the folder is not a directory or cannot be read, and then
        // nothing is processed.
        if (files != null && files.length > 0) {
            // Comics go first: the queued phrase audio is synthesized after the last file, which
            // in estimation mode happens only when that file is a text, whatever order the folder
            // lists them in.
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File lhs, File rhs) {
                    // false sorts before true, so comics come first; Arrays.sort on objects is
                    // stable, so each group keeps the order listFiles gave.
                    return Boolean.compare(lhs.getName().toLowerCase().endsWith(".txt"), rhs.getName().toLowerCase().endsWith(".txt"));
                }
            });
            Setting setting;
            String fileName;
            boolean last;
            List<String> lines;
            String file;
            int mode;

            ComicParser comicParser = new ComicParser(MainApp.getContext());

            setting = MainApp.getSetting();

            for (int i = 0; i < files.length; i++) {

                file = files[i].getName();
                if (file.toLowerCase().endsWith(".comic")) {

                    // "Ch1.Comic" gives "Ch1".
                    fileName = file.substring(0, file.toLowerCase().lastIndexOf(".comic"));
                    fileProcessListener.onInit(fileName);

                    // The mode is read again for each comic rather than taken from setting.
                    mode = MainApp.getModeSetting();
                    Comic comic = comicParser.parseComic(files[i].getAbsolutePath(), true);
                    if (comic != null)
                        Utils.onComicFileParsed(file, comic);
                    if (mode == Setting.SYNTHESIZE_MODE_VALUE && comic == null) {
                        // A comic the parser cannot read queues nothing, but as the last file it
                        // still starts the queued audio.
                        synthesize(file, new ArrayList<String>(), setting, i == files.length - 1);
                    } else if (mode == Setting.SYNTHESIZE_MODE_VALUE) {
                        boolean useEnglish = setting.getLanguage().equals("en");
                        List<SheetItem> sheetItems = comic.getSheet();
                        for (int j = 0; j < sheetItems.size(); j++) {
                            List<FrameItem> frameItems = sheetItems.get(j).getFrame();
                            // A sheet without frames has no frame list.
                            for (int k = 0; frameItems != null && k < frameItems.size(); k++) {
                                List<BubbleItem> bubbleItems = frameItems.get(k).getBubble();
                                List<String> texts = new ArrayList<>();
                                // A frame without bubbles has no bubble list.
                                if (bubbleItems != null) {
                                    for (BubbleItem bubbleItem : bubbleItems) {
                                        Text text = bubbleItem.getText();
                                        String enTxt = text.getEN().getText();
                                        String esTxt = text.getES().getText();

                                        texts.add(useEnglish ? enTxt : esTxt);
                                    }
                                }

                                // True only for the final frame of the final sheet of the final
                                // file.
                                last = (i == files.length - 1 && j == sheetItems.size() - 1 && k == frameItems.size() - 1);
                                // A key such as "a.comic/2/0" later becomes the audio folder
                                // "a.comic" and the file prefix "2_0_".
                                synthesize(file + "/" + j + "/" + k, texts, setting, last);
                            }
                        }
                    } else if (i == files.length - 1) {
                        MainApp.getTtsHelper().setSpeechRate(setting.convertSpeed());
                        MainApp.getTtsHelper().setPitch(setting.convertPitch());
                        mCallback.onFileListParsed(Setting.ESTIMATION_MODE_VALUE);
                    }

                } else {
                    // The whole file becomes a single text, so its ranges all use text index 0.
                    last = (i == files.length - 1);
                    lines = new ArrayList<>();
                    lines.add(readFile(files[i].getAbsolutePath()));
                    synthesize(files[i].getName(), lines, setting, last);
                }
            }
        }
    }

    private void synthesize(String fileName, List<String> lines, Setting setting, boolean last) {
        List<List<Integer>> ranges;
        // Everything after this works on the cleaned lines, so range offsets refer to them.
        lines = TextParser.cleanText(lines, setting.getUppercaseEnable());

        boolean[] activeSymbols = setting.getActiveSymbols();
        // The last slot holds the custom-symbol flag, as in the text interactor.
        boolean[] acSymbols = new boolean[activeSymbols.length + 1];
        for (int i = 0; i < activeSymbols.length; i++) {
            acSymbols[i] = activeSymbols[i];
        }
        acSymbols[activeSymbols.length] = setting.hasCustomSymbol();
        ranges = TextParser.parseText(MainApp.getContext(), lines, setting.getWordsEnable(), setting.getWords(), setting.getFinalSymbolsEnable(), acSymbols, setting.getCustomSymbol());

        for (int i = 0; i < ranges.size(); i++) {

            String text = lines.get(i);

            // When the language cannot be set, nothing is queued for this text and the posted
            // runnable does nothing.
            if (!MainApp.getTtsHelper().setLanguage(setting.getLanguage()))
                mMainThread.post(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            else {
                if (!MainApp.getCacheLanguage().equals(setting.getLanguage()) || !MainApp.getCacheSpeed().equals(setting.getSpeed()))
                    MainApp.cleanCachePhrase();

                MainApp.getTtsHelper().setSpeechRate(setting.convertSpeed());
                MainApp.getTtsHelper().setPitch(setting.convertPitch());
                Queue<AudioCacheObject> audioCacheObjectQueue = MainApp.getAudioCacheQueue();
                for (int j = 0; j < ranges.get(i).size() - 1; j++) {

                    int ini = ranges.get(i).get(j);
                    int fin = ranges.get(i).get(j + 1);
                    String toSynth = text.substring(ini, fin);

                    // "a.comic/2/0" gives the id "a.comic" and the prefix "2_0_"; a plain "b.txt"
                    // gives the id "b.txt" and an empty prefix.
                    String parts[] = fileName.split("/");
                    String fileNameId = parts[0];
                    String siNumFiles = parts.length == 1 ? "" : parts[1] + "_" + parts[2] + "_";
                    // Each file gets its own folder under the TTS download path, created on first
                    // use.
                    File mp3file = new File(MainApp.getTtsHelper().getDownloadPath(), fileNameId);
                    if (!mp3file.exists()) {
                        mp3file.mkdir();
                    }
                    // For text 1, range 3 of frame "2/0", the name is "2_0_1,3.wav".
                    File inner = new File(mp3file, siNumFiles + i + "," + j + ".wav");
                    // Ranges already rendered to disk are skipped; the queued object carries the
                    // full unit key and the "i,j" id.
                    if (!inner.exists())
                        audioCacheObjectQueue.add(new AudioCacheObject(fileName, i + "," + j, toSynth));
                }
            }

        }

        // Processing starts only after every segment of every file has been queued, also when the
        // last file queued none.
        if (last) {
            // The listener passes itself back in on every restart, so one listener serves every
            // queued item.
            MainApp.processAudioCacheQueue(mCallback, new SynthesizeListener() {

                @Override
                public void onSynthesizeStart(String id, String fileName) {
                    MainApp.log("STARTED: " + id + " --> " + fileName);

                    // Reports the file name given by the synthesis start, not the name of the unit
                    // that called this method.
                    mCallback.onFileStartedSynth(fileName);

                }

                @Override
                public void onSynthesizeFinish(String id, int time, long totalSize, boolean success, String audioPath) {
                    MainApp.log("FINISHED: " + id + " --> " + audioPath + " ---> " + totalSize);

                    mCallback.onFileFinishedSynth(audioPath, totalSize);

                    // The head is done: removed after a success and after an error alike.
                    MainApp.getAudioCacheQueue().poll();

                    MainApp.processAudioCacheQueue(mCallback, this);
                }

                @Override
                public void onError(String id, String msg) {
                    MainApp.log("FAILED: " + id + " --> " + msg);

                    // On error the head is removed and processing goes on, but onFileFinishedSynth
                    // is not called.
                    MainApp.getAudioCacheQueue().poll();

                    MainApp.processAudioCacheQueue(mCallback, this);
                }

            });
        }
    }

    /**
     * Appends "\n" after each line read, so "a\r\nb" becomes "a\nb\n". On any exception it logs
     * and returns whatever was read before the failure, which may be empty.
     */
    private String readFile(String filename) {
        StringBuffer text = new StringBuffer();
        BufferedReader reader = null;
        String encoding;
        InputStream inputStream = null;

        try {

            // Detection reads the whole file first, so each text file is opened twice.
            encoding = getEncoding(filename);
            File file = new File(filename);
            inputStream = new FileInputStream(file);
            reader = new BufferedReader(new InputStreamReader(inputStream, encoding));

            String line = null;
            while ((line = reader.readLine()) != null) {
                text.append((line + "\n"));
            }
            Log.e("TEXT: ", text.toString());
            reader.close();

            inputStream.close();
        } catch (Exception ex) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
        } finally {
            try {
                if (inputStream != null)
                    inputStream.close();
                if (reader != null)
                    reader.close();
            } catch (Exception ex) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
            }
        }

        return text.toString();
    }

    /**
     * Reads the whole file into memory in 16 KB chunks and lets ICU's CharsetDetector guess its
     * charset.
     */
    private String getEncoding(String filename) throws IOException {
        File file = new File(filename);
        Uri.fromFile(file);
        InputStream is = new FileInputStream(file);

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        int nRead;
        byte[] data = new byte[16384];

        try {
            while ((nRead = is.read(data, 0, data.length)) != -1) {
                buffer.write(data, 0, nRead);
            }
        } finally {
            is.close();
        }

        buffer.flush();

        byte[] contentB = buffer.toByteArray();

        String encoding = "ISO-8859-1";
        CharsetDetector charsetDetector = new CharsetDetector();
        charsetDetector.setText(contentB);
        CharsetMatch charsetMatch = charsetDetector.detect();

        // ICU confidence runs from 0 to 100. A best match at 50 or below, or no match, leaves the
        // ISO-8859-1 default, e.g. a match at confidence 40 is ignored.
        if (charsetMatch != null && charsetMatch.getConfidence() > 50) {
            encoding = charsetMatch.getName();
        }

        return encoding;
    }

}
