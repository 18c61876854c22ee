// Stand-in for the QuickBlox QBRTCTypes, written for this app: the kinds of call.
package com.quickblox.videochat.webrtc;

public final class QBRTCTypes {

    private QBRTCTypes() {
    }

    public enum QBConferenceType {
        QB_CONFERENCE_TYPE_VIDEO,
        QB_CONFERENCE_TYPE_AUDIO
    }
}
