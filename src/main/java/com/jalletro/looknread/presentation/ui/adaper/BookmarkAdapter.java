/*
 * Shows bookmarks in a RecyclerView alongside a list of selection flags that share their indexes
 * with the bookmark list. The flags are drawn as checkboxes only while select mode is on. Row taps
 * go from each BookmarkViewHolder to the adapter through the BookmarkRecyclerViewClickListener
 * interface. The adapter turns a position into its bookmark and passes it to the presenter's View.
 * A long press first opens a confirmation dialog and reaches onLongClickBookmark only through the
 * dialog's button. updateContentList loads the data and rebuilds the flags; selectAll and
 * setSelectMode redraw every row.
 */
package com.jalletro.looknread.presentation.ui.adaper;

import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalletro.looknread.R;
import com.jalletro.looknread.domain.model.Bookmark;
import com.jalletro.looknread.presentation.presenter.BookmarkPresenter;
import com.jalletro.looknread.presentation.ui.listener.BookmarkRecyclerViewClickListener;
import com.jalletro.looknread.presentation.ui.util.Utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class BookmarkAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements BookmarkRecyclerViewClickListener {
    /**
     * Receives the bookmark behind each tap and each confirmed long press.
     */
    private final BookmarkPresenter.View mView;
    private List<Bookmark> contents;
    /**
     * Must not be set to null, because setup unboxes it when each row is bound.
     */
    private Boolean selectMode = false;
    /**
     * One flag per bookmark at the same index. Checkbox listeners and selectAll write it; callers
     * read it through getSelected.
     */
    private List<Boolean> selected;

    public BookmarkAdapter(BookmarkPresenter.View view) {
        mView = view;
        contents = new ArrayList<>();
        selected = new ArrayList<>();
    }

    /**
     * Only overwrites the existing flags and keeps their count, then redraws so every checkbox
     * shows the new value.
     */
    public void selectAll(boolean value) {
        for (int i = 0; i < selected.size(); i++) {
            selected.set(i, value);
        }
        notifyDataSetChanged();
    }

    /**
     * bookmarks must not be null. It replaces the list by reference and resets one false flag per
     * bookmark, so selected matches contents in size.
     */
    public void updateContentList(List<Bookmark> bookmarks) {
        if (bookmarks != null) {
            // Empties the old list object before it is replaced, so a caller still holding it from
            // getContents sees it empty.
            contents.clear();
        }
        contents = bookmarks;
        if (selected != null) {
            selected.clear();
        }
        for (int i = 0; i < bookmarks.size(); i++) {
            selected.add(false);
        }
        notifyDataSetChanged();
    }

    /**
     * Returns the adapter's own list; a caller's changes alter what is drawn and which bookmark a
     * position maps to.
     */
    public List<Bookmark> getContents() {
        return contents;
    }

    /**
     * Returns the live flag list, which is the way callers learn which rows are checked.
     */
    public List<Boolean> getSelected() {
        return selected;
    }

    public Boolean getSelectMode() {
        return selectMode;
    }

    public void setSelectMode(Boolean selectMode) {
        this.selectMode = selectMode;
        notifyDataSetChanged();
    }

    /**
     * Maps a row position back to its bookmark and hands it to the view.
     */
    @Override
    public void onClickView(int position) {
        Bookmark bookmark = contents.get(position);
        mView.onClickBookmark(bookmark);
    }

    @Override
    public void onLongClickView(int position) {
        Bookmark bookmark = contents.get(position);
        mView.onLongClickBookmark(bookmark);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_bookmark, viewGroup, false);
        // Each holder gets the adapter as its click listener.
        return new BookmarkViewHolder(v, this);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        Bookmark bookmark = contents.get(position);
        BookmarkViewHolder holder = (BookmarkViewHolder) viewHolder;
        // Detach the listener of a recycled holder so setup doesn't write into its old position
        holder.chbSelect.setOnCheckedChangeListener(null);
        holder.setup(bookmark, selected.get(position), selectMode);
        // Attached after setup so the setChecked call inside setup fires no listener. A toggle
        // then writes the flag at the index captured at this bind.
        holder.chbSelect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                selected.set(position, isChecked);
            }
        });
    }

    @Override
    public int getItemCount() {
        return contents.size();
    }

    /**
     * Fills one bookmark row and forwards taps and confirmed long presses by adapter position.
     */
    public static class BookmarkViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener, View.OnLongClickListener {
        ImageView icon;
        ImageView icon_audios;
        TextView tvFileName;
        TextView tvDate;
        TextView tvReading;
        TextView tvSize;
        TextView tvPercent;
        CheckBox chbSelect;
        private final BookmarkRecyclerViewClickListener mListener;

        public BookmarkViewHolder(View itemView, BookmarkRecyclerViewClickListener listener) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.icon);
            icon_audios = (ImageView) itemView.findViewById(R.id.icon_audios);
            tvFileName = (TextView) itemView.findViewById(R.id.file_name);
            tvDate = (TextView) itemView.findViewById(R.id.date);
            tvReading = (TextView) itemView.findViewById(R.id.reading);
            tvSize = (TextView) itemView.findViewById(R.id.size);
            tvPercent = (TextView) itemView.findViewById(R.id.percent);
            chbSelect = (CheckBox) itemView.findViewById(R.id.chb_select);

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
            mListener = listener;
        }

        /**
         * value and selectMode are unboxed here, so neither may be null.
         */
        public void setup(Bookmark bookmark, final Boolean value, Boolean selectMode) {
            String fileName = bookmark.getFileName();

            // Text after the last dot is dropped, so "book.v2.pdf" shows as "book.v2"; a name with
            // no dot shows whole. Without a file name, the name comes from the file path.
            if (fileName != null && fileName.length() > 0) {
                fileName = fileName.contains(".") ? fileName.substring(0, fileName.lastIndexOf(".")) : fileName;
                tvFileName.setText(fileName);
            } else {
                fileName = new File(bookmark.getFilePath()).getName();
                fileName = fileName.contains(".") ? fileName.substring(0, fileName.lastIndexOf(".")) : fileName;
                tvFileName.setText(fileName);
            }

            int percent;
            int frInd;
            int total;

            // getDate is read as epoch milliseconds and shown as day/month/year.
            Date date = new Date(bookmark.getDate());
            String dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(date);
            total = bookmark.getTotal();
            // For comics an unfinished frame index is raised by one for display. For example,
            // index 4 of 10 shows "50% - 5/10", while a completed comic keeps the stored index.
            // With a total of 1 or less, the percent text is blank.
            if (bookmark.isComic()) {
                icon.setImageResource(R.drawable.ic_bookmark_comic);
                frInd = bookmark.getFrameIndex();
                if (!bookmark.isCompleted())
                    frInd++;
                String frPag = frInd + "/" + total + "  ";
                // frInd*100 is computed in int, then divided as a double and cut back to int, so 5
                // of 10 gives 50.
                percent = (int) ((frInd * 100) / (double) total);
                tvPercent.setText(((total > 1) ? percent + "% - " + frPag : ""));
            } else {
                icon.setImageResource(R.drawable.ic_bookmark);
                // For text, the percent is textPosition over total, so 250 of 1000 shows "25% ".
                frInd = bookmark.getTextPosition();
                percent = (int) ((frInd * 100) / (double) total);
                tvPercent.setText(percent + "% ");
            }

            tvDate.setText(dateFormat);
            // The "go to bookmark" text is used only when total is above 1 and the percent is
            // positive; otherwise the _0 variant is used.
            tvReading.setText((total > 1 && percent > 0) ? R.string.text_go_to_bookmark : R.string.text_go_to_bookmark_0);
            chbSelect.setChecked(value);

            chbSelect.setVisibility(selectMode ? View.VISIBLE : View.GONE);

            Long size = bookmark.getDiskSize();
            // size is unboxed and must not be null. The size and synth state pick one of three
            // looks: size 0 uses the disabled colour and the no-audio icon; a positive size while
            // synthesis is running uses colorPrimaryDark and the in-progress icon; otherwise black
            // text and the quality icon.
            boolean audioFinished = (size > 0 && !bookmark.isOnSynth());
            tvSize.setText(Utils.showPrettierDiskSize(itemView.getContext(), size));
            tvSize.setTextColor(
                    ContextCompat.getColor(itemView.getContext(),
                            size == 0 ? R.color.disabled : (audioFinished ? R.color.material_black : R.color.colorPrimaryDark)));
            icon_audios.setImageResource(size == 0 ? R.drawable.ic_no_audios : (audioFinished ? R.drawable.ic_quality_sign : R.drawable.ic_audios_in_progress));
        }

        @Override
        public void onClick(final View v) {
            // Passes the holder's current adapter position, not the position it was bound with.
            mListener.onClickView(getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View view) {
            // The adapter hears of a long click only through the confirmation dialog's click
            // callback; the press is consumed, so the row's click does not open the bookmark too.
            Utils.ShowConfirmDialog(view.getContext(), R.string.confirmation_delete_title, R.string.confirmation_delete_msg,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mListener.onLongClickView(getAdapterPosition());
                        }
                    });
            return true;
        }
    }

}
