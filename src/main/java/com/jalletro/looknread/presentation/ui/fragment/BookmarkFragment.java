/*
 * Lists the user's bookmarks and runs delete, search, sort-filter and audio-synthesis actions on
 * them from the host activity's menu. A presenter built in init does the work and calls back into
 * the View methods here. Most callbacks push the new list to the adapter, recompute audio sizes
 * and clear the shared HomeActivity.DELETE_SYNTH flag. The delete and synth menu items take two
 * presses: the first puts the adapter into select mode, and the second gathers the checked rows,
 * asks for confirmation and hands them to the presenter or the activity. The full list is reloaded
 * on every resume and after each synthesis ends.
 */
package com.jalletro.looknread.presentation.ui.fragment;

import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;

import com.jalletro.looknread.MainApp;
import com.jalletro.looknread.R;
import com.jalletro.looknread.domain.executor.ThreadExecutor;
import com.jalletro.looknread.domain.model.Bookmark;
import com.jalletro.looknread.domain.repository.BookmarkRepository;
import com.jalletro.looknread.presentation.presenter.BookmarkPresenter;
import com.jalletro.looknread.presentation.presenter.impl.BookmarkPresenterImpl;
import com.jalletro.looknread.presentation.ui.activity.HomeActivity;
import com.jalletro.looknread.presentation.ui.adaper.BookmarkAdapter;
import com.jalletro.looknread.presentation.ui.util.Utils;
import com.jalletro.looknread.storage.BookmarkRepositoryImpl;
import com.jalletro.looknread.storage.FilterType;
import com.jalletro.looknread.threading.MainThreadImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Fragment for Bookmarks.
 */
public class BookmarkFragment extends Fragment implements BookmarkPresenter.View {

    /**
     * Holds the rows on screen; its content, selection flags and select mode are read back by the
     * delete and synth actions.
     */
    private BookmarkAdapter adapter;
    private BookmarkPresenter presenter;
    /**
     * Set by the filter menu, even when its dialog is then cancelled, and by a search result;
     * cleared when the full list is loaded. While true, a delete or synth of every shown item is
     * not treated as "all".
     */
    private boolean isFilter = false;
    /**
     * True when at least one listed bookmark had a stored disk size above zero at the last list
     * update; it decides whether the size option appears in the filter dialog.
     */
    private boolean showFilterBySize;

    //region Views

    RecyclerView recycler;

    //endregion

    //region Constructor

    public static BookmarkFragment createInstance() {
        return new BookmarkFragment();
    }

    //endregion

    //region Fragment Methods

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is inflated without attaching to the container, since the fragment framework
        // attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_bookmark, container, false);
        recycler = (RecyclerView) view.findViewById(R.id.recycler);

        init();

