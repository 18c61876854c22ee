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
    private String adUnitId;
    private AdListener adListener;
    private int loadCount;
    private int showCount;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.adListener = listener;
    }

    public AdListener getAdListener() {
        return adListener;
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

    /** Does nothing, since no ad is ever loaded; the call is counted for tests. */
    public void show() {
        showCount++;
    }

    /** Number of loadAd calls so far. */
    public int getLoadCount() {
        return loadCount;
    }

    /** Number of show calls so far (none of them displays anything). */
    public int getShowCount() {
        return showCount;
    }
}
