// Stand-in for the QuickBlox QBMediaStreamManager, written for this app: the local media of a
// call session (audio/video on or off, which camera is in use: 0 or 1).
package com.quickblox.videochat.webrtc;

import com.quickblox.core.StandInServer;

public class QBMediaStreamManager {

    private boolean audioEnabled = true;
    private boolean videoEnabled = true;
    private int currentCameraId;

    QBMediaStreamManager() {
    }

    public void setVideoEnabled(boolean enabled) {
        // Only the flag changes here, whereas the QuickBlox manager also turns the local media
        // track on or off.
        videoEnabled = enabled;
    }

    public boolean isVideoEnabled() {
        return videoEnabled;
    }

    public void setAudioEnabled(boolean enabled) {
        audioEnabled = enabled;
    }

    public boolean isAudioEnabled() {
        return audioEnabled;
    }

    public int getCurrentCameraId() {
        return currentCameraId;
    }

    /** Switches between camera 0 and 1; the callback runs afterwards on the main looper. */
    public void switchCameraInput(Runnable callback) {
        currentCameraId = currentCameraId == 0 ? 1 : 0;
        if (callback != null) {
            StandInServer.post(callback);
        }
    }
}
