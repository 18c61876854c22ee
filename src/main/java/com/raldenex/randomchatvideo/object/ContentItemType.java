/*
 * The two content item kinds, chat and finding.
 */
package com.raldenex.randomchatvideo.object;

public enum ContentItemType {
    CHAT,
    FINDING
}
