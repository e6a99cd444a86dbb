/*
 * Lets another screen open, create or pick a file, and returns the file's text, path and type
 * through the activity result. onCreate reads the requested action from the launching intent. The
 * open action classifies and reads the given path at once, and the create action writes the given
 * text as a new UTF-8 .txt file in the public Downloads directory. Otherwise the user chooses
 * internal storage or SD card and browses with a file chooser fragment. Text is decoded with an
 * encoding guessed by ICU charset detection, and results pass through the private setResult
 * helper, which finishes the activity so that the first result set wins.
 */
package com.app.filepicker;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ibm.icu.text.CharsetDetector;
import com.ibm.icu.text.CharsetMatch;

import id.zelory.compressor.FileUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FilePickerActivity extends AppCompatActivity {

    /**
     * Values for ACTION_PARAM; when the extra is missing the action defaults to
     * SELECT_FILE_ACTION, which matches neither branch in onCreate and so leaves the storage
     * chooser on screen.
     */
    public static final int SELECT_FILE_ACTION = 1;
    public static final int OPEN_FILE_ACTION = 2;
    public static final int CREATE_FILE_ACTION = 3;

    /**
     * Extra keys shared by request and result: TEXT_PARAM carries the text to write in a create
     * request and the file contents in a returned result.
     */
    public static final String ACTION_PARAM = "ACTION_PARAM";
    public static final String FILE_PATH_PARAM = "FILE_PATH_PARAM";
    public static final String TEXT_PARAM = "TEXT_PARAM";
    public static final String FILE_TYPE_PARAM = "FILE_TYPE_PARAM";

    public static final String ERROR_PARAM = "ERROR_PARAM";

    public static final int RESULT_OK = -1;
    public static final int RESULT_ERROR = 1;

    /**
     * Only results arriving with this request code and RESULT_OK are handled in onActivityResult;
     * any other result closes the activity.
     */
    public static final int PICK_FILE_REQUEST = 11;

    private FrameLayout fragment;
    private LinearLayout storageContainer;
    private RelativeLayout btnInternal, btnSdcard;
    /**
     * One builder is shared by both storage buttons; each click changes its initial directory
     * before building a new fragment.
     */
    private FileChooser.Builder builder;

    /**
     * Loaded from a resource array; index 0 is used by the SD card button and index 1 by the
     * internal button, so the array needs at least two entries.
     */
    private String[] storageDirs;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.file_picker_activity);
        super.onCreate(savedInstanceState);

        fragment = (FrameLayout) findViewById(R.id.file_chooser_fragment_container_framelayout);

        storageContainer = (LinearLayout) findViewById(R.id.storage_container);
        btnInternal = (RelativeLayout) findViewById(R.id.internal_container);
        btnSdcard = (RelativeLayout) findViewById(R.id.sdcard_container);

        if (getIntent() != null && getIntent().getExtras() != null) {

            int action = getIntent().getIntExtra(ACTION_PARAM, SELECT_FILE_ACTION);

            if (action == OPEN_FILE_ACTION) {
                String filePath = getIntent().getStringExtra(FILE_PATH_PARAM);
                Uri fileUri = Uri.parse(filePath);
                String text = null;
                try{
                    TypeFile typeFile = getTypeFile(filePath);
                    // Only .comic and .txt paths succeed here; any other suffix returns
                    // RESULT_ERROR with no extras, and comic files return just the path and type,
                    // without text.
                    if(!typeFile.equals(TypeFile.OTHER_FILE)) {
                        if (typeFile.equals(TypeFile.TEXT_FILE))
                            text = readFile(filePath);
                        setResult(RESULT_OK, text, filePath, typeFile.value());
                    }else{
                        setResult(RESULT_ERROR, null, null, null);
                    }
                    finish();
                }catch (Exception e){
                    e.printStackTrace();
                }
            } else if (action == CREATE_FILE_ACTION) {
                String text = getIntent().getStringExtra(TEXT_PARAM);
                // file name is built from the first word of the text
                int spaceIndex = text.indexOf(" ");
                String firstWord = spaceIndex >= 0 ? text.substring(0, spaceIndex) : text;
                // Replacing separators keeps the word from naming a subdirectory, so "a/b" becomes
                // "a_b".
                firstWord = firstWord.replace(File.separatorChar, '_').replace('/', '_');
                String fileName = firstWord + new Date().getTime() + ".txt";
                String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + File.separator + fileName;

                File textFile = new File(filePath);
                PrintStream ps = null;
                try {
                    // Autoflush is off, and close flushes the UTF-8 bytes to the file.
                    ps = new PrintStream(new FileOutputStream(textFile), false, "UTF-8") ;
                    ps.print(text);
                    ps.close();
                } catch (Exception ex) {
                    Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
                    // the text was not written, so the picker ends with RESULT_ERROR and no path
                    setResult(RESULT_ERROR, null, null, null);
                }
                // On success the written text itself is returned rather than reread from disk;
                // after a write failure the helper's isFinishing check skips this call.
                setResult(RESULT_OK, text, textFile.getPath(), TypeFile.TEXT_FILE.value());
                finish();
            }

        }

        // Unlike the open action, a chooser selection with any suffix is returned with RESULT_OK,
        // so other files come back typed OTHER_FILE with no text.
        builder = new FileChooser.Builder(FileChooser.ChooserType.FILE_CHOOSER, new FileChooser.ChooserListener() {
            @Override
            public void onSelect(String path) {
                TypeFile typeFile = getTypeFile(path);
                String text = null;
                if(typeFile.equals(TypeFile.TEXT_FILE))
                    text = readFile(path);
                setResult(RESULT_OK, text, path, typeFile.value());
            }
        })
                .setMultipleFileSelectionEnabled(false)
                .setFileFormats(getResources().getStringArray(R.array.file_formats))
                .setListItemsTextColor(R.color.colorText)
                .setPreviousDirectoryButtonIcon(R.drawable.ic_prev_dir)
                .setDirectoryIcon(R.drawable.ic_folder)
                .setInitialDirectory(Environment.getExternalStorageDirectory());

        storageDirs = getResources().getStringArray(R.array.storage_dirs);

        btnSdcard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The storage choice is hidden and the container shown before the fragment is
                // added into it.
                storageContainer.setVisibility(View.GONE);
                fragment.setVisibility(View.VISIBLE);

                File sdcard = new File(storageDirs[0]);
                builder.setInitialDirectory(sdcard);
                try {
                    // If build throws because external storage is unavailable, the activity closes
                    // without setting a result, so the caller receives the framework default
                    // RESULT_CANCELED.
                    getSupportFragmentManager().beginTransaction()
                            .add(R.id.file_chooser_fragment_container_framelayout, builder.build())
                            .commit();
                } catch (ExternalStorageNotAvailableException e) {
                    Log.e("FILE_PICKER", e.getMessage());
                    finish();
                }

            }
        });

        btnInternal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                storageContainer.setVisibility(View.GONE);
                fragment.setVisibility(View.VISIBLE);

                File internal = new File(storageDirs[1]);
                builder.setInitialDirectory(internal);
                try {
                    getSupportFragmentManager().beginTransaction()
                            .add(R.id.file_chooser_fragment_container_framelayout, builder.build())
                            .commit();
                } catch (ExternalStorageNotAvailableException e) {
                    Log.e("FILE_PICKER", e.getMessage());
                    finish();
                }

            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == PICK_FILE_REQUEST && resultCode == RESULT_OK) {
            if (data == null) {
                //no data present
                return;
            }

            Log.e("DATA: ", data.getData().toString());
            Uri fileUri = Uri.parse(data.getData().toString());

            try {
                // The picked Uri is resolved to a File so that its path suffix can be classified
                // and its contents read.
                File file = FileUtil.from(this, fileUri);
                TypeFile typeFile = getTypeFile(file.getPath());
                if(!typeFile.equals(TypeFile.OTHER_FILE)) {
                    String text = null;
                    if (typeFile.equals(TypeFile.TEXT_FILE))
                        text = readFile(file.getPath());
                    // The returned path is the picked Uri string, not the path of the resolved
                    // File.
                    setResult(RESULT_OK, text, fileUri.toString(), typeFile.value());
                }else{
                    setResult(RESULT_ERROR, null, null, null);
                }
            } catch (Exception e) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, e);
                setResult(RESULT_ERROR, null, null, null);
            }
        } else {
            finish();
        }

    }

    private String readFileFromUri(Uri uri) {
        StringBuffer stringBuffer = new StringBuffer();
        BufferedReader reader = null;
        InputStream is = null;
        try {
            String encode = getEncoding(uri);
            is = getContentResolver().openInputStream(uri);

            reader = new BufferedReader(new InputStreamReader(is, encode));
            String line;
            if (is != null) {
                while ((line = reader.readLine()) != null) {
                    stringBuffer.append(line + "\n");
                }
                Log.e("TEXT: ", stringBuffer.toString());
            }
            reader.close();
            is.close();

        } catch (Exception e) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, e);
            setResult(RESULT_ERROR, null, null, null);
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (reader != null) {
                    reader.close();
                }

            } catch (Exception e2) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, e2);
            }
        }
        return stringBuffer.toString();
    }

    /**
     * Decodes the file in two passes: the whole file is read once to detect the encoding, then
     * read again line by line. Each line is appended with "\n", so "a\r\nb" becomes "a\nb\n". On
     * failure it sets RESULT_ERROR, which finishes the activity, and returns whatever text was
     * read so far; the caller's later setResult is then skipped.
     */
    private String readFile(String path) {
        StringBuffer stringBuffer = new StringBuffer();
        BufferedReader reader = null;
        InputStream is = null;
        try {
            String encode = getEncoding(path);
            is = new FileInputStream(new File(path));

            reader = new BufferedReader(new InputStreamReader(is, encode));
            String line;
            while ((line = reader.readLine()) != null) {
                stringBuffer.append(line + "\n");
            }
            Log.e("TEXT: ", stringBuffer.toString());
            reader.close();
            is.close();

        } catch (Exception e) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, e);
            setResult(RESULT_ERROR, null, null, null);
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (reader != null) {
                    reader.close();
                }

            } catch (Exception e2) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, e2);
            }
        }
        return stringBuffer.toString();
    }

    /**
     * Returns early once the activity is finishing, so the first result set is kept. Null
     * arguments are left out of the intent, so receivers should check whether each extra is
     * present.
     */
    private void setResult(int resultCode, String data, String filePathExtra, String typeFileExtra) {
        if (isFinishing())
            return;
        Intent i = new Intent();
        if (data != null)
            i.putExtra(TEXT_PARAM, data);
        if (filePathExtra != null)
            i.putExtra(FILE_PATH_PARAM, filePathExtra);
        if (typeFileExtra != null)
            i.putExtra(FILE_TYPE_PARAM, typeFileExtra);

        setResult(resultCode, i);
        finish();
    }

    /**
     * The suffix match ignores case, so "Book.COMIC" gives COMIC_FILE and "notes.md" gives
     * OTHER_FILE.
     */
    private TypeFile getTypeFile(String path){
        TypeFile typeFile = TypeFile.OTHER_FILE;
        if(path.toLowerCase().endsWith(".comic")){
            typeFile = TypeFile.COMIC_FILE;
        }else if (path.toLowerCase().endsWith(".txt")) {
            typeFile = TypeFile.TEXT_FILE;
        }
        return typeFile;
    }

    /**
     * Copies the whole stream into memory 16 KB at a time and passes it to ICU's detector, whose
     * confidence runs from 0 to 100.
     */
    private String getEncoding(Uri uri) throws IOException{
        InputStream is = getContentResolver().openInputStream(uri);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        int reads;
        byte[] buffer = new byte[16384];

        while ((reads = is.read(buffer, 0, buffer.length)) != -1) {
            outputStream.write(buffer, 0, reads);
        }

        outputStream.flush();

        byte[] bbuffer = outputStream.toByteArray();

        CharsetDetector charsetDetector = new CharsetDetector();
        charsetDetector.setText(bbuffer);
        CharsetMatch charsetMatch = charsetDetector.detect();

        String encode = "ISO-8859-1";

        // The check is a strict greater-than: a UTF-8 match at confidence 80 is used, while a
        // match at exactly 50 falls back to ISO-8859-1, which can decode any byte sequence.
        if (charsetMatch != null && charsetMatch.getConfidence() > 50)
            encode = charsetMatch.getName();

        return encode;

    }

    /**
     * The same detection as the Uri version, applied to a local path by opening it through the
     * ContentResolver as a file Uri.
     */
    private String getEncoding(String path) throws IOException{
        File f = new File(path);
        String encode = "ISO-8859-1";
        Uri uri = Uri.fromFile(f);
        InputStream is = getContentResolver().openInputStream(uri);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        int reads;
        byte[] buffer = new byte[16384];

        while ((reads = is.read(buffer, 0, buffer.length)) != -1) {
            outputStream.write(buffer, 0, reads);
        }
        is.close();

        outputStream.flush();

        byte[] bbuffer = outputStream.toByteArray();

        CharsetDetector charsetDetector = new CharsetDetector();
        charsetDetector.setText(bbuffer);
        CharsetMatch charsetMatch = charsetDetector.detect();

        if (charsetMatch != null && charsetMatch.getConfidence() > 50)
            encode = charsetMatch.getName();

        return encode;

    }
}
