/*
 * Stand-in for Google Mobile Ads SDK (play-services-ads) com.google.android.gms.ads.LoadAdError,
 * which is not served here. Only the members the app uses.
 */
package com.google.android.gms.ads;

public class LoadAdError {

    private final int code;
    private final String message;
    private final String domain;

    public LoadAdError(int code, String message, String domain) {
        this.code = code;
        this.message = message;
        this.domain = domain;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getDomain() {
        return domain;
    }

    @Override
    public String toString() {
        return code + ": " + message;
    }
}
