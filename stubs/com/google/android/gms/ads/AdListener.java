// Stand-in for Google Mobile Ads' AdListener, written for this app: an abstract class whose
// callbacks do nothing, so the app's listeners can override them and call super.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
