/*
 * Shows a text for reading aloud and keeps a highlighted cursor, a seek bar and the scroll
 * position in step with text-to-speech playback. On creation it hands the text to the presenter,
 * which reports back through onTextParsed (range boundaries), onProgressUpdate (per-range
 * durations and a per-character average) and onTextSynthesized. After that, prepareTextToStart
 * fills the views and startSpeech queues one utterance per range from the cursor onwards. Each
 * onSpeakStart callback animates the marker across its range, while the seek bar, skip buttons and
 * optional face detection move the cursor or start and pause speech. The playActive flag is true
 * while speech is paused. Leaving the screen stops speech and may save a bookmark at the cursor.
 */
package com.jalletro.looknread.presentation.ui.fragment;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.app.lib_tts.listener.SpeakListener;
import com.jalletro.looknread.MainApp;
import com.jalletro.looknread.R;
import com.jalletro.looknread.domain.executor.ThreadExecutor;
import com.jalletro.looknread.domain.model.Bookmark;
import com.jalletro.looknread.presentation.presenter.SpeakPresenter;
import com.jalletro.looknread.presentation.presenter.impl.SpeakPresenterImpl;
import com.jalletro.looknread.presentation.ui.activity.HomeActivity;
import com.jalletro.looknread.presentation.ui.util.Utils;
import com.jalletro.looknread.presentation.ui.util.bubble.DurationAdapter;
import com.jalletro.looknread.threading.MainThreadImpl;
import com.blundell.woody.Woody;
import com.blundell.woody.core.FaceDetectionCamera;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.ListHolder;
import com.orhanobut.dialogplus.OnBackPressListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.jaedong.progresstextview.ProgressListener;
import net.jaedong.progresstextview.ProgressTextView;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

/**
 * Receives three kinds of callbacks: parsing and synthesis results from the presenter, utterance
 * start, finish and error events from the TTS helper, and face events from the detection camera.
 */
public class SpeakFragment extends Fragment implements SpeakPresenter.View, SpeakListener, Woody.FragmentListener {

    /**
     * text is replaced by the parsed text in onTextParsed. When filePath is null, the stop button
     * pauses without offering a bookmark.
     */
    private String text, filePath;
    /**
     * Character index where reading begins; updateSynthesize moves it to the current cursor before
     * re-parsing.
     */
    private int start;
    /**
     * True while speech is paused or stopped and false while it plays, as onClickPlayPause and
     * pauseSpeech show.
     */
    private Boolean playActive = false;
    /**
     * Per-character duration used for any range whose entry in times is 0. It stays 0 until
     * onProgressUpdate sets it, and onTextSynthesized starts speech only when it is non-zero.
     */
    private int averageTime = 0;
    private int previousTime = 0;
    /**
     * Marker duration for the partial utterance "-1" that startSpeech builds when the cursor falls
     * inside a range.
     */
    private int partialTime = 0;
    /**
     * Character span [partialStart, partialEnd) of that partial utterance, consumed by
     * onSpeakStart.
     */
    private int partialStart = 0, partialEnd = 0;
    /**
     * Growing step used while a forward or backward button is held; it is reset to 1 on each
     * ACTION_DOWN.
     */
    private int stepToMove = 0;
    private Long lastTimeOnTouch;
    /**
     * ranges holds boundaries, so range i spans [ranges[i], ranges[i+1]) and N boundaries give N-1
     * ranges. times[i] is the duration of range i, with 0 meaning unknown.
     */
    private List<Integer>  ranges, times;
    /**
     * Null until prepareTextToStart runs; onDestroyView uses that to tell whether the text was
     * ever shown.
     */
    private ProgressTextView.SpannableTask markerTask;
    private ProgressDialog progressDialog;
    /**
     * Set once synthesis has finished; until then playPauseSpeak and the face events neither start
     * nor pause speech.
     */
    private boolean ready = false;
    /**
     * Height of the text view minus the scroll view's height, which is the largest useful scroll
     * offset; it is recomputed on size changes, in prepareTextToStart and in startSpeech.
     */
    private int maxScrollValue;
    private FaceDetectionCamera camera;

