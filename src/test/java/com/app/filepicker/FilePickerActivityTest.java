package com.app.filepicker;

import android.content.Intent;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FilePickerActivityTest {

    @Test
    public void openedFileTypeFollowsTheExtensionAndItsTextIsDecodedByItsCharset() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        String words = "El niño comió piña con su señora.";
        File utf8 = write(new File(dir, "NOTE.TXT"), words.getBytes(StandardCharsets.UTF_8));
        Intent result = open(utf8, FilePickerActivity.RESULT_OK);
        assertEquals(TypeFile.TEXT_FILE.value(), result.getStringExtra(FilePickerActivity.FILE_TYPE_PARAM));
        assertEquals(utf8.getPath(), result.getStringExtra(FilePickerActivity.FILE_PATH_PARAM));
        assertEquals(words + "\nEnd\n", result.getStringExtra(FilePickerActivity.TEXT_PARAM));

        File latin = write(new File(dir, "old.txt"), words.getBytes(StandardCharsets.ISO_8859_1));
        assertEquals(words + "\nEnd\n", open(latin, FilePickerActivity.RESULT_OK).getStringExtra(FilePickerActivity.TEXT_PARAM));

        result = open(write(new File(dir, "tale.comic"), new byte[]{80, 75}), FilePickerActivity.RESULT_OK);
        assertEquals(TypeFile.COMIC_FILE.value(), result.getStringExtra(FilePickerActivity.FILE_TYPE_PARAM));
        assertFalse(result.hasExtra(FilePickerActivity.TEXT_PARAM));

        result = open(write(new File(dir, "notes.txt.pdf"), new byte[]{37, 80}), FilePickerActivity.RESULT_ERROR);
        assertNull(result.getExtras());
        // a text that can't be read, such as a bookmark's deleted file, is not returned as read
        assertNull(open(new File(dir, "gone.txt"), FilePickerActivity.RESULT_ERROR).getExtras());
    }

    @Test
    public void createdFileIsNamedFromTheFirstWordAndTheTimeInDownloads() throws Exception {
        long before = System.currentTimeMillis();
        Intent result = create("notes/today are here");
        File file = new File(result.getStringExtra(FilePickerActivity.FILE_PATH_PARAM));
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), file.getParentFile());
        Matcher name = Pattern.compile("notes_today(\\d+)\\.txt").matcher(file.getName());
        assertTrue(file.getName(), name.matches());
        long millis = Long.parseLong(name.group(1));
        assertTrue(before <= millis && millis <= System.currentTimeMillis());
        assertEquals("notes/today are here", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        assertEquals(TypeFile.TEXT_FILE.value(), result.getStringExtra(FilePickerActivity.FILE_TYPE_PARAM));

        // a text without a space names the file whole
        file = new File(create("Hello").getStringExtra(FilePickerActivity.FILE_PATH_PARAM));
        assertTrue(file.getName(), file.getName().matches("Hello\\d+\\.txt") && file.isFile());

        // a Downloads that takes no new file (here /proc) gives an error, not an unwritten path
        File downloads = file.getParentFile();
        for (File f : downloads.listFiles())
            f.delete();
        assertTrue(downloads.delete());
        Files.createSymbolicLink(downloads.toPath(), Paths.get("/proc"));
        assertNull(run(new Intent().putExtra(FilePickerActivity.ACTION_PARAM, FilePickerActivity.CREATE_FILE_ACTION)
                .putExtra(FilePickerActivity.TEXT_PARAM, "Hello"), FilePickerActivity.RESULT_ERROR).getExtras());
    }

    private static File write(File file, byte[] firstLine) throws Exception {
        byte[] end = "\r\nEnd".getBytes(StandardCharsets.US_ASCII);
        byte[] bytes = new byte[firstLine.length + end.length];
        System.arraycopy(firstLine, 0, bytes, 0, firstLine.length);
        System.arraycopy(end, 0, bytes, firstLine.length, end.length);
        Files.write(file.toPath(), bytes);
        return file;
    }

    private static Intent open(File file, int resultCode) {
        return run(new Intent().putExtra(FilePickerActivity.ACTION_PARAM, FilePickerActivity.OPEN_FILE_ACTION)
                .putExtra(FilePickerActivity.FILE_PATH_PARAM, file.getPath()), resultCode);
    }

    private static Intent create(String text) {
        return run(new Intent().putExtra(FilePickerActivity.ACTION_PARAM, FilePickerActivity.CREATE_FILE_ACTION)
                .putExtra(FilePickerActivity.TEXT_PARAM, text), FilePickerActivity.RESULT_OK);
    }

    private static Intent run(Intent intent, int resultCode) {
        FilePickerActivity picker = Robolectric.buildActivity(FilePickerActivity.class, intent).setup().get();
        assertTrue(picker.isFinishing());
        assertEquals(resultCode, shadowOf(picker).getResultCode());
        return shadowOf(picker).getResultIntent();
    }
}
