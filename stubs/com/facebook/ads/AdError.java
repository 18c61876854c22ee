// Stand-in for Facebook Audience Network's AdError, written for this app: an error code and
// message with a readable toString. NO_FILL is what the AdView stand-in always reports.
package com.facebook.ads;

/**
 * This stub has no getErrorCode or getErrorMessage, which the Audience Network class provides;
 * only toString shows the values.
 */
public class AdError {

    public static final int NO_FILL_ERROR_CODE = 1001;

    public static final AdError NO_FILL = new AdError(NO_FILL_ERROR_CODE, "No fill");

    private final int errorCode;
    private final String errorMessage;

    public AdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        return "AdError{code=" + errorCode + ", message=" + errorMessage + "}";
    }
}