    ImageView btnPlayPause;
    ImageView btnStop;
    ImageView btnForward;
    ImageView btnBackward;
    DiscreteSeekBar seekBar;
    TextView tvPosition;
    TextView tvTotal;
    ImageView btnNext;
    ImageView btnPrevious;
    ScrollView scrollText;
    ProgressTextView progressText;
    ImageView badgeDurations;

    private SpeakPresenter presenter;

    /**
     * onFaceTimedOut posts runnable 500 ms later, and onFaceDetected removes it, so a face that
     * returns in time cancels the pause. The runnable pauses only if speech is still playing when
     * it runs.
     */
    private Handler pauseHandler = new Handler();
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (!playActive) {
                playActive = true;
                MainApp.log("PAUSE_SPEECH");
                pauseSpeech();
            }
        }
    };

    public static SpeakFragment createInstance(String text, String filePath, int start) {

        SpeakFragment fragment = new SpeakFragment();
        // Kept in the arguments, so a fragment the system recreates gets them back in onCreate.
        Bundle arguments = new Bundle();
        arguments.putString("text", text);
        arguments.putString("filePath", filePath);
        arguments.putInt("start", start);
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initData(getArguments().getString("text"), getArguments().getString("filePath"), getArguments().getInt("start"));
    }

    private void initData(String text, String filePath, int start) {
        this.text = text;
        this.filePath = filePath;
        this.start = start;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_speak, container, false);
        btnPlayPause = (ImageView) view.findViewById(R.id.btn_play_pause);
        btnStop = (ImageView) view.findViewById(R.id.btn_stop);
        btnForward = (ImageView) view.findViewById(R.id.btn_forward);
        btnBackward = (ImageView) view.findViewById(R.id.btn_backward);
        seekBar = (DiscreteSeekBar) view.findViewById(R.id.seek_bar);
        tvPosition = (TextView) view.findViewById(R.id.tv_position);
        tvTotal = (TextView) view.findViewById(R.id.tv_total);
        btnNext = (ImageView) view.findViewById(R.id.btn_next);
        btnPrevious = (ImageView) view.findViewById(R.id.btn_previous);
        scrollText = (ScrollView) view.findViewById(R.id.scrollText);
        progressText = (ProgressTextView) view.findViewById(R.id.progress_text_view);
        badgeDurations = (ImageView) view.findViewById(R.id.badge_durations);

        btnPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickPlayPause();
            }
        });

        btnStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickStop();
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickNext();
            }
        });

        btnPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickPrevious();
            }
        });

        init();

        return view;
    }

    private void init() {

        // The camera is loaded only when a face setting is on; otherwise onLoaded never runs and
        // camera stays null.
        if (MainApp.getSetting().getPlayWithFaceDetection() || MainApp.getSetting().getPauseWithFaceDetection()){
            Woody.onAttachLoad(this);
        }


        // The presenter gets only the file's name, not its full path.
        presenter = new SpeakPresenterImpl(ThreadExecutor.getInstance(), MainThreadImpl.getInstance(),
                this, new File(filePath).getName());

        // Cleared so that onTextSynthesized cannot start speech before onProgressUpdate has
        // delivered fresh durations.
        averageTime = 0;

        initProgressText();
        initSeekBar();
        initBtnForward();
        initBtnBackward();
        // Starts the asynchronous chain that ends in onTextSynthesized or
        // onCancelParseAndSynthesizeText.
        presenter.parseAndSynthesizeText(text);
    }

    private void initProgressText() {
        progressText.addProgressListener(new ProgressListener() {
            @Override
            public void onPosition(int position) {
                seekBar.setProgress(position);
            }

            @Override
            public void complete() {
            }

            @Override
            public void onSizeChanged(int w, int h) {
                // Layout gives the text view its real height only after the text is set, so the
                // scroll limit is recomputed here and the view is moved back to the starting word.
                maxScrollValue = progressText.getHeight() - scrollText.getHeight();
                scrollToWord(start);
            }
        });
    }

    private void initSeekBar() {
        seekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {


            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                tvPosition.setText(String.valueOf(value));

                // Only a drag by the user moves the marker and scroll here. If speech is playing,
                // it restarts from the new position so the audio follows the cursor.
                if (fromUser) {
                    int progress = seekBar.getProgress();
                    markerTask.goTo(progress);
                    scrollToWord(progress);

                    if (!playActive) {
                        startSpeech();
                    }
                }

                // Reaching the last character pauses the player state and wraps the cursor, marker
                // and scroll back to the start.
                if (seekBar.getProgress() == seekBar.getMax()) {
                    btnPlayPause.setImageResource(R.mipmap.ic_play);
                    playActive = true;
                    seekBar.setProgress(0);
                    scrollToWord(0);
                    markerTask.goTo(0);
                }
            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
            }
        });
    }

    private void initBtnForward() {

        btnForward.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Long now = new Date().getTime();
                int progress, max;

                // A new press resets the timer and step, so the step only grows within one
                // continuous hold.
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    lastTimeOnTouch = now;
                    stepToMove = 1;
                }

                // Holding the button moves the cursor with a growing step
                if (now - lastTimeOnTouch > 500) {
                    progress = seekBar.getProgress();
                    max = seekBar.getMax();
                    // Example: progress 100 held past 500 ms. Successive events add 1, 2 and 3,
                    // giving 101, 103 and 106, and each result is clamped to the seek bar maximum.
                    progress = (progress + stepToMove) <= max ? progress + stepToMove : max;
                    seekBar.setProgress(progress);
                    stepToMove++;
                }

                // Releasing the button always moves one more character forward.
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    progress = seekBar.getProgress();
                    max = seekBar.getMax();
                    progress = (progress + 1) <= max ? progress + 1 : max;
                    seekBar.setProgress(progress);
                    stepToMove++;
                }

                progress = seekBar.getProgress();
                markerTask.goTo(progress);

                // When paused, only the view follows the cursor; when playing, speech is re-queued
                // from the new position.
                if (playActive) {
                    scrollToWord(progress);
                } else {
                    startSpeech();
                }

                MainApp.log(event.toString() + " -> onTouch -> " + now);

                return true;
            }
        });

    }

    private void initBtnBackward() {
        btnBackward.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Long now = new Date().getTime();
                int progress;

                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    lastTimeOnTouch = now;
                    stepToMove = 1;
                }

                // Holding the button moves the cursor with a growing step
                if (now - lastTimeOnTouch > 500) {
                    progress = seekBar.getProgress();
                    // Mirrors the forward button, with the position clamped at 0 instead of the
                    // maximum.
                    progress = (progress - stepToMove) < 0 ? 0 : progress - stepToMove;
                    seekBar.setProgress(progress);
                    stepToMove++;
                }


                if(event.getAction() == MotionEvent.ACTION_UP) {
                    progress = seekBar.getProgress();
                    progress = (progress - 1) >= 0 ? progress - 1 : 0;
                    seekBar.setProgress(progress);
                    stepToMove++;
                }

                MainApp.log(event.toString() + " -> onTouch -> " + now);

                progress = seekBar.getProgress();
                markerTask.goTo(progress);

                if (playActive) {
                    scrollToWord(progress);
                } else {
                    startSpeech();
                }

                return true;
            }
        });
    }

    public void onClickPlayPause() {

        if (playActive) {
            playActive = false;
            startSpeech();
        } else {
            playActive = true;
            pauseSpeech();
        }

    }

    public void onClickStop() {
        pauseSpeech();
        playActive = true;

        if (filePath != null) {
            if (MainApp.getSetting().getSaveBookmarkEnable()){
                saveBookmark(true);
            } else {
                showBookmarkDialog();
            }
        }
    }

    public void onClickNext() {
        int progress = seekBar.getProgress();
        int max = seekBar.getMax();

        // The jump is 5% of the maximum, truncated. For example, with max 999 the step is 49, so
        // 980 becomes 1029 and is clamped to 999.
        progress = (progress + ((int) (Double.parseDouble(Integer.toString(max)) * 0.05)));
        progress = (progress <= max ? progress  : max);
        seekBar.setProgress(progress);
        // Read back because setting the maximum makes the change listener wrap the cursor to 0 and
        // pause, so the marker and branch below use the wrapped value.
        progress = seekBar.getProgress();
        markerTask.goTo(progress);

        if (playActive) {
            scrollToWord(progress);
        } else {
            startSpeech();
        }
    }

    public void onClickPrevious() {
        int progress = seekBar.getProgress();
        progress = (progress - ((int) (Double.parseDouble(Integer.toString(seekBar.getMax())) * 0.05)));
        progress = (progress >= 0 ? progress  : 0);
        seekBar.setProgress(progress);
        progress = seekBar.getProgress();
        markerTask.goTo(progress);

        if (playActive) {
            scrollToWord(progress);
        } else {
            startSpeech();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MainApp.log("PAUSE_______________________");
    }

    @Override
    public void onTextParsed(String text, List<Integer> ranges) {
        this.text = text;
        this.ranges = ranges;

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.setTitle(getString(R.string.progress_dialog_sinthesize));
            progressDialog.setIndeterminate(false);
            // The dialog switches from parsing to synthesis, counting ranges. For example,
            // boundaries [0, 10, 25, 40] give a maximum of 3.
            progressDialog.setMax(ranges.size() - 1);
        }
    }

    @Override
    public void onTextSynthesized() {
        // An empty text, or no duration data from onProgressUpdate, sends the user back to the
        // bookmark list instead of playing.
        if (text != null && text.length() > 0 && averageTime != 0) {
            prepareTextToStart();
            // Speech plays, so the next tap pauses it, also after a re-parse that paused it.
            playActive = false;
            startSpeech();
        } else {
            goToBookmarkFragment();
        }
        ready = true;
        // The badge appears only when the shared phrase cache in MainApp has entries; that cache
        // is cleared in onDestroyView.
        badgeDurations.setVisibility(MainApp.getCachePhrase().isEmpty() ? View.GONE : View.VISIBLE);
        badgeDurations.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String, Integer> cachePhrase = MainApp.getCachePhrase();
                if (!cachePhrase.isEmpty()) {
                    MainApp.log("TEXT/DURATION MAP\n");
                    List<String> keys = new ArrayList<>(Arrays.asList(cachePhrase.keySet().toArray(new String[0])));
                    // Keys have the form "<index>--><phrase>"; sort them by index
                    Collections.sort(keys, new Comparator<String>() {
                        @Override
                        public int compare(String lhs, String rhs) {
                            return Integer.valueOf(Integer.parseInt(lhs.split("-->")[0])).compareTo(Integer.parseInt(rhs.split("-->")[0]));
                        }
                    });

                    List<String> phrases = new ArrayList<>();
                    List<Integer> durations = new ArrayList<>();

                    for (String key: keys) {
                        MainApp.log(key + " = " + cachePhrase.get(key));
                        // Each key splits into its numeric index and phrase text, which build the
                        // parallel phrase and duration lists passed to DurationAdapter.
                        phrases.add(key.split("-->")[1]);
                        durations.add(cachePhrase.get(key));
                    }

                    // Removing an entry shifts the next one into index i, so i is stepped back to
                    // check that entry too; both lists are trimmed together so they stay aligned.
                    for (int i = 0; i < phrases.size(); i++) {
                        String phrase = phrases.get(i);
                        if (phrase == null || phrase.trim().isEmpty()) {
                            phrases.remove(i);
                            durations.remove(i);
                            i--;
                        }
                    }

                    final DurationAdapter adapter = new DurationAdapter(phrases, durations);
                    TextView header = new TextView(getActivity());
                    header.setGravity(Gravity.CENTER_HORIZONTAL);
                    header.setTypeface(Typeface.DEFAULT_BOLD);
                    header.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimaryDark));
                    header.setText(getString(R.string.text_duration));
                    header.setPadding(0,10,0,0);
                    DialogPlus dialog = DialogPlus.newDialog(getActivity())
                            .setAdapter(adapter)
                            .setContentHolder(new ListHolder())
                            .setCancelable(true)
                            .setHeader(header)
                            .setExpanded(false, 200)
                            .setOnBackPressListener(new OnBackPressListener() {
                                @Override
                                public void onBackPressed(DialogPlus dialogPlus) {
                                    dialogPlus.dismiss();
                                }
                            })
                            .create();

                    dialog.show();
                } else {
                    badgeDurations.setVisibility(View.GONE);
                }

            }
        });
    }

    @Override
    public void onCancelParseAndSynthesizeText() {
        goToBookmarkFragment();
    }

    private void prepareTextToStart() {

        progressText.setText(text);
        progressText.getSpannableTask().setText(progressText, text);
        markerTask = progressText.getSpannableTask();
        // The seek bar counts character indexes, so its maximum is the index of the last
        // character.
        seekBar.setMax(text.length() - 1);
        tvTotal.setText(String.valueOf(text.length() - 1));
        seekBar.setProgress(start);
        markerTask.goTo(start);
        progressText.measure(0,0);
        maxScrollValue = progressText.getHeight() - scrollText.getHeight();
        scrollToWord(start);
    }

    /**
     * Collects times for the ranges between two character positions. Example: ranges [0, 10, 25,
     * 40], rangeIni 5 and rangeEnd 30. The first boundary above 5 is 10 at i=1, then times[1] and
     * times[2] are added while 30 >= 10 and 30 >= 25. The inner loop stops at the last boundary.
     * It reads the times field, not a parameter.
     */
    private List<Integer> findTimeInRanges(int rangeIni, int rangeEnd, List<Integer> ranges) {

        List<Integer> time = new ArrayList<>();
        int i = 0;
        while (i < ranges.size()) {
            if (rangeIni < ranges.get(i)) {
                while (i < ranges.size() - 1) {
                    if (rangeEnd >= ranges.get(i)) {
                        time.add(times.get(i));
                        i++;
                    } else {
                        break;
                    }
                }
                break;
            } else {
                i++;
            }

        }
        return time;

    }

    @Override
    public void onProgressUpdate(Integer total, List<Integer> times, Integer averageTime, boolean inQueue) {
        this.times = times;
        this.averageTime = averageTime;

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.setProgress(total);
        }
        // The progress dialog closes once the presenter reports that no more work is queued.
        if (!inQueue) {
            hideProgress();
        }

    }

    @Override
    public void onBookmarkInserted(Boolean result) {
        goToBookmarkFragment();
    }

    private void goToBookmarkFragment() {
        ((HomeActivity) getActivity()).goToBookmarkFragment();
    }

    @Override
    public void onTtsLanguageError() {
        // In estimation mode the list may replace this screen before the dialog is accepted, so
        // the activity is kept from when the dialog opens.
        final HomeActivity activity = (HomeActivity) getActivity();
        Utils.ShowTtsErrorDialog(activity, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                activity.goToBookmarkFragment();
            }
        });
    }

    @Override
    public void playPauseSpeak(boolean play) {
        // Before the text is ready there is nothing to play or pause; it starts once ready.
        if (!ready) {
            return;
        }
        if (play) {
            startSpeech();
        } else {
            pauseSpeech();
        }
    }

    private void startSpeech() {
        btnPlayPause.setImageResource(R.mipmap.ic_pause);
        maxScrollValue = progressText.getHeight() - scrollText.getHeight();
        // Starting from the last character would speak nothing, so playback restarts from the
        // beginning.
        if (seekBar.getProgress() == seekBar.getMax()) {
            seekBar.setProgress(0);
            markerTask.goTo(0);
        }
        int progress = seekBar.getProgress();
        scrollToWord(progress);
        Boolean flag = false;
        int index = 0;
        // Find the range holding the cursor; if it is inside a range, speak its rest as utterance "-1"
        for (int i = 0; i < ranges.size() - 1; i++) {
            Integer rangeIni = ranges.get(i);
            Integer rangeEnd = ranges.get(i + 1);
            if (progress == rangeIni) {
                flag = true;
                index = i;
            } else if (progress > rangeIni && progress < rangeEnd) {
                // Example: the cursor is at 15 in range [10, 25) with times[1] = 1500. timePerChar
                // is 1500/15 = 100, so partialTime is (25-15)*100 = 1000 for the rest of the
                // range. If times[1] is 0, averageTime is used per character.
                int timePerChar = averageTime;

                if (times.get(i) != 0) {
                    timePerChar = times.get(i)/(rangeEnd - rangeIni);
                }
                partialTime = (rangeEnd - progress) * timePerChar;
                partialStart = progress;
                partialEnd = rangeEnd;
                previousTime = times.get(i) != 0 ? times.get(i) : timePerChar;

                MainApp.getTtsHelper().speakText(String.valueOf(-1), text.substring(progress, rangeEnd), TextToSpeech.QUEUE_FLUSH, this);
                // Queuing then resumes at the next whole range, so the partial one is not spoken
                // twice.
                index = i + 1;
                flag = true;
            }
            if (flag) {
                break;
            }
        }
        for (int i = index; i < ranges.size() - 1; i++) {
            Integer rangeIni = ranges.get(i);
            Integer rangeEnd = ranges.get(i + 1);
            // The range the cursor starts on (range 0 when none was found) uses QUEUE_FLUSH. Every
            // later range is appended with QUEUE_ADD, so the partial "-1" utterance, flushed in
            // above, stays ahead of them in the queue.
            if (i == 0 || progress == rangeIni) {
                MainApp.getTtsHelper().speakText(String.valueOf(i), text.substring(rangeIni, rangeEnd), TextToSpeech.QUEUE_FLUSH, this);
            } else {
                MainApp.getTtsHelper().speakText(String.valueOf(i), text.substring(rangeIni, rangeEnd), TextToSpeech.QUEUE_ADD, this);
            }

        }
    }

    private void pauseSpeech() {
        btnPlayPause.setImageResource(R.mipmap.ic_play);
        // Each pause stops the engine and freezes the marker; startSpeech re-queues everything
        // from the cursor rather than resuming the engine.
        playActive = true;
        MainApp.getTtsHelper().stopSpeak();
        markerTask.pause();
    }

    @Override
    public void showProgress() {
        progressDialog = new ProgressDialog(getActivity());
        // Cancel stops any speech already begun, and the presenter's cancel ends in
        // onCancelParseAndSynthesizeText, which returns to the bookmark list.
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_title), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MainApp.getTtsHelper().stopSpeak();
                presenter.cancelParseAndSynthesizeText();
            }
        });
        progressDialog.setTitle(getString(R.string.progress_dialog_process_text));
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.show();
    }

    @Override
    public void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void showError(String message) {
        hideProgress();
        MainApp.showToast(getActivity(), message);
    }

    @Override
    public void onSpeakStart(String index) {
        // Utterance ids are range indexes set in startSpeech, and "-1" is the partial range.
        Integer i = Integer.parseInt(index);

        if (i != -1) {
            Integer rangeIni = ranges.get(i);
            Integer rangeEnd = ranges.get(i + 1);
            if (times.get(i) != 0) {
                markerTask.runTask(times.get(i), rangeIni, rangeEnd);
            } else {
                // With no measured time the duration is estimated. For example, range [10, 25)
                // with averageTime 60 runs 15*60 = 900.
                markerTask.runTask(averageTime * (rangeEnd - rangeIni), rangeIni, rangeEnd);
            }
        } else {
            markerTask.runTask(partialTime, partialStart, partialEnd);
        }
    }

    @Override
    public void onSpeakFinish(String index) {
        // Keeps the view scrolled to the cursor after each utterance.
        scrollToWord(seekBar.getProgress());
        Integer i = Integer.parseInt(index);
        if (i != -1) {
            times.get(i);
        } else {
            previousTime = previousTime;
        }
    }

    @Override
    public void onError(final String utteranceId, String errorMessage) {

        // Any utterance error shows the TTS error dialog, and accepting it leaves for the bookmark
        // list.
        Utils.ShowTtsErrorDialog(getActivity(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                goToBookmarkFragment();
            }
        });

    }

    private void scrollToWord(Integer progress) {
        double max = text.length();
        // The integer percentage is truncated, so scrolling moves in 1% steps. Example: length
        // 1000 and progress 250 give 25%, and with maxScrollValue 2000 the offset is 500.
        int per = (int) ((progress * 100) / max);
        int size = (int) (maxScrollValue * (double) (per/100f));
        scrollText.scrollTo(0, size);
    }

    private void showBookmarkDialog() {

        AlertDialog.Builder dialogBuilder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialogBuilder = new AlertDialog.Builder(getActivity(),android.R.style.Theme_Material_Light_Dialog_NoActionBar);
        } else {
            dialogBuilder = new AlertDialog.Builder(getActivity());
        }

        dialogBuilder.setTitle(R.string.save_bookmark_title)
                .setMessage(R.string.save_bookmark_message)
                .setPositiveButton(R.string.acept_title, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        saveBookmark(true);
                    }
                })
                .setNegativeButton(R.string.cancel_title, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                }).show();

    }

    private void saveBookmark(boolean active) {
        int start = seekBar.getProgress();
        // Walks back to the preceding space so the bookmark starts at a word boundary. In "hello
        // world" a cursor at index 8 saves 5, and the walk stops at 0.
        while (start > 0 && text.charAt(start) != ' ') {
            start--;
        }
        // The bookmark stores the file path, the word start and the seek bar maximum.
        Bookmark bookmark = new Bookmark(filePath, start, seekBar.getMax());
        presenter.saveBookmark(bookmark, active);
    }

    public void updateSynthesize() {
        // Re-parses the current text and restarts the presenter chain, so onTextParsed and
        // onProgressUpdate replace the ranges and times before onTextSynthesized restarts speech.
        pauseSpeech();
        // The re-parsed text starts again where the reader is.
        start = seekBar.getProgress();
        averageTime = 0;
        presenter.parseAndSynthesizeText(text);
    }

    @Override
    public void onFaceDetected() {

        // A returning face first cancels any pending delayed pause, then resumes speech only if it
        // is paused, synthesis is done and the play-with-face setting is on.
        pauseHandler.removeCallbacks(runnable);
        MainApp.log("FACE_DETECTED");

        if (playActive && ready && MainApp.getSetting().getPlayWithFaceDetection()) {
            playActive = false;
            MainApp.log("START_SPEECH");
            startSpeech();
        }
    }

    @Override
    public void onFaceTimedOut() {
        if (!playActive && ready && MainApp.getSetting().getPauseWithFaceDetection()) {
            // Losing the face pauses playing speech only after the 500 ms delay, so brief
            // detection gaps do not interrupt reading.
            pauseHandler.postDelayed(runnable, 500);
        }
    }

    @Override
    public void onFaceDetectionNonRecoverableError() {

    }

    @Override
    public void onFailedToLoadFaceDetectionCamera() {

    }

    @Override
    public void onLoaded(FaceDetectionCamera faceDetectionCamera) {
        // Keeps the camera so onDetach can recycle it, and registers this fragment for face
        // events.
        camera = faceDetectionCamera;
        camera.initialise(this);
    }

    @Override
    public void onDetach() {
        if (camera != null) {
            camera.recycle();
        }
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        // Clears the shared phrase-duration map that feeds the badge dialog, so the next text
        // starts with an empty cache.
        MainApp.getCachePhrase().clear();
        // The engine would read on with this fragment as its listener, so it stops on leaving.
        MainApp.getTtsHelper().stopSpeak();

        // Asks the activity which screen is current, and the bookmark is saved only for the two
        // speak screens.
        int actualFragment = ((HomeActivity)getActivity()).getActualFragment();

        // Before the text is ready (markerTask is set in prepareTextToStart) the seek bar does not
        // hold the reading position, so nothing is saved then.
        if ((actualFragment == HomeActivity.SPEAK_FRAGMENT || actualFragment == HomeActivity.COMIC_SPEAK_FRAGMENT) && markerTask != null) {
            saveBookmark(false);
        }

        super.onDestroyView();
    }
}
