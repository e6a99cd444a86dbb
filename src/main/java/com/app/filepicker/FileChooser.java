package com.app.filepicker;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Fragment that lists one folder: a row that goes up to the parent folder (when there is one),
 * the sub-folders and the files whose names end in one of the formats. Tapping a folder opens it,
 * tapping a file hands its path to the ChooserListener.
 */
public class FileChooser extends Fragment {

    public enum ChooserType {
        FILE_CHOOSER
    }

    public interface ChooserListener {
        void onSelect(String path);
    }

    private static final String ARG_DIRECTORY = "directory";
    private static final String ARG_FORMATS = "formats";
    private static final String ARG_TEXT_COLOR = "textColor";
    private static final String ARG_PREV_DIR_ICON = "prevDirIcon";
    private static final String ARG_DIR_ICON = "dirIcon";

    private ChooserListener listener;
    private File currentDir;
    private ArrayAdapter<Item> adapter;

    public static class Builder {

        private final ChooserListener listener;
        private String[] fileFormats = new String[0];
        private int textColorRes;
        private int prevDirIconRes;
        private int dirIconRes;
        private File initialDirectory;

        public Builder(ChooserType type, ChooserListener listener) {
            this.listener = listener;
        }

        /** Only single selection: the listener takes one path. */
        public Builder setMultipleFileSelectionEnabled(boolean enabled) {
            if (enabled)
                throw new UnsupportedOperationException("multiple file selection is not supported");
            return this;
        }

        public Builder setFileFormats(String[] fileFormats) {
            this.fileFormats = fileFormats;
            return this;
        }

        /** A color resource id. */
        public Builder setListItemsTextColor(int textColorRes) {
            this.textColorRes = textColorRes;
            return this;
        }

        public Builder setPreviousDirectoryButtonIcon(int iconRes) {
            this.prevDirIconRes = iconRes;
            return this;
        }

        public Builder setDirectoryIcon(int iconRes) {
            this.dirIconRes = iconRes;
            return this;
        }

        public Builder setInitialDirectory(File directory) {
            this.initialDirectory = directory;
            return this;
        }

        public Fragment build() throws ExternalStorageNotAvailableException {
            if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
                throw new ExternalStorageNotAvailableException("External storage is not available");

            File dir = initialDirectory != null ? initialDirectory : Environment.getExternalStorageDirectory();
            Bundle args = new Bundle();
            args.putString(ARG_DIRECTORY, dir.getAbsolutePath());
            args.putStringArray(ARG_FORMATS, fileFormats);
            args.putInt(ARG_TEXT_COLOR, textColorRes);
            args.putInt(ARG_PREV_DIR_ICON, prevDirIconRes);
            args.putInt(ARG_DIR_ICON, dirIconRes);

            FileChooser chooser = new FileChooser();
            chooser.setArguments(args);
            chooser.listener = listener;
            return chooser;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // keeps the listener across configuration changes
        setRetainInstance(true);
        if (currentDir == null)
            currentDir = new File(getArguments().getString(ARG_DIRECTORY));
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.file_chooser_fragment, container, false);
        ListView list = (ListView) view.findViewById(R.id.file_chooser_list);

        adapter = new ArrayAdapter<Item>(getContext(), R.layout.file_chooser_item, new ArrayList<Item>()) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                View row = convertView != null ? convertView
                        : LayoutInflater.from(getContext()).inflate(R.layout.file_chooser_item, parent, false);
                Item item = getItem(position);
                ImageView icon = (ImageView) row.findViewById(R.id.file_chooser_item_icon);
                TextView name = (TextView) row.findViewById(R.id.file_chooser_item_name);
                icon.setImageDrawable(item.getIcon());
                name.setText(position == 0 && isParentRow() ? ".." : item.getName());
                if (item.getTextColorRes() != 0)
                    name.setTextColor(ContextCompat.getColor(getContext(), item.getTextColorRes()));
                return row;
            }
        };
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Item item = adapter.getItem(position);
                // The first row goes up even when the parent folder cannot be read as one.
                if (item.isDirectory() || (position == 0 && isParentRow())) {
                    currentDir = item;
                    showDirectory();
                } else if (listener != null) {
                    listener.onSelect(item.getAbsolutePath());
                }
            }
        });
        showDirectory();
        return view;
    }

    /** True when the first row of the list goes up to the parent folder. */
    private boolean isParentRow() {
        return currentDir.getParentFile() != null;
    }

    private void showDirectory() {
        Context context = getContext();
        Bundle args = getArguments();
        int textColor = args.getInt(ARG_TEXT_COLOR);
        int dirIconRes = args.getInt(ARG_DIR_ICON);
        int prevIconRes = args.getInt(ARG_PREV_DIR_ICON);
        String[] formats = args.getStringArray(ARG_FORMATS);

        List<Item> items = new ArrayList<>();
        File[] files = currentDir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory())
                    items.add(new Item(f.getAbsolutePath(), drawable(context, dirIconRes), textColor));
                else if (f.isFile() && hasFormat(f.getName(), formats))
                    items.add(new Item(f.getAbsolutePath(), null, textColor));
            }
        }
        Collections.sort(items);

        File parent = currentDir.getParentFile();
        if (parent != null)
            items.add(0, new Item(parent.getAbsolutePath(), drawable(context, prevIconRes), textColor));

        adapter.clear();
        adapter.addAll(items);
    }

    private static boolean hasFormat(String name, String[] formats) {
        if (formats == null || formats.length == 0)
            return true;
        String lower = name.toLowerCase();
        for (String format : formats) {
            if (lower.endsWith(format.toLowerCase()))
                return true;
        }
        return false;
    }

    private static android.graphics.drawable.Drawable drawable(Context context, int res) {
        return res != 0 ? ContextCompat.getDrawable(context, res) : null;
    }
}
