/*
 * Stand-in for the ProgressTextView library (net.jaedong.progresstextview), which is not served
 * here: a TextView whose SpannableTask marks the text read so far. Positions are character
 * indexes: the mark at position p colours the characters [0, p) (and gives them a background when
 * highlight is on or setShowBackgroundSpan(true)); the rest keeps the default text colour.
 * runTask moves the mark one character at a time over the given milliseconds on the main thread
 * and reports each position to the listeners; reaching the last character (index length - 1, the
 * readers' seek bar maximum) reports complete() once per task. goTo and pause stop a running task
 * and report nothing.
 */
package net.jaedong.progresstextview;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ProgressTextView extends TextView {

    private static final int READ_COLOR = 0xFF1565C0;
    private static final int BACKGROUND_COLOR = 0xFFFFEB3B;

    private final List<ProgressListener> listeners = new ArrayList<>();
    private final SpannableTask spannableTask = new SpannableTask();
    private boolean showBackgroundSpan = false;

    public ProgressTextView(Context context) {
        super(context);
    }

    public ProgressTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SpannableTask getSpannableTask() {
        return spannableTask;
    }

    public void addProgressListener(ProgressListener listener) {
        listeners.add(listener);
    }

    public void setShowBackgroundSpan(boolean show) {
        showBackgroundSpan = show;
        spannableTask.refresh();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // listeners is still null while TextView's constructor runs.
        if (listeners != null) {
            for (ProgressListener listener : new ArrayList<>(listeners)) {
                listener.onSizeChanged(w, h);
            }
        }
    }

    public class SpannableTask {

        private final Handler handler = new Handler(Looper.getMainLooper());
        private Spannable text;
        private int position = 0;
        private int defaultTextColor = Color.BLACK;
        private boolean hasDefaultTextColor = false;
        private boolean highlightEnabled = false;
        private boolean completeReported;
        private Object readSpan, backgroundSpan, unreadSpan;

        /** Shows the text in the view as a spannable and puts the mark at 0. */
        public void setText(TextView view, String value) {
            pause();
            view.setText(value, TextView.BufferType.SPANNABLE);
            text = (Spannable) view.getText();
            readSpan = backgroundSpan = unreadSpan = null;
            mark(0);
        }

        public void setDefaultTextColor(int color) {
            defaultTextColor = color;
            hasDefaultTextColor = true;
            refresh();
        }

        public void setHighlightEnabled(boolean enabled) {
            highlightEnabled = enabled;
            refresh();
        }

        /** Stops a running task and marks the text up to the position. */
        public void goTo(int position) {
            pause();
            mark(position);
        }

        /** Stops a running task. */
        public void pause() {
            handler.removeCallbacksAndMessages(null);
        }

        /**
         * Moves the mark from `from` to `to` over ms milliseconds, one character per step, and
         * reports each position. May be called from any thread; the steps run on the main thread.
         */
        public void runTask(int ms, final int from, final int to) {
            pause();
            final long start = SystemClock.uptimeMillis();
            final long duration = Math.max(0, ms);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    completeReported = false;
                    mark(from);
                    int steps = Math.max(1, to - from);
                    for (int k = 1; k <= steps; k++) {
                        final int target = k == steps ? to : from + k;
                        handler.postAtTime(new Runnable() {
                            @Override
                            public void run() {
                                step(target);
                            }
                        }, start + duration * k / steps);
                    }
                }
            });
        }

        private void step(int target) {
            mark(target);
            List<ProgressListener> current = new ArrayList<>(listeners);
            if (text != null && !completeReported && position >= text.length() - 1) {
                completeReported = true;
                for (ProgressListener listener : current) {
                    listener.complete();
                }
            }
            int reported = position;
            for (ProgressListener listener : current) {
                listener.onPosition(reported);
            }
        }

        void refresh() {
            if (text != null) {
                mark(position);
            }
        }

        private void mark(int value) {
            if (text == null) {
                return;
            }
            int length = text.length();
            position = Math.max(0, Math.min(length, value));
            for (Object span : new Object[]{readSpan, backgroundSpan, unreadSpan}) {
                if (span != null) {
                    text.removeSpan(span);
                }
            }
            readSpan = backgroundSpan = unreadSpan = null;
            if (position > 0) {
                readSpan = new ForegroundColorSpan(READ_COLOR);
                text.setSpan(readSpan, 0, position, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (highlightEnabled || showBackgroundSpan) {
                    backgroundSpan = new BackgroundColorSpan(BACKGROUND_COLOR);
                    text.setSpan(backgroundSpan, 0, position, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            if (hasDefaultTextColor && position < length) {
                unreadSpan = new ForegroundColorSpan(defaultTextColor);
                text.setSpan(unreadSpan, position, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }
}
