package com.jalletro.looknread.presentation.model;

import android.graphics.Path;

/**
 * A bubble's outline as a Path together with its bounds. Note the constructor order:
 * minX, maxX, minY, maxY.
 */
public class CustomPath {
    private final Path path;
    private final int minX;
    private final int maxX;
    private final int minY;
    private final int maxY;

    public CustomPath(Path path, int minX, int maxX, int minY, int maxY) {
        this.path = path;
        this.minX = minX;
        this.maxX = maxX;
        this.minY = minY;
        this.maxY = maxY;
    }

    public Path getPath() {
        return path;
    }

    public int getMinX() {
        return minX;
    }

    public int getMaxX() {
        return maxX;
    }

    public int getMinY() {
        return minY;
    }

    public int getMaxY() {
        return maxY;
    }
}
