/*
 * Holds user preferences in mostly boxed fields and turns some of them into runtime values:
 * convertSpeed and convertPitch scale the stored integers by 0.1, and convertLanguage maps the
 * language code to 1 or 0. Setting(true) fills the listed fields with defaults and takes the
 * language from the device locale. The no-argument constructor and Setting(false) leave boxed
 * fields null, so the convert methods then throw or return 0, as noted on each. Setters store
 * values as given, with no range check.
 */
package com.jalletro.looknread.domain.model;

import java.util.Locale;

public class Setting {

    /**
     * Values stored in mode; the defaults select ESTIMATION_MODE_VALUE (1).
     */
    public static final Integer SYNTHESIZE_MODE_VALUE = 0;
    public static final Integer ESTIMATION_MODE_VALUE = 1;

    private Integer speed;

    /**
     * Initialized outside the constructors, so it is NONE even when the boxed fields are left
     * null.
     */
    private ReadingEffect readingEffect = ReadingEffect.NONE;

    public enum ReadingEffect {
        NONE,
        NORMAL,
        HIGHLIGHT
    }

    private Integer pitch;

    private Integer mode;

    private Boolean wordsEnable;

    private Integer words;

    private Boolean finalSymbolsEnable;

    /**
     * The setter keeps the caller's array and the getter hands out that same array, so writes
     * through either are seen by this Setting. The defaults use 13 entries.
     */
    private boolean[] activeSymbols;

    private Boolean uppercaseEnable;

    private Boolean saveBookmarkEnable;

    private Boolean faceDetetctionVisible;

    private Boolean playWithFaceDetection;

    private Boolean pauseWithFaceDetection;

    /**
     * Primitive, like hasCustomSymbol, so without defaults it reads false rather than null.
     */
    private boolean pauseInBackground;

    private String language;

    private String customSymbol;

    private boolean hasCustomSymbol;

    public Setting() {
    }

    /**
     * true fills in defaults, false leaves every boxed field null, and a null withDefaults throws
     * NullPointerException on unboxing.
     */
    public Setting(Boolean withDefaults) {
        if (withDefaults) {
            // Speed 7 and pitch 10 convert to about 0.7 and 1.0 through convertSpeed and
            // convertPitch.
            this.speed = 7;
            this.pitch = 10;
            this.mode = ESTIMATION_MODE_VALUE;
            this.wordsEnable = false;
            this.words = 10;
            this.finalSymbolsEnable = true;
            // Thirteen flags, all enabled.
            this.activeSymbols = new boolean[]{true, true, true, true,
                    true, true, true, true,
                    true, true, true, true, true};
            this.uppercaseEnable = false;
            this.saveBookmarkEnable = true;
            this.faceDetetctionVisible = false;
            this.playWithFaceDetection = false;
            this.pauseWithFaceDetection = false;
            this.pauseInBackground = false;

            // Fall back to English for unsupported languages
            String defaultLanguage = Locale.getDefault().getLanguage();
            if (!"en".equals(defaultLanguage) && !"es".equals(defaultLanguage)) {
                defaultLanguage = "en";
            }
            // For example, a device locale of fr stores en, while es is kept as is.
            this.language = defaultLanguage;
        }
    }

    public Integer getSpeed() {
        return speed;
    }

    public void setSpeed(Integer speed) {
        this.speed = speed;
    }

    public Integer getPitch() {
        return pitch;
    }

    public void setPitch(Integer pitch) {
        this.pitch = pitch;
    }

    public Integer getMode() {
        return mode;
    }

    public void setMode(Integer mode) {
        this.mode = mode;
    }

    public Boolean getWordsEnable() {
        return wordsEnable;
    }

    public void setWordsEnable(Boolean wordsEnable) {
        this.wordsEnable = wordsEnable;
    }

    public Integer getWords() {
        return words;
    }

    public void setWords(Integer words) {
        this.words = words;
    }

    public Boolean getFinalSymbolsEnable() {
        return finalSymbolsEnable;
    }

    public void setFinalSymbolsEnable(Boolean finalSymbolsEnable) {
        this.finalSymbolsEnable = finalSymbolsEnable;
    }

    public boolean[] getActiveSymbols() {
        return activeSymbols;
    }

    public void setActiveSymbols(boolean[] activeSymbols) {
        this.activeSymbols = activeSymbols;
    }

    public Boolean getUppercaseEnable() {
        return uppercaseEnable;
    }

    public void setUppercaseEnable(Boolean uppercaseEnable) {
        this.uppercaseEnable = uppercaseEnable;
    }

    public Boolean getSaveBookmarkEnable() {
        return saveBookmarkEnable;
    }

    public void setSaveBookmarkEnable(Boolean saveBookmarkEnable) {
        this.saveBookmarkEnable = saveBookmarkEnable;
    }

    public Boolean getFaceDetetctionVisible() {
        return faceDetetctionVisible;
    }

    public void setFaceDetetctionVisible(Boolean faceDetetctionVisible) {
        this.faceDetetctionVisible = faceDetetctionVisible;
    }

    public Boolean getPlayWithFaceDetection() {
        return playWithFaceDetection;
    }

    public void setPlayWithFaceDetection(Boolean playWithFaceDetection) {
        this.playWithFaceDetection = playWithFaceDetection;
    }

    public Boolean getPauseWithFaceDetection() {
        return pauseWithFaceDetection;
    }

    public void setPauseWithFaceDetection(Boolean pauseWithFaceDetection) {
        this.pauseWithFaceDetection = pauseWithFaceDetection;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    /**
     * Multiplies by 0.1f after unboxing, so speed 7 gives about 0.7 and a null speed throws
     * NullPointerException.
     */
    public Float convertSpeed() {
        return speed * 0.1f;
    }

    /**
     * Same scaling as convertSpeed: pitch 10 gives about 1.0, and a null pitch throws.
     */
    public Float convertPitch() {
        return pitch * 0.1f;
    }

    /**
     * Returns 1 only for the exact string en. Here es, any other code, or null all give 0, and
     * null throws nothing because equals is called on the literal.
     */
    public int convertLanguage() {
        return "en".equals(language) ? 1 : 0;
    }

    public boolean hasCustomSymbol() {
        return hasCustomSymbol;
    }

    public void setHasCustomSymbol(boolean hasCustomSymbol) {
        this.hasCustomSymbol = hasCustomSymbol;
    }

    public String getCustomSymbol() {
        return customSymbol;
    }

    public void setCustomSymbol(String customSymbol) {
        this.customSymbol = customSymbol;
    }

    public void setPauseInBackground(boolean pauseInBackground) {
        this.pauseInBackground = pauseInBackground;
    }

    public boolean getPauseInBackground() {
        return pauseInBackground;
    }

    public void setReadingEffect(ReadingEffect readingEffect) {
        this.readingEffect = readingEffect;
    }

    public ReadingEffect getReadingEffect() {
        return readingEffect;
    }
}
