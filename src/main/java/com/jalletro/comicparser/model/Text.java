/*
 * Gson binding for a text object inside a BubbleItem. It holds a content string plus the values
 * under the JSON keys "EN" and "ES", each bound to its own type, and absent keys leave the
 * matching field null.
 */
package com.jalletro.comicparser.model;

import com.google.gson.annotations.SerializedName;

public class Text {

    /**
     * The Java field name starts lowercase, while the annotation keeps the uppercase JSON key.
     */
    @SerializedName("EN")
    private EN eN;

    @SerializedName("content")
    private String content;

    @SerializedName("ES")
    private ES eS;

    public void setEN(EN eN) {
        this.eN = eN;
    }

    public EN getEN() {
        return eN;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    public void setES(ES eS) {
        this.eS = eS;
    }

    public ES getES() {
        return eS;
    }

    @Override
    public String toString() {
        return
                "Text{" +
                        "eN = '" + eN + '\'' +
                        ",content = '" + content + '\'' +
                        ",eS = '" + eS + '\'' +
                        "}";
    }
}
