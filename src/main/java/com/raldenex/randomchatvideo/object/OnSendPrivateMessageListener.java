package com.raldenex.randomchatvideo.object;

import com.raldenex.randomchatvideo.utils.Error.ErrorCode;

/**
 * Callbacks around sending a private message; each of the three stages receives the
 * PrivateMessageContent being sent, and failure also gets an ErrorCode.
 */
public interface OnSendPrivateMessageListener {
    void onPreSendMessage(PrivateMessageContent privateMessage);
    void onSendMessageSuccessed(PrivateMessageContent privateMessage);
    void onSendMessageFailed(ErrorCode errorCode, PrivateMessageContent privateMessage);
}
