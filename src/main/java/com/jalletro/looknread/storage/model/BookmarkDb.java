/*
 * Holds a Realm record of one reading bookmark: the file path, the position within it as sheet,
 * frame, text index and text position, plus totals, date, progress, type, completion, disk size,
 * audio counts and a synthesis flag. Every field is plain storage behind a getter and setter. The
 * one derived value is fileName, which setFilePath recomputes from the path. A later setFilePath
 * therefore replaces any name given through setFileName, and setFileName called afterwards
 * overrides the derived one.
 */
package com.jalletro.looknread.storage.model;

import io.realm.RealmObject;

public class BookmarkDb extends RealmObject {

    private String filePath;
    /**
     * Boxed Long, so a record may hold no date; BookmarkConverter passes it on unchanged.
     */
    private Long date;
    private int sheetIndex;
    private int frameIndex;
    private int textIndex;
    private int textPosition;
    private int total;
    private String fileName;
    /**
     * BookmarkConverter does not copy this field into the domain Bookmark.
     */
    private int progress;
    private int type;
    private boolean isCompleted;
    private long diskSize;
    private long totalAudios;
    private long countAudios;
    private boolean onSynth;

    /**
     * Realm requires a public no-argument constructor for its model classes.
     */
    public BookmarkDb() { }

    public String getFilePath() {
        return filePath;
    }

    /**
     * This also overwrites fileName with the text between the last '/' and the last '.'. For
     * example, "/books/novel.pdf" gives "novel". With no '.' after the last '/', the name is all
     * that follows it: "/books/v1.0/readme" gives "readme". The path must be non-null.
     */
    public void setFilePath(String filePath) {
        this.filePath = filePath;
        // With no '/', lastIndexOf gives -1 and start is 0, so "novel.pdf" gives "novel".
        int start = this.filePath.lastIndexOf("/") + 1;
        int end = this.filePath.lastIndexOf(".");
        // A leading dot in the last segment gives an empty name: for "/a/.hidden", start and end
        // are both 3, so substring(3, 3) is "".
        this.fileName = this.filePath.substring(start, end < start ? this.filePath.length() : end);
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

    public void setProgress(int progress) { this.progress = progress; }

    public String getFileName() {
        return fileName;
    }

    public int getProgress() {
        return progress;
    }

    public boolean isCompleted() {
        return isCompleted;
    }

    public void setCompleted(boolean completed) {
        isCompleted = completed;
    }

    /**
     * The value set here lasts only until the next setFilePath call.
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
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
