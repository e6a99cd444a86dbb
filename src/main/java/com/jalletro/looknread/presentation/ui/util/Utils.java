/*
 * Static UI helpers: two alert dialogs that are built and shown at once, a formatter that turns
 * byte counts into readable sizes, and a step that saves a parsed comic's bubble count on its
 * bookmark. onComicFileParsed looks up bookmarks by file path, adds up the bubbles in every frame
 * of every sheet, and writes the total into the first match through the repository.
 */
package com.jalletro.looknread.presentation.ui.util;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.jalletro.comicparser.model.BubbleItem;
import com.jalletro.comicparser.model.Comic;
import com.jalletro.comicparser.model.FrameItem;
import com.jalletro.comicparser.model.SheetItem;
import com.jalletro.looknread.R;
import com.jalletro.looknread.domain.model.Bookmark;
import com.jalletro.looknread.storage.BookmarkRepositoryImpl;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;

public class Utils {

    /**
     * Binary units stored as doubles, each 1024 times the one before, so the divisions below keep
     * their fractions.
     */
    private static final double SPACE_KB = 1024;
    private static final double SPACE_MB = 1024 * SPACE_KB;
    private static final double SPACE_GB = 1024 * SPACE_MB;
    private static final double SPACE_TB = 1024 * SPACE_GB;

    /**
     * The title and message are string resource ids; the negative button only dismisses the
     * dialog, while the positive button runs the caller's listener.
     */
    public static void ShowConfirmDialog(Context context, int title, int message, DialogInterface.OnClickListener listener) {
        AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setIcon(R.drawable.ic_look_n_read)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(android.R.string.ok, listener)
                .create();
        alertDialog.show();
    }

    /**
     * The only button is the positive one, and setCancelable(false) stops back presses and outside
     * taps from closing the dialog.
     */
    public static void ShowTtsErrorDialog(Context context, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.language_error_title)
                .setIcon(R.drawable.ic_look_n_read)
                .setMessage(R.string.language_error_message)
                .setPositiveButton(R.string.acept_title, listener)
                .setCancelable(false)
                .show();
    }

    public static CharSequence showPrettierDiskSize(Context context, long size) {
        // Zero is shown as a message string, not as "0 Byte(s)".
        if (size == 0) {
            return context.getString(R.string.not_generated_audios);
        }

        NumberFormat formatter = new DecimalFormat();
        // At most two decimals are shown, so 1.2345 MB prints as 1.23 MB.
        formatter.setMaximumFractionDigits(2);

        try {
            // Negative sizes also take this branch and print as bytes.
            if (size < SPACE_KB) {
                return formatter.format(size) + " Byte(s)";
            } else if (size < SPACE_MB) {
                // For example, 1536 is below SPACE_MB, and 1536 / 1024 = 1.5 gives "1.5 KB", with
                // the default locale's decimal separator.
                return formatter.format(size / SPACE_KB) + " KB";
            } else if (size < SPACE_GB) {
                return formatter.format(size / SPACE_MB) + " MB";
            } else if (size < SPACE_TB) {
                return formatter.format(size / SPACE_GB) + " GB";
            }
            // There is no unit above TB, so larger sizes stay in TB.
            return formatter.format(size / SPACE_TB) + " TB";
        } catch (Exception ignored) {
            // Any formatting failure falls back to the raw byte count.
            return size + " Byte(s)";
        }
    }

    public static void onComicFileParsed(String filePath, Comic comic){
        BookmarkRepositoryImpl repository = new BookmarkRepositoryImpl();

        List<Bookmark> results = repository.searchBy(filePath);
        // With no bookmark for this path, nothing is changed.
        if(results.isEmpty()){
            return;
        }
        // The total audio count is the number of bubbles across all sheets and frames
        long totalBubbles = 0;
        List<SheetItem> sheets = comic.getSheet();
        // A null list at any level counts as zero bubbles. For example, frames holding 3, 0 and 2
        // bubbles give a total of 5.
        if (sheets != null) {
            for (SheetItem sheet : sheets) {
                List<FrameItem> frames = sheet.getFrame();
                if (frames != null) {
                    for (FrameItem frame : frames) {
                        List<BubbleItem> bubbles = frame.getBubble();
                        if (bubbles != null) {
                            totalBubbles += bubbles.size();
                        }
                    }
                }
            }
        }

        // Only the first match is updated; any other bookmarks for the same path keep their old
        // count.
        Bookmark bookmark = results.get(0);
        bookmark.setTotalAudios(totalBubbles);
        repository.insertOrUpdate(bookmark);
    }
}
