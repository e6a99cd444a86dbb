package com.jalletro.looknread.presentation.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.jalletro.looknread.Host;
import com.jalletro.looknread.R;
import com.jalletro.looknread.domain.model.Bookmark;
import com.jalletro.looknread.storage.BookmarkRepositoryImpl;
import com.karumi.dexter.DexterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void splashCopiesAndParsesTheSamplesThenOpensTheList() throws Exception {
        Host.start(true);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        Host.settle();

        File folder = new File(Environment.getExternalStorageDirectory(), "Look&Read");
        assertTrue(new File(folder, "sample.txt").exists());
        // the missing phrase audio of the text was synthesized
        assertTrue(new File(folder, "audio/sample.txt").list().length > 0);
        // the comic was parsed and its four bubbles counted
        Bookmark comic = new BookmarkRepositoryImpl().findByPath(new File(folder, "sample.comic").getAbsolutePath());
        assertEquals(4, comic.getTotalAudios());
        assertEquals(splash.getString(R.string.processed), ((TextView) splash.findViewById(R.id.progress_msg)).getText().toString());
        assertTrue(((TextView) splash.findViewById(R.id.copyright)).getText().toString().startsWith("© 20"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        Host.settle();
        RecyclerView list = home.findViewById(R.id.recycler);
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void refusedStoragePermissionClosesTheSplashAfterADialog() throws Exception {
        Host.start(false);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        DexterActivity dexter = Robolectric.buildActivity(DexterActivity.class,
                shadowOf(splash).getNextStartedActivity()).setup().get();
        String[] permissions = {android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
        dexter.onRequestPermissionsResult(42, permissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        Host.settle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(splash.isFinishing());
        for (Intent started; (started = shadowOf(splash).getNextStartedActivity()) != null; ) {
            assertFalse(String.valueOf(started.getComponent()).contains("HomeActivity"));
        }
        assertTrue(!new File(Environment.getExternalStorageDirectory(), "Look&Read").exists());
    }
}
