/*
 * Static helpers for Android platform services: the soft keyboard, a connectivity check, the
 * clipboard, toasts and a device identifier. Each method looks up the system service it needs from
 * the given Context on every call and keeps no state between calls. generateDeviceId alone has a
 * fallback path, returning a timestamp when the telephony-based id can't be built.
 */
package com.raldenex.randomchatvideo.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import java.util.Date;
import java.util.UUID;

public class AndroidUtils {

    public static void hideKeyboard(Context context, EditText editText) {
        // Any failure here, such as a null EditText or service, is printed and swallowed, so
        // callers never see an exception.
        try {
            InputMethodManager mgr = (InputMethodManager) context
                    .getSystemService(Context.INPUT_METHOD_SERVICE);

            mgr.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showKeyboard(Context context, EditText editText) {
        // Unlike hideKeyboard this has no try/catch, so a null EditText or manager throws to the
        // caller.
        InputMethodManager mgr = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    //========================= Network ======================//

    public static boolean isNetworkConnected(Context context) {
        boolean result = false;
        ConnectivityManager conn = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conn != null) {
            NetworkInfo[] netInfo = conn.getAllNetworkInfo();
            if (netInfo != null) {
                // Returns true at the first network reported CONNECTED; a missing manager, a null
                // array or no connected entry leaves result false.
                for (int i = 0; i < netInfo.length; i++) {
                    if (netInfo[i].getState() == NetworkInfo.State.CONNECTED) {
                        result = true;
                        break;
                    }
                }
            }
        }
        return result;
    }

    //========================== Clipboard ===========================//
    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    public static void copyToClipboard(Context context, String message) {
        // Below API 11 only the legacy text clipboard exists; newer versions get a plain-text
        // ClipData labelled "message".
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(message);
        } else {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            android.content.ClipData clip = android.content.ClipData.newPlainText(
                    "message", message);
            clipboard.setPrimaryClip(clip);
        }
    }

    //========================== Toast ===========================//

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    //========================== UDID ==========================//

    /**
     * Builds a device id from the telephony ids and ANDROID_ID, falling back to the current time.
     */
    @SuppressWarnings("deprecation")
    public static String generateDeviceId(Context context) {
        String uniqueId = null;
        try {
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            final String tmDevice, tmSerial, androidId;
            // String concatenation turns a null id into the text "null", so the hashCode calls
            // below never see null.
            tmDevice = "" + tm.getDeviceId();
            tmSerial = "" + tm.getSimSerialNumber();
            androidId = "" + android.provider.Settings.Secure.getString(context.getContentResolver(),
                    android.provider.Settings.Secure.ANDROID_ID);

            // The ANDROID_ID hash becomes the most significant long, and the device id hash
            // shifted left 32 bits, ORed with the SIM serial hash, becomes the least significant
            // one. The same three inputs always give the same UUID.
            UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
            uniqueId = deviceUuid.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (uniqueId == null) {
            // The fallback is the current epoch time in milliseconds as text, so each call that
            // reaches it returns a different id.
            uniqueId = String.valueOf(new Date().getTime());
        }

        return uniqueId;
    }
}
