package com.raldenex.randomchatvideo.object;

import com.raldenex.randomchatvideo.utils.Error.ErrorCode;

/**
 * Callbacks around a room join: onPreJoinRoom before the attempt, then success with the room name
 * and local room id, or failure with an ErrorCode and the same two identifiers.
 */
public interface OnJoinRoomListener {
    void onPreJoinRoom();
    void onJoinRoomSuccessed(String roomName, String localRoomID);
    void onJoinRoomFailed(ErrorCode errorCode, String roomName, String localRoomID);
}
