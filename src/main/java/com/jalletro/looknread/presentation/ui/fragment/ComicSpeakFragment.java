/*
 * Reads a comic aloud one speech bubble at a time, using a text-to-speech helper, while a text
 * overlay on each bubble and a seek bar follow the spoken character position. After the image
 * view's first layout, init creates the presenter and calls loadComic. loadComic decodes the
 * current sheet, crops the current frame, lays the bubble texts over it and asks the presenter to
 * parse and synthesize them. The presenter answers through onTextParsed, onProgressUpdate and
 * onTextSynthesized, which fill the text, segment-boundary and timing lists that startSpeech
 * queues as one utterance per segment. Speech and seek-bar callbacks then advance bubble, frame
 * and sheet in turn. playActive is true while reading is paused and false while it runs; optional
 * face detection toggles it.
 */
package com.jalletro.looknread.presentation.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.lib_tts.listener.SpeakListener;
import com.jalletro.comicparser.model.BubbleItem;
import com.jalletro.comicparser.model.Comic;
import com.jalletro.comicparser.model.FrameItem;
import com.jalletro.comicparser.model.PointItem;
import com.jalletro.comicparser.model.SheetItem;
import com.jalletro.looknread.MainApp;
import com.jalletro.looknread.R;
import com.jalletro.looknread.domain.executor.ThreadExecutor;
import com.jalletro.looknread.domain.model.Bookmark;
import com.jalletro.looknread.domain.model.Setting;
import com.jalletro.looknread.presentation.model.BubbleText;
import com.jalletro.looknread.presentation.model.CustomPath;
import com.jalletro.looknread.presentation.presenter.ComicSpeakPresenter;
import com.jalletro.looknread.presentation.presenter.impl.ComicSpeakPresenterImpl;
import com.jalletro.looknread.presentation.ui.activity.HomeActivity;
import com.jalletro.looknread.presentation.ui.util.ComicView;
import com.jalletro.looknread.presentation.ui.util.Utils;
import com.jalletro.looknread.presentation.ui.util.bubble.Badge;
import com.jalletro.looknread.threading.MainThreadImpl;
import com.blundell.woody.Woody;
import com.blundell.woody.core.FaceDetectionCamera;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.jaedong.progresstextview.ProgressListener;
import net.jaedong.progresstextview.ProgressTextView;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

