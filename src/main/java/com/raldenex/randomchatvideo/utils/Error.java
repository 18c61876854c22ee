/*
 * Error codes for joining rooms and sending messages, each with a user-facing message at the same
 * position in messages.
 */
package com.raldenex.randomchatvideo.utils;

public class Error {

    public static enum ErrorCode {
        JOIN_ROOM_FAIL,
        JOIN_ROOM_FAIL_NOT_MEMBER,
        CAN_NOT_SEND_MESSAGE
    }

    public static String[] messages = {
            "Can't join this room, Please try later!",
            "Can't join this room, You are not a member!",
            "Can't send message, Please try again!"
    };
}
