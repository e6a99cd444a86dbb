/*
 * Stand-in for the Woody face-detection library (com.blundell.woody.core), which is not served
 * here: an opened android.hardware.Camera running its own face detection. initialise sets the
 * camera's FaceDetectionListener (Camera.setFaceDetectionListener), starts a preview on an
 * off-screen texture and the face detection; every detection with faces reports onFaceDetected,
 * the first one without faces after that reports onFaceTimedOut. recycle stops and releases it.
 */
package com.blundell.woody.core;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import java.io.IOException;

public class FaceDetectionCamera {

    /** What the face detection reports. */
    public interface Listener {
        void onFaceDetected();

        void onFaceTimedOut();

        void onFaceDetectionNonRecoverableError();
    }

    private final Camera camera;
    private SurfaceTexture previewTexture;
    private Listener listener;
    private boolean faceSeen = false;
    private boolean released = false;

    public FaceDetectionCamera(Camera camera) {
        this.camera = camera;
    }

    public void initialise(Listener faceListener) {
        listener = faceListener;
        camera.setErrorCallback(new Camera.ErrorCallback() {
            @Override
            public void onError(int error, Camera c) {
                if (!released) {
                    listener.onFaceDetectionNonRecoverableError();
                }
            }
        });
        camera.setFaceDetectionListener(new Camera.FaceDetectionListener() {
            @Override
            public void onFaceDetection(Camera.Face[] faces, Camera c) {
                if (released) {
                    return;
                }
                if (faces != null && faces.length > 0) {
                    faceSeen = true;
                    listener.onFaceDetected();
                } else if (faceSeen) {
                    faceSeen = false;
                    listener.onFaceTimedOut();
                }
            }
        });
        try {
            // Face detection needs a running preview, and a preview needs a surface.
            previewTexture = new SurfaceTexture(0);
            camera.setPreviewTexture(previewTexture);
            camera.startPreview();
            camera.startFaceDetection();
        } catch (IOException | RuntimeException e) {
            listener.onFaceDetectionNonRecoverableError();
        }
    }

    public void recycle() {
        if (released) {
            return;
        }
        released = true;
        try {
            camera.stopFaceDetection();
        } catch (RuntimeException e) {
            // It was not running.
        }
        camera.setFaceDetectionListener(null);
        camera.stopPreview();
        camera.release();
        if (previewTexture != null) {
            previewTexture.release();
        }
    }
}
