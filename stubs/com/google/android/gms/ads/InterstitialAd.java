// Stand-in for Google Mobile Ads' InterstitialAd, written for this app: no ad network here, so an
// ad is never loaded. Each loadAd() is answered later on the main thread with
// onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL) to the listener set by then; isLoaded() stays
// false and show() does nothing. It counts load requests so a test can see the app's retries.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AdListener adListener;
    private int loadCount;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.adListener = listener;
    }

    public void loadAd(AdRequest request) {
        loadCount++;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AdListener listener = adListener;
                if (listener != null) {
                    listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    public boolean isLoaded() {
        return false;
    }

    /** Does nothing, since no ad is ever loaded. */
    public void show() {
    }

    /** Number of loadAd calls so far. */
    public int getLoadCount() {
        return loadCount;
    }
}
