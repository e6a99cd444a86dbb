/*
 * Holds a Realm record of one queued text-to-speech job: its id, the source file path and name,
 * and the text to speak. The fields are plain storage with no derivation, so fileName keeps
 * whatever is set, unlike in BookmarkDb. SynthInBackgroundService reads these records through the
 * repository and clears them all when the queue is done.
 */
package com.jalletro.looknread.storage.model;

import io.realm.RealmObject;

public class SynthesizeInfoDb extends RealmObject {

    private String synthId;
    private String filePath;
    private String fileName;
    private String text;

    public SynthesizeInfoDb() {}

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
