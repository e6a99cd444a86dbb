/*
 * Stand-in for the Woody face-detection library (com.blundell.woody), which is not served here:
 * onAttachLoad opens the device's front camera with android.hardware.Camera and hands it to the
 * fragment as a FaceDetectionCamera, or reports that there is none (or that it cannot be opened).
 */
package com.blundell.woody;

import android.hardware.Camera;

import com.blundell.woody.core.FaceDetectionCamera;

public final class Woody {

    /** What a fragment using face detection implements. */
    public interface FragmentListener extends FaceDetectionCamera.Listener {
        void onFailedToLoadFaceDetectionCamera();

        void onLoaded(FaceDetectionCamera camera);
    }

    private Woody() {
    }

    /** Opens the front camera at once and calls onLoaded, or onFailedToLoadFaceDetectionCamera. */
    public static void onAttachLoad(FragmentListener fragment) {
        Camera camera = null;
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int id = 0; id < Camera.getNumberOfCameras() && camera == null; id++) {
                Camera.getCameraInfo(id, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    camera = Camera.open(id);
                }
            }
        } catch (RuntimeException e) {
            // No permission, or the camera is in use by another app.
            camera = null;
        }
        if (camera == null) {
            fragment.onFailedToLoadFaceDetectionCamera();
        } else {
            fragment.onLoaded(new FaceDetectionCamera(camera));
        }
    }
}
