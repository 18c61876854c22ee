/*
 * Holds app-wide constants: a build flag and two parallel emoticon arrays, one of codes and one of
 * drawable ids. EmoticonParser pairs the two arrays by index.
 */
package com.raldenex.randomchatvideo.utils;

import com.raldenex.randomchatvideo.R;

public class AppConfig {

    /**
     * False in the released app: ChatService reads its server list from Backendless, and a report
     * blocks the user locally.
     */
    public static final boolean isDebug = false;

    /**
     * Emoticon codes, in the same order as their images in emoticons.
     */
    public static final String[] EMOTICONS = {":)", ":(", ":D", ";)", ":P", ":O", "<3", ":*"};

    /**
     * Must have the same length as EMOTICONS, with index i holding the image for code i. For
     * example, index 2 pairs ":D" with emo_laugh.
     */
    public static final int[] emoticons = {R.drawable.emo_smile, R.drawable.emo_sad, R.drawable.emo_laugh,
            R.drawable.emo_wink, R.drawable.emo_tongue, R.drawable.emo_surprise, R.drawable.emo_heart,
            R.drawable.emo_kiss};
}
