// Stand-in for Google Mobile Ads' InterstitialAd, written for this app: no ad network here, so an
// ad is never loaded. Each loadAd() is answered later on the main thread with
// onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL) to the listener set by then; isLoaded() stays
// false and show() does nothing. It counts load requests so a test can see the app's retries.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    private final NoFill ads = new NoFill();

    public InterstitialAd(Context context) {
    }

    /**
     * The id is dropped and loadAd runs without it; the Google Mobile Ads InterstitialAd instead
     * throws IllegalStateException from loadAd when no ad unit id was set.
     */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        ads.listener = listener;
    }

    public void loadAd(AdRequest request) {
        ads.load();
    }

    public boolean isLoaded() {
        return false;
    }

    /** Does nothing, since no ad is ever loaded. */
    public void show() {
    }

    /** Number of loadAd calls so far. */
    public int getLoadCount() {
        return ads.loadCount;
    }
}
