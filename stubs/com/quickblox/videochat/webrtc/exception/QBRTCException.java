// Stand-in for the QuickBlox QBRTCException, written for this app: an error in a call session.
package com.quickblox.videochat.webrtc.exception;

public class QBRTCException extends Exception {

    public QBRTCException(String message) {
        super(message);
    }
}