        return view;
    }

    //endregion

    //region Private Methods

    private void init() {
        // The presenter receives this fragment as its View, a background executor and a
        // main-thread poster, so results reach the callbacks below on the UI thread. It must exist
        // before onResume, which the fragment lifecycle guarantees because onCreateView runs
        // first.
        presenter = new BookmarkPresenterImpl(
                ThreadExecutor.getInstance(),
                MainThreadImpl.getInstance(),
                this,
                new BookmarkRepositoryImpl());

        setupRecyclerView();
    }

    private void setupRecyclerView() {
        adapter = new BookmarkAdapter(this);
        recycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Tells the RecyclerView that its own size does not depend on the adapter's contents, so
        // content updates need not re-measure it.
        recycler.setHasFixedSize(true);
        recycler.setAdapter(adapter);
    }

    //endregion

    //region Overridden Fragment Methods

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on each resume, so changes made elsewhere, such as a book opened or audio
        // produced, show up when the user returns.
        presenter.getBookmarkList();
    }

    //endregion

    //region Overridden BookmarkPresenter Methods

    @Override
    public void onBookmarkListLoaded(List<Bookmark> bookmarks) {
        // A full load ends any search or filter, so the "all" delete and synth cases apply again.
        isFilter = false;
        adapter.updateContentList(bookmarks);

        // The activity can be null when the result arrives after the fragment has been detached,
        // so every menu update is skipped in that case.
        HomeActivity activity = (HomeActivity) getActivity();
        if (activity != null) {
            // Menu actions make no sense on an empty list; filter and search items are set back to
            // their inactive state.
            activity.showMenuItems(!bookmarks.isEmpty());
            activity.changePropsToFilterMenuItem(false);
            activity.changePropsToSearchMenuItem(false);
        }

        updateAudioStatus(bookmarks);

        HomeActivity.DELETE_SYNTH = false;
    }

    @Override
    public void showProgress() {
        // Only re-binds the current rows; no progress indicator is shown.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void hideProgress() {

    }

    @Override
    public void showError(String message) {

    }

    @Override
    public void onBookmarkDeleted(List<Bookmark> bookmarks) {
        adapter.updateContentList(bookmarks);
        // As with the list, the result can arrive once the fragment has no activity.
        if (getActivity() != null) {
            MainApp.showToast(getActivity(), getString(R.string.bookmark_deleted));
            ((HomeActivity) getActivity()).showMenuItems(!bookmarks.isEmpty());
            ((HomeActivity) getActivity()).changePropsToFilterMenuItem(false);
            ((HomeActivity) getActivity()).changePropsToSearchMenuItem(false);
        }

        updateAudioStatus(bookmarks);

        HomeActivity.DELETE_SYNTH = false;
    }

    @Override
    public void onBookmarkListDeleted(List<Bookmark> bookmarks) {
        // Unlike a single delete, the menu items are only hidden when nothing is left, and the
        // filter and search items keep their state.
        HomeActivity.DELETE_SYNTH = false;

        adapter.updateContentList(bookmarks);

        updateAudioStatus(bookmarks);

        if (getActivity() != null) {
            MainApp.showToast(getActivity(), getString(R.string.bookmark_list_deleted));
            if (bookmarks.isEmpty()) {
                ((HomeActivity) getActivity()).showMenuItems(false);
            }
        }
    }

    @Override
    public void onBookmarksCleared() {
        HomeActivity.DELETE_SYNTH = false;

        adapter.updateContentList(new ArrayList<Bookmark>());

        // Passing null drops the size-filter option and hides the synth menu item, since no
        // bookmark is left.
        updateAudioStatus(null);

        if (getActivity() != null) {
            MainApp.showToast(getActivity(), getString(R.string.all_bookmark_deleted));
            ((HomeActivity) getActivity()).showMenuItems(false);
        }
    }

    @Override
    public void onBookmarkListFiltered(List<Bookmark> bookmarks) {
        // isFilter is left as the filter menu set it, so a later delete of every shown row is
        // still treated as a partial delete.
        adapter.updateContentList(bookmarks);

        updateAudioStatus(bookmarks);

        HomeActivity.DELETE_SYNTH = false;
    }

    @Override
    public void onBookmarkListSearched(List<Bookmark> bookmarks) {
        HomeActivity.DELETE_SYNTH = false;
        // A search result counts as a filtered view, so selecting every shown row later does not
        // trigger clearBookmarks.
        isFilter = true;

        adapter.updateContentList(bookmarks);

        updateAudioStatus(bookmarks);

        ((HomeActivity) getActivity()).changePropsToFilterMenuItem(false);
    }

    /**
     * Recounts audio state for the given list and writes back any bookmark whose stored size no
     * longer matches the files on disk. Example: three bookmarks, two with a stored size above
     * zero, gives sizeCount 2. That enables the size filter and shows the synth item, because 2 is
     * not 3.
     */
    private void updateAudioStatus(List<Bookmark> bookmarks) {
        int sizeCount = 0;
        BookmarkRepository repo = null;
        if (bookmarks != null) {
            repo = new BookmarkRepositoryImpl();
            for (Bookmark bookmark : bookmarks) {
                // The count uses the size stored before this refresh, so a size corrected below is
                // only reflected in the counts on the next update.
                long bookmarkSize = bookmark.getDiskSize();
                if (bookmarkSize > 0) sizeCount++;
                long calculatesSize = findSizeForPath(bookmark.getFilePath());
                // Only bookmarks whose size changed are saved, which avoids a repository write for
                // every row on each refresh.
                if (calculatesSize != bookmark.getDiskSize()) {
                    bookmark.setDiskSize(calculatesSize);
                    repo.insertOrUpdate(bookmark);
                }
            }
        }

        showFilterBySize = (sizeCount > 0);

        HomeActivity activity = (HomeActivity) getActivity();
        if (activity != null) {
            // The synth item is shown while at least one bookmark has no audio size; a null list
            // hides it.
            activity.showSynthMenuItem(bookmarks != null && sizeCount != bookmarks.size());
        }
    }

    // Sums the sizes of the synthesized audio files stored for the given book file.
    private long findSizeForPath(String filePath) {
        long size = 0;
        File file = new File(filePath);
        // Audio lives in a folder named after the book file's name, under a fixed app folder on
        // external storage, so two books with the same file name in different directories share
        // one folder.
        File parent = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "Look&Read");
        File checkAudio = new File(parent, "audio/" + file.getName());
        // listFiles returns null when the folder is missing or is not a directory, which gives a
        // size of 0. Only direct children are summed, not nested folders.
        File[] children = checkAudio.listFiles();
        if (children != null) {
            for (File child : children) {
                size += child.length();
            }
        }

        return size;
    }

    //endregion

    //region Overridden BookmarkAdapter Methods

    @Override
    public void onClickBookmark(final Bookmark bookmark) {
        ((HomeActivity) getActivity()).openBookmark(bookmark);
    }

    @Override
    public void onLongClickBookmark(final Bookmark bookmark) {
        // A long press deletes right away through the presenter, with no confirmation dialog.
        presenter.deleteBookmark(bookmark);
    }

    //endregion

    //region Public Methods

    @Override
    public void onClickSearchMenuItem(final boolean isSearch) {
        // With search turned on, a dialog with a text field is shown; turning it off reloads the
        // full list and resets both the search and filter items.
        if (isSearch) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.type_search, null);
            final AppCompatEditText edtSearch = (AppCompatEditText) view.findViewById(R.id.edtSearch);
            edtSearch.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(final Editable s) {
                    // Each edit runs a new search, so results follow the typed text without
                    // pressing OK.
                    presenter.searchBookmarks(s.toString());
                    ((HomeActivity) getActivity()).changePropsToSearchMenuItem(isSearch);
                }
            });
            new AlertDialog.Builder(getActivity())
                    .setIcon(R.drawable.ic_look_n_read)
                    .setTitle(R.string.search)
                    .setView(view)
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Cancelling drops the search and restores the full, unfiltered list.
                            presenter.getBookmarkList();
                            ((HomeActivity) getActivity()).changePropsToSearchMenuItem(false);
                            ((HomeActivity) getActivity()).changePropsToFilterMenuItem(false);
                        }
                    })
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK repeats the search with the final text; the dialog closes on its
                            // own as a standard button.
                            presenter.searchBookmarks(edtSearch.getText().toString());
                            ((HomeActivity) getActivity()).changePropsToSearchMenuItem(isSearch);
                        }
                    })
                    .create()
                    .show();
        } else {
            presenter.getBookmarkList();
            ((HomeActivity) getActivity()).changePropsToSearchMenuItem(isSearch);
            ((HomeActivity) getActivity()).changePropsToFilterMenuItem(isSearch);
        }
    }

    @Override
    public void onClickDeleteMenuItem() {
        // The first press only enters select mode and sets DELETE_SYNTH. The second press acts on
        // the checked rows and then always leaves select mode, whether or not anything was
        // checked.
        boolean selectMode = adapter.getSelectMode();
        HomeActivity.DELETE_SYNTH = !selectMode;
        if (selectMode) {
            final List<Boolean> selected = adapter.getSelected();
            final List<Bookmark> contents = adapter.getContents();
            final List<Bookmark> toDeleteList = new ArrayList<>();
            // selected and contents are parallel lists indexed by adapter position. Example:
            // selected [true, false, true] over three rows picks rows 0 and 2.
            for (int i = 0; i < selected.size(); i++) {
                if (selected.get(i)) {
                    toDeleteList.add(contents.get(i));
                }
            }
            if (!toDeleteList.isEmpty()) {
                // All selected rows with no search or filter active clears every bookmark; exactly
                // one uses the single delete; otherwise the list delete runs. Example: 2 of 3 rows
                // selected gives the "many" dialog and deleteBookmarkList.
                final boolean all = (!isFilter && toDeleteList.size() == contents.size());
                final boolean one = (toDeleteList.size() == 1);
                Utils.ShowConfirmDialog(
                        getActivity(),
                        all ? R.string.confirmation_delete_all_title : (one ? R.string.confirmation_delete_title : R.string.confirmation_delete_many_title),
                        all ? R.string.confirmation_delete_all_msg : (one ? R.string.confirmation_delete_msg : R.string.confirmation_delete_many_msg), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (all) {
                                    presenter.clearBookmarks();
                                } else if (one) {
                                    presenter.deleteBookmark(toDeleteList.get(0));
                                } else {
                                    presenter.deleteBookmarkList(toDeleteList);
                                }
                            }
                        });
            }
            // Selection is cleared and select mode left before the dialog is answered;
            // toDeleteList is a separate list, so the confirmed action still has the rows.
            adapter.selectAll(false);
            toggleSelectMode(false);
        } else {
            toggleSelectMode(true);
        }
    }

    /**
     * Switches the adapter's select mode and the activity's select-all item together. Leaving
     * select mode also clears DELETE_SYNTH, so the flag is only true while the mode is entered
     * from delete or synth.
     */
    public void toggleSelectMode(final boolean toggle) {
        adapter.setSelectMode(toggle);
        ((HomeActivity) getActivity()).enableSelectMenuItem(toggle);
        if (!toggle) {
            HomeActivity.DELETE_SYNTH = false;
        }
    }

    @Override
    public void onClickSelectMenuItem(final boolean selected) {
        // Checks or unchecks every row at once and updates the select item's look to match.
        adapter.selectAll(selected);
        ((HomeActivity) getActivity()).changePropsToSelectMenuItem(selected);
    }

    @Override
    public void onClickFilterMenuItem(final boolean isFilter) {
        // The flag is stored before the dialog opens, so it stays true even when the dialog is
        // cancelled.
        this.isFilter = isFilter;
        if (isFilter) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.filter_type, null);

            final AppCompatSpinner spType = (AppCompatSpinner) view.findViewById(R.id.spType);
            final AppCompatCheckBox chbAscDesc = (AppCompatCheckBox) view.findViewById(R.id.chbAscDesc);

            List<String> spinner = new ArrayList<>();
            for (FilterType type : FilterType.values()) {
                spinner.add(type.ESname());
                // The size option is left out when no bookmark has audio, since sorting by size
                // would give no useful order.
                if (type.equals(FilterType.BY_DISK_SIZE) && !showFilterBySize) {
                    spinner.remove(spinner.indexOf(type.ESname()));
                }
            }

            spType.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, spinner));

            spType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Each new type choice resets the checkbox to checked. The file-type option
                    // labels it with one file kind; the others label it ascending.
                    chbAscDesc.setText(FilterType.values()[position] == FilterType.BY_FILE_TYPE ? R.string.txt : R.string.asc);
                    chbAscDesc.setChecked(true);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            chbAscDesc.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // For file type, checked and unchecked pick between the two file kinds; for
                    // every other type they mean ascending and descending order.
                    if (FilterType.values()[spType.getSelectedItemPosition()] == FilterType.BY_FILE_TYPE) {
                        buttonView.setText(isChecked ? R.string.txt : R.string.comic);
                    } else {
                        buttonView.setText(isChecked ? R.string.asc : R.string.desc);
                    }
                }
            });

            new AlertDialog.Builder(getActivity())
                    .setIcon(R.drawable.ic_look_n_read)
                    .setTitle(R.string.sort_filter)
                    .setView(view)
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The checkbox state goes to the presenter as the order flag, true for
                            // the checked meaning shown above.
                            presenter.filterBookmarks(FilterType.values()[spType.getSelectedItemPosition()], chbAscDesc.isChecked());
                            ((HomeActivity) getActivity()).changePropsToFilterMenuItem(isFilter);
                        }
                    })
                    .create()
                    .show();
        } else {
            // Turning the filter off reloads the full list, which also clears isFilter in
            // onBookmarkListLoaded.
            presenter.getBookmarkList();
            ((HomeActivity) getActivity()).changePropsToFilterMenuItem(isFilter);
            ((HomeActivity) getActivity()).changePropsToSearchMenuItem(isFilter);
        }
    }

    @Override
    public void onClickSynthMenuItem() {
        boolean selectMode = adapter.getSelectMode();
        // Same two-press flow as delete, but the work goes to the activity instead of the
        // presenter. The "all" case only picks the dialog wording, since every multi-row case
        // calls synthesizeBookmarkList.
        HomeActivity.DELETE_SYNTH = !selectMode;
        if (selectMode) {
            final List<Boolean> selected = adapter.getSelected();
            final List<Bookmark> contents = adapter.getContents();
            final List<Bookmark> toSynthList = new ArrayList<>();
            for (int i = 0; i < selected.size(); i++) {
                if (selected.get(i)) {
                    toSynthList.add(contents.get(i));
                }
            }
            if (!toSynthList.isEmpty()) {
                final boolean all = (!isFilter && toSynthList.size() == contents.size());
                final boolean one = (toSynthList.size() == 1);
                Utils.ShowConfirmDialog(
                        getActivity(),
                        all ? R.string.confirmation_synth_all_title : (one ? R.string.confirmation_synth_title : R.string.confirmation_synth_many_title),
                        all ? R.string.confirmation_synth_all_msg : (one ? R.string.confirmation_synth_msg : R.string.confirmation_synth_many_msg), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The activity is checked because the user may answer the dialog
                                // after the fragment has been detached.
                                HomeActivity activity = (HomeActivity) getActivity();
                                if (activity != null) {
                                    if (one) {
                                        activity.synthesizeBookmark(toSynthList.get(0));
                                    } else {
                                        activity.synthesizeBookmarkList(toSynthList);
                                    }
                                }
                            }
                        });
            }
            adapter.selectAll(false);
            toggleSelectMode(false);
        } else {
            toggleSelectMode(true);
        }
    }

    @Override
    public void onBookmarkSynthesized() {
        // Reloading the list makes updateAudioStatus recompute the new audio sizes and refresh the
        // synth and filter options.
        presenter.getBookmarkList();
    }

    @Override
    public void onBookmarkListSynthesized() {
        // Same reload as for a single synthesis, so sizes for every processed bookmark are
        // refreshed.
        presenter.getBookmarkList();
    }

    //endregion
}
