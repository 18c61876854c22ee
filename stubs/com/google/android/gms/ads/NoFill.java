// Part of the Google Mobile Ads stand-in, written for this app: what AdView and InterstitialAd
// share. There is no ad network here, so every load is answered later on the main thread with
// onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL), sent to whichever listener is set by then.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

final class NoFill {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    AdListener listener;
    int loadCount;

    void load() {
        loadCount++;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }
}
