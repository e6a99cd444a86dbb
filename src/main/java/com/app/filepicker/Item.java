/*
 * A File subclass that carries the list icon and text color resource for a chooser entry, and
 * orders directories before files.
 */
package com.app.filepicker;

import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;

import java.io.File;

class Item extends File implements Comparable<File> {

    private final Drawable icon;
    private final int textColorRes;

    Item(String path, Drawable icon, int textColorRes) {
        super(path);
        this.icon = icon;
        this.textColorRes = textColorRes;
    }

    Drawable getIcon() {
        return icon;
    }

    int getTextColorRes() {
        return textColorRes;
    }

    /**
     * For example, a directory "docs" sorts before a file "a.txt". Paths that are neither file nor
     * directory skip both checks, and the path comparison is case-sensitive, so "/B" sorts before
     * "/a".
     */
    @Override
    public int compareTo(@NonNull File another) {
        /* directories sort before files, then by absolute path */
        if (this.isDirectory() && another.isFile())
            return -1;
        if (this.isFile() && another.isDirectory())
            return 1;

        return this.getAbsolutePath().compareTo(another.getAbsolutePath());
    }
}
