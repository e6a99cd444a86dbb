package com.jalletro.looknread.presentation.model;

/**
 * One phrase waiting in MainApp's audio cache queue to be synthesized: the file (bookmark) name
 * its audio belongs to, the id of the phrase ("text,segment") and the text to synthesize.
 */
public class AudioCacheObject {
    private final String fileName;
    private final String id;
    private final String text;

    public AudioCacheObject(String fileName, String id, String text) {
        this.fileName = fileName;
        this.id = id;
        this.text = text;
    }

    public String getFileName() {
        return fileName;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }
}
