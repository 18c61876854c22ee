// Stand-in for Facebook Audience Network's AdView, written for this app: no ad network here, so
// the view stays empty and every loadAd() is answered later on the main thread with
// onError(this, AdError.NO_FILL), unless the view has been destroyed by then. It counts load
// requests so a test can see them. Like a banner that no ad has filled, it measures to no height.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdView extends View implements Ad {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AdListener adListener;
    private int loadCount;
    private boolean destroyed;

    /**
     * The placement id and ad size are ignored in this stub, while the Audience Network view uses
     * them to choose which ad to request and how large to show it.
     */
    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), 0);
    }

    public void setAdListener(AdListener listener) {
        this.adListener = listener;
    }

    public void loadAd() {
        loadCount++;
        if (destroyed) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AdListener listener = adListener;
                if (!destroyed && listener != null) {
                    listener.onError(AdView.this, AdError.NO_FILL);
                }
            }
        });
    }

    public void destroy() {
        destroyed = true;
    }

    /** Number of loadAd calls so far (including any made after destroy()). */
    public int getLoadCount() {
        return loadCount;
    }

    public boolean isDestroyed() {
        return destroyed;
    }
}
