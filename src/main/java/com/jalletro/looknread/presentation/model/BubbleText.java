package com.jalletro.looknread.presentation.model;

/**
 * A bubble's bounds inside its frame (in frame image pixels) and its Spanish and English texts.
 */
public class BubbleText {
    private final int minX;
    private final int minY;
    private final int maxX;
    private final int maxY;
    private final String esText;
    private final String enText;

    public BubbleText(int minX, int minY, int maxX, int maxY, String esText, String enText) {
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
        this.esText = esText;
        this.enText = enText;
    }

    public int getMinX() {
        return minX;
    }

    public int getMinY() {
        return minY;
    }

    public int getMaxX() {
        return maxX;
    }

    public int getMaxY() {
        return maxY;
    }

    public String getEsText() {
        return esText;
    }

    public String getEnText() {
        return enText;
    }
}
