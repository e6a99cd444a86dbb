/*
 * Groups a file path, a file name, a synth id and a text as four mutable strings, the record that
 * SynthesizeInfoRepository stores and lists. They are set together by the four-argument
 * constructor, or one at a time through setters after the empty constructor. None of them is
 * checked, so any may be null.
 */
package com.jalletro.looknread.domain.model;

public class SynthesizeInfo {
    private String filePath;
    private String fileName;
    private String synthId;
    private String text;

    public SynthesizeInfo(String filePath, String fileName, String synthId, String text) {
        this.filePath = filePath;
        this.fileName = fileName;
        this.synthId = synthId;
        this.text = text;
    }

    public SynthesizeInfo() {
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getSynthId() {
        return synthId;
    }

    public void setSynthId(String synthId) {
        this.synthId = synthId;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
