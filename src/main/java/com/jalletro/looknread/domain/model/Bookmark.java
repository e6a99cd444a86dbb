/*
 * Records where reading stopped in one file, plus file metadata and audio counters, as a mutable
 * bean. The text constructor stores one position and a total and tags the object TXT_FILE_TYPE
 * (1). The comic constructor also stores sheet, frame and text indices and tags it COMIC_FILE_TYPE
 * (2). The no-argument constructor leaves type at 0, so neither tag matches and isComic is false
 * until setType is called.
 */
package com.jalletro.looknread.domain.model;

public class Bookmark {

    /**
     * Boxed constants. Assigning them to the int field type, or comparing them with it, unboxes
     * them, so checks compare values rather than references.
     */
    public static final Integer TXT_FILE_TYPE = 1;
    public static final Integer COMIC_FILE_TYPE = 2;

    /**
     * BookmarkRepository's findByPath and delete take this path.
     */
    private String filePath;

    private String fileName;

    private int sheetIndex;

    private int frameIndex;

    private int textIndex;

    private int textPosition;

    private int total;

    /**
     * Boxed, so it stays null until setDate is called, since no constructor sets it.
     */
    private Long date;

    private int type;

    private boolean isCompleted;

    private long diskSize;

    /**
     * totalAudios and countAudios are independent longs, and nothing here keeps countAudios at or
     * below totalAudios.
     */
    private long totalAudios;

    private long countAudios;

    private boolean onSynth;

    public Bookmark() {
    }

    /**
     * Sheet, frame and text indices are left at 0 for text bookmarks.
     */
    public Bookmark(final String filePath, final int textPosition, final int total) {
        this.filePath = filePath;
        this.textPosition = textPosition;
        this.total = total;
        type = Bookmark.TXT_FILE_TYPE;
    }

    public Bookmark(final String filePath, final int sheetIndex, final int frameIndex,
                    final int textIndex, final int textPosition, final int total) {
        this.filePath = filePath;
        this.sheetIndex = sheetIndex;
        this.frameIndex = frameIndex;
        this.textIndex = textIndex;
        this.textPosition = textPosition;
        this.total = total;
        type = Bookmark.COMIC_FILE_TYPE;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(final String filePath) {
        this.filePath = filePath;
    }

    public int getSheetIndex() {
        return sheetIndex;
    }

    public void setSheetIndex(int sheetIndex) {
        this.sheetIndex = sheetIndex;
    }

    public int getFrameIndex() {
        return frameIndex;
    }

    public void setFrameIndex(int frameIndex) {
        this.frameIndex = frameIndex;
    }

    public int getTextIndex() {
        return textIndex;
    }

    public void setTextIndex(int textIndex) {
        this.textIndex = textIndex;
    }

    public int getTextPosition() {
        return textPosition;
    }

    public void setTextPosition(int textPosition) {
        this.textPosition = textPosition;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public Long getDate() {
        return date;
    }

    public void setDate(Long date) {
        this.date = date;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Only type 2 returns true. A bookmark from the no-argument constructor has type 0 and a text
     * bookmark has type 1, and both give false.
     */
    public boolean isComic() {
        return type == COMIC_FILE_TYPE;
    }

    public boolean isCompleted() {
        return isCompleted;
    }

    public void setCompleted(boolean completed) {
        isCompleted = completed;
    }

    public long getDiskSize() {
        return diskSize;
    }

    public void setDiskSize(long diskSize) {
        this.diskSize = diskSize;
    }

    public long getTotalAudios() {
        return totalAudios;
    }

    public void setTotalAudios(long totalAudios) {
        this.totalAudios = totalAudios;
    }

    public long getCountAudios() {
        return countAudios;
    }

    public void setCountAudios(long countAudios) {
        this.countAudios = countAudios;
    }

    public boolean isOnSynth() {
        return onSynth;
    }

    public void setOnSynth(boolean onSynth) {
        this.onSynth = onSynth;
    }
}
