// Stand-in for Facebook Audience Network's AdListener, written for this app: the four callbacks
// the app's banner listener implements.
package com.facebook.ads;

public interface AdListener {

    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);
}
