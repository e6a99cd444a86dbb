/*
 * Stand-in for the DiscreteSeekBar library (org.adw.library.widgets.discreteseekbar), which is
 * not served here: the framework SeekBar with that library's listener. The range comes from the
 * framework layout attributes android:min and android:max, which ProgressBar reads itself.
 * onProgressChanged is called for every change of the value, from a drag (fromUser true) or from
 * setProgress (fromUser false); a drag or tap is framed by onStartTrackingTouch and
 * onStopTrackingTouch. setMax/getMax/setProgress/getProgress are SeekBar's: values are clamped to
 * [min, max], setting the same value again reports nothing, and a change of the max reports the
 * value as it then stands (fromUser false), moved to the max when the max fell below it.
 */
package org.adw.library.widgets.discreteseekbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class DiscreteSeekBar extends SeekBar {

    public interface OnProgressChangeListener {
        void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser);

        void onStartTrackingTouch(DiscreteSeekBar seekBar);

        void onStopTrackingTouch(DiscreteSeekBar seekBar);
    }

    public DiscreteSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnProgressChangeListener(final OnProgressChangeListener listener) {
        if (listener == null) {
            setOnSeekBarChangeListener(null);
            return;
        }
        setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                listener.onProgressChanged(DiscreteSeekBar.this, progress, fromUser);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                listener.onStartTrackingTouch(DiscreteSeekBar.this);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                listener.onStopTrackingTouch(DiscreteSeekBar.this);
            }
        });
    }
}
