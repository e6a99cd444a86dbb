/*
 * Settings screen that loads the Setting held by MainApp into seek bars, checkboxes, switches and
 * a radio group, and writes a new Setting back through MainApp when the user changes something.
 * The canUpdateSettings flag is false while init fills the widgets, so most listener calls fired
 * by that loading do not save anything. Two listener objects serve several widgets and tell them
 * apart by view id; both end in updateReadingSettings, which snapshots every widget into a fresh
 * Setting. The committed final-symbol selection is kept in the checked array, and the custom
 * symbol is kept as the text of tvFinalSymbolsAdd. Turning on a face-detection switch first asks
 * for the camera permission through Dexter, and the reading effect goes through its own radio
 * listener that edits MainApp's setting in place.
 */
package com.jalletro.looknread.presentation.ui.fragment;

import android.Manifest;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalletro.looknread.MainApp;
import com.jalletro.looknread.R;
import com.jalletro.looknread.domain.model.Setting;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

/**
 * Built through createInstance; every widget field is bound in onCreateView and stays null until
 * that has run, so the listeners and dialogs below must not fire before it.
 */
public class SettingFragment extends Fragment {

    DiscreteSeekBar seekBarVelocity;
    TextView tvVelocity;
    DiscreteSeekBar seekBarPitch;
    TextView tvPitch;
    AppCompatCheckBox chbWords;
    RelativeLayout wordsContainer;
    DiscreteSeekBar seekBarMaxWord;
    TextView tvMaxWord;
    AppCompatCheckBox chbFinalSymbols;
    RelativeLayout finalSymbolsContainer;
    TextView tvFinalSymbols;
    AppCompatCheckBox chbFinalSymbolsAdd;
    RelativeLayout finalSymbolsAddContainer;
    TextView tvFinalSymbolsAdd;
    AppCompatCheckBox chbUppercase;
    AppCompatCheckBox chbSaveBookmark;
    LinearLayout faceDetectionContainer;
    SwitchCompat playWithFaceDetection;
    SwitchCompat pauseWithFaceDetection;
    RadioGroup rgpEffects;
    AppCompatCheckBox chbPause;
    /**
     * Stays false while initValues pushes stored values into the widgets; it becomes true partway
     * through initValues, so only the calls after that point can save.
     */
    private boolean canUpdateSettings = false;
    /**
     * Shared by the three seek bars: every step updates the matching label, but a save happens
     * only when the user lets go of the bar, so one drag gives one save rather than one per step.
     */
    private DiscreteSeekBar.OnProgressChangeListener listener = new DiscreteSeekBar.OnProgressChangeListener() {
        @Override
        public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
            // The bar is picked by view id, so a new bar needs both a branch here and a call in
            // initListeners.
            if (seekBar.getId() == R.id.seek_bar_velocity) {
                tvVelocity.setText(String.valueOf(value));
            } else if (seekBar.getId() == R.id.seek_bar_pitch) {
                tvPitch.setText(String.valueOf(value));
            } else if (seekBar.getId() == R.id.seek_bar_max_words) {
                tvMaxWord.setText(String.valueOf(value));
            }
        }

