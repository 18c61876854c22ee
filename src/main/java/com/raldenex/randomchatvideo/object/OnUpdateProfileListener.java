package com.raldenex.randomchatvideo.object;

/**
 * Callbacks before a profile update and when it finishes, with the outcome passed as an error
 * string.
 */
public interface OnUpdateProfileListener {
    void onPreUpdateProfile();
    void onUpdateProfileFinish(String error);
}
