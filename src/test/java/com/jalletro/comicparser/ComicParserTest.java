package com.jalletro.comicparser;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.jalletro.comicparser.model.BubbleItem;
import com.jalletro.comicparser.model.Comic;
import com.jalletro.comicparser.model.FrameItem;
import com.jalletro.comicparser.model.PointItem;
import com.jalletro.comicparser.model.SheetItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class ComicParserTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ComicParser parser = new ComicParser(app);

    private String sample() throws Exception {
        File file = new File(app.getCacheDir(), "sample.comic");
        try (InputStream in = app.getAssets().open("default/sample.comic");
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        return file.getPath();
    }

    private static List<Integer> points(List<PointItem> points) {
        List<Integer> xy = new ArrayList<>();
        for (PointItem point : points) {
            xy.add(point.getX());
            xy.add(point.getY());
        }
        return xy;
    }

    private static void assertTexts(Comic comic) {
        List<String> texts = new ArrayList<>();
        for (FrameItem frame : comic.getSheet().get(0).getFrame()) {
            for (BubbleItem bubble : frame.getBubble()) {
                texts.add(bubble.getText().getEN().getText() + "|" + bubble.getText().getES().getText());
            }
        }
        assertEquals(Arrays.asList("Hello there.|Hola a todos.", "It is a sunny day.|Hace un día soleado.",
                "Let us go to the park.|Vamos al parque.", "See you soon.|Hasta pronto."), texts);
    }

    @Test
    public void sampleComicGivesItsFramesBubblesPointsTextsAndTheSheetAsBase64() throws Exception {
        String path = sample();
        Comic comic = parser.parseComic(path, true);

        assertEquals(1, comic.getSheet().size());
        SheetItem sheet = comic.getSheet().get(0);
        assertEquals(2, sheet.getFrame().size());
        assertEquals(Arrays.asList(200, 0, 400, 0, 400, 300, 200, 300),
                points(sheet.getFrame().get(1).getCoordinates().getPoint()));
        BubbleItem bubble = sheet.getFrame().get(0).getBubble().get(1);
        assertEquals(Arrays.asList(10, 200, 190, 200, 190, 290, 10, 290),
                points(bubble.getCoordinates().getPoint()));
        assertTexts(comic);
        byte[] image = Base64.decode(sheet.getSrc(), Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
        assertEquals(400, bitmap.getWidth());
        assertEquals(300, bitmap.getHeight());

        // The reading screen parses it again: the JSON and image come from the cache.
        Comic again = parser.parseComic(path, true);
        assertEquals(sheet.getSrc(), again.getSheet().get(0).getSrc());
        assertTexts(again);

        // Another comic of the same name and image name, in another folder, gets its own sheet
        File other = new File(app.getCacheDir(), "other/sample.comic");
        other.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(other))) {
            zip.putNextEntry(new ZipEntry("comic.xml"));
            zip.write("<document><sheet src=\"sample_p1.png\"/></document>".getBytes("UTF-8"));
            zip.putNextEntry(new ZipEntry("sample_p1.png"));
            ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "png", zip);
        }
        SheetItem otherSheet = parser.parseComic(other.getPath(), true).getSheet().get(0);
        assertNull(otherSheet.getFrame());
        image = Base64.decode(otherSheet.getSrc(), Base64.DEFAULT);
        assertEquals(20, BitmapFactory.decodeByteArray(image, 0, image.length).getWidth());
    }

    @Test
    public void badFilesGiveNull() throws Exception {
        File notZip = new File(app.getCacheDir(), "notes.comic");
        try (OutputStream out = new FileOutputStream(notZip)) {
            out.write("<document/>".getBytes("UTF-8"));
        }
        assertNull(parser.parseComic(notZip.getPath(), true));

        File noXml = new File(app.getCacheDir(), "empty.comic");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(noXml))) {
            zip.putNextEntry(new ZipEntry("readme.txt"));
            zip.write("no comic.xml here".getBytes("UTF-8"));
            zip.closeEntry();
        }
        assertNull(parser.parseComic(noXml.getPath(), true));
    }
}
