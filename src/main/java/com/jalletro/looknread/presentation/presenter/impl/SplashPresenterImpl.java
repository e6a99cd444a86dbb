/*
 * Drives the splash screen while a folder of files is parsed and synthesized, and keeps each
 * bookmark's disk size in step with the audio written. parseFileList shows progress and starts an
 * interactor with a listener that fires as each file starts. Progress text updates are posted to
 * the UI thread through the view cast to an Activity, so the view must be an Activity.
 * onFileFinishedSynth instead runs on whatever thread calls it and updates the repository
 * directly.
 */
package com.jalletro.looknread.presentation.presenter.impl;

import android.app.Activity;

import com.jalletro.looknread.R;
import com.jalletro.looknread.domain.executor.Executor;
import com.jalletro.looknread.domain.executor.MainThread;
import com.jalletro.looknread.domain.interactor.ParseFileListInteractor;
import com.jalletro.looknread.domain.interactor.imp.ParseFileListInteractorImpl;
import com.jalletro.looknread.domain.model.Bookmark;
import com.jalletro.looknread.presentation.presenter.AbstractPresenter;
import com.jalletro.looknread.presentation.presenter.SplashPresenter;
import com.jalletro.looknread.presentation.ui.listener.FileProcessListener;
import com.jalletro.looknread.storage.BookmarkRepositoryImpl;

import java.io.File;
import java.util.List;

public class SplashPresenterImpl extends AbstractPresenter implements SplashPresenter,
		ParseFileListInteractor.Callback {

	/**
	 * Cast to Activity wherever UI-thread work or string resources are needed.
	 */
	private final SplashPresenter.View mView;

	public SplashPresenterImpl(Executor executor, MainThread mainThread,
                               SplashPresenter.View mainView) {
		super(executor, mainThread);
		this.mView = mainView;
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

    @Override
    public void onError(String message) {

    }

    @Override
	public void parseFileList(File path) {
		mView.showProgress();
		ParseFileListInteractor parseFileListInteractor =
				new ParseFileListInteractorImpl(mExecutor, mMainThread, this, path, new FileProcessListener() {
					@Override
					public void onInit(final String fileName) {
                        final Activity activity = (Activity) mView;
						// The cast throws if the view is not an Activity; the null check only
						// skips the update when the view itself is null.
						if (activity != null)
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    final String processing = activity.getString(R.string.processing);
                                    // Shows the processing text, a newline, then the file name in
                                    // double quotes.
                                    mView.updateProgress(processing + "\n\"" + fileName + "\"");
                                }
                            });
					}
				});
		parseFileListInteractor.execute();
	}

	@Override
	public void onFileListParsed(final Integer modeSetting) {
		final Activity activity = (Activity) mView;
		if (activity != null)
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mView.hideProgress();
                    mView.onFileListParsed(modeSetting);
                }
            });
	}

	@Override
	public void onFileStartedSynth(final String fileName) {
		final Activity activity = (Activity) mView;
		if (activity != null) {
            activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// getString runs inside the Runnable, on the UI thread.
					String synthesizing = activity.getString(R.string.progress_dialog_sinthesize);
					// Only the resource text is upper-cased; fileName is shown as given.
					mView.updateProgress(synthesizing.toUpperCase() + "\n\"" + fileName + "\"");
				}
			});
		}
	}

	@Override
	public void onFileFinishedSynth(String path, long size) {
		// The bookmark is looked up by the name of the file's parent folder:
		// "root/MyBook/ch1/0.wav" gives "ch1". A path with no parent, such as "a.wav", makes
		// getParentFile return null, and this line throws.
		String name = new File(path).getParentFile().getName();
		BookmarkRepositoryImpl repository = new BookmarkRepositoryImpl();
		List<Bookmark> aux = repository.searchBy(name);
		// Only the first match is updated; when there is no match, the size is not recorded
		// anywhere.
		if (!aux.isEmpty()) {
            Bookmark bookmark = aux.get(0);
			// size is added to the stored total; for example, 1000 stored plus 250 gives 1250.
			bookmark.setDiskSize(bookmark.getDiskSize() + size);
			repository.insertOrUpdate(bookmark);
		}
	}
    
}