        @Override
        public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
            // Saves are held back until initialisation has finished.
            if (canUpdateSettings) {
                updateReadingSettings();
            }
        }
    };
    /**
     * Display values of the final symbols, read from resources in init; index i here, in
     * symbolTitles and in checked all refer to the same symbol.
     */
    String[] symbolList;
    String[] symbolTitles;
    /**
     * Committed selection of final symbols; replaced only when the choice dialog is confirmed with
     * at least one symbol, and read by updateReadingSettings.
     */
    boolean[] checked;
    /**
     * Shared by the option checkboxes and both face-detection switches; the first branches adjust
     * visibility or start a permission check, and the final test decides whether to save.
     */
    private CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(final CompoundButton button, final boolean isChecked) {

            if (button.getId() == R.id.chb_words) {
                wordsContainer.setVisibility(button.isChecked() ? View.VISIBLE : View.GONE);
            } else if (button.getId() == R.id.chb_final_symbols) {
                finalSymbolsContainer.setVisibility(button.isChecked() ? View.VISIBLE : View.GONE);
            } else if (button.getId() == R.id.chb_final_symbol_add) {
                finalSymbolsAddContainer.setVisibility(button.isChecked() ? View.VISIBLE : View.GONE);
                // Unchecking the custom-symbol box saves at once, without the canUpdateSettings
                // guard; checking it only reveals its container, and the save comes later when a
                // symbol is entered in the dialog.
                if (!button.isChecked()) {
                    updateReadingSettings();
                }
            } else if (button.getId() == R.id.play_face_detection_switch || button.getId() == R.id.pause_face_detection_switch) {
                // Switching face detection on returns before the save below, so the setting is
                // stored only after the permission answer; switching it off falls through and
                // saves like any other checkbox.
                if (isChecked) {
                    checkCameraPermission(button);
                    return;
                }
            }
            // The custom-symbol box is excluded because its own branch has already saved on
            // uncheck, and checking it alone must not save.
            if (canUpdateSettings && button.getId() != R.id.chb_final_symbol_add) {
                updateReadingSettings();

            }
        }

        // Requests the camera permission for the given switch and settles its state from the
        // answer.
        private void checkCameraPermission(final CompoundButton button) {
            Dexter.withActivity(getActivity()).withPermission(Manifest.permission.CAMERA).withListener(new PermissionListener() {
                @Override
                public void onPermissionGranted(PermissionGrantedResponse permissionGrantedResponse) {
                    // The switch is already on, so setChecked(true) causes no new change event;
                    // the save happens here only once initialisation has finished.
                    if (canUpdateSettings) {
                        button.setChecked(true);
                        updateReadingSettings();
                    }

                }

                @Override
                public void onPermissionDenied(PermissionDeniedResponse permissionDeniedResponse) {
                    // Unchecking fires checkListener again with isChecked false, which falls
                    // through to the common save, so a denial is stored as the switch being off.
                    button.setChecked(false);

                }

                @Override
                public void onPermissionRationaleShouldBeShown(PermissionRequest permissionRequest, PermissionToken permissionToken) {
                    // The request continues without showing any explanation to the user.
                    permissionToken.continuePermissionRequest();
                }
            }).check();
        }
    };

    public static SettingFragment createInstance() {
        return new SettingFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with attachToRoot false, since the fragment machinery attaches the returned
        // view itself.
        View view = inflater.inflate(R.layout.fragment_setting, container, false);
        seekBarVelocity = (DiscreteSeekBar) view.findViewById(R.id.seek_bar_velocity);
        tvVelocity = (TextView) view.findViewById(R.id.tv_velocity);
        seekBarPitch = (DiscreteSeekBar) view.findViewById(R.id.seek_bar_pitch);
        tvPitch = (TextView) view.findViewById(R.id.tv_pitch);
        chbWords = (AppCompatCheckBox) view.findViewById(R.id.chb_words);
        wordsContainer = (RelativeLayout) view.findViewById(R.id.words_container);
        seekBarMaxWord = (DiscreteSeekBar) view.findViewById(R.id.seek_bar_max_words);
        tvMaxWord = (TextView) view.findViewById(R.id.tv_max_words);
        chbFinalSymbols = (AppCompatCheckBox) view.findViewById(R.id.chb_final_symbols);
        finalSymbolsContainer = (RelativeLayout) view.findViewById(R.id.final_symbols_container);
        tvFinalSymbols = (TextView) view.findViewById(R.id.tv_final_symbol);
        chbFinalSymbolsAdd = (AppCompatCheckBox) view.findViewById(R.id.chb_final_symbol_add);
        finalSymbolsAddContainer = (RelativeLayout) view.findViewById(R.id.final_symbols_add_container);
        tvFinalSymbolsAdd = (TextView) view.findViewById(R.id.tv_final_symbol_add);
        chbUppercase = (AppCompatCheckBox) view.findViewById(R.id.chb_uppercase);
        chbSaveBookmark = (AppCompatCheckBox) view.findViewById(R.id.chb_save_bookmark);
        faceDetectionContainer = (LinearLayout) view.findViewById(R.id.face_detection_container);
        playWithFaceDetection = (SwitchCompat) view.findViewById(R.id.play_face_detection_switch);
        pauseWithFaceDetection = (SwitchCompat) view.findViewById(R.id.pause_face_detection_switch);
        chbPause = (AppCompatCheckBox) view.findViewById(R.id.chb_pause);
        rgpEffects = (RadioGroup) view.findViewById(R.id.rgp_effects);
        // Each container is visible only while its checkbox is checked, so these dialogs can only
        // be opened for an enabled option.
        finalSymbolsContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickFinalSymbolsSelect();
            }
        });
        finalSymbolsAddContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickFinalSymbolsAddSelect();
            }
        });
        // Must follow all the lookups above, because init attaches listeners to these fields and
        // fills them.
        init();
        return view;
    }

    /**
     * Order matters: the flag is cleared, the symbol arrays are loaded, then listeners are
     * attached before values are set, so the setChecked calls in initValues already run the
     * listeners' visibility and permission logic.
     */
    private void init() {
        canUpdateSettings = false;
        symbolList = getResources().getStringArray(R.array.final_symbols_array);
        symbolTitles = getResources().getStringArray(R.array.final_symbols_titles_array);
        // Starts from the stored active symbols, indexed like symbolList.
        checked = MainApp.getSetting().getActiveSymbols();
        initListeners();
        initValues();
    }

    private void initListeners() {
        seekBarVelocity.setOnProgressChangeListener(listener);
        seekBarPitch.setOnProgressChangeListener(listener);
        seekBarMaxWord.setOnProgressChangeListener(listener);
        chbWords.setOnCheckedChangeListener(checkListener);
        chbFinalSymbols.setOnCheckedChangeListener(checkListener);
        chbFinalSymbolsAdd.setOnCheckedChangeListener(checkListener);
        chbUppercase.setOnCheckedChangeListener(checkListener);
        chbSaveBookmark.setOnCheckedChangeListener(checkListener);
        chbPause.setOnCheckedChangeListener(checkListener);
        playWithFaceDetection.setOnCheckedChangeListener(checkListener);
        pauseWithFaceDetection.setOnCheckedChangeListener(checkListener);
        rgpEffects.setOnCheckedChangeListener(checkedChangeListener);
    }

    /**
     * Copies the stored Setting into the widgets; the seek-bar setProgress calls update the labels
     * through the listener.
     */
    private void initValues() {
        Setting setting = MainApp.getSetting();
        seekBarVelocity.setProgress(setting.getSpeed());
        seekBarPitch.setProgress(setting.getPitch());
        chbWords.setChecked(setting.getWordsEnable());
        wordsContainer.setVisibility(chbWords.isChecked() ? View.VISIBLE : View.GONE);
        seekBarMaxWord.setProgress(setting.getWords());
        chbFinalSymbols.setChecked(setting.getFinalSymbolsEnable());
        finalSymbolsContainer.setVisibility(chbFinalSymbols.isChecked() ? View.VISIBLE : View.GONE);
        // Visibility here follows the checkbox before its stored value is applied below; the
        // checkListener call triggered by that later setChecked corrects it when the stored value
        // is true.
        finalSymbolsAddContainer.setVisibility(chbFinalSymbolsAdd.isChecked() ? View.VISIBLE : View.GONE);
        String symbols = getFinalSymbolsStringActived(checked);
        tvFinalSymbols.setText(symbols);
        chbUppercase.setChecked(setting.getUppercaseEnable());
        chbSaveBookmark.setChecked(setting.getSaveBookmarkEnable());
        chbPause.setChecked(setting.getPauseInBackground());
        faceDetectionContainer.setVisibility(setting.getFaceDetetctionVisible() ? View.VISIBLE : View.GONE);
        // With a face-detection switch stored as on, this setChecked goes through checkListener
        // and starts a camera permission check.
        playWithFaceDetection.setChecked(setting.getPlayWithFaceDetection());
        pauseWithFaceDetection.setChecked(setting.getPauseWithFaceDetection());
        // Everything set after this point may save, including the radio group check below, whose
        // listener saves unconditionally.
        canUpdateSettings = true;
        chbFinalSymbolsAdd.setChecked(setting.hasCustomSymbol());
        tvFinalSymbolsAdd.setText(setting.getCustomSymbol());
        // Maps the enum ordinal to a child position, e.g. ordinal 0 selects the first child; the
        // radio buttons must sit in the group in the same order as the enum constants.
        int order = setting.getReadingEffect().ordinal();
        rgpEffects.check(rgpEffects.getChildAt(order).getId());
    }

    /**
     * Shows a multi-choice dialog over a copy of the selection, so cancelling or picking nothing
     * leaves checked untouched.
     */
    public void onClickFinalSymbolsSelect() {
        final boolean[] auxChecked = checked.clone();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.final_symbols_title);

        // add a list

        builder.setMultiChoiceItems(symbolTitles, auxChecked, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id, boolean value) {
                // id is the row index, matching the indexes of symbolTitles and symbolList.
                auxChecked[id] = value;
            }
        });
        builder.setIcon(R.drawable.ic_look_n_read);
        builder.setPositiveButton(R.string.acept_title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // At least one symbol must remain selected: with every row unchecked, an error
                // dialog is shown and the previous selection and label stay as they were.
                boolean hasCheck = false;
                for (boolean value : auxChecked) {
                    if (value) {
                        hasCheck = true;
                    }
                }
                if (hasCheck) {
                    String symbols = getFinalSymbolsStringActived(auxChecked);
                    // checked is replaced before the save, because updateReadingSettings reads the
                    // field rather than this local array.
                    checked = auxChecked.clone();
                    tvFinalSymbols.setText(symbols);
                    updateReadingSettings();
                } else {
                    AlertDialog.Builder messageBuilder = new AlertDialog.Builder(getActivity());
                    messageBuilder.setIcon(R.drawable.ic_look_n_read);
                    messageBuilder.setTitle(R.string.final_symbols_title);
                    messageBuilder.setMessage(R.string.symbols_error_message);
                    messageBuilder.setPositiveButton(R.string.acept_title, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog errorDialog = messageBuilder.create();
                    errorDialog.show();
                }
            }
        });
        builder.setNegativeButton(R.string.cancel_title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alerdialog = builder.create();
        alerdialog.show();
    }

    /**
     * Asks for one custom symbol in a text box that starts empty. Confirming stores the trimmed
     * text, so "  ;  " is shown and saved as ";", while blank text shows a warning and keeps the
     * previous symbol. Cancelling warns only when no symbol has been entered yet.
     */
    public void onClickFinalSymbolsAddSelect() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(R.drawable.ic_look_n_read);
        builder.setTitle(R.string.final_symbol_add_title);
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.symbol_add, null);
        final EditText edtSymbolAdd = (EditText) view.findViewById(R.id.edt_symbol_add);
        builder.setView(view);
        builder.setPositiveButton(R.string.acept_title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Editable value = edtSymbolAdd.getText();
                if (value != null && !value.toString().trim().isEmpty()) {
                    String addSymbol = value.toString().trim();
                    tvFinalSymbolsAdd.setText(addSymbol);
                    updateReadingSettings();
                } else {
                    showWarningDialog();
                }


            }
        });
        builder.setNegativeButton(R.string.cancel_title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (!isNewSymbolAdded()) {
                    showWarningDialog();
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Tells the user that a custom symbol is required; it has no effect on the stored settings.
     */
    private void showWarningDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(R.drawable.ic_look_n_read);
        builder.setTitle(R.string.final_symbol_add_title);

        builder.setMessage(R.string.symbols_add_error_message);
        builder.setPositiveButton(R.string.acept_title, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * True when the label holds any non-whitespace text; the label is where the current custom
     * symbol lives.
     */
    private boolean isNewSymbolAdded() {
        CharSequence value = tvFinalSymbolsAdd.getText();
        if (value != null && !value.toString().trim().isEmpty()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Joins the selected symbols, each followed by a space; e.g. symbols {".", "!", "?"} with
     * flags {true, false, true} give ". ? ", and no selection gives an empty string. The flags
     * array must be no longer than symbolList.
     */
    private String getFinalSymbolsStringActived(boolean[] auxChecked) {
        String symbols = "";
        for (int i = 0; i < auxChecked.length; i++) {
            if (auxChecked[i]) {
                symbols += symbolList[i] + " ";
            }
        }
        return symbols;
    }

    /**
     * Builds a new Setting from the current widget states and hands it to MainApp; the reading
     * effect is not read from the widgets here but kept from MainApp's setting, which the radio
     * group's listener keeps up to date.
     */
    private void updateReadingSettings() {
        // Every value is read fresh from the widgets, so each save is a full snapshot rather than
        // a change to one field.
        Integer speedAux = seekBarVelocity.getProgress();
        Integer pitchAux = seekBarPitch.getProgress();
        Boolean wordsEnableAux = chbWords.isChecked();
        Integer wordsAux = seekBarMaxWord.getProgress();
        Boolean finalSymbolsEnableAux = chbFinalSymbols.isChecked();
        Boolean uppercaseEnableAux = chbUppercase.isChecked();
        Boolean saveBookmarkEnable = chbSaveBookmark.isChecked();
        Boolean playWithFaceDetection = this.playWithFaceDetection.isChecked();
        Boolean pauseWithFaceDetection = this.pauseWithFaceDetection.isChecked();
        Boolean pauseInBackground = chbPause.isChecked();

        Setting setting = new Setting();
        setting.setSpeed(speedAux);
        setting.setPitch(pitchAux);

        // No widget on this screen sets the mode, so the one chosen in the menu is kept.
        setting.setMode(MainApp.getSetting().getMode());
        setting.setWordsEnable(wordsEnableAux);
        setting.setWords(wordsAux);
        setting.setFinalSymbolsEnable(finalSymbolsEnableAux);
        // The checked array itself is handed over, not a copy.
        setting.setActiveSymbols(checked);
        setting.setUppercaseEnable(uppercaseEnableAux);
        setting.setSaveBookmarkEnable(saveBookmarkEnable);
        setting.setPlayWithFaceDetection(playWithFaceDetection);
        setting.setPauseWithFaceDetection(pauseWithFaceDetection);
        setting.setPauseInBackground(pauseInBackground);
        setting.setReadingEffect(MainApp.getSetting().getReadingEffect());
        // A custom symbol counts only when its box is checked and the label is not blank; e.g. a
        // checked box with an empty label stores no custom symbol.
        Boolean hasCustomSymbol = chbFinalSymbolsAdd.isChecked() && isNewSymbolAdded();
        setting.setHasCustomSymbol(hasCustomSymbol);
        // The custom symbol is only stored while its checkbox is on and it is not blank.
        if (hasCustomSymbol) {
            setting.setCustomSymbol(tvFinalSymbolsAdd.getText().toString());
        }

        // The speed is compared with the stored one before the new setting replaces it.
        MainApp.setTtsSettingChanged(!speedAux.equals(MainApp.getSetting().getSpeed()));
        MainApp.updateReadingSettings(setting);
    }

    /**
     * Unlike updateReadingSettings, this edits the Setting object that MainApp returns and passes
     * it back, and it saves without the canUpdateSettings guard. An id outside the three cases
     * leaves the effect unchanged but still saves.
     */
    private RadioGroup.OnCheckedChangeListener checkedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            Setting setting = MainApp.getSetting();
            switch (checkedId) {
                case R.id.rbt_highlight:
                    setting.setReadingEffect(Setting.ReadingEffect.HIGHLIGHT);
                    break;
                case R.id.rbt_none:
                    setting.setReadingEffect(Setting.ReadingEffect.NONE);
                    break;
                case R.id.rbt_normal:
                    setting.setReadingEffect(Setting.ReadingEffect.NORMAL);
                    break;
            }

            MainApp.updateReadingSettings(setting);
        }
    };
}
