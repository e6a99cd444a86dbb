/*
 * Parses a comic file, counts its frames over all sheets, and stores that count as the total of
 * the path's bookmark, creating a bookmark with zero values when the repository has none for the
 * path. onComicFileParsed is posted to the main thread only when the parser returns a comic and
 * the repository reports the save succeeded. Otherwise no callback is made.
 */
package com.jalletro.looknread.domain.interactor.imp;

import com.jalletro.comicparser.ComicParser;
import com.jalletro.comicparser.model.Comic;
import com.jalletro.comicparser.model.FrameItem;
import com.jalletro.comicparser.model.SheetItem;
import com.jalletro.looknread.MainApp;
import com.jalletro.looknread.domain.executor.Executor;
import com.jalletro.looknread.domain.executor.MainThread;
import com.jalletro.looknread.domain.interactor.ParseComicFileInteractor;
import com.jalletro.looknread.domain.interactor.base.AbstractInteractor;
import com.jalletro.looknread.domain.model.Bookmark;
import com.jalletro.looknread.domain.repository.BookmarkRepository;

import java.util.List;

public class ParseComicFileInteractorImpl extends AbstractInteractor implements ParseComicFileInteractor {




    private final Callback mCallback;

    private BookmarkRepository repository;

    private String path;

    private String fileName;

    public ParseComicFileInteractorImpl(Executor threadExecutor, MainThread mainThread, Callback callback, BookmarkRepository repository, String path, String fileName
    ) {
        super(threadExecutor, mainThread);
        this.mCallback = callback;
        this.repository = repository;
        this.path = path;
        this.fileName = fileName;
    }

    @Override
    public void run() {
        final Comic comic = new ComicParser(MainApp.getContext()).parseComic(path, true);
        int total_frames = 0;

        if (comic != null) {

            // Looked up by the same path the comic was parsed from.
            Bookmark bookmark = repository.findByPath(this.path);
            List<SheetItem> sheet = comic.getSheet();
            if (sheet != null) {
                for (SheetItem sheetItem : sheet) {
                    List<FrameItem> frame = sheetItem.getFrame();
                    // Sheets with no frame list count zero, e.g. sheets with 4, no list and 3
                    // frames give 7.
                    total_frames += frame != null ? frame.size() : 0;
                }
            }

            // An existing bookmark keeps its other values and gets only the new total.
            if (bookmark == null)
                bookmark = new Bookmark(this.path, 0, 0, 0, 0, total_frames);
            else
                bookmark.setTotal(total_frames);


            // The callback depends on this result: a false return ends the run silently.
            boolean parsed = repository.insertOrUpdate(bookmark);

            if (parsed) {

                mMainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        mCallback.onComicFileParsed(comic, path);
                    }
                });

            }

        }

    }

}
