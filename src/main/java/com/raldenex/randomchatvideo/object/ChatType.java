/*
 * The two chat kinds, private and group.
 */
package com.raldenex.randomchatvideo.object;

public enum ChatType {
    CHAT_PRIVATE,
    CHAT_GROUP}
