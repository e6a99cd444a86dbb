/*
 * Turns bookmark requests from a view into interactor runs and passes each interactor's result
 * back to that view. Each request method builds a new interactor, gives it the executor, the main
 * thread, this presenter as callback and the repository, and then calls execute. The matching
 * on... callback forwards the result to the view. The view and repository are fixed at
 * construction and shared by every request. Synthesis works differently: it shows progress first,
 * and it builds its interactors with the executor and thread from MainApp instead of the ones
 * passed in, and without the repository.
 */
package com.jalletro.looknread.presentation.presenter.impl;

import com.jalletro.looknread.MainApp;
import com.jalletro.looknread.domain.executor.Executor;
import com.jalletro.looknread.domain.executor.MainThread;
import com.jalletro.looknread.domain.interactor.ClearBookmarksInteractor;
import com.jalletro.looknread.domain.interactor.DeleteBookmarkInteractor;
import com.jalletro.looknread.domain.interactor.DeleteBookmarkListInteractor;
import com.jalletro.looknread.domain.interactor.FilterBookmarkListInteractor;
import com.jalletro.looknread.domain.interactor.GetBookmarkListInteractor;
import com.jalletro.looknread.domain.interactor.SearchBookmarksInteractor;
import com.jalletro.looknread.domain.interactor.SynthesizeBookmarkInteractor;
import com.jalletro.looknread.domain.interactor.imp.ClearBookmarksInteractorImpl;
import com.jalletro.looknread.domain.interactor.imp.DeleteBookmarkInteractorImpl;
import com.jalletro.looknread.domain.interactor.imp.DeleteBookmarkListInteractorImpl;
import com.jalletro.looknread.domain.interactor.imp.FilterBookmarkListInteractorImpl;
import com.jalletro.looknread.domain.interactor.imp.GetBookmarkListInteractorImpl;
import com.jalletro.looknread.domain.interactor.imp.SearchBookmarksInteractorImpl;
import com.jalletro.looknread.domain.interactor.imp.SynthesizeBookmarkInteractorImpl;
import com.jalletro.looknread.domain.interactor.imp.SynthesizeBookmarkListInteractorImpl;
import com.jalletro.looknread.domain.model.Bookmark;
import com.jalletro.looknread.domain.repository.BookmarkRepository;
import com.jalletro.looknread.presentation.presenter.AbstractPresenter;
import com.jalletro.looknread.presentation.presenter.BookmarkPresenter;
import com.jalletro.looknread.storage.FilterType;

import java.util.List;

