package com.jalletro.looknread.presentation.ui.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalletro.looknread.R;

import java.util.Calendar;

/**
 * Fragment for about information.
 */
public class AboutFragment extends Fragment {

    TextView version;

    TextView copyright;

    public static AboutFragment createInstance() {
        return new AboutFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about, container, false);
        version = (TextView) view.findViewById(R.id.app_version);
        copyright = (TextView) view.findViewById(R.id.copyright);

        init();

        return view;
    }

    private void init() {
        version.setText("1.3.3");
        // The year comes from the device clock in the default time zone each time the view is
        // created. The three parts are joined with no separator, so any spacing must be inside the
        // two string resources.
        copyright.setText(getString(R.string.copyright_name) + String.valueOf(Calendar.getInstance().get(Calendar.YEAR)) + getString(R.string.copyright_message));
    }
}
