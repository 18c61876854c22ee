package com.raldenex.randomchatvideo.object;

import com.raldenex.randomchatvideo.utils.Error.ErrorCode;

/**
 * Callbacks around sending a group message: the pre-send call gets no arguments, success receives
 * the sent MessageContent, and failure receives an ErrorCode and the whole GroupMessageContent.
 */
public interface OnSendGroupMessageListener {
    void onPreSendMessage();
    void onSendMessageSuccessed(MessageContent messageContent);
    void onSendMessageFailed(ErrorCode errorCode, GroupMessageContent message);
}
