/*
 * Feeds a list widget with rows that pair the label in keys with the millisecond value in values
 * at the same index, inflating a fresh duration_bubble row for each position and showing the value
 * as seconds and milliseconds in a BubbleTextView.
 */
package com.jalletro.looknread.presentation.ui.util.bubble;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalletro.looknread.R;

import java.util.List;

/**
 * Adaptador para mostrar duraciones.
 */

public class DurationAdapter extends BaseAdapter {
    private final List<String> keys;
    private final List<Integer> values;

    public DurationAdapter(List<String> keys, List<Integer> values) {
        this.keys = keys;
        this.values = values;
    }

    @Override
    public int getCount() {
        // The row count comes from values alone, so keys must hold at least as many entries.
        return this.values.size();
    }

    @Override
    public Object getItem(int pos) {
        return this.values.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        return 0;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {

        View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.duration_bubble, parent,
                false);

        TextView tvTitle = (TextView) rowView.findViewById(R.id.tvText);
        BubbleTextView tvDuration = (BubbleTextView) rowView.findViewById(R.id.btvDuration);

        tvTitle.setText(keys.get(pos));

        int value = values.get(pos);
        int seconds = value / 1000;
        int milis = value % 1000;

        // For example 1500 gives "1s 500ms", 2000 gives "2s", 40 gives "40ms", and 0 leaves the
        // text empty.
        String durationText = "";
        if (seconds > 0) durationText += (seconds + "s");
        if (milis > 0) durationText += ((seconds>0? " " : "") + milis + "ms");
        tvDuration.setText(durationText);

        return rowView;
    }
}
