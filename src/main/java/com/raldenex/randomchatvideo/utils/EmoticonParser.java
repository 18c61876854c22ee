/*
 * Turns typed text into a span-decorated copy, one image span per emoticon occurrence.
 */
package com.raldenex.randomchatvideo.utils;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

public class EmoticonParser {

    /**
     * Returns the text with each emoticon code of AppConfig.EMOTICONS shown as its image. The
     * codes stay in the text, so toString() gives back the typed text.
     */
    public static Spannable parse(Context context, String text) {
        SpannableString result = new SpannableString(text);
        for (int i = 0; i < AppConfig.EMOTICONS.length; i++) {
            String code = AppConfig.EMOTICONS[i];
            // Codes are handled in array order, and each code scans the whole original text.
            int start = text.indexOf(code);
            while (start >= 0) {
                result.setSpan(new ImageSpan(context, AppConfig.emoticons[i]), start, start + code.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Each search resumes after the end of the last match, so matches of one code
                // never overlap. For example, "hi :) <3" gets spans at 3 to 5 and at 6 to 8.
                start = text.indexOf(code, start + code.length());
            }
        }
        return result;
    }
}
