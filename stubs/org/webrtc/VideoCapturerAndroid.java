// Stand-in for the WebRTC VideoCapturerAndroid, written for this app: only its camera error
// handler interface, which the app hands to the RTC client.
package org.webrtc;

public class VideoCapturerAndroid {

    private VideoCapturerAndroid() {
    }

    public interface CameraErrorHandler {
        void onCameraError(String errorDescription);
    }
}
