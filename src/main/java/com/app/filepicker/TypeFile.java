/*
 * File categories the picker reports; value() is the FILE_TYPE_PARAM string and equals the
 * constant's name.
 */
package com.app.filepicker;

public enum TypeFile {
    TEXT_FILE("TEXT_FILE"),
    COMIC_FILE("COMIC_FILE"),
    OTHER_FILE("OTHER_FILE");

    private String value;

    TypeFile(String value){
        this.value = value;
    }

    public String value(){
        return value;
    }
}
