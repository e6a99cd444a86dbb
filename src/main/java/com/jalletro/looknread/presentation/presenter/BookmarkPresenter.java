/*
 * Contract between a bookmark list screen and its presenter. The presenter loads, clears, deletes,
 * synthesizes, filters and searches bookmarks, for one bookmark or a list of them. View declares
 * result callbacks for these operations and handlers for item clicks, long clicks and menu clicks.
 */
package com.jalletro.looknread.presentation.presenter;

import com.jalletro.looknread.domain.model.Bookmark;
import com.jalletro.looknread.presentation.ui.BaseView;
import com.jalletro.looknread.storage.FilterType;

import java.util.List;

public interface BookmarkPresenter extends BasePresenter {

    void getBookmarkList();

    void clearBookmarks();

    void deleteBookmark(final Bookmark bookmark);

    void deleteBookmarkList(final List<Bookmark> bookmarks);

    void synthesizeBookmark(final Bookmark bookmark);

    void synthesizeBookmarkList(final List<Bookmark> bookmarks);

    void filterBookmarks(final FilterType field, final boolean asc);

    void searchBookmarks(final String search);

    interface View extends BaseView{

        /**
         * Takes a List even though deleteBookmark takes a single Bookmark.
         */
        void onBookmarkDeleted(final List<Bookmark> bookmarks);

        void onBookmarkListDeleted(final List<Bookmark> bookmarks);

        void onBookmarkListLoaded(final List<Bookmark> bookmarks);

        void onBookmarksCleared();

        void onBookmarkListFiltered(final List<Bookmark> bookmarks);

        void onBookmarkListSearched(final List<Bookmark> bookmarks);

        void onBookmarkSynthesized();

        void onBookmarkListSynthesized();

        void onClickBookmark(final Bookmark bookmark);

        void onLongClickBookmark(final Bookmark bookmark);

        void onClickDeleteMenuItem();

        void onClickSynthMenuItem();

        /**
         * The filter, select and search menu handlers carry a boolean select flag, while the
         * delete and synth handlers take no argument.
         */
        void onClickFilterMenuItem(boolean select);

        void onClickSelectMenuItem(boolean select);

        void onClickSearchMenuItem(boolean select);
    }
}
