/*
 * Checks Utils.showPrettierDiskSize: 0 gives a fixed phrase, counts under 1024 stay in bytes with
 * a grouping separator, and larger counts use the largest 1024-based unit with up to two decimals.
 */
package com.jalletro.looknread.presentation.ui.util;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void diskSizeIsShownInTheLargestWholeUnitWithTwoDecimals() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("No audio", Utils.showPrettierDiskSize(context, 0).toString());
        assertEquals("1,023 Byte(s)", Utils.showPrettierDiskSize(context, 1023).toString());
        assertEquals("1.5 KB", Utils.showPrettierDiskSize(context, 1536).toString());
        assertEquals("1 MB", Utils.showPrettierDiskSize(context, 1048576).toString());
        // 2500000000 / 1024³ = 2.328…, shown rounded as 2.33; 1536 / 1024 = 1.5 drops its trailing
        // zero.
        assertEquals("2.33 GB", Utils.showPrettierDiskSize(context, 2500000000L).toString());
    }
}
