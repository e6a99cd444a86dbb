/*
 * Image view that logs every size change and passes the new width and height to at most one
 * ComicViewListener. The listener is kept in a package-private field: setting a new one replaces
 * the old, and null turns the forwarding off.
 */
package com.jalletro.looknread.presentation.ui.util;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.jalletro.looknread.MainApp;
import com.jalletro.looknread.presentation.ui.listener.ComicViewListener;

public class ComicView extends AppCompatImageView {

    ComicViewListener listener;

    public ComicView(Context context) {
        super(context);
    }

    public ComicView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ComicView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The base class handles the resize before the listener is told, so the listener sees the
        // view already at its new size.
        super.onSizeChanged(w, h, oldw, oldh);
        MainApp.log("onSizeChanged: " + w + ", " + h);

        // The check lets the view resize safely before any listener is set.
        if(listener != null){
            listener.onSizeChanged(w, h);
        }
    }

    public void setComicViewListener(ComicViewListener listener) {
        this.listener = listener;
    }
}
