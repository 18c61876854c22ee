// Stand-in for the QuickBlox QBSignalingSpec, written for this app: the call signals a
// session sends.
package com.quickblox.videochat.webrtc;

public final class QBSignalingSpec {

    private QBSignalingSpec() {
    }

    public enum QBSignalCMD {
        CALL,
        ACCEPT,
        REJECT,
        HANG_UP
    }
}
