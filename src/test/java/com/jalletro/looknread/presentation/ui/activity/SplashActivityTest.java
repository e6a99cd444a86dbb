package com.jalletro.looknread.presentation.ui.activity;

import android.os.Environment;
import android.support.v7.widget.RecyclerView;

import com.jalletro.looknread.Host;
import com.jalletro.looknread.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void splashCopiesAndParsesTheSamplesThenListsThem() throws Exception {
        Host.start(true);
        HomeActivity home = Host.launch();

        File folder = new File(Environment.getExternalStorageDirectory(), "Look&Read");
        assertTrue(new File(folder, "sample.comic").exists());
        RecyclerView list = home.findViewById(R.id.recycler);
        assertEquals(2, list.getAdapter().getItemCount());
    }
}
