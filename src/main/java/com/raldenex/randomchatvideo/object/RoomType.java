/*
 * The language or region rooms a user can pick.
 */
package com.raldenex.randomchatvideo.object;

public enum RoomType {
    ENGLISH,
    ESPANOL,
    PORTUGUES,
    CHINA,
    RUSSIA,
    JAPAN
}
