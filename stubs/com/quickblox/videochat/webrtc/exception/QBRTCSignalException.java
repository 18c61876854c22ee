// Stand-in for the QuickBlox QBRTCSignalException, written for this app: a call signal that
// could not be sent.
package com.quickblox.videochat.webrtc.exception;

public class QBRTCSignalException extends QBRTCException {

    public QBRTCSignalException(String message) {
        super(message);
    }
}
