/*
 * Stand-in for the ProgressTextView library (net.jaedong.progresstextview), which is not served
 * here: what a ProgressTextView reports to the listeners added with addProgressListener.
 */
package net.jaedong.progresstextview;

public interface ProgressListener {

    /** The mark of a running task moved to this character index (characters before it are read). */
    void onPosition(int position);

    /** A running task reached the last character of the text. */
    void complete();

    /** The view's size changed (after layout). */
    void onSizeChanged(int width, int height);
}
