/*
 * Shows a splash screen that stores the screen size and a derived text size in MainApp and builds
 * the intent that will open HomeActivity, copying share data into it when launched by a share. On
 * SDK levels above LOLLIPOP it first asks for storage read and write permission; once granted, or
 * on older levels straight away, checkIfFilesExist copies the default asset files, makes the
 * download folder and hands the returned file to a SplashPresenterImpl to parse. The presenter
 * reports back through the View callbacks, and onFileListParsed shows a final message and then
 * starts HomeActivity. If permission is denied or the asset copy returns null, the splash closes
 * without opening HomeActivity.
 */
package com.jalletro.looknread.presentation.ui.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalletro.looknread.MainApp;
import com.jalletro.looknread.R;
import com.jalletro.looknread.domain.executor.ThreadExecutor;
import com.jalletro.looknread.domain.model.Setting;
import com.jalletro.looknread.presentation.presenter.SplashPresenter;
import com.jalletro.looknread.presentation.presenter.impl.SplashPresenterImpl;
import com.jalletro.looknread.threading.MainThreadImpl;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.io.File;
import java.util.Calendar;
import java.util.List;

public class SplashActivity extends AppCompatActivity implements SplashPresenter.View {
    private LinearLayout llyProgress;
    private TextView progress_msg;
    private SmoothProgressBar smoothProgressBar;
    private TextView copyright;
    private SplashPresenter presenter;
    /**
     * Built in onCreate and only started in onFileListParsed, so any share data it carries waits
     * until parsing is done.
     */
    Intent intent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        llyProgress = (LinearLayout) findViewById(R.id.llyProgress);
        progress_msg = (TextView) findViewById(R.id.progress_msg);
        smoothProgressBar = (SmoothProgressBar) findViewById(R.id.smoothProgressBar);
        copyright = (TextView) findViewById(R.id.copyright);

        // The year is read from the device calendar at run time and placed between the two string
        // resources.
        copyright.setText(getString(R.string.copyright_name)
                + String.valueOf(Calendar.getInstance().get(Calendar.YEAR))
                + getString(R.string.copyright_message));

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        MainApp.setScreenWidth(metrics.widthPixels);
        MainApp.setScreeHeight(metrics.heightPixels);
        // Text size scales with the screen width (width over 48), so wider screens get larger
        // text.
        MainApp.setTextSize(MainApp.getScreenWidth() / 48);

        //Recepcion de intent desde otra app
        Intent intent = getIntent();
        // The local intent shadows the field; the launching intent is read through the local, and
        // the new HomeActivity intent is always written through this.intent.
        String action = intent.getAction();
        String type = intent.getType();
        this.intent = new Intent(this, HomeActivity.class);

        // Only ACTION_SEND is forwarded. The text and stream extras and the MIME type are copied,
        // and the new intent's action is the plain string "ACTION_SEND". SINGLE_TOP lets a
        // HomeActivity already at the top of the stack receive it instead of a second instance.
        if (Intent.ACTION_SEND.equals(action)) {
            this.intent.setAction("ACTION_SEND");
            this.intent.putExtra(Intent.EXTRA_TEXT,intent.getStringExtra(Intent.EXTRA_TEXT));
            this.intent.putExtra(Intent.EXTRA_STREAM,(Parcelable) intent.getParcelableExtra(Intent.EXTRA_STREAM));
            this.intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            this.intent.setType(type);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            Dexter.withActivity(this).withPermissions(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE).withListener(new MultiplePermissionsListener() {
                @Override
                public void onPermissionsChecked(MultiplePermissionsReport report) {
                    // Both permissions must be granted. Any denial shows a dialog that cannot be
                    // cancelled and whose only button closes the splash.
                    if (report.areAllPermissionsGranted()) {
                        checkIfFilesExist();
                    } else {
                        new AlertDialog.Builder(SplashActivity.this).setTitle(R.string.denied_permission)
                                .setIcon(R.drawable.ic_look_n_read).setMessage(R.string.app_cant_read_from_device).
                                setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                }).setCancelable(false)
                                .show();
                    }
                }

                @Override
                public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                    // No rationale is shown; the request goes straight on to the system prompt.
                    token.continuePermissionRequest();
                }
            }).check();
        } else {
            checkIfFilesExist();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Closes any HomeActivity instance still running, so only the one started from this splash
        // remains.
        HomeActivity homeActivity = HomeActivity.getInstance();
        if (homeActivity != null)
            homeActivity.finish();
    }

    /**
     * Runs only once storage access is allowed. A null file from the asset copy closes the splash,
     * and no presenter is ever created.
     */
    private void checkIfFilesExist() {
        File file = MainApp.copyDefaultFilesFromAssets();
        String downPath = MainApp.getTtsHelper().getDownloadPath();

        // Crear la carpeta de descarga si no existe
        File downDir = new File(downPath);
        // mkdir makes only the last folder of the path. Its true or false result is logged under
        // the path as the tag.
        if (!downDir.exists()) {
            Log.e(downPath, String.valueOf(downDir.mkdir()));
        }

        if (file != null) {
            // The presenter exists only from here on, so no View callback can arrive before this
            // point.
            presenter = new SplashPresenterImpl(ThreadExecutor.getInstance(),
                    MainThreadImpl.getInstance(), this);
            presenter.parseFileList(file);
        } else {
            SplashActivity.this.finish();
        }
    }

    /**
     * Called by the presenter when parsing ends. The estimation mode selects R.string.processed,
     * and any other mode selects processed_and_synth.
     */
    @Override
    public void onFileListParsed(Integer mode) {
        // mode is unboxed for the comparison, so it must not be null.
        int resId = (mode == Setting.ESTIMATION_MODE_VALUE ? R.string.processed : R.string.processed_and_synth);
        progress_msg.setText(resId);
        // The one-second delay keeps the final message on screen before HomeActivity opens. The
        // Handler binds to the calling thread's Looper, so this must run on the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(intent);
                SplashActivity.this.finish();
            }
        }, 1000);
    }

    @Override
    public void showError(String message) {
    }

    @Override
    public void showProgress() {
        // Reveals the whole progress row, with the bar and the message.
        llyProgress.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideProgress() {
        // Hides only the bar. INVISIBLE keeps its space, so the message label stays in place.
        smoothProgressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void updateProgress(String message) {
        progress_msg.setText(message);
    }
}
