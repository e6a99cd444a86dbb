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
import com.jalletro.looknread.MainApp;
import com.jalletro.looknread.R;
import com.jalletro.looknread.domain.executor.ThreadExecutor;
import com.jalletro.looknread.domain.interactor.ParseFileListInteractor;
import com.jalletro.looknread.domain.interactor.imp.ParseFileListInteractorImpl;
import com.jalletro.looknread.domain.model.Bookmark;
import com.jalletro.looknread.domain.model.Setting;
import com.jalletro.looknread.presentation.ui.listener.FileProcessListener;
import com.jalletro.looknread.storage.BookmarkRepositoryImpl;
import com.jalletro.looknread.threading.MainThreadImpl;
import com.karumi.dexter.DexterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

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
    public void synthesizeModeReportsTheFolderParsedWhateverItsComicsHold() throws Exception {
        Host.start(true);
        MainApp.setModeSetting(Setting.SYNTHESIZE_MODE_VALUE);
        File audio = new File(Environment.getExternalStorageDirectory(), "Look&Read/audio");
        audio.mkdirs();
        File folder = new File(Environment.getExternalStorageDirectory(), "comics");
        folder.mkdirs();
        // One the parser cannot read, one in capitals that opens with a sheet without frames, and
        // one whose last frame has no bubbles.
        new FileOutputStream(new File(folder, "broken.comic")).close();
        comic(new File(folder, "TALE.COMIC"), "<sheet src=\"p0.png\"/><sheet src=\"p1.png\">"
                + "<frame><bubble><text><EN>Hello there.</EN><ES>Hola.</ES></text></bubble></frame></sheet>");
        comic(new File(folder, "silent.comic"), "<sheet src=\"p1.png\"><frame><bubble><text><EN>Hello there.</EN><ES>Hola.</ES></text></bubble></frame>"
                + "<frame><coordinates><point x=\"0\" y=\"0\"/><point x=\"9\" y=\"9\"/></coordinates></frame></sheet>");

        final List<Integer> parsed = new ArrayList<>();
        new ParseFileListInteractorImpl(ThreadExecutor.getInstance(), MainThreadImpl.getInstance(), new ParseFileListInteractor.Callback() {
            @Override
            public void onFileListParsed(Integer mode) {
                parsed.add(mode);
            }

            @Override
            public void onFileStartedSynth(String fileName) {
            }

            @Override
            public void onFileFinishedSynth(String path, long size) {
            }
        }, folder, new FileProcessListener() {
            @Override
            public void onInit(String fileName) {
            }
        }).execute();
        Host.settle();

        assertEquals(Arrays.asList(Setting.SYNTHESIZE_MODE_VALUE), parsed);
        assertTrue(new File(audio, "silent.comic/0_0_0,0.wav").length() > 0);
        // the capitals comic is read as a comic, past its sheet without frames, not as a text
        assertTrue(new File(audio, "TALE.COMIC/1_0_0,0.wav").length() > 0);
        assertFalse(new File(audio, "TALE.COMIC/0,0.wav").exists());
    }

    private static void comic(File file, String sheets) throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("comic.xml"));
            zip.write(("<document>" + sheets + "</document>").getBytes("UTF-8"));
            zip.closeEntry();
        }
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
