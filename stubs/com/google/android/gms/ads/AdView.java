// Stand-in for Google Mobile Ads' AdView, written for this app: no ad network here, so the view
// stays empty and every loadAd() is answered later on the main thread with
// onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL), sent to whichever listener is set by then.
// It counts load requests so a test can see the app's retries.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    private final NoFill ads = new NoFill();

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setAdListener(AdListener listener) {
        ads.listener = listener;
    }

    public void loadAd(AdRequest request) {
        ads.load();
    }

    /**
     * pause and resume do nothing in this stub, while the Mobile Ads view uses them to pause and
     * resume its ad's activity and refresh.
     */
    public void pause() {
    }

    public void resume() {
    }

    /** Number of loadAd calls so far. */
    public int getLoadCount() {
        return ads.loadCount;
    }
}
