/*
 * Callback contract for a click and a long click, each given an item position.
 */
package com.jalletro.looknread.presentation.ui.listener;

public interface BookmarkRecyclerViewClickListener {

    void onClickView(int position);
    void onLongClickView(int position);

}
