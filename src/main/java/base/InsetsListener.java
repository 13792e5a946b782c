package base;

import com.google.android.gms.ads.AdSize;

/**
 * Marker for screens and views laid out under the system bars, with the shared constants they use:
 * the in-article ad sizes and the partner apps that open weekly-mag articles themselves.
 */
public interface InsetsListener {

    AdSize AD_SIZE_DEFAULT = AdSize.MEDIUM_RECTANGLE;
    AdSize AD_SIZE_ALTERNATIVE = AdSize.LARGE_BANNER;
    AdSize AD_SIZE_EXTRA = new AdSize(300, 600);

    /** Packages of the partner apps (weekly-mag.example) that take an article id. */
    String[] PARTNER_PACKAGES = {"cz.dornetix.weeklymag"};
}
