/*
 * Reads camera metadata through the legacy Camera API to tell whether a given camera id faces the
 * front.
 */
package com.raldenex.randomchatvideo.utils;

import android.hardware.Camera;
import android.util.Log;

public class CameraUtils {

    private static final String TAG = CameraUtils.class.getSimpleName();

    public static Camera.CameraInfo getCameraInfo(int cameraID) {
        Camera.CameraInfo camInfo = null;
        try{
            camInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraID, camInfo);
        }catch (Exception ex){
            camInfo = null;
            Log.e(TAG, "getCameraInfo failed on device " + cameraID);
        }

        return camInfo;
    }

    public static boolean isFrontCamera(int camId) {
        boolean frontCam = false;

        Camera.CameraInfo cameraInfo = getCameraInfo(camId);
        if (cameraInfo != null) {
            frontCam = cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        }

        // Stays false when the camera info couldn't be read.
        return frontCam;
    }

}