public class ComicSpeakFragment extends Fragment implements ComicSpeakPresenter.View,
        ProgressListener, SpeakListener, Woody.FragmentListener {

    /**
     * Bound in onCreateView; init, the click handlers and every speech method use them, so none
     * may run before the view exists.
     */
    ImageView btnPlayPause;
    ImageView btnStop;
    ImageView btnForward;
    ImageView btnBackward;
    DiscreteSeekBar seekBar;
    TextView tvPosition;
    TextView tvTotal;
    ComicView image;
    RelativeLayout container;
    ImageView btnNext;
    ImageView btnPrevious;

    /**
     * Its file name identifies the comic to the presenter, and the full path goes into every
     * bookmark.
     */
    private String filePath;
    /**
     * The reading position: sheet index, frame index within that sheet, bubble index within that
     * frame, and character position within that bubble's text. Navigation methods change these
     * fields before loadComic or updateValuesStatus read them.
     */
    private Integer actualsheetIndex, actualFrameIndex, actualTextIndex, actualTextPosition;
    /**
     * Total frames over all sheets, computed once in initData and stored in each bookmark.
     */
    private int frameCount;
    /**
     * Text of the current bubble, picked by updateValuesStatus; its length sets the seek bar
     * range, and startSpeech cuts segments from it.
     */
    private String actualText;

    private Comic comic;
    /**
     * Measured size of the image view, captured once in onGlobalLayout; loadBubbleTexts fits the
     * frame into it.
     */
    private int containerWidth, containerHeight;
    /**
     * One wrapper layout per bubble added to the container; it is filled only when a reading
     * effect is on. loadComic removes the previous frame's wrappers, and complete indexes this
     * list by bubble.
     */
    private List<RelativeLayout> layoutList;
    private SheetItem actualsheet;
    private FrameItem actualFrame;

    /**
     * Created in init; it synthesizes texts, reports back through the View callbacks and saves
     * bookmarks.
     */
    private ComicSpeakPresenter presenter;
    private ProgressDialog progressDialog;

    /**
     * Per-bubble texts and segment boundaries from onTextParsed; timeList holds per-bubble,
     * per-segment durations in milliseconds from onProgressUpdate.
     */
    private List<String> texts;
    private List<List<Integer>> rangeList, timeList;
    /**
     * The entries of rangeList and timeList for the current bubble, selected by
     * updateValuesStatus.
     */
    private List<Integer> ranges, times;
    /**
     * One text view per bubble, in bubble order, added even when it is not shown, so the list
     * index matches the bubble index.
     */
    private List<ProgressTextView> progressTextViews;
    private ProgressTextView actualProgressTextView;
    /**
     * True means paused or stopped, false means reading; startSpeech is only reached from the
     * paused state or while reading continues.
     */
    private Boolean playActive = false;
    /**
     * averageTime is the fallback milliseconds per character; the partial fields describe
     * utterance "-1", which startSpeech uses to resume mid-segment.
     */
    private int averageTime = 0, partialTime = 0, partialStart = 0, partialEnd = 0;
    /**
     * False from the start of loadComic until onTextSynthesized; playPauseSpeak and the face
     * callbacks do nothing while it is false.
     */
    private boolean ready = false;
    /**
     * Counts the two end-of-text signals: the seek bar reaching its max and the last segment's
     * utterance finishing. The reader moves to the next bubble only once both have arrived (count
     * 2). The utterance ends on the TTS thread, so both count under the fragment's lock.
     * startSpeech resets it to 0.
     */
    private int flagNextText = 0;
    /**
     * Kept from onLoaded only so onDetach can recycle it.
     */
    private FaceDetectionCamera camera;
    /**
     * onFaceTimedOut schedules the pause runnable here, and onFaceDetected cancels it. The
     * runnable pauses only if reading is still running when it fires.
     */
    private Handler pauseHandler = new Handler();
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (!playActive) {
                playActive = true;
                pauseSpeech(true);
            }
        }
    };
    /**
     * True until the first frame finishes synthesis; it decides whether cancelling synthesis
     * leaves the screen or steps back one frame.
     */
    private boolean firstTime = true;
    /**
     * Set when the last sheet is finished, so the silent save in onDestroyView keeps the bookmark
     * marked complete.
     */
    private boolean completed = false;

    /**
     * State goes into fields through initData, not into an arguments Bundle.
     */
    public static ComicSpeakFragment createInstance(Comic comic, String filePath,
                    Integer actualsheetIndex, Integer actualFrameIndex, Integer actualTextIndex,
                                                    Integer actualTextPosition) {
        ComicSpeakFragment fragment = new ComicSpeakFragment();
        fragment.initData(comic, filePath, actualsheetIndex, actualFrameIndex, actualTextIndex, actualTextPosition);

        return fragment;
    }

    /**
     * Stores the starting position and counts frames. Example: sheets with 3 frames, 2 frames and
     * a null frame list give frameCount 5.
     */
    private void initData(Comic comic, String filePath, Integer actualsheetIndex, Integer actualFrameIndex,
                          Integer actualTextIndex, Integer actualTextPosition) {
        this.comic = comic;
        this.filePath = filePath;
        this.actualsheetIndex = actualsheetIndex;
        this.actualFrameIndex = actualFrameIndex;
        this.actualTextIndex = actualTextIndex;
        this.actualTextPosition = actualTextPosition;

        List<SheetItem> sheetItemList = comic.getSheet();
        int tam = 0;
        if (sheetItemList != null) {
            for(SheetItem sheetItem : sheetItemList) {
                List<FrameItem> frameItemList = sheetItem.getFrame();
                tam = tam + (frameItemList != null ? frameItemList.size() : 0);
            }
        }
        this.frameCount = tam;
    }

    /**
     * Binds the views and wires each button to its handler. init is deferred to the first global
     * layout, because bubble placement needs the image view's measured size.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_comic_speak, container, false);

        btnPlayPause = (ImageView)view.findViewById(R.id.btn_play_pause);
        btnStop = (ImageView)view.findViewById(R.id.btn_stop);
        btnForward = (ImageView)view.findViewById(R.id.btn_forward);
        btnBackward = (ImageView)view.findViewById(R.id.btn_backward);
        seekBar = (DiscreteSeekBar)view.findViewById(R.id.seek_bar);
        tvPosition = (TextView)view.findViewById(R.id.tv_position);
        tvTotal = (TextView)view.findViewById(R.id.tv_total);
        this.container = (RelativeLayout)view.findViewById(R.id.comic_container);
        image = (ComicView)view.findViewById(R.id.image);
        btnNext = (ImageView)view.findViewById(R.id.btn_next);
        btnPrevious = (ImageView)view.findViewById(R.id.btn_previous);

        btnPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickPlay();
            }
        });
        btnStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickStop();
            }
        });
        btnForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickBtnForward();
            }
        });
        btnBackward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickBtnBackward();
            }
        });
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickBtnNext();
            }
        });
        btnPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickBtnPrevious();
            }
        });

        // The listener removes itself on its first call, so init and loadComic run once from here;
        // later frames are loaded by the navigation methods.
        image.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                // removeOnGlobalLayoutListener exists from API 16; older devices use the
                // deprecated name.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    image.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    image.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                containerWidth = image.getMeasuredWidth();
                containerHeight = image.getMeasuredHeight();

                MainApp.log("OBSERVE: " + containerWidth + ", " + containerHeight);

                init();
            }
        });

        return view;
    }

    /**
     * Face detection is loaded only when either face setting is on, so face callbacks never arrive
     * otherwise. The seek-bar listener is set before loadComic so that position updates are
     * handled from the first frame on.
     */
    private void init()
    {
        //Solo incializa si estan habilitadas las opciones
        if (MainApp.getSetting().getPlayWithFaceDetection() || MainApp.getSetting().getPauseWithFaceDetection())
            Woody.onAttachLoad(this);

        presenter = new ComicSpeakPresenterImpl(
                ThreadExecutor.getInstance(),
                MainThreadImpl.getInstance(),
                this,
                new File(filePath).getName()
        );

        // Programmatic setProgress calls, from updateValuesStatus and onPosition, also arrive
        // here, not only drags by the user.
        seekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                tvPosition.setText(String.valueOf(value));

                // While paused, moving the bar moves the highlight and becomes the position
                // reading resumes from.
                if (playActive) {
                    actualProgressTextView.getSpannableTask().goTo(seekBar.getProgress());
                    actualTextPosition = value;
                }

                // While reading, reaching the max is one of the two end signals; the shared
                // counter moves on once the last utterance's finish has also counted.
                if (seekBar.getProgress() >= seekBar.getMax() && playActive == false) {
                    synchronized (ComicSpeakFragment.this) {
                        flagNextText++;

                        if (flagNextText >= 2)
                            nextProgressTextView();
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
            }
        });

        loadComic();
    }

    /**
     * Rebuilds the screen for the current sheet and frame indices. If either index is out of
     * range, or the sheet fails to decode, it returns without starting synthesis, so ready stays
     * false.
     */
    private void loadComic() {
        ready = false;
        progressTextViews = new ArrayList<>();

        //Borramos los textos actuales
        if (layoutList != null && !layoutList.isEmpty()) {
            // Wrappers from the previous frame are detached from the container before the new list
            // is started.
            for (RelativeLayout container : layoutList)
                this.container.removeView(container);
        }

        layoutList = new ArrayList<>();

        //Cargamos el Sheet
        if (comic.getSheet().size() > actualsheetIndex) {
            actualsheet = comic.getSheet().get(actualsheetIndex);
            String sheetSrc = actualsheet.getSrc();
            Bitmap sheet = null;

            try {
                //Creamos el bitmap original
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Without density scaling the decoded bitmap keeps its encoded pixel size, so the
                // point coordinates index it directly.
                options.inScaled = false;
                options.inMutable = true;
                // The sheet image is Base64 text; a decode failure is logged and leaves sheet
                // null.
                byte[] decodedString = Base64.decode(sheetSrc, Base64.DEFAULT);
                sheet = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length, options);
            } catch (Exception ex) {
                MainApp.log(getClass().getName(), ex);
            }

            //Si el bitmap sheet no es null
            //Verifica si existe el frame actual y lo carga
            if (sheet != null && actualsheet.getFrame().size() > actualFrameIndex) {
                actualFrame = actualsheet.getFrame().get(actualFrameIndex);

                //Obtenemos todos los puntos del Frame
                ArrayList<BubbleText> bubbleTextArray = new ArrayList<>();
                // The frame's bounding box becomes the crop. Example: points (100,50), (300,50),
                // (300,200) and (100,200) crop a 200 by 150 bitmap starting at x 100, y 50.
                int maxx = -99999999, minx = 99999999, miny = 99999999, maxy = -99999999;

                //Obtenemos los puntos maximos y minimos del frame
                for (PointItem pointItem : actualFrame.getCoordinates().getPoint()) {
                    int x = pointItem.getX();
                    int y = pointItem.getY();

                    minx = Math.min(minx, x);
                    maxx = Math.max(maxx, x);
                    miny = Math.min(miny, y);
                    maxy = Math.max(maxy, y);
                }

                //Obtenemos el bitmap recortado
                Bitmap originFrame = Bitmap.createBitmap(sheet, minx, miny,
                        (maxx - minx), (maxy - miny));
                // Bubble masks are drawn straight onto the cropped bitmap that is then shown.
                Canvas tempCanvas = new Canvas(originFrame);

                //Obtenemos todos los Bubble del Frame
                for (BubbleItem item : actualFrame.getBubble()) {
                    //Carga el arreglo con la informacion del Path
                    CustomPath customPath = loadBubblePath(item, minx, miny);
                    // Bubble points arrive already shifted into the cropped frame's coordinates,
                    // together with their bounds.
                    Path path = customPath.getPath();
                    int actualMinx = customPath.getMinX();
                    int actualMaxx = customPath.getMaxX();
                    int actualMiny = customPath.getMinY();
                    int actualMaxy = customPath.getMaxY();

                    // Both language texts are read here; loadBubbleTexts picks one from the
                    // language setting.
                    String esText = item.getText().getES().getText();
                    String enText = item.getText().getEN().getText();

                    //Agregamos el Bubble al arreglo de Bubbles
                    bubbleTextArray.add(new BubbleText(actualMinx, actualMiny, actualMaxx, actualMaxy,
                            esText, enText));

                    // The art is changed only when an effect is on: the closed bubble polygon is
                    // filled white, then the frame is drawn onto itself with DST_IN. With NONE,
                    // the original art stays as it is and the overlay text views are not added to
                    // the screen.
                    if (MainApp.getSetting().getReadingEffect() != Setting.ReadingEffect.NONE) {
                        //Se aplica el path al Canvas
                        path.close();
                        path.setFillType(Path.FillType.WINDING);
                        Paint mPaintMask = new Paint(Paint.ANTI_ALIAS_FLAG);
                        mPaintMask.setColor(Color.WHITE);
                        tempCanvas.drawPath(path, mPaintMask);
                        mPaintMask.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                        tempCanvas.drawBitmap(originFrame, 0f, 0f, mPaintMask);
                    }
                }

                //Setea el Frame recortado
                //Ya viene transparente el bubble
                image.setImageBitmap(originFrame);

                //Cargamos el texto de los bubble
                //ARgumentos: bubbleTextArray = arreglo de textos
                ArrayList<String> listTexts = loadBubbleTexts(bubbleTextArray);

                // Asynchronous: results come back through onTextParsed, onProgressUpdate and
                // onTextSynthesized, which then sets ready and may start speech.
                presenter.parseAndSynthesizeText(listTexts, actualsheetIndex, actualFrameIndex);
            }
        }
    }

    /**
     * Builds a polygon path from the bubble points, shifted by the frame's top-left corner, and
     * tracks its bounds. Example: with minx 100 and miny 50, point (150,80) becomes (50,30). The
     * first point starts the path and each later point adds a line.
     */
    private CustomPath loadBubblePath(BubbleItem item, int minx, int miny) {
        Path path = new Path();

        int i = 0;
        int actualMaxx = -99999999, actualMinx = 99999999, actualMiny = 99999999, actualMaxy = -99999999;

        for (PointItem pointItem : item.getCoordinates().getPoint()) {
            actualMinx = Math.min(actualMinx, pointItem.getX() - minx);
            actualMaxx = Math.max(actualMaxx, pointItem.getX()-minx);
            actualMiny = Math.min(actualMiny, pointItem.getY() - miny);
            actualMaxy = Math.max(actualMaxy, pointItem.getY() - miny);

            if (i == 0)
                path.moveTo((pointItem.getX() - minx), (pointItem.getY() - miny));
            else
                path.lineTo((pointItem.getX() - minx), (pointItem.getY() - miny));

            i++;
        }

        return new CustomPath(path, actualMinx, actualMaxx, actualMiny, actualMaxy);
    }

    /**
     * Places one text view per bubble over the scaled frame and returns the bubble texts in the
     * same order. It reads the drawable that loadComic set just before, so it must follow
     * setImageBitmap.
     */
    private ArrayList<String> loadBubbleTexts(ArrayList<BubbleText> bubbleTextArray) {
        Drawable drawable = image.getDrawable();
        int dw = drawable.getIntrinsicWidth();
        int dh = drawable.getIntrinsicHeight();

        //Obtenr factor de escala
        MainApp.log("Drawable: " + dw + ", " + dh);
        MainApp.log("dpH -> " + (int) (854 / Resources.getSystem().getDisplayMetrics().density));

        // The frame is fitted to the width first, then to the height if it would be too tall.
        // Example: container 1080x600 and drawable 400x300 give 2.7, but 2.7*300 = 810 > 600, so
        // the scale becomes 2.0. The parse calls only convert int to double.
        Double scale = (Double.parseDouble(Integer.toString(containerWidth)) /
                Double.parseDouble(Integer.toString(dw)));

        //Si es mayor el alto se aplica a partir de este
        if (scale * dh > containerHeight)
            scale =  (Double.parseDouble(Integer.toString(containerHeight)) /
                    Double.parseDouble(Integer.toString(dh)));

        //Obtener el desplazamiento de acuerdo al tamaño escalado
        int todRx = (int)(dw * scale); //Nuevo ancho de la imagen redimensionada
        // Continuing the example, the scaled size is 800x600 and hOffset is 280, the spare width.
        int todRy = (int)(dh * scale); //Nuevo alto de la imagen redimensionada

        //Dezplazamiento - hOffset desplazamiento Horizontal
        int hOffset = (containerWidth - todRx);

        ArrayList<String> textArray = new ArrayList<>();

        int i = 0;
        for (BubbleText bubbleText : bubbleTextArray) {
            //Calculamos el factor de agrandamiento
            Double factorX = Double.parseDouble(Integer.toString(todRx)) /
                    Double.parseDouble(Integer.toString(dw));
            // These equal the scale apart from the int truncation of the scaled size.
            Double factorY = Double.parseDouble(Integer.toString(todRy)) /
                    Double.parseDouble(Integer.toString(dh));

            //Aplicando el factor de agrandamiento
            //Nuevos valores para los puntos
            Integer pLeft = Double.valueOf(bubbleText.getMinX() * factorX).intValue();
            Integer pTop = Double.valueOf(bubbleText.getMinY() * factorY).intValue();
            // The right margin is measured from the container's right edge: the bubble's distance
            // from the frame's right side, scaled, plus all spare width. The left margin gets no
            // offset.
            Integer pRight = hOffset + Double.valueOf((dw - bubbleText.getMaxX()) * factorX).intValue();
            Integer pHeight = Double.valueOf((bubbleText.getMaxY() - bubbleText.getMinY()) * factorY).intValue();

            // Spanish is used for every language setting except "en".
            String text = bubbleText.getEsText();
            //Si es en el idioma ingles, cambia el mensaje
            if ("en".equals(MainApp.getSetting().getLanguage()))
                text = bubbleText.getEnText();

            // Bubbles before the saved one show as fully read, the saved one at its saved
            // position, later ones as unread. Example: index 1 at position 12 gives full length,
            // 12, 0.
            int progress;
            if (i < actualTextIndex)
                progress = text.length(); //Ya fue completado
            else if (i == actualTextIndex)
                progress = actualTextPosition;
            else
                progress = 0;

            //Dibujamos el texto en el Bubble
            addProgressTextView(text, progress, pHeight, pLeft, pTop, pRight);

            //Se agrega el texto en la lista para leerlo
            textArray.add(text);

            i++;
        }

        return textArray;
    }

    /**
     * Creates the overlay for one bubble: the margins form its box and ph sets its height. Nothing
     * is added when the fragment has no activity.
     */
    private void addProgressTextView(String text, Integer progress, Integer ph, Integer pl,
                     Integer pt, Integer pr) {

        if (getActivity() != null) {
            ProgressTextView textView = new ProgressTextView(getActivity());

            textView.getSpannableTask().setDefaultTextColor(Color.BLACK);
            textView.setShowBackgroundSpan(true);
            textView.setText(text);
            textView.getSpannableTask().setText(textView, text);
            textView.getSpannableTask().goTo(progress);

            Setting.ReadingEffect readingEffect = MainApp.getSetting().getReadingEffect();
            // The highlight span is used only with the HIGHLIGHT effect; the view still tracks
            // progress for other effects.
            textView.getSpannableTask().setHighlightEnabled(readingEffect == Setting.ReadingEffect.HIGHLIGHT);
            textView.setTextColor(Color.BLACK);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            textView.setVisibility(View.VISIBLE);
            // Registering this fragment makes complete and onPosition fire for each bubble view.
            textView.addProgressListener(this);

            //Calcula margen de contenedor
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, ph);

            params.setMargins(pl, pt, pr, 0);
            textView.setPadding(2, 0, 2, 0);

            // With NONE, the view is never attached, but it still goes into progressTextViews so
            // that speech timing and indices keep working.
            if (readingEffect != Setting.ReadingEffect.NONE) {
                RelativeLayout actualLayout = new RelativeLayout(getActivity());
                actualLayout.setLayoutParams(params);
                actualLayout.addView(textView);

                layoutList.add(actualLayout);
                container.addView(actualLayout);
                container.requestLayout();
            }

            progressTextViews.add(textView);
        }
    }

    /**
     * Because playActive means paused, the first branch resumes. A bubble already at its end skips
     * to the next one instead of replaying.
     */
    void onClickPlay()
    {
        if (playActive) {
            playActive = false;

            if (seekBar.getProgress() == seekBar.getMax())
                nextProgressTextView();
            else
                startSpeech();

        } else {
            playActive = true;
            pauseSpeech(true);
        }
    }

    /**
     * Stopping speech with false keeps reading on, so the new frame starts by itself after
     * synthesis; when paused it stays paused.
     */
    void onClickBtnNext()
    {
        if (!playActive)
            pauseSpeech(false);

        nextFrame();
    }

    /**
     * Pauses first, which also stores the current position, then saves either at once or after
     * confirmation; a saved bookmark leaves the screen through onBookmarkInserted.
     */
    public void onClickStop()
    {
        pauseSpeech(true);
        playActive = true;

        if (MainApp.getSetting().getSaveBookmarkEnable())
            saveBookmark(true, false);
        else
            showBookmarkDialog();
    }

    /**
     * Same pattern as next: while reading, the earlier frame starts by itself once it has been
     * synthesized.
     */
    void onClickBtnPrevious()
    {
        if (!playActive)
            pauseSpeech(false);

        previousFrame(false);
    }

    /**
     * Skips the rest of the current bubble.
     */
    void onClickBtnForward() {
        if (!playActive)
            pauseSpeech(false);

        nextProgressTextView();
    }

    /**
     * Goes to the start of the previous bubble, or to the previous frame's last bubble.
     */
    void onClickBtnBackward()
    {
        if (!playActive)
            pauseSpeech(false);

        previousProgressTextView();
    }

    /**
     * Each load runs on the UI thread after a 500 ms delay, since this chain can start from the
     * speech thread through onSpeakFinish. The Handler is created inside runOnUiThread, so it uses
     * the main looper.
     */
    private void nextSheet() {
        //Va al siguiente Sheet
        actualFrameIndex = actualTextIndex = actualTextPosition = 0;

        actualsheetIndex++;

        //Si ya no existe nuevo sheet se finaliza
        if (comic.getSheet().size() <= actualsheetIndex) {
            // Past the last sheet, the index is restored and completion is reported; the frame and
            // text indices have already been reset to 0.
            actualsheetIndex--;
            onComicComplete(true);
        } else {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                loadComic();
                            }
                        }, 500);
                    }
                });
            }
        }
    }

    /**
     * goToEnd comes from previousProgressTextView, so stepping back from a first bubble lands on
     * the last bubble before it.
     */
    private void previousSheet(boolean goToEnd) {
        //Va al anterior Sheet
        actualFrameIndex = actualTextIndex = actualTextPosition = 0;

        actualsheetIndex--;

        //Si ya no existe sheet anterior se finaliza
        if (actualsheetIndex < 0) {
            // Before the first sheet, the index is restored and only the comic_started message is
            // shown; frame and text stay 0 and nothing reloads.
            actualsheetIndex++;
            onComicComplete(false);
        } else {
            // The reader goes to the last frame of the previous sheet; goToEnd also places it on
            // that frame's last bubble. A sheet with no frames keeps frame and text at 0.
            List<FrameItem> previousFrames = comic.getSheet().get(actualsheetIndex).getFrame();
            if (previousFrames != null && !previousFrames.isEmpty()) {
                actualFrameIndex = previousFrames.size() - 1;
                if (goToEnd)
                    actualTextIndex = previousFrames.get(actualFrameIndex).getBubble().size() - 1;
            }

            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                loadComic();
                            }
                        }, 500);
                    }
                });
            }
        }
    }

    /**
     * Moves one frame on, or to the next sheet past the last frame, always starting at the first
     * bubble.
     */
    private void nextFrame() {
        actualTextIndex = actualTextPosition = 0;

        actualFrameIndex++;

        //Verifica si existe o no otro frame
        if (actualsheet.getFrame().size() <= actualFrameIndex)
            nextSheet();
        else {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                loadComic();
                            }
                        }, 500);
                    }
                });
            }
        }
    }

    /**
     * Moves one frame back within the sheet, or to the previous sheet before frame 0.
     */
    private void previousFrame(boolean goToEnd) {
        actualTextIndex = actualTextPosition = 0;

        actualFrameIndex--;

        //Verifica si existe o no otro frame
        if (actualFrameIndex < 0)
            previousSheet(goToEnd);
        else {
            // A frame with N bubbles gives index N-1.
            if (goToEnd)
                actualTextIndex = actualsheet.getFrame().get(actualFrameIndex).getBubble().size() - 1;

            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                loadComic();
                            }
                        }, 500);
                    }
                });
            }
        }
    }

    /**
     * Moves one bubble on, or to the next frame past the last bubble. It can be called from the
     * speech thread, so view work is posted to the UI thread.
     */
    private void nextProgressTextView()
    {
        actualTextPosition = 0;
        actualTextIndex++;

        //Verifica si existe o no otro TextView
        if (progressTextViews.size() <= actualTextIndex) {
            nextFrame();
        } else {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // actualProgressTextView still refers to the bubble being left, so it is
                        // marked fully read before updateValuesStatus switches to the new one.
                        actualProgressTextView.getSpannableTask()
                                .goTo(actualProgressTextView.getText().length());

                        updateValuesStatus();

                        if (!playActive)
                            startSpeech();
                    }
                });
            }
        }
    }

    /**
     * Moves one bubble back, or to the last bubble of the previous frame before the first one.
     */
    private void previousProgressTextView()
    {
        actualTextPosition = 0;
        actualTextIndex--;

        //Verifica si existe o no anterior TextView
        if (actualTextIndex < 0) {
            previousFrame(true);
        } else {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The bubble being left is reset to unread before the switch, since it
                        // follows the new current bubble.
                        actualProgressTextView.getSpannableTask().goTo(0);

                        updateValuesStatus();

                        if (!playActive)
                            startSpeech();
                    }
                });
            }
        }
    }

    /**
     * A ProgressListener callback from the bubble text views. It totals the current bubble's
     * segment times and, with HIGHLIGHT, puts a badge with that total into the bubble's wrapper.
     */
    @Override
    public void complete() {
        //Al detener o finalizar se calcula el total y se muestra
        MainApp.log("COMPLETED PROGRESS TEXTVIEW");
        MainApp.log(actualTextIndex + "-" + actualText);

        //Calculamos el tiempo total
        int time = 0;

        for (Integer item : times)
            time += item;

        // Example: times [500,750,1200] add up to 2450, giving " 2s 450ms"; 3000 gives " 3s", and
        // 0 gives an empty label.
        int seconds = time / 1000;
        int miliseconds = time % 1000;

        //Creamos el texto con el tiempo Total
        String textTime = (seconds > 0 ? " " + seconds + "s" : "") +
                (miliseconds > 0 ? " " + miliseconds + "ms" : "");

        MainApp.log(times.size() + ":" + textTime);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );

        params.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);

        // Failures are logged so the reader carries on, for example when no wrapper exists at this
        // index.
        try {
            Activity activity = getActivity();

            if (MainApp.getSetting().getReadingEffect() == Setting.ReadingEffect.HIGHLIGHT
                    && activity != null) {
                //Creamos y adecuamos el Badge
                Badge view = new Badge(activity);
                view.setText(textTime);
                view.setBackground(2, ContextCompat.getColor(activity,R.color.colorAccent));
                view.setTextColor(Color.WHITE);
                view.setGravity(Gravity.CENTER);

                //Lo agregamos al contenedor
                layoutList.get(actualTextIndex).addView(view, params);
            }
        } catch (Exception ex) {
            MainApp.log(getClass().getName(), ex);
        }
    }

    /**
     * The text view's progress is mirrored on the seek bar, which can trigger the end-of-text
     * count in its listener.
     */
    @Override
    public void onPosition(int position) {
        seekBar.setProgress(position);
    }

    /**
     * Stores the parse results and switches the dialog from indeterminate to a counted bar.
     */
    @Override
    public void onTextParsed(List<String> texts, List<List<Integer>> rangeList) {
        this.texts = texts;
        this.rangeList = rangeList;

        int total = 0;

        // Each bubble has one boundary more than its segments, so subtracting the bubble count
        // gives the segment total. Example: [[0,10,25],[0,8]] gives 5 - 2 = 3.
        for (List<Integer> item : rangeList)
            total += item.size();

        //Aqui se establece los parametros del ProgressDialog
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.setTitle(getString(R.string.progress_dialog_sinthesize));
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(total - rangeList.size());
        }
    }

    @Override
    public void onTextSynthesized() {
        updateValuesStatus();
        // A frame reached while paused shows its first bubble and waits for play.
        if (!playActive)
            startSpeech();
        // ready is set only once the frame is ready to read. Face events are ignored until then.
        ready = true;

        if (firstTime)
            firstTime = false;
    }

    /**
     * During the first load, cancelling leaves for the bookmark screen; later it steps back one
     * frame, which reloads that frame.
     */
    @Override
    public void onCancelParseAndSynthesizeText() {
        if (firstTime)
            goToBookmarkFragment();
        else
            previousFrame(false);
    }

    /**
     * Points the current-bubble fields at actualTextIndex, clamping each list index to its last
     * element. Example: index 5 with three texts uses index 2. Any exception, such as an empty
     * list, is logged, and the fields not yet set keep their old values.
     */
    private void updateValuesStatus() {
        try {
            //Se establecen los valores actuales
            //Se verifica las posiciones con protección de error
            ranges = rangeList.get((actualTextIndex >= rangeList.size() ?
                    rangeList.size() - 1 : actualTextIndex));

            times = timeList.get((actualTextIndex >= timeList.size() ?
                    timeList.size() - 1 : actualTextIndex));

            if (progressTextViews != null && !progressTextViews.isEmpty())
                actualProgressTextView =  progressTextViews.get((actualTextIndex >= progressTextViews.size() ?
                        progressTextViews.size() - 1 : actualTextIndex));

            actualText = texts.get((actualTextIndex >= texts.size() ?
                    texts.size() - 1 : actualTextIndex));

            // The position is set before the max: a max change reports the position, and the old
            // one would count as the end of the new text or, while paused, become its position.
            // The max is the last character index. Example: a 4-character text gives max 3 and
            // total "3".
            seekBar.setProgress(actualTextPosition);
            seekBar.setMax(actualText.length() - 1);
            tvTotal.setText(String.valueOf(actualText.length() - 1));

            if (actualProgressTextView != null)
                actualProgressTextView.getSpannableTask().goTo(actualTextPosition);
        } catch (Exception ex) {
            MainApp.log(getClass().getName(), ex);
        }
    }

    /**
     * Starts or resumes the current bubble at actualTextPosition. The end counter is reset first,
     * so earlier signals cannot count toward this run.
     */
    private void startSpeech() {
        flagNextText = 0;

        //Cambia el boton a pausa
        btnPlayPause.setImageResource(R.mipmap.ic_pause);

        //Lee el texto a la posicion actual por la informacion del Cache
        //Inicia de acuerdo a la posicion del textview o seekbar (la posicion)
        Boolean statusFind = false;
        int i = 0;
        int posStart = actualTextPosition;

        // ranges holds segment boundaries; segment i spans ranges[i] to ranges[i + 1], so n
        // boundaries give n - 1 segments. This loop finds where actualTextPosition falls. On an
        // exact boundary, speaking starts at that segment. Inside a segment, the remainder is
        // spoken as utterance "-1" and the queue continues from the next segment.
        for (i = 0; i < ranges.size() - 1; i++) {

            int init = ranges.get(i);
            int end = ranges.get(i + 1);
            if (posStart == init)
            {
                statusFind = true;
                break;
            }
            else if (posStart > init && posStart < end)
            {
                // Estimates milliseconds per character with integer division, falling back to
                // averageTime when the synthesized time is 0. Example: ranges [0,10,25], times
                // [500,750], position 15 gives 750/15 = 50 ms per char, partialTime = 50 * 10 = 500,
                // and speaks characters 15 to 25.
                int timePerChar = averageTime;

                // A zero synthesized time means no timing is known for that segment.
                if (times.get(i) != 0)
                    timePerChar = times.get(i) / (end - init);

                partialTime = timePerChar * (end - posStart);
                partialStart = posStart;
                partialEnd = end;

                statusFind = true;

                MainApp.getTtsHelper().speakText(String.valueOf(-1),
                        actualText.substring(posStart, end), TextToSpeech.QUEUE_FLUSH, this);

                // The queue continues from the segment after the partial one.
                i++;
                break;
            }
        }

        //Reinicia el proceso
        if (!statusFind)
            i = 0;

        //Lee los audios individualmente
        for (int j = i; j < ranges.size() - 1; j++)
        {
            // The utterance id is the segment index, which onSpeakStart and onSpeakFinish use to
            // find the segment again.
            int init = ranges.get(j);
            int end = ranges.get(j + 1);

            // Segment 0 flushes anything still queued, and later segments are appended.
            if (j == 0)
                MainApp.getTtsHelper().speakText(String.valueOf(j),
                        actualText.substring(init, end), TextToSpeech.QUEUE_FLUSH, this);
            else
                MainApp.getTtsHelper().speakText(String.valueOf(j),
                        actualText.substring(init, end), TextToSpeech.QUEUE_ADD, this);
        }
    }

    /**
     * With true, the paused icon and state are shown. With false, speech only stops, so navigation
     * can move on while reading stays active. The seek bar position is stored as the resume point,
     * and a current text view must exist.
     */
    private void pauseSpeech(boolean play) {
        if (play) {
            btnPlayPause.setImageResource(R.mipmap.ic_play);
            playActive = true;
        }

        MainApp.getTtsHelper().stopSpeak();
        actualProgressTextView.getSpannableTask().pause();
        actualTextPosition = seekBar.getProgress();
    }

    /**
     * Stores the timings that updateValuesStatus and startSpeech read, and advances the dialog.
     */
    @Override
    public void onProgressUpdate(Integer percents, List<List<Integer>> timeList,
                                 Integer averageTime) {
        this.timeList = timeList;
        this.averageTime = averageTime;

        MainApp.log(averageTime + "");

        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.setProgress(percents);
    }

    /**
     * Every saved bookmark leaves for the bookmark screen.
     */
    @Override
    public void onBookmarkInserted(Boolean isNewBookmark) {
        goToBookmarkFragment();
    }

    /**
     * Marks synthesis as cancelled and stops speech before the dialog, which leads back to the
     * bookmark screen.
     */
    @Override
    public void onTtsLanguageError() {
        MainApp.setCancelSynthesize(true);
        MainApp.getTtsHelper().stopSpeak();

        Utils.ShowTtsErrorDialog(getActivity(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                goToBookmarkFragment();
            }
        });
    }

    /**
     * Presenter-driven play or pause, ignored until the frame has been synthesized.
     */
    @Override
    public void playPauseSpeak(boolean play) {
        // Before the frame is ready there is nothing to play or pause; it starts once ready.
        if (!ready)
            return;
        if (play)
            startSpeech();
        else
            pauseSpeech(true);
    }

    /**
     * The dialog cannot be dismissed by back or by touching outside; only Cancel stops speech and
     * asks the presenter to cancel.
     */
    @Override
    public void showProgress() {
        if (getActivity() != null) {
            progressDialog = new ProgressDialog(getActivity());

            progressDialog.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.cancel_title), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    MainApp.getTtsHelper().stopSpeak();
                    presenter.cancelParseAndSynthesizeText();
                }
            });

            progressDialog.setTitle(getString(R.string.progress_dialog_process_text));
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.show();
        }
    }

    @Override
    public void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    @Override
    public void showError(String message) {
        hideProgress();
        MainApp.showToast(getActivity(), message);
    }

    /**
     * Runs on the UI thread. With true, it shows the completion message, marks the comic completed
     * and saves a completed bookmark after 1 second. With false, it only tells the user they are
     * at the start.
     */
    private void onComicComplete(final boolean isCompleted) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MainApp.showToast(getActivity(), getString((isCompleted ?
                            R.string.comic_complete : R.string.comic_started)));

                    if (isCompleted) {
                        completed = true;
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                saveBookmark(true, true);
                            }
                        }, 1000);
                    }
                }
            });
        }
    }

    private void goToBookmarkFragment() {
        // The cast assumes the host is a HomeActivity.
        HomeActivity activity = (HomeActivity)getActivity();

        if (activity != null)
            activity.goToBookmarkFragment();
    }

    /**
     * Starts the highlight over the segment named by the utterance id, for its synthesized
     * duration. Example: segment 10 to 25 with time 0 and averageTime 60 runs for 15 * 60 = 900
     * ms. Id -1 uses the values startSpeech stored for a mid-segment start.
     */
    @Override
    public void onSpeakStart(String utteranceId) {
        Integer i = Integer.parseInt(utteranceId);

        if (i != -1) {
            int init = ranges.get(i);
            int end = ranges.get(i + 1);

            if (times.get(i) != 0)
                actualProgressTextView.getSpannableTask()
                        .runTask(times.get(i), init, end);
            else
                actualProgressTextView.getSpannableTask()
                        .runTask((end - init) * averageTime, init, end);
        } else { //Case for reading in middle position
            actualProgressTextView.getSpannableTask()
                    .runTask(partialTime, partialStart, partialEnd);
        }
    }

    @Override
    public void onSpeakFinish(String utteranceId) {
        // Example: ranges [0,10,25] and two times; only id "1" counts, or id "-1" when partialEnd
        // is 25.
        Integer i = Integer.parseInt(utteranceId);

        // Counts only after the last segment finishes (or the partial "-1" one, when it runs to
        // the end of the text) and only while reading. A pause stops speech without advancing.
        if ((i == -1 ? partialEnd == ranges.get(ranges.size() - 1) : i >= times.size() - 1) && playActive == false) {
            synchronized (this) {
                //Se incrementa el contador para pasar al siguiente texto
                flagNextText++;

                if (flagNextText >= 2)
                    nextProgressTextView();
            }
        }
    }

    /**
     * Any speech error shows the dialog that leads back to the bookmark screen.
     */
    @Override
    public void onError(String utteranceId, String errorMessage) {
        Utils.ShowTtsErrorDialog(getActivity(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                goToBookmarkFragment();
            }
        });
    }

    /**
     * The bookmark holds the indices and actualTextPosition as they are now; onClickStop runs
     * pauseSpeech first, which copies the seek bar into that position.
     */
    private void saveBookmark(boolean showMessage, boolean isCompleted)
    {
        int position = seekBar.getProgress();

        //Obtiene la posicion una cacter atras del espacio
        for (int i = position; i > 0 && actualText.charAt(i) != ' '; i--) {
        }

        //Crea el objeto Bookmark con la informacion actual
        Bookmark bookmark = new Bookmark(filePath, actualsheetIndex, actualFrameIndex,
                actualTextIndex, actualTextPosition, frameCount);

        //Estable si esta completo el Bookmark o no
        bookmark.setCompleted(isCompleted);

        //Solicita guardar el bookmark
        presenter.saveBookmark(bookmark, showMessage);

        MainApp.log(filePath);
    }

    /**
     * On Lollipop and later, the dialog uses the Material light theme. Cancel does nothing, so
     * reading stays paused on the screen.
     */
    private void showBookmarkDialog() {
        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                (new AlertDialog.Builder(getActivity(),
                        android.R.style.Theme_Material_Light_Dialog_NoActionBar)) :
                (new AlertDialog.Builder(getActivity()))).setTitle(R.string.save_bookmark_title)
                .setMessage(R.string.save_bookmark_message)
                .setPositiveButton(R.string.acept_title, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        saveBookmark(true, false);
                    }
                })
                .setNegativeButton(R.string.cancel_title, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    @Override
    public void onFaceDetected() {
        // A face seen again cancels any pending pause, even one scheduled just before.
        pauseHandler.removeCallbacks(runnable);

        MainApp.log("FACE_DETECTED");

        // Resumes only when paused, loaded and enabled; playActive is cleared first, since
        // startSpeech does not change it.
        if (playActive && ready && MainApp.getSetting().getPlayWithFaceDetection()) {
            playActive = false;

            MainApp.log("START_SPEECH");

            startSpeech();
        }
    }

    /**
     * The pause waits 500 ms, giving onFaceDetected time to cancel it.
     */
    @Override
    public void onFaceTimedOut() {
        if (!playActive && ready && MainApp.getSetting().getPauseWithFaceDetection())
            pauseHandler.postDelayed(runnable, 500);
    }

    @Override
    public void onFailedToLoadFaceDetectionCamera() {
    }

    @Override
    public void onLoaded(FaceDetectionCamera camera) {
        // The camera is kept so onDetach can recycle it, and this fragment becomes its listener.
        this.camera = camera;
        camera.initialise(this);
    }

    @Override
    public void onSizeChanged(int width, int height) {
    }

    @Override
    public void onFaceDetectionNonRecoverableError() {
    }

    @Override
    public void onDetach() {
        if (camera != null)
            camera.recycle();

        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        // The cached phrases are cleared when the view goes.
        MainApp.getCachePhrase().clear();
        // The engine would read on with this fragment as its listener, so it stops on leaving.
        MainApp.getTtsHelper().stopSpeak();
        // The activity is cast to HomeActivity. The position is saved silently only when it
        // reports a reading screen, and a completed comic stays completed.
        int actualFragment = ((HomeActivity)getActivity()).getActualFragment();
        if (actualFragment == HomeActivity.SPEAK_FRAGMENT || actualFragment == HomeActivity.COMIC_SPEAK_FRAGMENT)
            saveBookmark(false, completed);

        super.onDestroyView();
    }
}