public class BookmarkPresenterImpl extends AbstractPresenter implements BookmarkPresenter,
		GetBookmarkListInteractor.Callback,
		DeleteBookmarkInteractor.Callback,
		DeleteBookmarkListInteractor.Callback,
		ClearBookmarksInteractor.Callback,
		FilterBookmarkListInteractor.Callback,
		SearchBookmarksInteractor.Callback,
        SynthesizeBookmarkInteractor.Callback {

	/**
	 * Receives every result; it is also the only target of showProgress in this class.
	 */
	private final View mView;
	/**
	 * Passed to every interactor here except the two synthesis ones.
	 */
	private final BookmarkRepository repository;

	public BookmarkPresenterImpl(Executor executor,
			MainThread mainThread, View mView, BookmarkRepository repository) {
		// AbstractPresenter keeps these as mExecutor and mMainThread, which each request method
		// below uses.
		super(executor, mainThread);
		this.mView = mView;
		this.repository = repository;
	}

    @Override
    public void resume() {

    }

    @Override
    public void pause() {

    }

    @Override
    public void stop() {

    }
	
	@Override
    public void destroy() {
	
	}

	public void getBookmarkList() {
		// A fresh interactor is built on every call; its result arrives in onBookmarkListLoaded.
		GetBookmarkListInteractor getBookmarkListInteractor = 
				new GetBookmarkListInteractorImpl(mExecutor, mMainThread, this, repository);
		getBookmarkListInteractor.execute();
	}

	@Override
	public void onBookmarkListLoaded(List<Bookmark> bookmarks) {
		mView.onBookmarkListLoaded(bookmarks);
	}
	
	public void deleteBookmark(Bookmark bookmark) {
		// The result arrives in onBookmarkDeleted, which receives a list even though a single
		// bookmark is passed in here.
		DeleteBookmarkInteractor deleteBookmarkInteractor = 
				new DeleteBookmarkInteractorImpl(mExecutor, mMainThread, this, repository, bookmark);
		deleteBookmarkInteractor.execute();
	}
	
	public void deleteBookmarkList(List<Bookmark> bookmarks) {
		// The result arrives in onBookmarkListDeleted.
		DeleteBookmarkListInteractor deleteBookmarkListInteractor = 
				new DeleteBookmarkListInteractorImpl(mExecutor, mMainThread, this, repository, bookmarks);
		deleteBookmarkListInteractor.execute();
	}

    @Override
    public void onError(String message) {

    }

    @Override
	public void onBookmarkDeleted(List<Bookmark> bookmark) {
		// The deleted bookmarks arrive as a list and are passed on unchanged.
		mView.onBookmarkDeleted(bookmark);		
	}

	@Override
	public void onBookmarkListDeleted(List<Bookmark> bookmarks) {
		mView.onBookmarkListDeleted(bookmarks);
	}

	public void clearBookmarks() {
		// The result arrives in onBookmarkCleared, which carries no data.
		ClearBookmarksInteractor clearBookmarksInteractor = 
				new ClearBookmarksInteractorImpl(mExecutor, mMainThread, this, repository);
		clearBookmarksInteractor.execute();
	}
	
	@Override
	public void onBookmarkCleared() {
		// The names differ: the interactor calls onBookmarkCleared, while the view gets
		// onBookmarksCleared.
		mView.onBookmarksCleared();
	}
	
	public void filterBookmarks(FilterType type, boolean order) {
		// type and order go to the interactor unchanged, and their meaning is decided there; the
		// result arrives in onBookmarkListFiltered.
		FilterBookmarkListInteractor filterBookmarkListInteractor = 
				new FilterBookmarkListInteractorImpl(mExecutor, mMainThread, this, repository, type, order);
		filterBookmarkListInteractor.execute();
	}

	@Override
	public void onBookmarkListFiltered(List<Bookmark> bookmarks) {
		mView.onBookmarkListFiltered(bookmarks);
	}
	
	public void searchBookmarks(String title) {
		// title is passed as the search term; matches arrive in onBookmarksSearched and reach the
		// view as onBookmarkListSearched.
		SearchBookmarksInteractor searchBookmarksInteractor =
				new SearchBookmarksInteractorImpl(mExecutor, mMainThread, this, repository, title);
		searchBookmarksInteractor.execute();
	}

	@Override
	public void onBookmarksSearched(List<Bookmark> bookmarks) {
		mView.onBookmarkListSearched(bookmarks);
	}

    @Override
    public void synthesizeBookmark(Bookmark bookmark) {
        // Progress is shown before the interactor is built, so the view reflects the work at once.
        mView.showProgress();
        // Built from MainApp's executor and thread rather than mExecutor and mMainThread, and with
        // no repository; the result arrives in onBookmarkSynthesized.
        SynthesizeBookmarkInteractor synthesizeBookmarkInteractor =
                new SynthesizeBookmarkInteractorImpl(MainApp.getThreadExecutor(),
                        MainApp.getThread(), this, bookmark);
        synthesizeBookmarkInteractor.execute();
    }

    @Override
    public void synthesizeBookmarkList(List<Bookmark> bookmarks) {
        mView.showProgress();
        // Typed as the concrete implementation class; it reports back through
        // onBookmarkListSynthesized on this presenter.
        SynthesizeBookmarkListInteractorImpl synthesizeBookmarkListInteractor =
                new SynthesizeBookmarkListInteractorImpl(MainApp.getThreadExecutor(),
                        MainApp.getThread(), this, bookmarks);
        synthesizeBookmarkListInteractor.execute();
    }

    @Override
    public void onBookmarkSynthesized(String fileName) {
        // The file name from the interactor is not passed on; the view only learns that synthesis
        // finished.
        mView.onBookmarkSynthesized();
    }

    @Override
    public void onBookmarkListSynthesized(List<Bookmark> bookmarks) {
        // The synthesized list is likewise dropped, and the view gets only the completion signal.
        mView.onBookmarkListSynthesized();
    }
}
