/*
 * Which view the main screen shows: the main view, a group chat or a private chat.
 */
package com.raldenex.randomchatvideo.object;

public enum MainDisplayState {
    MAIN,
    CHAT_GROUP,
    CHAT_PRIVATE
}
