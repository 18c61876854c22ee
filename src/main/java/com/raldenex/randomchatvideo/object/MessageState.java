/*
 * Delivery stages of a message: sending, sent, delivered, seen, or error.
 */
package com.raldenex.randomchatvideo.object;

public enum MessageState {
    SENDING,
    SENT,
    DELIVERED,
    SEEN,
    ERROR
}
