// Stand-in for Google Mobile Ads' AdRequest, written for this app: a plain value built by its
// Builder. No request is ever sent anywhere.
package com.google.android.gms.ads;

public class AdRequest {

    /** Error code passed to AdListener.onAdFailedToLoad when no ad is available. */
    public static final int ERROR_CODE_NO_FILL = 3;

    public static class Builder {

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
