/*
 * Opens a .comic zip archive and builds a Comic model from it. The comic.xml entry becomes JSON,
 * and jpg and png entries become WEBP Base64 strings; both are cached in SharedPreferences by the
 * archive's path, so later opens skip the conversion. Gson then maps the JSON, and each sheet's
 * src that names an image entry is replaced with that image's Base64 data. The other private
 * helpers detect a text file's charset, read the file in that charset, and write text to a file.
 */
package com.jalletro.comicparser;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import com.jalletro.comicparser.model.Comic;
import com.jalletro.comicparser.model.Response;
import com.jalletro.comicparser.model.SheetItem;
import com.google.gson.Gson;
import com.ibm.icu.text.CharsetDetector;
import com.ibm.icu.text.CharsetMatch;

import fr.arnaudguyon.xmltojsonlib.XmlToJson;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ComicParser {
    private static String COMIC_FILE_NAME = "comic.xml";
    private final Context context;

    public ComicParser(Context context) {
        this.context = context;
    }

    /**
     * Returns null when the archive cannot be opened or parsed, when it has no comic.xml, or when
     * setSource is false. When setSource is false the call still fills the cache.
     */
    public Comic parseComic(String filePath, boolean setSource) {
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(filePath);
            Enumeration<?> entries = zipFile.entries();
            Map<String, String> imagesSource = new HashMap<>();
            String json = "", fileName = zipFile.getName();
            // The name must end in ".comic" in any case, e.g. ".../tale.comic" gives "tale".
            // Otherwise substring throws and null is returned.
            fileName = fileName.substring(fileName.lastIndexOf(File.separator) + 1, fileName.toLowerCase().lastIndexOf(".comic"));
            // Private mode, and the file is named after app_name.
            SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Each entry has its own try, so an unreadable entry is logged and skipped while the
            // rest are still read. The JSON and images are collected first and joined only after
            // the loop, so entry order does not matter.
            while (entries.hasMoreElements()) {
                try {
                    ZipEntry entry = (ZipEntry) entries.nextElement();
                    // Entry names include any folders. Both the comic.xml check and the .jpg/.png
                    // suffix test are case-sensitive, so only a root comic.xml matches and
                    // PAGE1.JPG is skipped.
                    String currentFileName = entry.getName();
                    if (currentFileName.equals(COMIC_FILE_NAME)) {
                        // The cache is keyed by path alone, so a changed archive at the same path
                        // keeps getting the stored JSON until the preferences are cleared.
                        String prevJson = sharedPreferences.getString(filePath, null);
                        if (prevJson == null) {
                            Log.e("time before json", String.valueOf(System.currentTimeMillis()));
                            json = xmlToJson(zipFile.getInputStream(entry));
                            // commit writes to disk before returning, so the JSON stays stored
                            // even if a later entry fails.
                            editor.putString(filePath, json).commit();
                            Log.e("time after json", String.valueOf(System.currentTimeMillis()));
                        } else {
                            Log.e("time before json pref", String.valueOf(System.currentTimeMillis()));
                            json = prevJson;
                            Log.e("parseComic", json);
                            Log.e("time after json pref", String.valueOf(System.currentTimeMillis()));
                        }
                    } else if (currentFileName.endsWith(".jpg") || currentFileName.endsWith(".png")) {
                        // The key is "IMG_" plus the comic's path and the entry name, so comics
                        // with equally named images each keep their own.
                        String imageAsBase64 = sharedPreferences.getString("IMG_" + filePath + "/" + currentFileName, null);
                        if (imageAsBase64 == null) {
                            Log.e("time before img 0", String.valueOf(System.currentTimeMillis()));
                            InputStream inputStream = zipFile.getInputStream(entry);
                            Log.e("time before img 1", String.valueOf(System.currentTimeMillis()));
                            // decodeStream returns null for undecodable data. compress then
                            // throws, the catch below skips just that image, and its stream is
                            // closed with the zip.
                            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                            ByteArrayOutputStream bMapStream = new ByteArrayOutputStream();
                            Log.e("time before img 2", String.valueOf(System.currentTimeMillis()));
                            // Every image, whether jpg or png, is stored as WEBP at quality 100.
                            bitmap.compress(Bitmap.CompressFormat.WEBP, 100, bMapStream);
                            Log.e("time before img 3", String.valueOf(System.currentTimeMillis()));
                            byte[] bitmapBytes = bMapStream.toByteArray();
                            Log.e("time before img 4", String.valueOf(System.currentTimeMillis()));
                            // Base64.DEFAULT wraps lines, so the stored string contains line
                            // breaks that whatever decodes src must accept.
                            String img = Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
                            Log.e("time before img 5", String.valueOf(System.currentTimeMillis()));
                            // Keys are entry names, and a sheet's src must equal one exactly to be
                            // replaced.
                            imagesSource.put(currentFileName, img);
                            Log.e("time before img 6", String.valueOf(System.currentTimeMillis()));
                            inputStream.close();
                            Log.e("time after img", String.valueOf(System.currentTimeMillis()));
                            editor.putString("IMG_" + filePath + "/" + currentFileName, img).commit();
                        } else
                            imagesSource.put(currentFileName, imageAsBase64);
                    }
                } catch (Exception ex) {
                    Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                }
            }

            if (!json.isEmpty() && setSource) {
                // Response wraps the JSON's document root, matching the /document paths that
                // xmlToJson shapes. A sheet whose src has no matching image keeps its original
                // value and is only logged.
                Comic comic = new Gson().fromJson(json, Response.class).getDocument();
                for (SheetItem si : comic.getSheet()) {
                    String currentSrc = si.getSrc();
                    if (imagesSource.containsKey(currentSrc))
                        si.setSrc(imagesSource.get(currentSrc));
                    else
                        Log.e("MY_DEBUG", "File: " + currentSrc + " --> Not found");
                }
                return comic;
            }
        } catch (Exception ex) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
        } finally {
            try {
                if (zipFile != null)
                    zipFile.close();
            } catch (Exception ex) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
            }
        }
        return null;
    }

    private String xmlToJson(InputStream in) throws IOException {
        // These paths shape the JSON for the Gson model. forceList keeps single sheet, frame,
        // wait and bubble elements as arrays, setContentName names element text "value" or
        // "text", and forceInteger makes coordinates numbers.
        XmlToJson xmlToJson = new XmlToJson.Builder(in, null)
                .forceList("/document/sheet")
                .forceList("/document/sheet/frame")
                .forceList("/document/sheet/frame/wait")
                .forceList("/document/sheet/frame/bubble")
                .forceList("/document/sheet/frame/bubble/wait")
                .forceObject("/document/sheet/frame/bubble/text/EN")
                .forceObject("/document/sheet/frame/bubble/text/ES")
                .setContentName("/document/sheet/frame/coordinates/point/x", "value")
                .setContentName("/document/sheet/frame/coordinates/point/y", "value")
                .setContentName("/document/sheet/frame/bubble/coordinates/point/x", "value")
                .setContentName("/document/sheet/frame/bubble/coordinates/point/y", "value")
                .setContentName("/document/sheet/frame/bubble/text/EN", "text")
                .setContentName("/document/sheet/frame/bubble/text/ES", "text")
                .forceIntegerForPath("/document/sheet/frame/coordinates/point/x")
                .forceIntegerForPath("/document/sheet/frame/coordinates/point/y")
                .forceIntegerForPath("/document/sheet/frame/bubble/coordinates/point/x")
                .forceIntegerForPath("/document/sheet/frame/bubble/coordinates/point/y")
                .build();
        // Closes the caller's stream once the JSON is built, so the stream cannot be read again.
        in.close();
        return xmlToJson.toString();
    }

    /**
     * Converts with default rules only, without the list, object, content-name and integer paths
     * above, so its JSON can differ in shape from the stream version's.
     */
    private String xmlToJson(String xml) {
        XmlToJson xmlToJson = new XmlToJson.Builder(xml).build();
        return xmlToJson.toString();
    }

    /**
     * Returns the text with each line ending in "\n", including the last line. When opening or
     * reading fails, it returns what was read so far, often empty. Errors are logged, not thrown.
     */
    private String readFile(String filePath) {
        InputStream inputStream = null;
        BufferedReader bufferedReader = null;
        StringBuffer buffer = new StringBuffer();
        try {
            String encoding = getEncoding(filePath);
            inputStream = new FileInputStream(new File(filePath));

            bufferedReader = new BufferedReader(new InputStreamReader(inputStream, encoding));
            String line;
            while ((line = bufferedReader.readLine()) != null)
                buffer.append(line + "\n");
            Log.e("TEXT: ", buffer.toString());
            bufferedReader.close();
            bufferedReader = null;
            inputStream.close();
            inputStream = null;
        } catch (Exception ex) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
        } finally {
            try {
                if (inputStream != null)
                    inputStream.close();
                if (bufferedReader != null)
                    bufferedReader.close();
            } catch (Exception ex) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
            }
        }
        return buffer.toString();
    }

    /**
     * Reads the whole file into memory for ICU's detector. A match with confidence above 50 of 100
     * names the charset; no match or a weaker one falls back to ISO-8859-1, which decodes any byte
     * sequence.
     */
    private String getEncoding(String filePathName) throws IOException {
        File file = new File(filePathName);
        FileInputStream fis = new FileInputStream(file.getPath());
        byte[] buf = new byte[(int) file.length()];
        fis.read(buf);
        String encoding = null;
        CharsetDetector detector = new CharsetDetector();
        detector.setText(buf);
        CharsetMatch cm = detector.detect();
        if (cm != null) {
            if (cm.getConfidence() > 50) {
                encoding = cm.getName();
            }
        }
        if (encoding == null)
            return "ISO-8859-1";
        return encoding;
    }

    /**
     * Overwrites destinationFile with text encoded in the platform default charset; failures
     * propagate to the caller.
     */
    private void writeToFile(String text, String destinationFile) throws Exception {
        Log.e("destFileName", destinationFile);
        OutputStream outputStream = new FileOutputStream(destinationFile);
        outputStream.write(text.getBytes());
        outputStream.flush();
        outputStream.close();
    }
}
