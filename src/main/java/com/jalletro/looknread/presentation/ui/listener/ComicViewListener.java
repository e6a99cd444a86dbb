/*
 * Callback given a width and height; ComicView calls it on each size change.
 */
package com.jalletro.looknread.presentation.ui.listener;

public interface ComicViewListener {

    void onSizeChanged(int w, int h);

}
