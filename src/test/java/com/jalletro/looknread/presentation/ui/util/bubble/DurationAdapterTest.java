/*
 * Checks DurationAdapter's duration text by building each row's view in a plain parent and reading
 * its btvDuration field, with millisecond values covering a mixed, a whole-second, a sub-second
 * and a zero case.
 */
package com.jalletro.looknread.presentation.ui.util.bubble;

import android.widget.FrameLayout;
import android.widget.TextView;

import com.jalletro.looknread.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DurationAdapterTest {

    @Test
    public void durationsShowSecondsAndMillisecondsLeavingOutZeroParts() {
        List<Integer> durations = Arrays.asList(1500, 2000, 250, 0);
        DurationAdapter adapter = new DurationAdapter(Arrays.asList("a", "b", "c", "d"), durations);
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            shown.add(((TextView) adapter.getView(i, null, parent).findViewById(R.id.btvDuration)).getText().toString());
        }
        // 1500 splits into 1 s and 500 ms, 2000 leaves out the zero milliseconds, 250 leaves out
        // the zero seconds, and 0 gives empty text.
        assertEquals(Arrays.asList("1s 500ms", "2s", "250ms", ""), shown);
    }
}
